// Stand-in for the ads SDK's internal failure callback (com.google.android.gms.internal.ads.Dr):
// told that a reference failed.
package com.google.android.gms.internal.ads;

public interface Dr {
    void a();
}
