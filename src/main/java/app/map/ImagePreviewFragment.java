/*
 * Shows the panorama image of one spot from the guide's active spot list in a SceneView, with
 * previous and next buttons that step through that list. onCreateView reads the arguments, wires
 * the buttons and the scene view, and waits for the image container's first layout before calling
 * showPage. showPage keeps the index in range, shares it through ListDataPage.itemIndex, updates
 * the title and favorite icon, and then calls loadImage. loadImage either hands over to
 * NoPanoramaFragment or decodes the spot's file into a new Scene. Touch moves past a small
 * threshold go to the scene view, and the scene view and MediaPlayer follow the fragment's pause,
 * resume and destroy calls.
 */
package app.map;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.R;

import java.io.File;

import app.download.PageDownloader;
import app.guide.data.GuideConfig;
import app.guide.data.SpotData;
import app.util.AppUiHelper;

import app.pano.Scene;
import app.pano.SceneTexture;
import app.pano.SceneView;

public class ImagePreviewFragment extends Fragment implements  View.OnTouchListener {

    private int sourceIndex;

    /**
     * Position in GuideConfig's active spots. It starts from ListDataPage.itemIndex, and showPage
     * writes it back there so the host activity sees the same spot.
     */
    private int index = 0;
    /**
     * Size of the image container, recorded on its first layout pass.
     */
    private int imageWidth;
    private int imageHeight;
    private boolean showHint = false;
    /**
     * onResume restarts the player only when this is true.
     */
    private boolean resumeAudio = false;

    private ImageView closeButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView infoButton;

    private TextView emptyText;
    private TextView titleView;
    private ViewGroup imageContainer;
    private ImageView hintView;

    /**
     * Maps a spot's panorama image name to its file in the directory named by R.string.panos.
     */
    private PageDownloader fileStore;

    private SpotData currentItem;

    private RelativeLayout rootLayout;

    private SharedPreferences prefs = null;

    /**
     * Created in onCreateView and released in onDestroy, so the lifecycle methods find it set.
     */
    private MediaPlayer player;
    private SceneView sceneView;

    public static ImagePreviewFragment newInstance() {
        return new ImagePreviewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The fragment must be created with an arguments bundle, because the next line reads from
        // it without a null check.
        Bundle bundle = getArguments();
        // Defaults to -1 and is passed on unchanged when switching to the NoPanoramaFragment.
        sourceIndex = bundle.getInt(AppUiHelper.beacon, -1);
        showHint = bundle.getBoolean(AppUiHelper.toPano, false);

        View rootView = inflater.inflate(R.layout.preview_pano_fragment, container, false);
        String photoPath = getString(R.string.panos);
        fileStore = new PageDownloader(getActivity(), photoPath);
        photoPath = getActivity().getExternalFilesDir(photoPath).toString();
        index = ListDataPage.itemIndex;

        // The title view is looked up in the host activity's layout, not in this fragment's view.
        titleView = (TextView) getActivity().findViewById(R.id.title);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);
        closeButton = (ImageView)rootView.findViewById(R.id.imageViewBtnBack);
        prevButton = (ImageView)rootView.findViewById(R.id.imageViewBtnPrev);
        nextButton = (ImageView)rootView.findViewById(R.id.imageViewBtnNext);
        infoButton = (ImageView)rootView.findViewById(R.id.imageViewIndoor);

        hintView = (ImageView)rootView.findViewById(R.id.imageViewHint);
        emptyText = (TextView) rootView.findViewById(R.id.textViewEmpty);

        closeButton.setBackgroundResource(R.drawable.btn_blue_small);
        prevButton.setBackgroundResource(R.drawable.btn_pink_small);
        nextButton.setBackgroundResource(R.drawable.btn_green_small);
        infoButton.setBackgroundResource(R.drawable.btn_blue_big);

        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        prevButton.setScaleType(ImageView.ScaleType.FIT_XY);
        nextButton.setScaleType(ImageView.ScaleType.FIT_XY);
        infoButton.setScaleType(ImageView.ScaleType.FIT_XY);

        closeButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        infoButton.setOnClickListener(clickListener);

        prefs = getActivity().getApplicationContext().getSharedPreferences(getString(R.string.app_id), Context.MODE_PRIVATE);

        sceneView = new SceneView(getContext());
        imageContainer = (ViewGroup) rootView.findViewById(R.id.imageGroup);

        sceneView.attachTo(imageContainer);
        sceneView.initialize();

        // Touches on the container go through onTouch first, which decides what reaches the scene
        // view.
        imageContainer.setOnTouchListener(this);

        // Width and height read as zero before layout, so this listener waits for the first layout
        // pass, records the size and only then shows the first page.
        imageContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(imageContainer == null) return;

                imageWidth = imageContainer.getWidth();
                imageHeight = imageContainer.getHeight();

