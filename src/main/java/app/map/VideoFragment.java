/*
 * Shows the active spot's local HTML page in a WebView with an optional MP3 narration, plus
 * buttons to close, step to the previous or next spot, play or pause audio and cycle the text
 * zoom. loadCurrentVideo clamps the shared page index, creates a fresh MediaPlayer and loads the
 * page; autoPlayIfEnabled may then start playback. The static pauseCount records whether the
 * current player already has its data source, so playOrPause prepares the player only on the first
 * play; navigation and onDestroy release the player and reset the count to zero. While audio
 * plays, a background thread polls the player every 500 ms and posts the position as the width of
 * a progress bar.
 */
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
import android.widget.TextView;
import android.widget.Toast;

import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.R;

import java.io.File;
import java.io.IOException;

import app.download.PageDownloader;
import app.guide.data.GuideConfig;
import app.guide.data.SpotData;
import app.util.AppUiHelper;

public class VideoFragment extends Fragment {

    private WebView webView;
    private MediaPlayer mediaPlayer;
    private SpotData currentPage;
    private int pageIndex = 0;
    /**
     * Set when this fragment starts playback and cleared on pause, completion or page change;
     * onPause and onResume use it to suspend and resume audio across the lifecycle.
     */
    private Boolean isPlaying = false;
    /**
     * Static, so it is shared by all instances; zero means the current player has not yet been
     * given a data source.
     */
    static int pauseCount = 0;
    private TextView titleView;
    private WebSettings webSettings;
    private SharedPreferences prefs = null;
    private ImageView closeButton, prevButton, nextButton, playButton, zoomButton;
    private PageDownloader fileHelper;
    private RelativeLayout progressContainer;
    private View progressBar;
    /**
     * Single polling thread; startProgressUpdates stops any previous one before creating another.
     */
    private Thread progressThread;

    /**
     * The progress bar is shown, reset to empty, only when the spot's MP3 file exists locally.
     */
    private void updateProgressVisibility(){
        if ( (new File(fileHelper.fileFor(currentPage.mp3File).toString()).exists()) ) {
            progressContainer.setVisibility(View.VISIBLE);
            setProgressFraction(0.f);
        }
        else
            progressContainer.setVisibility(View.INVISIBLE);
    }

    public static VideoFragment newInstance() {
        return new VideoFragment();
    }

    /**
     * Steps the zoom through 100, 130, 160 and 190, then back to 100, because 190 is not below
     * 190. An off-grid value such as 175 goes to 205 and then to 100. The value is saved through
     * AppUiHelper.setWebFont, and loadCurrentVideo reads it back with getWebFont.
     */
    public void toggleTextZoom() {
        int currentZoom = webSettings.getTextZoom();
        currentZoom = (currentZoom < 190) ? currentZoom + 30 : 100;
        webSettings.setTextZoom(currentZoom);
        AppUiHelper.setWebFont(getActivity(), currentZoom);
    }

