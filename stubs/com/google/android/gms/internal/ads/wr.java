// Stand-in for the ads SDK's internal executors (com.google.android.gms.internal.ads.wr).
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class wr {
    public static final Executor e = Executors.newSingleThreadExecutor();
}
