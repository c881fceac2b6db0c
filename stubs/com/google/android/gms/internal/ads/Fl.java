// Stand-in for the ads SDK's internal Fl: once the engine is ready, Il.d calls the JS function on it.
package com.google.android.gms.internal.ads;

final class Fl implements Cr {
    private final Il jsCaller;
    private final jl engineRef;
    private final Object args;
    private final Br future;

    Fl(Il jsCaller, jl engineRef, Object args, Br future) {
        this.jsCaller = jsCaller;
        this.engineRef = engineRef;
        this.args = args;
        this.future = future;
    }

    @Override
    public void a(Object engine) {
        Il.d(jsCaller, engineRef, (rl) engine, args, future);
    }
}
