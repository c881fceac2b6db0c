// Stand-in for the ads SDK's internal request signal (com.google.android.gms.internal.ads.H40):
// writes its value into the request Bundle.
package com.google.android.gms.internal.ads;

public interface H40 {
    void b(Object bundle);
}
