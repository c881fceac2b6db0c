/*
 * Runnable that holds an ad unit id, a context, a request builder, a request code and a load
 * callback. When run, it passes them, with the builder's request data, to a new dd and calls its
 * a(). Any IllegalStateException from that goes to to.c(context).b with the label AppOpenAd.load
 * and is not rethrown.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.dd;
import com.google.android.gms.internal.ads.to;

import app.request.AdRequestBuilder;

public final class AdLoadTask implements Runnable {
    public final String adUnitId;
    public final Context context;
    public final AdRequestBuilder request;
    public final int requestCode;
    public final AppOpenLoader.LoadCallback loadCallback;

    public AdLoadTask(Context context, String adUnitId, AdRequestBuilder request, int requestCode,
            AppOpenLoader.LoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.requestCode = requestCode;
        this.loadCallback = callback;
    }

    @Override
    public final void run() {
        try {
            new dd(context, adUnitId, request.getRequestData(), requestCode, loadCallback).a();
        } catch (IllegalStateException e) {
            to.c(context).b(e, "AppOpenAd.load");
        }
    }
}
