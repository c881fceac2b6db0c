/*
 * Callback with a single method that receives a Bitmap.
 */
package app.guide.data;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmap(Bitmap bitmap);
}
