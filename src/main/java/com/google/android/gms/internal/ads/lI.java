package com.google.android.gms.internal.ads;

import java.util.Set;

import events.AdEvent;

public final class lI extends KG {

    /**
     * Instantiates new instance.
     */
    lI(Set listenerManager) {
        super(listenerManager);
    }

    /**
     * Dispatches the event wrapped in a jI.
     *
     * @param event
     */
    public final synchronized void p1(AdEvent event) {
        B0(new jI(event));
    }

    /**
     * Dispatches the message wrapped in a kI.
     *
     * @param event
     */
    public final synchronized void q1(String event) {
        B0(new kI(event));
    }
}
