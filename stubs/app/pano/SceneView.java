// Stands in for the panorama renderer's view (the renderer is not to be had): a plain view that
// draws nothing, keeps the scene and turns its camera by the drags handed to it.
package app.pano;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class SceneView extends android.view.View {

    // A drag across 10 pixels turns the camera by one degree.
    private static final float DEGREES_PER_PIXEL = 0.1f;

    private Scene scene;
    private boolean running;
    private boolean dragging;
    private float lastX;
    private float lastY;

    public SceneView(Context context) {
        super(context);
    }

    public void attachTo(ViewGroup container) {
        container.addView(this);
    }

    public void initialize() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    public void resume() {
        running = true;
    }

    public void destroy() {
        running = false;
        scene = null;
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public Scene getScene() {
        return scene;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * A move turns the camera by the distance from the last move of the same drag (the first move
     * only sets the start); an up ends the drag. Returns false when there is no scene to turn.
     */
    public boolean handleTouch(MotionEvent event) {
        if (scene == null) return false;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (dragging) {
                SceneCamera camera = scene.getCamera();
                camera.setAngles(camera.getPitch() + (event.getY() - lastY) * DEGREES_PER_PIXEL,
                        camera.getYaw() + (event.getX() - lastX) * DEGREES_PER_PIXEL);
            }
            dragging = true;
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            dragging = false;
        }
        return true;
    }
}
