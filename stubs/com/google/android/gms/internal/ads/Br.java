// Stand-in for the ads SDK's internal settable future (com.google.android.gms.internal.ads.Br).
package com.google.android.gms.internal.ads;

import java.util.concurrent.CompletableFuture;

import async.PendingResult;

public class Br extends CompletableFuture<Object> implements PendingResult {
    public boolean d(Throwable error) {
        return completeExceptionally(error);
    }
}