    // Play at current page when audio state is true
    public void autoPlayIfEnabled() {
        // Check audio state
        if ( prefs.getInt( AppUiHelper.autoAudio, 0 ) == 1 ) {
            // A stored value of 1 starts playback right away; otherwise the button is only reset
            // to its idle drawable.
            playOrPause( pageIndex );
        }
        else{
            playButton.setBackgroundResource(R.drawable.playpause);
            playButton.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    // audio button to play Or pause audio.
    public void playOrPause(int i) {
        // Play or pause audio:
        if (!mediaPlayer.isPlaying()) {         // play mp3 file:
            try {
                File mp3File = new File(this.fileHelper.fileFor(this.currentPage.mp3File).toString());
                if (mp3File.exists()) {
                    // Set up the player only on first play, not when resuming:
                    if ( pauseCount == 0 ) {
                        // A MediaPlayer accepts setDataSource only in its idle state, so resuming
                        // after a pause or completion skips this block and just calls start.
                        mediaPlayer.setDataSource(mp3File.getAbsolutePath());
                        mediaPlayer.setOnCompletionListener(completionListener);
                        mediaPlayer.prepare();      // prepare it for play
                    }
                    // Set play button attributes when play starts :
                    playButton.setBackgroundResource(R.drawable.pause2);
                    playButton.setScaleType(ImageView.ScaleType.FIT_XY);
                    mediaPlayer.start();
                    isPlaying = true;
                    // Restarts the polling thread, which also shows the progress container.
                    startProgressUpdates(mediaPlayer.getDuration());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.nosound), Toast.LENGTH_LONG).show();
                }
            } catch (IllegalArgumentException e) { } catch (IllegalStateException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {                                // pause mp3 file:
            // Counting the pause marks the player as prepared, so the next play resumes from the
            // current position.
            pauseCount++;
            mediaPlayer.pause();
            isPlaying = false;
            stopProgressUpdates();
            playButton.setBackgroundResource(R.drawable.playpause);
            playButton.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Scales the bar to a fraction of the container's measured width. For example, a width of 600
     * and a fraction of 0.25 give 150 px. It does nothing while the container is not yet measured
     * (width 0). The layout change is posted to the bar because the polling thread calls this
     * method off the UI thread.
     */
    void setProgressFraction(final float fraction) {
        final int width = progressContainer.getMeasuredWidth();
        if ( width == 0 ) return;

        progressBar.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)progressBar.getLayoutParams();
                params.width = (int) (width * fraction);
                progressBar.setLayoutParams(params);
            }
        });
    }

    // At play completion, Reset the audio button attributes:
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Cleared so a later onResume does not restart audio that has finished.
            isPlaying = false;
            // The finished player stays prepared, so the next play starts it again.
            pauseCount++;
            // With the auto-return preference set to 1, the activity goes back as soon as the
            // audio ends.
            if ( prefs.getInt( AppUiHelper.autoReturn, 0 ) == 1  ) {   // Go back when auto return is set:
                GuideConfig.getInstance().enabled = true;
                getActivity().onBackPressed();
            }
            else {                                  // Otherwise reset the play button:
                playButton.setBackgroundResource(R.drawable.playpause);
                playButton.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
    };

    // WebView configuration:
    public void configureWebView(){
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setSupportZoom( true );
        webView.getSettings().setBuiltInZoomControls( true );
        webView.getSettings().setBlockNetworkImage( false );
        webView.getSettings().setAllowFileAccess( true );
        // Cached for toggleTextZoom and loadCurrentVideo, so this method must run before either of
        // them.
        webSettings = webView.getSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate( R.layout.video_fragment, container, false);
        fileHelper = new PageDownloader(getActivity(), getString( R.string.postimagefolder ));

        pageIndex = ListDataPage.itemIndex;
        titleView = (TextView) getActivity().findViewById(R.id.title);           // Page title
        this.closeButton = (ImageView) v.findViewById(R.id.close);
        this.prevButton = (ImageView) v.findViewById(R.id.prev);
        this.nextButton = (ImageView) v.findViewById(R.id.next);
        this.playButton = (ImageView) v.findViewById(R.id.play);
        this.zoomButton = (ImageView) v.findViewById(R.id.video_zoom);
        this.webView = (WebView) v.findViewById(R.id.webView);

        closeButton.setBackgroundResource(R.drawable.red_cross);
        prevButton.setBackgroundResource(R.drawable.left);
        nextButton.setBackgroundResource(R.drawable.right);
        playButton.setBackgroundResource(R.drawable.playpause);
        zoomButton.setBackgroundResource(R.drawable.text_zoom);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        prevButton.setScaleType(ImageView.ScaleType.FIT_XY);
        nextButton.setScaleType(ImageView.ScaleType.FIT_XY);
        playButton.setScaleType(ImageView.ScaleType.FIT_XY);
        zoomButton.setScaleType(ImageView.ScaleType.FIT_XY);

        progressContainer = (RelativeLayout) v.findViewById(R.id.progress);
        progressBar = v.findViewById(R.id.progressBar);

        // WebView settings:
        configureWebView();
        // Populate page and audio:
        loadCurrentVideo();
        // Loaded before autoPlayIfEnabled, which reads it; loadCurrentVideo above does not use
        // prefs.
        prefs = getActivity().getApplicationContext().getSharedPreferences(getString(R.string.prefstring), Context.MODE_PRIVATE);
        autoPlayIfEnabled();

        // Add button onclick listeners:
        closeButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        zoomButton.setOnClickListener(clickListener);

        return v;
    }