                // The listener removes itself, so later layouts, such as the visibility changes in
                // loadImage, do not run showPage again.
                imageContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showPage();
            }
        });

        player = new MediaPlayer();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        sceneView.destroy();

        // stop is only called while playing. After release the player must not be used again.
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
    }

    @Override
    public void onPause() {
        super.onPause();

        sceneView.pause();

        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        sceneView.resume();

        if (player != null && resumeAudio)
            player.start();
    }

    /**
     * Back closes the host activity. Next and previous move the index by one and let showPage pull
     * it back into range. The indoor button only shows a message dialog.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId()){
                case R.id.imageViewBtnBack:
                    getActivity().finish();
                    break;
                case R.id.imageViewBtnNext:
                    // Example: with 5 spots and index 4, this makes 5, and showPage sets it back
                    // to 4 and shows the last-spot toast.
                    ++index;
                    showPage();
                    break;
                case R.id.imageViewBtnPrev:
                    --index;
                    showPage();
                    break;
                case R.id.imageViewIndoor:
                    String message = getString(R.string.error_requires_580);
                    AppUiHelper.showMessageDialog(getContext(), message, null);
                    break;
            }
        }
    };

    /**
     * Position of the last ACTION_DOWN. The 5-pixel threshold is measured from here, not from the
     * previous move.
     */
    private float touchStartX = 0;
    private float touchStartY = 0;
    /**
     * Set once a move passes the threshold, so the ACTION_UP that ends the drag is passed on as
     * well. It is cleared on that UP.
     */
    private boolean dragging = false;

    // Moves of up to 5 pixels are not passed on, so a tap does not turn the view.
    @Override
    public boolean onTouch (View v, MotionEvent event) {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                // Consuming DOWN keeps the move and up events of the gesture coming to this
                // listener. DOWN itself is not passed to the scene view.
                return true;
            case MotionEvent.ACTION_MOVE:
            {
                float deltaX = event.getX() - touchStartX;
                float deltaY = event.getY() - touchStartY;

                // Example: a move of (3, 4) from the start is dropped and returns false, while (6,
                // 0) is passed on. A later move back within 5 pixels of the start is dropped
                // again.
                if(Math.abs(deltaX) > 5 || Math.abs(deltaY) > 5) {
                    dragging = true;
                    return sceneView.handleTouch(event);
                }

                break;
            }
            case MotionEvent.ACTION_UP:
            {
                if(dragging) {
                    dragging = false;
                    return sceneView.handleTouch(event);
                }

                break;
            }
        }

        return false;
    }

    /**
     * Called by showPage after the index has been clamped. It shows the decoded panorama for the
     * current spot, or the empty text when the file cannot be decoded.
     */
    void loadImage() {
        // When ListDataPage.hasPanorama reports false, the NoPanoramaFragment replaces this one and
        // no image is loaded.
        if(!ListDataPage.hasPanorama(getActivity())) {
            ListDataPage.switchFragment(getActivity(), NoPanoramaFragment.newInstance(), sourceIndex, R.id.container);
            return;
        }

        // The file comes from the current spot's panoImage through fileStore and is read by its
        // absolute path.
        File f = new File(fileStore.fileFor(GuideConfig.getInstance().activeSpots.get(index).panoImage).toString());
        String path = f.getAbsolutePath();

        // decodeFile gives null when the file is missing or cannot be decoded, and that selects
        // the empty-text branch.
        Bitmap bitmap = BitmapFactory.decodeFile(path);

        if(bitmap == null) {
            imageContainer.setVisibility(View.GONE);
            emptyText.setText(getString(R.string.missing_single_file));
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            imageContainer.setVisibility(View.VISIBLE);

            Scene s = new Scene();
            // Each new scene starts its camera at the same fixed angles, so paging resets the view
            // direction.
            s.getCamera().setAngles(30f, 90f);
            s.setTexture(new SceneTexture(bitmap));
            sceneView.setScene(s);

            // The hint is hidden again after three seconds.
            hintView.setVisibility(View.VISIBLE);
            // A background thread waits, then posts the hide to the UI thread, because views may
            // only be changed there. The hide is skipped if the fragment has no activity by then,
            // and an interrupt ends the thread with the hint still shown.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(3000);
                        if (ImagePreviewFragment.this != null &&
                                ImagePreviewFragment.this.getActivity() != null) {
                            ImagePreviewFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hintView.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    } catch (final InterruptedException e) {
                    }
                }
            }.start();
        }
    }

    /**
     * Requires at least one active spot. With an empty list the index drops to -1 and get throws.
     * The host activity must be a ListDataPage because of the cast below.
     */
    public void showPage() {
        GuideConfig config = GuideConfig.getInstance();

        // Corrects the index by one step, which is enough because the buttons change it by one.
        // Example: index -1 becomes 0 with the first-spot toast.
        if (index < 0) {
            index++;
            Toast.makeText(getActivity(), getString(R.string.error_first_spot), Toast.LENGTH_SHORT).show();
        } else if (index >= config.activeSpots.size()) {
            index--;
            Toast.makeText(getActivity(), getString(R.string.error_last_spot), Toast.LENGTH_SHORT).show();
        }

        currentItem = config.activeSpots.get(index);
        ListDataPage.itemIndex = index;
        ((ListDataPage)getActivity()).refreshFavoriteIcon();

        titleView.setText(currentItem.name);
        loadImage();
    }
}
