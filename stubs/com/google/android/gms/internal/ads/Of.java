// Stand-in for the ads SDK's internal flag list (com.google.android.gms.internal.ads.Of).
package com.google.android.gms.internal.ads;

public final class Of {
    // Fail a rejected JS engine reference with a reason.
    public static final Ff o7 = new Ff(Boolean.TRUE);
}
