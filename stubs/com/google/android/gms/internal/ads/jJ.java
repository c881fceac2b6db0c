// Stand-in for the ads SDK's internal engine type (com.google.android.gms.internal.ads.jJ) that II
// hands to NH.
package com.google.android.gms.internal.ads;

public interface jJ {
}
