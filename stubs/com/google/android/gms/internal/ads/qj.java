// Stand-in for the ads SDK's internal JS callback registry (com.google.android.gms.internal.ads.qj):
// qj.o keeps each JS call's callback under its callback id.
package com.google.android.gms.internal.ads;

import java.util.HashMap;
import java.util.Map;

public final class qj {
    public static final qj o = new qj();

    private final Map<String, Hl> callbacks = new HashMap<>();

    public synchronized void c(String callbackId, Hl callback) {
        callbacks.put(callbackId, callback);
    }
}
