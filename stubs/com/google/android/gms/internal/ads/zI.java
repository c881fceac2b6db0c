// Stand-in for the ads SDK's internal service locator (com.google.android.gms.internal.ads.zI),
// which II takes and does not keep.
package com.google.android.gms.internal.ads;

public interface zI {
}
