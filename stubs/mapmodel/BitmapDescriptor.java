// Stands in for play-services-maps' BitmapDescriptor (the maps library needs the Google Play
// services app): a marker icon.
package mapmodel;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
