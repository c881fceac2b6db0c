// Stand-in for the ads SDK's debug log.
package debuglog;

import android.util.Log;

public final class DebugLog {
    public static void debug(String message) {
        Log.d("Ads", message);
    }
}
