// Stands in for play-services-maps' BitmapDescriptorFactory (the maps library needs the Google Play
// services app).
package mapmodel;

import android.graphics.Bitmap;

public final class BitmapDescriptors {

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
