/*
 * Writes the held ad type list into a Bundle under "ad_types"; the constructor keeps the caller's
 * list itself.
 */
package com.google.android.gms.internal.ads;

import android.os.Bundle;

import java.util.ArrayList;

public final class O00 implements H40 {
    public final ArrayList a;

    public O00(ArrayList adTypes) {
        this.a = adTypes;
    }

    @Override
    public final void b(Object bundleObject) {
        Bundle bundle = (Bundle) bundleObject;
        bundle.putStringArrayList("ad_types", a);
    }
}
