// Stand-in for the ads SDK's error log.
package errorlog;

import android.util.Log;

public final class ErrorLog {
    public static void error(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
