// Stand-in for the ads SDK's internal flag (com.google.android.gms.internal.ads.Ff): a named
// setting with its default value.
package com.google.android.gms.internal.ads;

public final class Ff {
    public final Object defaultValue;

    Ff(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
