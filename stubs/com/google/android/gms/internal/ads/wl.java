// Stand-in for the ads SDK's internal result converter type (com.google.android.gms.internal.ads.wl).
package com.google.android.gms.internal.ads;

public interface wl {
}
