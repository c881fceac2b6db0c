package app.map;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.download.PageDownloader;
import app.guide.data.ButtonData;
import app.guide.data.GuideConfig;
import app.util.AppUiHelper;

import com.mellelix.dev3.MelleLixApp;
import com.mellelix.dev3.R;

import java.io.File;
import java.io.IOException;

/**
 * HTML page of one guide button with its audio, a progress bar and two link buttons.
 * <p>
 * Use the {@link MediaPageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MediaPageFragment extends Fragment {
    /**
     * The Web view.
     */
    private WebView webView;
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
     * The Zoom button.
     */
    zoomButton, /**
     * The Play button.
     */
    playButton;
    /**
     * The Audio file name.
     */
    private String audioFileName;
    /**
     * The Audio player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The progress tracking thread.
     */
    private Thread progressThread;

    /**
     * The Progress bar.
     */
// Progress bar related objects
    private View progressBar;
    /**
     * The Progress bar container.
     */
    private RelativeLayout progressContainer;

    /**
     * Is audio playing
     */
    private Boolean playing = false;

    /**
     * The app's shared preferences.
     */
// Shared preferences
    private SharedPreferences prefs = null;

    ButtonData buttonData;
    Bundle bundle;
    private WebSettings currentSettings;
    private PageDownloader pathResolver;

    /**
     * Instantiates a new MediaPageFragment.
     */
    public MediaPageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MediaPageFragment.
     */
    public static MediaPageFragment newInstance() {
        return new MediaPageFragment();
    }

    /**
     * Cycle the zoom configuration between max and default on zoom button click
     */
    public void cycleTextZoom() {
        int textZoom = currentSettings.getTextZoom();

        // Steps up by 30 until the zoom reaches 190, then goes back to 100: 100→130→160→190→100. A
        // value of 170 goes to 200 and then resets.
        if (textZoom < 190)
            textZoom += 30;
        else
            textZoom = 100;
        currentSettings.setTextZoom(textZoom);
        // The new zoom is saved so setupWebView restores it next time.
        AppUiHelper.setWebFont(getActivity(), textZoom);

    }

    /**
     * Check if audio file set to be played and play the file
     */
    public void applyAutoPlaySetting() {
        int autoPlay = prefs.getInt(AppUiHelper.autoAudio, 0);

        // Only a stored value of 1 starts playback at once. Otherwise the play icon is shown.
        if (autoPlay == 1) {
            togglePlayback();
        } else {
            playButton.setBackgroundResource(2131165332);
            playButton.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    public void loadPageInfo() {
        String config_folder = getString(2131624078);
        // makes sure the external config directory exists
        getActivity().getExternalFilesDir(config_folder).toString();
        String buttonId = bundle.get("key").toString();
        buttonData = GuideConfig.getInstance().findButton(buttonId);

        // "A" selects button_a.mp3. Every other id selects button_b.mp3.
        if (buttonId.equals("A"))
            audioFileName = "button_a.mp3";
        else
            audioFileName = "button_b.mp3";
    }

    /**
     * Opens the url according to the index
     *
     * @param idx the index of the url in the array list
     */
    void openUrl(int idx) {
        // Index 0 is the previous button and 1 the next button. A missing index or an empty label
        // is ignored.
        if (idx < buttonData.labels.size() && buttonData.labels.get(idx).length() > 0) {
            WebView linkView = new WebView(getActivity());
            linkView.getSettings().setJavaScriptEnabled(true);
            linkView.getSettings().setAllowFileAccess(true);
            linkView.loadUrl(buttonData.labels.get(idx));
            getActivity().addContentView(linkView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

    }

    void loadImageViews() {
        String[] filename = buttonData.getPngNames(0);
        if (filename != null)
            prevButton.setBackground(MelleLixApp.createStateListDrawable(pathResolver, filename));
        filename = buttonData.getPngNames(1);
        if (filename != null)
            nextButton.setBackground(MelleLixApp.createStateListDrawable(pathResolver, filename));

    }


    /**
     * Toggle playback of the soundtrack
     */
    public void togglePlayback() {

        // There are three states. A paused player resumes, a playing player pauses, and with no
        // player one is created from the downloaded file.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            playButton.setBackgroundResource(2131165330);
            playButton.setScaleType(ImageView.ScaleType.FIT_XY);
            mediaPlayer.start();
            playing = true;
            startProgressTracking(mediaPlayer.getDuration());
        } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playing = false;
            stopProgressTracking();
            playButton.setBackgroundResource(2131165332);
            playButton.setScaleType(ImageView.ScaleType.FIT_XY);

            return;
        } else {
            try {
                //not exists when cannot download
                if (new File(pathResolver.fileFor(audioFileName).toString()).exists()) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(pathResolver.fileFor(audioFileName).toString());
                    // prepare() runs synchronously on the calling thread.
                    mediaPlayer.prepare();
                    mediaPlayer.setOnCompletionListener(completionListener);
                    playButton.setBackgroundResource(2131165330);
                    playButton.setScaleType(ImageView.ScaleType.FIT_XY);
                    mediaPlayer.start();
                    playing = true;
                    startProgressTracking(mediaPlayer.getDuration());
                } else
                    Toast.makeText(getActivity(), getString(2131623999), Toast.LENGTH_LONG).show();
            } catch (IllegalArgumentException | java.lang.IllegalStateException | IOException ignored) {
                // A player that failed is dropped, so the next tap makes a new one.
                mediaPlayer.release();
                mediaPlayer = null;

            }

        }
    }

    /**
     * Update progress bar
     *
     * @param progress percentage of the audio file that was played (0 - 1.0)
     */
    void updateProgressBar(final float progress) {
        // get the width of the whole bar
        final int width = progressContainer.getMeasuredWidth();
        // The bar is not measured before layout (width 0), so the update is skipped then.
        if (width == 0) return;
        // Called from the tracking thread, so the layout change is posted to run on the UI thread.
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                // change the layout of the progress bar accordingly
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                // Width scales with the fraction played. For example, 400 px at 0.25 gives 100 px.
                params.width = (int) (width * progress);
                progressBar.setLayoutParams(params);
            }
        });
    }

    // Settings for the WebView that renders html
    public void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setAllowFileAccess(true);
        // Kept so cycleTextZoom can read and change this WebView's zoom.
        currentSettings = webView.getSettings();
        //load webPage
        webView.loadUrl("file://" + pathResolver.fileFor(buttonData.htmlPage).toString());
        // Restores the last zoom chosen with the zoom button.
        currentSettings.setTextZoom(AppUiHelper.getWebFont(getActivity()));

    }

    /**
     * Start a progress tracking thread
     *
     * @param totalProgress total progress of media
     */
    void startProgressTracking(final int totalProgress) {
        // A tracking thread still running is stopped, so only one polls at a time.
        stopProgressTracking();
        // The bar is reset to empty before it is shown.
        updateProgressBar(0);
        progressContainer.setVisibility(View.VISIBLE);
        // start the progress tracking thread
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // infinite loop (until the thread is killed), regularly updating the progress bar
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        if (mediaPlayer != null && mediaPlayer.isPlaying())
                            updateProgressBar((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration());
                        Thread.sleep(500);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        });
        progressThread.start();
    }

    /**
     * On create view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(2131427376, container, false);
        bundle = getArguments();
        // Must run after bundle is set, because it reads "key".
        loadPageInfo();

        // Get the WebView object
        webView = (WebView) view.findViewById(R.id.web_view_b);

        // ImageViews located on the view
        backButton = (ImageView) view.findViewById(R.id.button_back);
        prevButton = (ImageView) view.findViewById(R.id.button_previous);
        nextButton = (ImageView) view.findViewById(R.id.button_next);
        playButton = (ImageView) view.findViewById(R.id.button_mode);
        zoomButton = (ImageView) view.findViewById(R.id.button_zoom);

        backButton.setBackgroundResource(2131165325);
        prevButton.setBackgroundResource(2131492968);
        nextButton.setBackgroundResource(2131492949);
        playButton.setBackgroundResource(2131165332);
        zoomButton.setBackgroundResource(2131165323);

        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
        prevButton.setScaleType(ImageView.ScaleType.FIT_XY);
        nextButton.setScaleType(ImageView.ScaleType.FIT_XY);
        playButton.setScaleType(ImageView.ScaleType.FIT_XY);
        zoomButton.setScaleType(ImageView.ScaleType.FIT_XY);

        backButton.setOnClickListener(controlListener);
        prevButton.setOnClickListener(controlListener);
        nextButton.setOnClickListener(controlListener);
        playButton.setOnClickListener(controlListener);
        zoomButton.setOnClickListener(controlListener);
        // Progress bar that displays progress of playing audio
        progressContainer = (RelativeLayout) view.findViewById(R.id.progress_bar_container);
        progressBar = view.findViewById(R.id.progress_bar);

        // Created before setupWebView, loadImageViews and applyAutoPlaySetting, which all resolve
        // files through it.
        pathResolver = new PageDownloader(getActivity(), getString(2131624078));

        setupWebView();
        Context context = getActivity().getApplicationContext();
        // Get shared preferences
        prefs = context.getSharedPreferences(
                getString(2131624101), Context.MODE_PRIVATE);
        loadImageViews();
        // Runs last because it needs prefs, playButton and pathResolver.
        applyAutoPlaySetting();

        return view;
    }

    /**
     * On destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //release media player resources
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    /**
     * On pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The playing flag is left true so onResume restarts the audio.
        if (mediaPlayer != null && playing) {
            mediaPlayer.pause();
            stopProgressTracking();
        }


    }

    /**
     * On resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Audio paused by the user has playing false, so it stays paused on resume.
        if (mediaPlayer != null && playing) {
            mediaPlayer.start();
            startProgressTracking(mediaPlayer.getDuration());
        }
    }

    /**
     * Stop progress tracking
     */
    void stopProgressTracking() {
        // Interrupting ends the polling loop. Clearing the field makes a repeated call do nothing.
        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }

    }

    /**
     * Listener for the button on the screen
     */
    View.OnClickListener controlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_back:
                    getActivity().onBackPressed();
                    break;
                case R.id.button_zoom:
                    cycleTextZoom();
                    break;
                case R.id.button_previous:
                    openUrl(0);
                    break;
                case R.id.button_next:
                    openUrl(1);
                    break;
                case R.id.button_mode:
                    togglePlayback();
                    break;

            }
        }
    };
    /**
     * Listener for the audio playback
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playing = false;
            // A stored value of 1 leaves the screen when the track ends. Otherwise the play icon
            // is restored.
            int returnToButton = prefs.getInt(AppUiHelper.autoReturn, 0);
            if (returnToButton == 1)
                getActivity().onBackPressed();
            else {
                playButton.setBackgroundResource(2131165332);
                playButton.setScaleType(ImageView.ScaleType.FIT_XY);
            }

        }
    };

}
