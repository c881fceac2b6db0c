package app.download;

/**
 * Called by ZoomImageView after it handles each drag, release and scale.
 */
public interface ImageGestureListener
{
    void onDrag(final ZoomImageView p0);
    
    void onRelease(final ZoomImageView p0);
    
    void onScale(final ZoomImageView p0);
}
