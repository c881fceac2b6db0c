/*
 * Receives a ZoomImageView after each drag, pinch and release it handles.
 */
package app.download;

public interface ImageGestureListener
{
    void onDrag(final ZoomImageView imageView);
    
    void onRelease(final ZoomImageView imageView);
    
    void onScale(final ZoomImageView imageView);
}
