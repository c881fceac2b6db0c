// Stands in for the panorama renderer's scene (the renderer is not to be had): a textured sphere
// seen by one camera.
package app.pano;

public class Scene {
    private final SceneCamera camera = new SceneCamera();
    private SceneTexture texture;

    public SceneCamera getCamera() {
        return camera;
    }

    public void setTexture(SceneTexture texture) {
        this.texture = texture;
    }

    public SceneTexture getTexture() {
        return texture;
    }
}
