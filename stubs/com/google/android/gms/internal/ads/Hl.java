// Stand-in for the ads SDK's internal Hl: the callback qj.o keeps under a JS call's id.
package com.google.android.gms.internal.ads;

final class Hl {
    private final Il jsCaller;
    private final jl engineRef;
    private final Br future;

    Hl(Il jsCaller, jl engineRef, Br future) {
        this.jsCaller = jsCaller;
        this.engineRef = engineRef;
        this.future = future;
    }
}
