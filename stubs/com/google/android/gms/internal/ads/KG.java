// Stand-in for the ads SDK's internal listener set (com.google.android.gms.internal.ads.KG): B0
// hands an event to every listener of the set.
package com.google.android.gms.internal.ads;

import java.util.Set;
import java.util.function.Consumer;

public class KG {
    private final Set<Consumer<Object>> listeners;

    public KG(Set<Consumer<Object>> listeners) {
        this.listeners = listeners;
    }

    protected final synchronized void B0(Object event) {
        for (Consumer<Object> listener : listeners) {
            listener.accept(event);
        }
    }
}
