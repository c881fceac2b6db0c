/*
 * Single-method callback that hands one Sh value to the listener.
 */
package app.parcel;

import com.google.android.gms.internal.ads.Sh;

public interface ResultListener {
    void onResult(Sh result);
}
