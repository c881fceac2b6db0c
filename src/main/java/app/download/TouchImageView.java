/*
 * Turns one- and two-finger touches on an image into translation and scaling of the view's image
 * matrix. Each gesture is rebuilt from a matrix and a start point saved when fingers go down. The
 * abstract onDrag, onScale and onRelease hooks let a subclass veto or replace the result, and
 * returning false skips applying the gesture matrix. Every view in linkedViews is moved and scaled
 * alongside using its own saved state, and taps are detected against those views. Callers set a
 * bitmap, then call enableTouch and choose drag and pinch with their setters.
 */
package app.download;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.Vector;

public abstract class TouchImageView extends ImageView
{
    /**
     * Holds the matrix used for the most recent resize in setBitmapScaled; it is left unchanged
     * when the bitmap is used at its own size.
     */
    public Matrix scaleMatrix;
    private int baseHeight;
    private int baseWidth;
    public Bitmap bitmap;
    /**
     * Pixel size of the current bitmap. For linked views it is rescaled during a pinch and used as
     * the tap hit area.
     */
    private int bitmapHeight;
    private int bitmapWidth;
    private Matrix drawMatrix;
    private boolean dragEnabled;
    /**
     * The translation a linked view had at the previous finger release, compared on the next
     * release to tell a tap from a drag.
     */
    private int lastX;
    private int lastY;
    private Vector linkedViews;
    private float maxScale;
    private PointF midPoint;
    private float minScale;
    /**
     * Finger spacing when the pinch began; dividing each move's spacing by it gives the scale.
     */
    private float oldDistance;
    private boolean pinchEnabled;
    private PointF startPoint;
    private Matrix savedMatrix;
    /**
     * 0 means idle, 1 means a one-finger drag and 2 means a two-finger pinch.
     */
    private int touchMode;

    
    /**
     * Expects at least two pointers, and stores the midpoint of pointers 0 and 1 in pointF as the
     * pivot for pinch scaling.
     */
    private void computeMidPoint(final PointF pointF, final MotionEvent motionEvent) {
        pointF.set((motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f, (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f);
    }
    
    private float spacing(final MotionEvent motionEvent) {
        final float dx = motionEvent.getX(0) - motionEvent.getX(1);
        final float dy = motionEvent.getY(0) - motionEvent.getY(1);
        // Straight-line distance between the first two pointers, so fingers at (0,0) and (30,40)
        // give 50.
        return (float)Math.sqrt(dx * dx + dy * dy);
    }
    
    public void setupBitmap() {
        // The MATRIX scale type is needed for setImageMatrix to position the image; with any other
        // scale type the ImageView applies its own scaling instead.
        this.setScaleType(ScaleType.MATRIX);
        this.setImageBitmap(this.bitmap);
        this.setImageMatrix(this.drawMatrix);
    }
    
    public abstract boolean onDrag(final Matrix matrix);
    
    public abstract boolean onRelease();
    
    public abstract boolean onScale(final Matrix matrix);
    
    public TouchImageView(final FragmentActivity activity) {
        super(activity);
        this.drawMatrix = new Matrix();
        this.savedMatrix = new Matrix();
        this.bitmap = null;
        this.minScale = 1.0f;
        this.maxScale = 5.0f;
        this.touchMode = 0;
        this.startPoint = new PointF();
        this.midPoint = new PointF();
        this.oldDistance = 1.0f;
        this.linkedViews = new Vector<>();
        this.pinchEnabled = false;
        this.dragEnabled = false;
    }
    
    public TouchImageView enableTouch() {
        this.setOnTouchListener(new View.OnTouchListener() {
            private boolean pressed;

            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                // Masking drops the pointer index bits.
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    default:
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // Marks a possible tap; a second finger clears it so that releasing a
                        // pinch is not taken as a click.
                        this.pressed = true;
                        for (final TouchImageView linked : (Vector<TouchImageView>) TouchImageView.this.linkedViews) {
                            linked.savedMatrix.set(linked.drawMatrix);
                            linked.startPoint.set(motionEvent.getX(), motionEvent.getY());
                        }
                        // Snapshot at touch-down: every move recomputes from this matrix and
                        // point, so offsets never accumulate across move events.
                        TouchImageView.this.savedMatrix.set(TouchImageView.this.drawMatrix);
                        TouchImageView.this.startPoint.set(motionEvent.getX(), motionEvent.getY());
                        TouchImageView.this.touchMode = 1;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        this.pressed = false;
                        TouchImageView.this.oldDistance = TouchImageView.this.spacing(motionEvent);
                        // Fingers closer than 10 px are ignored so that a tiny spacing cannot
                        // yield a huge scale; in that case the mode stays at drag.
                        if (TouchImageView.this.spacing(motionEvent) > 10.0f) {
                            TouchImageView.this.savedMatrix.set(TouchImageView.this.drawMatrix);
                            TouchImageView.this.computeMidPoint(TouchImageView.this.midPoint, motionEvent);
                            TouchImageView.this.touchMode = 2;
                            for (final TouchImageView linked : (Vector<TouchImageView>) TouchImageView.this.linkedViews) {
                                linked.oldDistance = TouchImageView.this.spacing(motionEvent);
                                linked.savedMatrix.set(linked.drawMatrix);
                                TouchImageView.this.computeMidPoint(linked.midPoint, motionEvent);
                                linked.baseHeight = linked.bitmapHeight;
                                linked.baseWidth = linked.bitmapWidth;
                            }
                            break;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (this.pressed) {
                            for (final TouchImageView linked : (Vector<TouchImageView>) TouchImageView.this.linkedViews) {
                                final float[] values = new float[9];
                                linked.drawMatrix.getValues(values);
                                final int translateX = (int)values[Matrix.MTRANS_X];
                                final int translateY = (int)values[Matrix.MTRANS_Y];
                                final int xpos = (int)motionEvent.getX();
                                final int ypos = (int)motionEvent.getY();
                                // A tap inside the view that did not move it counts as a click
                                if (xpos > translateX && xpos < linked.bitmapWidth + translateX && ypos > translateY && ypos < linked.bitmapHeight + translateY && Math.abs(linked.lastX - translateX) + Math.abs(linked.lastY - translateY) < 20) {
                                    linked.onViewTapped(linked);
                                }
                                linked.lastX = translateX;
                                linked.lastY = translateY;
                            }
                            // A false result returns false, reporting the event as unhandled and
                            // skipping the matrix updates below.
                            if (!TouchImageView.this.onRelease()) {
                                return false;
                            }
                            break;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting either finger ends the pinch, and the remaining finger does not
                        // drag until a new touch-down.
                        TouchImageView.this.touchMode = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (TouchImageView.this.touchMode == 1 && TouchImageView.this.dragEnabled) {
                            TouchImageView.this.drawMatrix.set(TouchImageView.this.savedMatrix);
                            TouchImageView.this.drawMatrix.postTranslate(motionEvent.getX() - TouchImageView.this.startPoint.x, motionEvent.getY() - TouchImageView.this.startPoint.y);
                            for (final TouchImageView linked : (Vector<TouchImageView>) TouchImageView.this.linkedViews) {
                                linked.drawMatrix.set(linked.savedMatrix);
                                linked.drawMatrix.postTranslate(motionEvent.getX() - linked.startPoint.x, motionEvent.getY() - linked.startPoint.y);
                            }
                            // On false the event is still consumed, but the matrices below are not
                            // reapplied, leaving whatever the subclass set on the view.
                            if (!TouchImageView.this.onDrag(TouchImageView.this.drawMatrix)) {
                                return true;
                            }
                        }
                        else {
                            if (TouchImageView.this.touchMode != 2 || !TouchImageView.this.pinchEnabled) {
                                break;
                            }
                            final float spacing = TouchImageView.this.spacing(motionEvent);
                            if (spacing <= 10.0f) {
                                break;
                            }
                            TouchImageView.this.drawMatrix.set(TouchImageView.this.savedMatrix);
                            // The scale is relative to the spacing at pinch start, so 200 px
                            // growing to 300 px gives 1.5 around the midpoint. Linked bitmap sizes
                            // grow from their base size by the same factor.
                            final float scale = spacing / TouchImageView.this.oldDistance;
                            TouchImageView.this.drawMatrix.postScale(scale, scale, TouchImageView.this.midPoint.x, TouchImageView.this.midPoint.y);
                            for (final TouchImageView linked : (Vector<TouchImageView>) TouchImageView.this.linkedViews) {
                                linked.bitmapWidth = (int)(linked.baseWidth * scale);
                                linked.bitmapHeight = (int)(linked.baseHeight * scale);
                                linked.drawMatrix.set(linked.savedMatrix);
                                linked.drawMatrix.postScale(scale, scale, linked.midPoint.x, linked.midPoint.y);
                            }
                            if (!TouchImageView.this.onScale(TouchImageView.this.drawMatrix)) {
                                return true;
                            }
                            break;
                        }
                        break;
                }
                // Reached for every event that is not vetoed, including ignored action types, and
                // reapplies the current matrices.
                TouchImageView.this.setImageMatrix(TouchImageView.this.drawMatrix);
                for (final TouchImageView linked : (Vector<TouchImageView>) TouchImageView.this.linkedViews) {
                    linked.setImageMatrix(linked.drawMatrix);
                }
                return true;
            }
        });
        return this;
    }
    
    /**
     * Hook called for a linked view released in place; it does nothing unless overridden.
     */
    public void onViewTapped(final TouchImageView touchImageView) {
    }
    
    /**
     * Replaces the whole matrix with a pure translation, which drops any scale.
     */
    public TouchImageView translateTo(final int x, final int y) {
        final Matrix matrix = new Matrix();
        matrix.postTranslate((float)x, (float)y);
        this.setImageMatrix(matrix);
        return this;
    }
    
    public TouchImageView setDragEnabled(final boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
        return this;
    }
    
    public TouchImageView setPinchEnabled(final boolean pinchEnabled) {
        this.pinchEnabled = pinchEnabled;
        return this;
    }
    
    public TouchImageView setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
        // This runs before the size is read, so a null bitmap gets past it and then throws at
        // getWidth.
        this.setupBitmap();
        this.bitmapWidth = bitmap.getWidth();
        this.bitmapHeight = bitmap.getHeight();
        // The view fills its parent, which receives RelativeLayout parameters.
        this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return this;
    }
    
    public TouchImageView setBitmapScaled(final Bitmap bitmap, final int width, final int height) {
        TouchImageView result = null;
        // With one dimension zero, the other sets a uniform scale, so a 1000 px wide bitmap with
        // width 500 is halved on both axes. When both are zero the bitmap is kept as is. When both
        // are non-zero each axis is scaled separately, which can change the aspect ratio.
        if (width == 0 || height == 0) {
            if (width != 0) {
                this.scaleMatrix = new Matrix();
                // The float cast avoids integer division, which would give 0 for any downscale.
                final float scale = width / (float)bitmap.getWidth();
                this.scaleMatrix.postScale(scale, scale);
                result = this.setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), this.scaleMatrix, true));
            }
            else if (height != 0) {
                this.scaleMatrix = new Matrix();
                final float scale = height / (float)bitmap.getHeight();
                this.scaleMatrix.postScale(scale, scale);
                result = this.setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), this.scaleMatrix, true));
            }
            else {
                result = this.setBitmap(bitmap);
            }
        }
        else {
            this.scaleMatrix = new Matrix();
            this.scaleMatrix.postScale(width / (float)bitmap.getWidth(), height / (float)bitmap.getHeight());
            result = this.setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), this.scaleMatrix, true));
        }
        return result;
    }
    
    @Override
    public void setImageMatrix(final Matrix drawMatrix) {
        super.setImageMatrix(drawMatrix);
        // Keeps drawMatrix pointing at the matrix last applied, so the next gesture starts from
        // it.
        this.drawMatrix = drawMatrix;
    }
    
    public void setSize(final Matrix matrix) {
        // Copies the matrix into drawMatrix without pushing it to the view; it takes effect when
        // the next touch event reapplies the matrix.
        this.drawMatrix.set(matrix);
    }
}
