// Stand-in for the ads SDK's internal JS engine reference (com.google.android.gms.internal.ads.jl):
// a promise of an engine. Callers register their callbacks with f; rejecting the reference (c, or d
// with a reason) tells every failure callback, and one registered later is told at once; h finishes
// the reference.
package com.google.android.gms.internal.ads;

import java.util.ArrayList;
import java.util.List;

import errorlog.ErrorLog;

public class jl {
    private final List<Dr> failureCallbacks = new ArrayList<>();
    private boolean rejected;

    public synchronized void f(Cr ready, Dr failure) {
        if (rejected) {
            failure.a();
        } else {
            failureCallbacks.add(failure);
        }
    }

    public synchronized void c() {
        rejected = true;
        for (Dr failure : failureCallbacks) {
            failure.a();
        }
        failureCallbacks.clear();
    }

    public void d(Throwable reason, String source) {
        ErrorLog.error(source, reason);
        c();
    }

    public synchronized void h() {
        failureCallbacks.clear();
    }
}
