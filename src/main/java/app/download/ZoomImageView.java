/*
 * Adds zoom behaviour to TouchImageView for a single image placed at an offset. The matrix set by
 * setBitmapWithOffset is kept as the initial state, and getScale compares the current horizontal
 * scale with it. Below a scale of 1.2 a drag snaps the image back to the offset, while above it
 * panning is clamped to the view. A pinch below 1.0 resets the zoom, and two taps within 300 ms
 * toggle a 2x zoom. Each drag, pinch and release is passed on to the listener.
 */
package app.download;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.Date;

public class ZoomImageView extends TouchImageView {
    Matrix currentMatrix;
    /**
     * The last values read from the matrix in a hook; getTranslateX, getTranslateY and getScale
     * read from here.
     */
    float[] currentValues;
    float[] initialValues;
    ImageGestureListener listener;
    long lastTapTime;
    int imageHeight;
    int imageWidth;
    int offsetX;
    int offsetY;

    @Override
    public boolean onDrag(final Matrix matrix) {
        boolean applyMatrix = true;
        this.currentMatrix = new Matrix(matrix);
        this.currentMatrix.getValues(this.currentValues);
        // Near the initial zoom the image snaps back to its offset. translateTo makes the view's
        // matrix a pure translation, which the touch handler then applies.
        if (this.getScale() < 1.2f) {
            this.translateTo(this.offsetX, this.offsetY);
            this.currentValues[Matrix.MTRANS_X] = (float)this.offsetX;
            this.currentValues[Matrix.MTRANS_Y] = (float)this.offsetY;
            this.currentMatrix.setValues(this.currentValues);
        }
        else {
            // Keep the zoomed image inside the view bounds
            final float translateX = this.currentValues[Matrix.MTRANS_X];
            final float translateY = this.currentValues[Matrix.MTRANS_Y];
            final int viewWidth = this.getWidth();
            final int width = this.imageWidth;
            final float scaleX = this.currentValues[Matrix.MSCALE_X];
            final int viewHeight = this.getHeight();
            final int height = this.imageHeight;
            final float scaleY = this.currentValues[Matrix.MSCALE_Y];
            int clampedX;
            if (translateX > 0.0f) {
                this.currentValues[Matrix.MTRANS_X] = 0.0f;
                clampedX = 1;
            }
            else if (translateX < viewWidth - width * scaleX) {
                this.currentValues[Matrix.MTRANS_X] = viewWidth - width * scaleX;
                clampedX = 1;
            }
            else {
                clampedX = 0;
            }
            int clampedY;
            if (translateY > 0.0f) {
                this.currentValues[Matrix.MTRANS_Y] = 0.0f;
                clampedY = 1;
            }
            else if (translateY < viewHeight - height * scaleY) {
                this.currentValues[Matrix.MTRANS_Y] = viewHeight - height * scaleY;
                clampedY = 1;
            }
            else {
                clampedY = 0;
            }
            // After clamping, the corrected matrix is applied here and false is returned, so the
            // unclamped gesture matrix is not set.
            if (clampedX != 0 || clampedY != 0) {
                this.currentMatrix.setValues(this.currentValues);
                this.setImageMatrix(this.currentMatrix);
                applyMatrix = false;
            }
        }
        if (this.listener != null) {
            this.listener.onDrag(this);
        }
        return applyMatrix;
    }
    
    @Override
    public boolean onRelease() {
        if (this.listener != null) {
            this.listener.onRelease(this);
        }
        return true;
    }
    
    @Override
    public boolean onScale(final Matrix matrix) {
        boolean applyMatrix = false;
        this.currentMatrix = new Matrix(matrix);
        this.currentMatrix.getValues(this.currentValues);
        // Pinching below the initial size resets the zoom and returns false, so the shrunken
        // matrix is discarded. At exactly 1.0, drag stays off.
        if (this.getScale() < 1.0f) {
            this.setDragEnabled(false);
            this.resetZoom();
        }
        else {
            if (this.getScale() > 1.0f) {
                this.setDragEnabled(true);
            }
            else {
                this.setDragEnabled(false);
            }
            applyMatrix = true;
        }
        if (this.listener != null) {
            this.listener.onScale(this);
        }
        return applyMatrix;
    }
    
