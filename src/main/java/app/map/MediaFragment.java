/*
 * Shows a panorama for the guide button named by the "key" argument, with back, two link buttons,
 * an info button and optional audio. onCreateView wires the buttons, loads the item and banner
 * images, creates a SceneView on the container and waits for the touch view's first layout.
 * showOverlay then puts the downloaded panorama into a scene and shows an overlay image. After
 * three seconds on a background thread, it hides the overlay on the UI thread and starts audio
 * when the auto-audio preference allows. Drags on the touch view go to the scene view, while taps
 * stop the audio. The playing flag records whether audio should run, so pause and resume can stop
 * and restart it.
 */
package app.map;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mellelix.dev3.MelleLixApp;
import com.mellelix.dev3.R;

import app.download.PageDownloader;
import app.guide.data.ButtonData;
import app.guide.data.GuideConfig;
import app.util.AppUiHelper;
import app.pano.Scene;
import app.pano.SceneTexture;
import app.pano.SceneView;

import java.io.File;
import java.io.IOException;

public class MediaFragment extends Fragment implements View.OnTouchListener {

    ButtonData item;
    String cacheDir;
    private SceneView sceneView;
    private MediaPlayer player;
    /**
     * Chosen by startAudioForKey before togglePlayback reads it to build a player.
     */
    private String audioFile;

    private View touchView;
    private ImageView backButton;
    private ImageView leftLinkButton;
    private ImageView rightLinkButton;
    private ImageView infoButton;
    private ImageView overlayImage;

    private PageDownloader fileStore;

    private SharedPreferences prefs = null;
    /**
     * True after the audio starts; cleared on pause, tap-stop and completion. onPause leaves it
     * set, so onResume restarts the audio.
     */
    private Boolean playing = false;

    /**
     * Position of the last ACTION_DOWN, the origin for the drag threshold in onTouch.
     */
    private float downX = 0f;
    private float downY = 0f;
    /**
     * Set once a gesture passes the drag threshold, so that its ACTION_UP also goes to the scene
     * view.
     */
    private boolean moved = false;

    Bundle arguments;

    public static MediaFragment newInstance() {
        return new MediaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_media, container, false);
        arguments = getArguments();
        fileStore = new PageDownloader(getActivity(), getString(R.string.page_path));
        cacheDir = getActivity().getExternalFilesDir(getString(R.string.page_path)).toString();

        touchView = rootView.findViewById(R.id.touchView);
        backButton = (ImageView) rootView.findViewById(R.id.back_button);
        leftLinkButton = (ImageView) rootView.findViewById(R.id.left_link_button);
        rightLinkButton = (ImageView) rootView.findViewById(R.id.right_link_button);
        infoButton = (ImageView) rootView.findViewById(R.id.info_button);
        overlayImage = (ImageView) rootView.findViewById(R.id.overlay_image);

        backButton.setBackgroundResource(R.drawable.back_button_selector);
        leftLinkButton.setBackgroundResource(R.drawable.textbox_selector);
        rightLinkButton.setBackgroundResource(R.drawable.button_blue_selector);
        infoButton.setBackgroundResource(R.drawable.info_button_selector);

        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
        leftLinkButton.setScaleType(ImageView.ScaleType.FIT_XY);
        rightLinkButton.setScaleType(ImageView.ScaleType.FIT_XY);
        infoButton.setScaleType(ImageView.ScaleType.FIT_XY);

        backButton.setOnClickListener(clickListener);
        leftLinkButton.setOnClickListener(clickListener);
        rightLinkButton.setOnClickListener(clickListener);
        infoButton.setOnClickListener(clickListener);

        // The same preference file as the map screen; here it is read only for the auto-audio
        // setting.
        prefs = getActivity().getApplicationContext().getSharedPreferences(
                getString(R.string.pref_key), Context.MODE_PRIVATE);

        // The item must be loaded first, because loadLinkImages reads its banner names.
        loadItem();
        loadLinkImages();

        touchView = rootView.findViewById(R.id.touchView);

        sceneView = new SceneView(this.getContext());
        // Attached to the container passed in, not to the inflated root view.
        sceneView.attachTo(container);
        sceneView.initialize();
        touchView.setOnTouchListener(this);
        touchView.setOnClickListener(clickListener);

        // Removes itself on the first layout, so onLayoutReady runs once per created view, after
        // the touch view has been measured.
        touchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (touchView == null) return;

