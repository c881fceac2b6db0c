// Stand-in for the ads SDK's internal app-open ad loader (com.google.android.gms.internal.ads.dd).
// There is no ad network here: a() answers the callback on the main thread with a load error.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.LoadAdError;

import app.ads.AppOpenLoader;

public final class dd {
    private final AppOpenLoader.LoadCallback callback;

    public dd(Context context, String adUnitId, Bundle requestData, int orientation,
            AppOpenLoader.LoadCallback callback) {
        this.callback = callback;
    }

    public void a() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdFailedToLoad(new LoadAdError("no ad"));
            }
        });
    }
}
