/*
 * Writes into a Bundle under "adid_p" whether the ad id is personalized, as the string "1" or "0".
 */
package com.google.android.gms.internal.ads;

import android.os.Bundle;

public final class o00 implements H40 {
    private final boolean a;

    public o00(boolean adIdPersonalized) {
        this.a = adIdPersonalized;
    }

    @Override
    public final void b(Object bundleObject) {
        Bundle bundle = (Bundle) bundleObject;
        bundle.putString("adid_p", a ? "1" : "0");
    }
}
