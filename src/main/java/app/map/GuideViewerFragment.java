/*
 * Shows the pictures of one guide button in a pager, with a flipper of text captions that follows
 * the pager position, plus back, link, mode and refresh buttons. onCreateView reads the "key"
 * argument and builds the file resolver and gesture detector. It then wires the buttons, restores
 * the auto-flip mode from preferences, attaches touch forwarding and loads the link button images.
 * The pager adapter is built only after the first global layout, once the pager has a real width
 * and height. Touches on the host activity reach the gesture detector, whose callbacks act on the
 * zoomable picture tagged with the current pager position.
 */
package app.map;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import app.download.PageDownloader;
import app.download.TouchImageView;
import app.download.ZoomImageView;
import app.guide.data.ButtonData;
import app.guide.data.GuideConfig;
import app.util.AppUiHelper;

import com.mellelix.dev3.MelleLixApp;
import com.mellelix.dev3.Option;
import com.mellelix.dev3.PageA;
import com.mellelix.dev3.PageB;
import com.mellelix.dev3.R;
import com.mellelix.dev3.layout.CustomViewPager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Picture pager for one guide button, with a caption per picture and two link buttons.
 * <p>
 * Use the {@link GuideViewerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GuideViewerFragment extends Fragment implements GestureDetector.OnGestureListener, ViewPager.OnPageChangeListener {
    /**
     * The Back button.
     */
    private ImageView backButton, /**
     * The Prev button.
     */
    prevButton, /**
     * The Next button.
     */
    nextButton, /**
     * The View mode button.
     */
    viewModeButton, /**
     * The Refresh button.
     */
    refreshButton;
    /**
     * The View pager.
     */
    private CustomViewPager viewPager;
    /**
     * Holds one caption TextView per entry of buttonData.txtNames, in the same order, so a child
     * index is meant to match a pager position.
     */
    private ViewFlipper flipper;
    /**
     * Resolves the names held in buttonData to local files under the configuration folder. It is
     * used for the captions, the link button images and the pager adapter.
     */
    private PageDownloader downloadPath;
    /**
     * Hands PageA's touches to the gesture detector.
     */
    PageA.TouchListener mButtonTouchListenerA;
    /**
     * Hands PageB's touches to the gesture detector.
     */
    PageB.TouchListener mButtonTouchListenerB;

    /**
     * Created in onCreateView with this fragment as its listener, and fed only by the touch
     * listeners registered on the host activity.
     */
    GestureDetector gestureDetector;
    /**
     * Looked up from GuideConfig by the "key" argument in attachTouchListener, and supplies the
     * picture, caption, image and link names.
     */
    ButtonData buttonData;
    /**
     * Fragment arguments, whose "key" entry selects both the button data and which host activity
     * type the fragment is cast to.
     */
    Bundle bundle;
    // Shared preferences
    private SharedPreferences prefs = null;

    /**
     * The Pager adapter.
     */
    private ImagePagerAdapter pagerAdapter;

    // Locations of application directories
    /**
     * The External dir path.
     */
    String externalDirPath;

    /**
     * Instantiates a new GuideViewerFragment.
     */
    public GuideViewerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment GuideViewerFragment.
     */
    public static GuideViewerFragment newInstance() {
        return new GuideViewerFragment();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ViewPager reports the leftmost visible page here. Dragging forward from page 2 keeps the
        // caption on 2 until the pager settles on 3, while dragging back switches to 1 at once.
        // ViewAnimator wraps an index past the last caption to the first one.
        flipper.setDisplayedChild(position);
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Read shared preferences.
     */
    public void restoreLayoutState() {
        // Restore preferences
        int layoutMode = prefs.getInt(AppUiHelper.autoPlayPicture, 0);

        // Only a stored value of 1 turns flipping on here. The default 0, or any other value,
        // leaves the pager still and the mode button on the image set in onCreateView.
        if (layoutMode == 1) {
            viewModeButton.setBackgroundResource(2131492961);
            viewModeButton.setScaleType(ImageView.ScaleType.FIT_XY);
            viewPager.startFlipping();
        }
    }

    /**
     * Registers a touch listener with the hosting page that forwards events to the gesture detector.
     */
    public void attachTouchListener() {
        // Any key other than "A" is treated as belonging to a PageB host, both here and in
        // onDestroy.
        String buttonId = bundle.get("key").toString();
        buttonData = GuideConfig.getInstance().findButton(buttonId);
        // If no button matches the key, no touch listener is registered at all.
        if (buttonData == null) return;
        if (buttonId.equals("A")) {
            mButtonTouchListenerA = new PageA.TouchListener() {
                @Override
                public boolean onTouch(MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            };
            ((PageA) getActivity()).addTouchListener(mButtonTouchListenerA);
        } else {
            mButtonTouchListenerB = new PageB.TouchListener() {
                @Override
                public boolean onTouch(MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            };
            ((PageB) getActivity()).addTouchListener(mButtonTouchListenerB);
        }
    }

    // switch the pager between flipping and not flipping
    public void toggleLayoutMode() {
        // Each branch sets the same button image that the other branch or restoreLayoutState uses
        // for that state, so the image always shows the current flipping state.
        if (viewPager.isFlipping()) {
            viewModeButton.setBackgroundResource(2131492960);
            viewModeButton.setScaleType(ImageView.ScaleType.FIT_XY);
            viewPager.stopFlipping();

        } else {
            viewModeButton.setBackgroundResource(2131492961);
            viewModeButton.setScaleType(ImageView.ScaleType.FIT_XY);
            viewPager.startFlipping();
        }
    }


    void openUrl(int idx) {
        // Index 0 comes from the previous button and 1 from the next. An index past the list or an
        // empty label does nothing; otherwise a new full-screen WebView is laid over the activity
        // content.
        if (idx < buttonData.labels.size() && buttonData.labels.get(idx).length() > 0) {
            WebView linkView = new WebView(getActivity());
            linkView.getSettings().setJavaScriptEnabled(true);
            linkView.getSettings().setAllowFileAccess(true);
            linkView.loadUrl(buttonData.labels.get(idx));
            getActivity().addContentView(linkView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }

    }

    /**
     * Create page text view.
     *
     * @param number the number
     * @return the text view
     */
    public View createPageText(int number) {
        TextView textView = new TextView(getActivity());
        textView.setTextColor(getResources().getColor(2131034145));


        // When the caption file is absent, the TextView is returned empty with its default
        // background, so the flipper still gets one child for this index.
        try {
            //if the path exists on the device
            if (new File(downloadPath.fileFor(buttonData.txtNames.get(number)).toString()).exists()) {
                FileInputStream fis = new FileInputStream(downloadPath.fileFor(buttonData.txtNames.get(number)));
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                //initialize string builder
                StringBuilder stringBuilder = new StringBuilder();
                //read first line
                String line = reader.readLine();
                // Lines are joined with "\n" only between them, with none at the end. For example,
                // a file holding "a\nb\n" is read as "a", "b", then null, giving "a\nb".
                while (line != null) {
                    //append line
                    stringBuilder.append(line);
                    //read next line
                    line = reader.readLine();
                    if (line != null)
                        stringBuilder.append("\n");
                }
                reader.close();
                // Text size, background and transparency are applied only when a caption file was
                // found and read to its end.
                Option.applyTextSize(new Object[]{textView}, 2);

                textView.setBackgroundResource(2131034182);
                // Alpha 100 out of 255 leaves the caption background partly see-through over the
                // picture.
                textView.getBackground().setAlpha(100);
                textView.setText(stringBuilder.toString());
            }

        } catch (IOException e) {
            //if exists exeption in some step
        }
        return textView;
    }

    /**
     * Load all images that belongs to the current page
     */
    void loadImages() {
        // Image set 0 goes to the previous button and set 1 to the next. A null result keeps the
        // image set in onCreateView.
        String[] filename = buttonData.getPngNames(0);
        if (filename != null)
            prevButton.setBackground(MelleLixApp.createStateListDrawable(downloadPath, filename));
        filename = buttonData.getPngNames(1);
        if (filename != null)
            nextButton.setBackground(MelleLixApp.createStateListDrawable(downloadPath, filename));
    }

    /**
     * Reset configurations made to views
     */
    public void resetPages() {
        // Both containers are cleared before the rebuild, otherwise setupPagerAdapter would append
        // a second set of captions to the flipper. Caption files are read again, so newly
        // downloaded ones appear.
        viewPager.removeAllViews();
        flipper.removeAllViews();
        setupPagerAdapter();
    }

    /**
     * Configure pause before switching to next item
     */
    public void configureFlipInterval() {
        viewPager.setFlipInterval(3000);
    }

    /**
     * Initialize view pagers and View Flipper content
     */
    public void setupPagerAdapter() {
        // The old adapter is detached first. The pager's current width and height are passed to
        // the new adapter, and these are 0 before the first layout, which is why onCreateView
        // defers this call.
        viewPager.setAdapter(null);
        pagerAdapter = new ImagePagerAdapter(
                getActivity(),
                buttonData.picNames,
                downloadPath, viewPager.getWidth(),
                viewPager.getHeight());
        viewPager.setAdapter(pagerAdapter);
        // Adds one caption per txtNames entry, with index i lining up with picture i when both
        // lists have the same order.
        for (int i = 0; i < buttonData.txtNames.size(); i++)
            flipper.addView(createPageText(i));
        configureFlipInterval();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(2131427375, container, false);
        // The order matters: bundle must be set before attachTouchListener, and downloadPath
        // before loadImages and setupPagerAdapter.
        bundle = getArguments();
        String config_folder = getString(2131624078);
        downloadPath = new PageDownloader(getActivity(), config_folder);
        // This fragment implements the listener interface, so the gesture callbacks below receive
        // every forwarded touch.
        gestureDetector = new GestureDetector(this);
        // Get paths of application directories
        externalDirPath = getActivity().getExternalFilesDir(config_folder).toString();

        // ImageViews on the screen
        backButton = (ImageView) view.findViewById(R.id.button_back);
        prevButton = (ImageView) view.findViewById(R.id.button_previous);
        nextButton = (ImageView) view.findViewById(R.id.button_next);
        viewModeButton = (ImageView) view.findViewById(R.id.button_mode);
        refreshButton = (ImageView) view.findViewById(R.id.button_refresh);

        viewPager = view.findViewById(R.id.picture_view_pager);
        // Page scroll events drive the caption flipper through onPageScrolled.
        viewPager.addOnPageChangeListener(this);
        flipper = view.findViewById(R.id.viewFlipper2);
        backButton.setBackgroundResource(2131165325);
        prevButton.setBackgroundResource(2131492968);
        nextButton.setBackgroundResource(2131492949);
        viewModeButton.setBackgroundResource(2131165357);
        refreshButton.setBackgroundResource(2131165322);
        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
        prevButton.setScaleType(ImageView.ScaleType.FIT_XY);
        nextButton.setScaleType(ImageView.ScaleType.FIT_XY);
        viewModeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        refreshButton.setScaleType(ImageView.ScaleType.FIT_XY);
        // Set context's click listeners
        backButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        viewModeButton.setOnClickListener(clickListener);
        refreshButton.setOnClickListener(clickListener);
        Context context = getActivity().getApplicationContext();

        // Get shared preferences
        prefs = context.getSharedPreferences(
                getString(2131624101), Context.MODE_PRIVATE);
        // Needs prefs, assigned just above, and viewModeButton, found earlier.
        restoreLayoutState();

        // Also sets buttonData, which loadImages and the deferred setupPagerAdapter both read, so
        // it must run before them.
        attachTouchListener();
        loadImages();
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (viewPager == null) return;
                // Removing the listener first makes the adapter build once, on the first layout
                // only, and not on every later relayout.
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                //make sure the pager adapter is setup after the views height and width becomes available

                setupPagerAdapter();


            }
        });


        return view;
    }

    /**
     * On destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bundle.get("key").equals("A"))
            ((PageA) getActivity()).removeTouchListener(mButtonTouchListenerA);
        else
            ((PageB) getActivity()).removeTouchListener(mButtonTouchListenerB);
    }

    /**
     * Onclick listener to the context's buttons and images.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_back:
                    // Back clears the pager and flipper views before leaving the screen.
                    viewPager.removeAllViews();
                    flipper.removeAllViews();
                    getActivity().onBackPressed();
                    break;
                case R.id.button_previous:
                    openUrl(0);
                    break;
                case R.id.button_refresh:

                    resetPages();
                    break;
                case R.id.button_mode:
                    toggleLayoutMode();
                    break;
                case R.id.button_next:
                    openUrl(1);
                    break;
            }
        }
    };

    @Override
    public boolean onDown(MotionEvent e) {
        // The adapter's page view is found by a tag equal to its position. Every touch-down calls
        // onDoubleTap on the current picture.
        ZoomImageView currentView = (ZoomImageView) viewPager.findViewWithTag(viewPager.getCurrentItem());
        if (currentView != null)
            currentView.onDoubleTap();
        // GestureDetector returns this value for the down event, so the host activity sees the
        // touch as not handled.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        ZoomImageView currentView = (ZoomImageView) viewPager.findViewWithTag(viewPager.getCurrentItem());
        // A fling is handed to onScroll only when both events exist and the current picture is
        // zoomed (scale not 1). At normal scale it returns false, so the fling is left unconsumed.
        if (currentView != null && (e1 != null && e2 != null) && currentView.getScale() != 1f)
            return onScroll(e1, e2, velocityX, velocityY);

        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    /**
     * On resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Turns on dragging for the current picture, and always consumes the scroll whether or not
        // a picture was found.
        TouchImageView currentView = (ZoomImageView) viewPager.findViewWithTag(viewPager.getCurrentItem());
        if (currentView != null)
            currentView.setDragEnabled(true).enableTouch();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Single taps are never consumed, so they pass on to whatever else handles the touch.
        return false;
    }
}
