// Stand-in for the ads SDK's internal services provider (com.google.android.gms.internal.ads.ol),
// which ll takes and does not keep.
package com.google.android.gms.internal.ads;

public interface ol {
}
