// Stand-in for the ads SDK's internal JS function caller type (com.google.android.gms.internal.ads.ul).
package com.google.android.gms.internal.ads;

import async.PendingResult;

public interface ul {
    PendingResult a(Object args);

    PendingResult c(Object args);
}
