/*
 * Supplies a ViewPager with one pinch- and drag-enabled ZoomImageView per path, decoding the file
 * that the downloader maps each path to and fitting it inside the given width and height without
 * changing its aspect ratio. Pages are built lazily in instantiateItem and tagged with their
 * position so the fragment can find the current page. Their bitmaps are recycled when the pager
 * destroys them.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import app.download.PageDownloader;
import app.download.ZoomImageView;

public class ImagePagerAdapter extends PagerAdapter {
    Context context;
    /**
     * Raw list of path names; instantiateItem casts each entry to String before passing it to
     * createPage.
     */
    List paths;
    /**
     * Box that every image is fitted into, taken from the pager's measured size by the caller.
     */
    int width, height;
    PageDownloader fileHelper;

    public ImagePagerAdapter(Context context, List paths, PageDownloader fileHelper, int width, int height) {
        this.context = context;
        this.paths = paths;
        this.fileHelper = fileHelper;
        this.width = width;
        this.height = height;
    }

    /**
     * Letterboxes the image. For example, an 800x400 image (aspect 2.0) in a 1000x1000 box (aspect
     * 1.0) takes the first branch: imgw=1000, imgh=500, imgx=0, imgy=250.
     */
    private ZoomImageView createPage(String path) {
        ZoomImageView imageView = new ZoomImageView((FragmentActivity) context);
        Bitmap image = BitmapFactory.decodeFile( fileHelper.fileFor(path).toString() );
        // A missing or undecodable file yields null, so a blank 400x400 bitmap keeps the page
        // visible and the aspect division nonzero.
        if( image == null ) image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888 );

        double aspect = (double)image.getWidth()/(double)image.getHeight();
        double targetAspect = (double)width/(double)height;
        int imgw,imgh,imgx,imgy;
        if( aspect > targetAspect ) {
            imgw = width;
            imgh = (int)((double) width / aspect);
            imgx = 0;
            imgy = ( height - imgh )/2;
        }
        else{
            imgh = height;
            imgw = (int)((double) height * aspect);
            imgy = 0;
            imgx = ( width - imgw )/2;
        }

        imageView.setBitmapWithOffset( image, imgw, imgh, imgx, imgy );

        imageView.setPinchEnabled(true).setDragEnabled(true).enableTouch();
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned; its bitmap came from createPage,
        // so it is recycled before removal.
        ZoomImageView view = (ZoomImageView) object;
        view.recycleBitmap();
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ZoomImageView imageView = createPage( (String)paths.get(position) );
        // The position tag lets callers reach the current page with
        // findViewWithTag(getCurrentItem()).
        imageView.setTag(position);
        ((ViewPager) container).addView(imageView);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((ZoomImageView) object);
    }
}