                touchView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onLayoutReady();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sceneView.destroy();
        if (player != null) { player.release(); }
    }

    @Override
    public void onPause() {
        super.onPause();
        sceneView.pause();
        // Only the player is paused; playing stays true so onResume can start it again.
        if (null != player && player.isPlaying()) { player.pause(); }
    }

    @Override
    public void onResume() {
        super.onResume();
        sceneView.resume();
        if (null != player && playing) { player.start(); }
    }

    // Only drags beyond a small threshold are passed on to the scene view
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // Returning false on down leaves the event to the view's own handling, which is what
            // lets a tap reach clickListener.
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return false;

            case MotionEvent.ACTION_UP:
                if (moved) {
                    // Reset on every forwarded ACTION_UP, so the next gesture must pass the
                    // threshold again.
                    moved = false;
                    return sceneView.handleTouch(event);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                float differenceX = event.getX() - downX;
                float differenceY = event.getY() - downY;
                // The threshold is more than 5 pixels on either axis from the down point. For
                // example, down at (100,100) and a move to (103,107) give dy 7, so the move goes
                // to the scene view.
                if (Math.abs(differenceX) > 5 || Math.abs(differenceY) > 5) {
                    moved = true;
                    return sceneView.handleTouch(event);
                }
                return false;

            default:
                return false;
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back_button:
                    getActivity().onBackPressed();
                    break;
                case R.id.left_link_button:
                    openUrl(0);
                    break;
                case R.id.right_link_button:
                    openUrl(1);
                    break;
                case R.id.info_button:
                    AppUiHelper.showMessageDialog(getContext(), getString(R.string.info_message), null);
                    break;
                // A tap on the touch view stops the audio only while playing is true.
                case R.id.touchView:
                    if (playing) {
                        player.stop();
                        playing = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void loadItem() {
        // The arguments must carry a "key" entry; toString is called on it, so it cannot be
        // absent.
        String key = arguments.get("key").toString();
        item = GuideConfig.getInstance().findButton(key);
    }

    void openUrl(int direction) {
        // Does nothing unless direction indexes an existing, non-empty label. Otherwise that label
        // is loaded in a full-screen WebView laid over the activity.
        if (direction < item.labels.size() && item.labels.get(direction).length() > 0) {
            final WebView webView = new WebView(getActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.loadUrl(item.labels.get(direction));
            getActivity().addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    void loadLinkImages() {
        // Pages 0 and 1 give the left and right banner PNG names. A null result keeps the selector
        // backgrounds set in onCreateView.
        String[] pngNames = item.getPngNames(0);
        if (pngNames != null) {
            leftLinkButton.setBackground(MelleLixApp.createStateListDrawable(fileStore, pngNames));
        }

        pngNames = item.getPngNames(1);
        if (pngNames != null) {
            rightLinkButton.setBackground(MelleLixApp.createStateListDrawable(fileStore, pngNames));
        }
    }

    void showOverlay() {
        // The panorama file comes from the item looked up again by key. A missing or undecodable
        // file leaves the scene empty, shows no overlay and starts no audio.
        File imageFile = new File(fileStore.fileFor(GuideConfig.getInstance().findButton(arguments.get("key").toString()).panoImage).toString());
        if (imageFile.exists()) {
            Bitmap drawingBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            if (drawingBitmap != null) {
                Scene scene = new Scene();
                scene.getCamera().setAngles(30f, 90f);
                scene.setTexture(new SceneTexture(drawingBitmap));
                sceneView.setScene(scene);

                overlayImage.setVisibility(View.VISIBLE);
                // Hide the overlay after three seconds, then start the audio
                new Thread() {
                    @Override public void run() {
                        try {
                            sleep(3000);
                            // Nothing is posted if the fragment has no activity when the wait
                            // ends; an interrupted sleep ends the thread silently.
                            if (MediaFragment.this != null && MediaFragment.this.getActivity() != null) {
                                MediaFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        overlayImage.setVisibility(View.INVISIBLE);
                                        startAudioForKey();
                                        // If the screen was left during the wait, the audio
                                        // waits for onResume, which starts it as playing is set.
                                        if (!isResumed() && player != null && player.isPlaying()) { player.pause(); }
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }.start();
            }
        }
    }

    private void startAudioForKey() {
        // Any nonzero value of the auto-audio setting enables playback, and 0 or an unset value
        // skips it.
        if (prefs.getInt(AppUiHelper.autoAudio, 0) == 0) {
            return; // auto play is disabled
        }
        String which = arguments.get("key").toString();
        item = GuideConfig.getInstance().findButton(which);
        // Key "A" selects button_a.mp3, and every other key selects button_b.mp3.
        if (which.equals("A")) {
            audioFile = "button_a.mp3";
        } else {
            audioFile = "button_b.mp3";
        }
        // When a player already exists, from an earlier view of this fragment, this call toggles
        // it rather than building a new one.
        togglePlayback();
    }

    /**
     * Handles three states: an existing idle player is started, a playing one is paused, and with
     * no player one is built from the downloaded audioFile. If that file is missing, nothing
     * happens and player stays null. The completion listener clears playing, so onResume does not
     * restart finished audio.
     */
    public void togglePlayback() {
        if (player != null && !player.isPlaying()) {
            player.start();
            playing = true;
        } else if (player != null && player.isPlaying()) {
            player.pause();
            playing = false;
        } else {
            try {
                File audioFilePath = new File(fileStore.fileFor(audioFile).toString());
                if (audioFilePath.exists()) {
                    player = new MediaPlayer();
                    player.setDataSource(fileStore.fileFor(audioFile).toString());
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            playing = false;
                        }
                    });
                    // Prepares synchronously on the calling thread, which here is the UI thread;
                    // the source is a local file.
                    player.prepare();
                    player.start();
                    playing = true;
                }
            } catch (IOException ioEx) {
                Log.e(this.getActivity().getPackageName(), ioEx.getLocalizedMessage());
                // The unprepared player is dropped, so the next call tries again.
                player.release();
                player = null;
            }
        }
    }

    /**
     * Called once per created view by the global layout listener in onCreateView.
     */
    public void onLayoutReady() {
        showOverlay();
    }
}
