// Stand-in for the ads SDK's app-open ad loader: its LoadCallback hears how a load ended.
package app.ads;

import com.google.android.gms.ads.LoadAdError;

public final class AppOpenLoader {
    public abstract static class LoadCallback {
        public void onAdFailedToLoad(LoadAdError error) {
        }
    }
}
