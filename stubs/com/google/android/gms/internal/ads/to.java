// Stand-in for the ads SDK's internal error reporter (com.google.android.gms.internal.ads.to):
// b reports an exception with the name of the call it came from.
package com.google.android.gms.internal.ads;

import android.content.Context;

import errorlog.ErrorLog;

public final class to {
    private static to instance;

    public static synchronized to c(Context context) {
        if (instance == null) {
            instance = new to();
        }
        return instance;
    }

    public void b(Throwable error, String source) {
        ErrorLog.error(source, error);
    }
}
