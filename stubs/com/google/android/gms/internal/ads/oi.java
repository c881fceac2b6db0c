// Stand-in for the ads SDK's internal binder stub (com.google.android.gms.internal.ads.oi): k6
// turns a binder into the pi interface.
package com.google.android.gms.internal.ads;

import android.os.IBinder;

public final class oi {
    public static pi k6(final IBinder binder) {
        return new pi() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }
}
