// Stand-in for the ads SDK's internal provider type (com.google.android.gms.internal.ads.lB0):
// hands out the value it provides.
package com.google.android.gms.internal.ads;

public interface lB0 {
    Object c();
}
