/*
 * Callback that receives an Sh value together with a string.
 */
package app.parcel;

import com.google.android.gms.internal.ads.Sh;

public interface TextResultListener {
    void onTextResult(Sh fragment, String text);
}
