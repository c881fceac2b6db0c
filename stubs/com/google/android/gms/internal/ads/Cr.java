// Stand-in for the ads SDK's internal success callback (com.google.android.gms.internal.ads.Cr):
// receives the value a reference settles with.
package com.google.android.gms.internal.ads;

public interface Cr {
    void a(Object value);
}
