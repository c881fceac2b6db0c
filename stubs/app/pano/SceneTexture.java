// Stands in for the panorama renderer's texture (the renderer is not to be had): the panorama
// picture.
package app.pano;

import android.graphics.Bitmap;

public class SceneTexture {
    private final Bitmap bitmap;

    public SceneTexture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
