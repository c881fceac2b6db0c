// Stand-in for the ads SDK's internal jI: an ad event as lI hands it to its listeners.
package com.google.android.gms.internal.ads;

import events.AdEvent;

public final class jI {
    public final AdEvent event;

    jI(AdEvent event) {
        this.event = event;
    }
}
