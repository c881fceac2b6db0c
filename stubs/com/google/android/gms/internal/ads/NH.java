// Stand-in for the ads SDK's internal NH: an engine together with the executor it runs on.
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;

public final class NH {
    private final jJ engine;
    private final Executor executor;

    public NH(jJ engine, Executor executor) {
        this.engine = engine;
        this.executor = executor;
    }
}
