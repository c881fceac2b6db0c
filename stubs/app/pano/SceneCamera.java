// Stands in for the panorama renderer's camera (the renderer is not to be had): the view angles in
// degrees.
package app.pano;

public class SceneCamera {
    private float pitch;
    private float yaw;

    public void setAngles(float pitch, float yaw) {
        this.pitch = pitch;
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getYaw() {
        return yaw;
    }
}