    public ZoomImageView(final FragmentActivity activity) {
        super(activity);
        this.initialValues = new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f };
        this.currentValues = new float[9];
        this.lastTapTime = 0L;
    }
    
    public float getTranslateX() {
        return this.currentValues[Matrix.MTRANS_X];
    }
    
    public float getTranslateY() {
        return this.currentValues[Matrix.MTRANS_Y];
    }
    
    /**
     * Requires a BitmapDrawable, and the recycled bitmap cannot be drawn again.
     */
    public void recycleBitmap() {
        ((BitmapDrawable)this.getDrawable()).getBitmap().recycle();
    }
    
    public void resetZoom() {
        (this.currentMatrix = new Matrix()).setValues(this.initialValues);
        this.setImageMatrix(this.currentMatrix);
        this.currentMatrix.getValues(this.currentValues);
    }
    
    public float getScale() {
        // Uses only the x-scale, so an initial 1.0 and a current 2.0 give 2.
        return this.currentValues[Matrix.MSCALE_X] / this.initialValues[Matrix.MSCALE_X];
    }
    
    public ZoomImageView setBitmapWithOffset(final Bitmap bitmap, final int imageWidth, final int imageHeight, final int offsetX, final int offsetY) {
        // setBitmapScaled returns this, so the cast always succeeds. Drag stays off until a pinch
        // zooms in.
        final ZoomImageView zoomImageView = (ZoomImageView)super.setBitmapScaled(bitmap, imageWidth, imageHeight);
        zoomImageView.setDragEnabled(false);
        zoomImageView.setPinchEnabled(true);
        // Size of the scaled bitmap, used for clamping and for the double-tap offset.
        this.imageWidth = zoomImageView.bitmap.getWidth();
        this.imageHeight = zoomImageView.bitmap.getHeight();
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        final Matrix imageMatrix = zoomImageView.getImageMatrix();
        imageMatrix.postTranslate((float)this.offsetX, (float)this.offsetY);
        // The offset is recorded as part of the initial state, so resetZoom and getScale measure
        // against it.
        imageMatrix.getValues(this.initialValues);
        imageMatrix.getValues(this.currentValues);
        zoomImageView.setImageMatrix(imageMatrix);
        return zoomImageView;
    }
    
    public void onDoubleTap() {
        final long time = new Date().getTime();
        Log.d(this.getContext().getPackageName(), "tap=" + (time - this.lastTapTime));
        // Counts as a double tap when called under 300 ms after the previous call. lastTapTime
        // updates on every call, so a third quick tap toggles the zoom again.
        if (time - this.lastTapTime < 300L) {
            if (this.getScale() > 1.5f) {
                this.resetZoom();
            }
            else {
                final Matrix currentMatrix = new Matrix();
                currentMatrix.setValues(this.initialValues);
                currentMatrix.postScale(2.0f, 2.0f);
                // Shifts left by half the image width plus the offset, so a width of 800 and an
                // offset of 100 give -500. Odd widths truncate, so 801 also gives -400 before the
                // offset is applied.
                currentMatrix.postTranslate((float)(this.imageWidth * -1 / 2 - this.offsetX), (float)(this.imageHeight * -1 / 2 - this.offsetY));
                this.setImageMatrix(currentMatrix);
                this.currentMatrix = currentMatrix;
                currentMatrix.getValues(this.currentValues);
            }
        }
        this.lastTapTime = time;
    }
    
    public void setEventListener(final ImageGestureListener listener) {
        this.listener = listener;
    }
}
