package download;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview on the given surface and gives the perspective of that camera for
 * placing points over the picture. The screen is portrait, so the camera's vertical view angle
 * spans the screen's width.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    // used until a camera tells its own angle
    private static final float DEFAULT_VIEW_ANGLE = 45f;
    private SurfaceHolder holder;
    private Camera camera;
    private float[] projectionMatrix = new float[16];

    public CameraPreview(Context context, SurfaceView surfaceView) {
        super(context);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        setProjection(DEFAULT_VIEW_ANGLE, 3f / 4f);
    }

    /**
     * Shows the camera's preview on the surface; null forgets the camera (the caller stops and
     * releases it).
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        if (camera == null)
            return;
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        // some cameras do not report their view angle
        float angle = parameters.get("vertical-view-angle") != null ? parameters.getVerticalViewAngle() : DEFAULT_VIEW_ANGLE;
        // preview sizes are landscape: the portrait width is the preview height
        setProjection(angle, (float) size.height / size.width);
        startPreview();
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    // widthAngle is the view angle across the screen's width, aspect is width / height
    private void setProjection(float widthAngle, float aspect) {
        double halfWidth = Math.tan(Math.toRadians(widthAngle / 2));
        float heightAngle = (float) Math.toDegrees(2 * Math.atan(halfWidth / aspect));
        Matrix.perspectiveM(projectionMatrix, 0, heightAngle, aspect, 0.5f, 100000f);
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "preview display: " + e.getMessage());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (camera != null)
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (camera != null)
            camera.stopPreview();
    }
}
