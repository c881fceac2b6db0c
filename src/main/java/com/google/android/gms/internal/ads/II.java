/*
 * Supplies an NH built from the jJ that the stored lB0 yields, paired with wr.e.
 */
package com.google.android.gms.internal.ads;

public final class II implements UA0 {
    private final lB0 a;

    public II(zI serviceLocator, lB0 engineProvider) {
        this.a = engineProvider;
    }

    @Override
    public final Object c() {
        jJ engine = (jJ) a.c();

        return new NH(engine, wr.e);

    }

}
