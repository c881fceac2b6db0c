/*
 * Shows the pictures of the active spot in a swipeable, zoomable image pager, with a caption
 * flipper kept on the same index and buttons for close, previous, next, auto-play and zoom reset.
 * onCreateView wires the views and listeners and restores the auto-play state from shared
 * preferences. It then waits for the pager's first layout before calling showPage, because the
 * adapter sizes images from the pager's width and height. showPage clamps the page index against
 * GuideConfig's active spots, writes it to ListDataPage.itemIndex and rebuilds both the adapter
 * and the caption views. Touches forwarded by the host activity go to a GestureDetector whose
 * callbacks act on the current page's zoom view.
 */
package app.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.Option;
import com.mellelix.dev3.R;
import com.mellelix.dev3.layout.CustomViewPager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import app.download.PageDownloader;
import app.download.ZoomImageView;
import app.guide.data.GuideConfig;
import app.guide.data.SpotData;
import app.util.AppUiHelper;

public class ImagePagerFragment extends android.app.Fragment
        implements
            GestureDetector.OnGestureListener,
            ViewPager.OnPageChangeListener {

    private ImagePagerAdapter adapter;
    private CustomViewPager pager;
    private ViewFlipper flipper;
    /**
     * Spot being shown; picNames drives the pager pages and txtNames the captions, matched by
     * index.
     */
    private SpotData currentPage;
    /**
     * Index into GuideConfig.activeSpots, seeded from ListDataPage.itemIndex and written back
     * there by showPage.
     */
    private int pageIndex = 0;
    private SharedPreferences prefs = null;
    private ImageView closeButton, prevButton, nextButton, playButton, zoomButton;
    private RelativeLayout container;
    private PageDownloader fileHelper;
    private TextView titleView;
    private GestureDetector gestureDetector;   // Touch gesture recognizer
    public static ImagePagerFragment newInstance() {
        return new ImagePagerFragment();
    }

    /**
     * The flipper holds one caption per picture, added in showPage, so pager positions map
     * directly to flipper children.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        flipper.setDisplayedChild(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        flipper.setDisplayedChild(position);
    }

    /**
     * Runs once from onCreateView after prefs is loaded; a stored value of 1 starts flipping, and
     * any other value leaves the play drawable set earlier.
     */
    public void restorePlayState(){
        if ( prefs.getInt(AppUiHelper.autoPlayPicture, 0 ) == 1 ){
            playButton.setBackgroundResource(R.drawable.pause2);
            playButton.setScaleType(ImageView.ScaleType.FIT_XY);
            pager.startFlipping();
        }
    }
    /**
     * The pager's flipping state decides the branch. Stopping halts both pager and flipper, while
     * starting only starts the pager; the flipper then follows through the page-change callbacks.
     */
    public void togglePlay() {
        if (pager.isFlipping()) {
            playButton.setBackgroundResource(R.drawable.play);
            playButton.setScaleType(ImageView.ScaleType.FIT_XY);
            pager.stopFlipping();
            flipper.stopFlipping();
        } else {
            // Set play button image to pause:
            playButton.setBackgroundResource(R.drawable.pause2);
            playButton.setScaleType(ImageView.ScaleType.FIT_XY);
            // auto cycle pager images:
            pager.startFlipping();
        }
    }
    // Create a caption view from the page's text file, if it exists:
    public View createPageView( int i ){
        // An empty TextView is returned when the caption file is missing or reading fails, so the
        // flipper still gets one child per picture and its indices stay aligned with the pager.
        TextView textView = new TextView(getActivity());
        textView.setTextColor(getResources().getColor(R.color.lightgray));

        try {
            // Requires txtNames to have an entry at index i; the loop in showPage runs i over
            // picNames.
            if ( (new File(fileHelper.fileFor(currentPage.txtNames.get(i)).toString()).exists()) ){
                // Read the text file:
                FileInputStream input = new FileInputStream( fileHelper.fileFor(currentPage.txtNames.get(i)) );
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String line = reader.readLine();
                String text = "";
                // Lines are joined with a newline between them but none after the last, e.g. a
                // file "a\nb\n" becomes "a\nb".
                while (line != null) {
                    text += line;
                    line = reader.readLine();
                    if ( line != null )
                        text += '\n';
                }
                reader.close();
                Option.applyTextSize( new java.lang.Object[]{textView}, 2 );
                textView.setBackgroundResource(R.color.darkCyan);
                // Drawable alpha runs from 0 to 255, so 100 leaves the caption background
                // translucent.
                textView.getBackground().setAlpha(100);
                textView.setText( text );
            }
        } catch (IOException e) {
        }
        return textView;
    }

    public void resetCurrentPage(){
        // Null when the current position's page is not instantiated; then nothing is reset.
        ZoomImageView zoomImageView = (ZoomImageView) pager.findViewWithTag(pager.getCurrentItem());
        if( zoomImageView != null ) {
            zoomImageView.resetZoom();
        }
    }

    public void setFlipIntervals() {
        // Both pager and caption flipper advance every 3000 ms, so they stay in step.
        pager.setFlipInterval( 3000L );
        flipper.setFlipInterval( 3000 );
    }

    // Populate image pages:
    public void showPage(){
        // The index is moved back by one step when it leaves the range. This keeps it valid
        // because the prev and next buttons change it by one at a time. activeSpots must not be
        // empty, or the get below fails.
        GuideConfig config = GuideConfig.getInstance();
        // page view:
        flipper.removeAllViews();
        // Check if out of page range:
        if (pageIndex < 0) {
            pageIndex++;
            Toast.makeText( getActivity(), getString( R.string.lastpage), Toast.LENGTH_SHORT).show();
        }
        else if (pageIndex >= config.activeSpots.size()) {
            pageIndex--;
            Toast.makeText(getActivity(), getString( R.string.firstpage), Toast.LENGTH_SHORT).show();
        }
        currentPage = config.activeSpots.get(pageIndex);
        // Shared static index; VideoFragment reads it in its onCreateView, so both fragments open
        // on the same spot.
        ListDataPage.itemIndex = pageIndex;
        ((ListDataPage) getActivity()).refreshFavoriteIcon();
        // Repopulate pager images:
        pager.setAdapter(null);
        // Pager width and height are zero before layout, which is why the first showPage call
        // waits for the global layout listener.
        adapter = new ImagePagerAdapter(getActivity(), currentPage.picNames, fileHelper, pager.getWidth(), pager.getHeight() );
        pager.setAdapter(adapter);
        // fill page title:
        titleView.setText(currentPage.name);
        // Create flipper views:
        for (int i = 0; i < currentPage.picNames.size(); i++)
            flipper.addView( createPageView(i) );
        setFlipIntervals();
        ListDataPage.hasPanorama(getActivity());
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate(R.layout.image_pager, container, false);
        String imageFolderName = getString( R.string.postimagefolder );
        fileHelper = new PageDownloader(getActivity(), imageFolderName);
        gestureDetector = new GestureDetector(this);
        getActivity().getExternalFilesDir(imageFolderName).toString();
        // Starts on whatever spot the host activity last recorded.
        pageIndex = ListDataPage.itemIndex;
        // Page text:
        titleView = (TextView) getActivity().findViewById(R.id.title);
        this.container = (RelativeLayout) v.findViewById(R.id.container);
        this.closeButton = (ImageView) v.findViewById(R.id.close);
        this.prevButton = (ImageView) v.findViewById(R.id.prev);
        this.nextButton = (ImageView) v.findViewById(R.id.next);
        this.playButton = (ImageView) v.findViewById(R.id.play);
        this.zoomButton = (ImageView) v.findViewById(R.id.zoom);

        // Image pager setup:
        pager = (CustomViewPager) v.findViewById(R.id.pager);
        pager.addOnPageChangeListener(this);
        flipper = (ViewFlipper) v.findViewById(R.id.viewFlipper);
        closeButton.setBackgroundResource(R.drawable.red_cross);
        prevButton.setBackgroundResource(R.drawable.left);
        nextButton.setBackgroundResource(R.drawable.right);
        playButton.setBackgroundResource(R.drawable.play);
        zoomButton.setBackgroundResource(R.drawable.normalfit);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        prevButton.setScaleType(ImageView.ScaleType.FIT_XY);
        nextButton.setScaleType(ImageView.ScaleType.FIT_XY);
        playButton.setScaleType(ImageView.ScaleType.FIT_XY);
        zoomButton.setScaleType(ImageView.ScaleType.FIT_XY);
        closeButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        zoomButton.setOnClickListener(clickListener);

        // Retrieve button state:
        prefs = getActivity().getApplicationContext().getSharedPreferences(getString(R.string.prefstring), Context.MODE_PRIVATE);
        // prefs must be assigned before this call, since restorePlayState reads it.
        restorePlayState();

        // Populate pages once the pager has been laid out:
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener can fire after the pager field is gone; the null check skips
                // population then.
                if ( pager == null ) return;
                // Removed first so showPage runs once; replacing the adapter triggers further
                // layout passes that would otherwise call it again.
                pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showPage();
            }
        });

        // Delegate onTouchEvents to GestureDetector:
        touchListener = new ListDataPage.TouchListener() {
            @Override
            public boolean onTouch(MotionEvent event) {
                // Events reach this fragment only through the activity's listener list; the same
                // instance is removed in onDestroy.
                return gestureDetector.onTouchEvent(event);
            }
        };
        ((ListDataPage) getActivity()).addTouchListener(touchListener);
        return v;
    }

    /**
     * Kept as a field so onDestroy can unregister exactly the instance that was added.
     */
    ListDataPage.TouchListener touchListener;

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ListDataPage) getActivity()).removeTouchListener(touchListener);
    }

    // Add button onclick listeners:
    View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.close:
                    // Pages and captions are cleared before the host activity is finished.
                    pager.removeAllViews();
                    flipper.removeAllViews();
                    getActivity().finish();
                    break;
                case R.id.prev:
                    // Prev and next only step the index; showPage clamps it and shows a toast at
                    // either end.
                    pageIndex--;
                    showPage();
                    break;
                case R.id.next:
                    pageIndex++;
                    showPage();
                    break;
                case R.id.play:
                    togglePlay();
                    break;
                case R.id.zoom:
                    resetCurrentPage();
                    break;
            }
        }
    };

    @Override
    public boolean onDown(MotionEvent e) {
        // On every touch-down the current image's onDoubleTap is called, and false is returned in
        // that case; true is returned only when no current page view exists.
        ZoomImageView currentImage = (ZoomImageView)pager.findViewWithTag(pager.getCurrentItem());
        if( currentImage != null ) {
            currentImage.onDoubleTap();
            return false;
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        ZoomImageView currentImage = (ZoomImageView)pager.findViewWithTag(pager.getCurrentItem());
        if( currentImage == null || e1 == null || e2 == null ) return false;
        // While zoomed in (scale not 1), a fling is handled as a scroll, which re-enables dragging
        // on the current image; at scale 1 it returns true without acting.
        if( currentImage.getScale() != 1.f ) return onScroll( e1, e2, velocityX, velocityY );
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Single taps are not consumed.
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        ZoomImageView currentImage = (ZoomImageView)pager.findViewWithTag(pager.getCurrentItem());
        if( currentImage != null ) {
            // Dragging and touch are re-enabled on the current image at every scroll event.
            currentImage.setDragEnabled(true).enableTouch();
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }
}
