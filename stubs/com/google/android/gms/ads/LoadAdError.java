// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError: the reason a load failed.
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