    // Onclick listener:
    View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.close:
                    getActivity().finish();
                    break;
                case R.id.prev:
                    // Resetting the count and releasing the old player before loadCurrentVideo
                    // creates a new one makes the next play set the data source again for the new
                    // spot.
                    pauseCount = 0;
                    mediaPlayer.release();          // Release media player
                    pageIndex--;
                    loadCurrentVideo();
                    autoPlayIfEnabled();
                    break;
                case R.id.next:
                    pauseCount = 0;
                    mediaPlayer.release();          // Release current player
                    pageIndex++;
                    loadCurrentVideo();
                    autoPlayIfEnabled();
                    break;
                case R.id.play:
                    playOrPause( pageIndex );
                    break;
                case R.id.video_zoom:
                    toggleTextZoom();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the shared static count so the next fragment instance prepares its own player.
        mediaPlayer.release();
        pauseCount = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Audio paused here is started again in onResume because isPlaying stays true.
        if( isPlaying ) {
            mediaPlayer.pause();
            stopProgressUpdates();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if( isPlaying ) {
            mediaPlayer.start();
            startProgressUpdates(mediaPlayer.getDuration());
        }
    }

    void startProgressUpdates( final int duration ){
        // Stopping the previous poller first keeps a single thread updating the bar.
        stopProgressUpdates();
        setProgressFraction(0.f);
        progressContainer.setVisibility( View.VISIBLE );
        progressThread = new Thread( new Runnable() {
            @Override
            public void run() {
                // The loop ends on interrupt. An interrupt during the sleep throws
                // InterruptedException, which the catch turns into a return, as does any other
                // exception raised while polling.
                while( !Thread.currentThread().isInterrupted() ) {
                    try {
                        if (mediaPlayer != null) {
                            if( mediaPlayer.isPlaying() )
                                setProgressFraction( (float)mediaPlayer.getCurrentPosition()/(float)mediaPlayer.getDuration() );
                        }
                        // Polls twice per second.
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        return;
                    }
                }
            }
        });
        progressThread.start();
    }

    void stopProgressUpdates() {
        // Interrupts the poller and drops the reference; the thread exits at its next loop check
        // or sleep.
        if ( progressThread != null ) {
            progressThread.interrupt();
            progressThread = null;
        }
    }

    public void loadCurrentVideo() {
        webSettings.setTextZoom(100);
        // audio and page change:
        mediaPlayer = new MediaPlayer();
        // Each spot gets a fresh player, and isPlaying is cleared so onResume does not start it.
        isPlaying = false;
        // Out-of-range indexes are stepped back by one, as in the image fragment; activeSpots must
        // not be empty.
        GuideConfig config = GuideConfig.getInstance();
        // Check if out of page range:
        if (pageIndex < 0) {
            pageIndex++;
            Toast.makeText(getActivity(), getString( R.string.lastpage), Toast.LENGTH_SHORT).show();
        } else if (pageIndex >= config.activeSpots.size()) {
            pageIndex--;
            Toast.makeText(getActivity(), getString( R.string.firstpage), Toast.LENGTH_SHORT).show();
        }
        // Shared static index, read again by the image fragment when it is created.
        ListDataPage.itemIndex = pageIndex;
        currentPage = config.activeSpots.get(pageIndex);
        ((ListDataPage) getActivity()).refreshFavoriteIcon();
        // Repopulate webpages:
        titleView.setText( currentPage.name );
        // Loads the local HTML file through a file URL, which relies on the file access enabled in
        // configureWebView.
        webView.loadUrl("file://" + fileHelper.fileFor( currentPage.htmlFile ));
        webSettings.setTextZoom( AppUiHelper.getWebFont( getActivity() ));
        // Called after currentPage is set, because it checks that spot's MP3 file.
        updateProgressVisibility();
        ListDataPage.hasPanorama( getActivity() );
    }
}
