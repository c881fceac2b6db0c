// Stand-in for the ads SDK's internal Gl: when no engine can be had, the call's future fails.
package com.google.android.gms.internal.ads;

final class Gl implements Dr {
    private final Br future;

    Gl(Il jsCaller, Br future, jl engineRef) {
        this.future = future;
    }

    @Override
    public void a() {
        future.d(new IllegalStateException("Unable to obtain a JS engine."));
    }
}
