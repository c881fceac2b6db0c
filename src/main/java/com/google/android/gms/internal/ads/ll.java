/*
 * Failure callback for creating a JS engine reference: it either fails the jl with an
 * IllegalStateException and a source tag, or calls its c, as the flag Of.o7 decides.
 */
package com.google.android.gms.internal.ads;

import debuglog.DebugLog;
import flags.FlagRegistry;

final class ll implements Dr {
    final jl a;

    ll(ol servicesProvider, jl engineRef) {
        a = engineRef;

    }

    @Override
    public final void a() {
        DebugLog.debug("Rejecting reference for JS Engine.");

        Ff flag = Of.o7;

        if (((boolean) FlagRegistry.instance().a(flag))) {

            a.d(new IllegalStateException("Unable to create JS engine reference."),
                            "SdkJavascriptFactory.createNewReference.FailureCallback");
        } else {
            a.c();
        }
    }
}
