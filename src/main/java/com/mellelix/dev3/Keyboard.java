/*
 * A numeric keypad screen for picking a spot by its number. Digit keys append to inputText, and
 * confirm parses the text into selectNumber. selectNumber scans GuideConfig.allSpots for a
 * matching id, then shows the spot's name, its first picture through Glide and its audio. While a
 * spot with pictures is shown, a Timer drives SlideshowTask and SlideshowUpdater, which read and
 * write slideIndex, selectedIndex, fileStorage and posterImage here. Audio progress comes from a
 * background thread that resizes progressBar through the UI thread. Back must be pressed twice
 * within backPressIntervalMs to leave, and a loaded interstitial is shown on pause and resume;
 * dismissing it finishes the activity.
 */
package com.mellelix.dev3;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.download.BannerAd;
import app.download.PageDownloader;
import app.guide.data.GuideConfig;
import app.guide.data.SpotData;
import app.map.PagePickerDialog;
import app.util.AppUiHelper;
import app.util.StatusCallback;

public class Keyboard extends AppCompatActivity {
    private ImageView digit0Button;
    private ImageView digit1Button;
    private ImageView digit2Button;
    private ImageView digit3Button;
    private ImageView digit4Button;
    private ImageView digit5Button;
    private ImageView digit6Button;
    private ImageView digit7Button;
    private ImageView digit8Button;
    private ImageView digit9Button;
    private ImageView backButton;
    private ImageView confirmButton;
    private ImageView listButton;
    private ImageView playButton;
    private TextView inputText;
    private ImageView deleteButton;
    private ImageView infoButton;
    /**
     * Package-private so SlideshowUpdater can cross-fade slideshow pictures into it.
     */
    ImageView posterImage;
    private TextView titleText;
    private MediaPlayer mediaPlayer;
    private View progressBar;
    private RelativeLayout progressContainer;
    private Thread progressThread;
    /**
     * Maps stored file names to files; package-private because SlideshowUpdater also resolves
     * picture names through it.
     */
    PageDownloader fileStorage;
    private ImageView logoImage;
    /**
     * At most one live timer: startSlideshow, showItem with no pictures and onPause each cancel
     * and null it before anything else.
     */
    private Timer slideshowTimer;

    private InterstitialAd interstitialAd;
    /**
     * Null until the first back press; afterwards holds the time of the last press that only
     * showed the toast.
     */
    private Date lastBackPressTime = null;
    private final long backPressIntervalMs = 1000;

    // Cycles through the pictures of the selected spot every 5 seconds
    private void startSlideshow() {
        GuideConfig config = GuideConfig.getInstance();
        // Cancelling the old timer first keeps one task running; two timers would each advance
        // slideIndex, skipping pictures.
        if (slideshowTimer != null) {
            slideshowTimer.cancel();
            slideshowTimer = null;
        }
        slideshowTimer = new Timer();
        // The first tick comes 5000 ms after start and then every 5000 ms; ticks run on the
        // timer's thread.
        slideshowTimer.scheduleAtFixedRate(new SlideshowTask(this, config), 5000, 5000);
    }

    private void showInterstitialAd() {
        // interstitialAd is null until the load callback stores it and again after dismissal, so
        // calls before then do nothing.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

    /**
     * Builds a scrollable, read-only dialog around the text GuideConfig has collected through
     * appendLog, such as the ad load events from onCreate.
     */
    private void showInfoDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        ScrollView logScroll = new ScrollView(this);
        TextView logText = new TextView(this);
        logText.setText(GuideConfig.getInstance().getLog());
        logText.setPadding(5, 5, 5, 5);
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView(logText);
        logScroll.addView(wrapper);
        dialogBuilder.setView(logScroll);
        dialogBuilder.setPositiveButton("OK", null);
        dialogBuilder.create().show();
    }

    /**
     * Index into the selected spot's picNames; showItem sets it to 0 and SlideshowUpdater advances
     * it.
     */
    int slideIndex = 0;
    /**
     * Position in allSpots of the shown spot, or -1 when none; at -1 the list key is ignored and
     * slideshow ticks do nothing.
     */
    int selectedIndex = -1;

    /**
     * A spot with no mp3File skips playAudio, so whatever player is current is left as it is.
     */
    private void showItem(SpotData spot) {
        titleText.setText(spot.name);
        if (spot.picNames.size() > 0) {
            Glide.with(this)
                    .load(fileStorage.fileFor(spot.picNames.get(0)))
                    .into(posterImage);
            // The slideshow restarts from the first picture; with one picture slideIndex stays 0
            // on every tick, and with three it goes 1, 2, 0.
            slideIndex = 0;
            startSlideshow();
        } else {
            Glide.with(this)
                    .load(fileStorage.fileFor("home.jpg"))
                    .into(posterImage);
            if (slideshowTimer != null) {
                slideshowTimer.cancel();
                slideshowTimer = null;
            }
        }
        if (spot.mp3File != null) {
            playAudio(spot.mp3File);
        }
    }

    private void togglePlayback() {
        // With no player, because nothing was played or preparation failed, the key does nothing;
        // the button icon shows the action the next tap takes.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.icon_play);
            } else {
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.icon_stop);
            }
        }
    }

    /**
     * One listener serves every button; it branches on the view id, and the ids do not follow the
     * digits, so check each case before changing the layout.
     */
    View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The displayed text is the only store of typed digits and is read fresh on each
            // click.
            String input = inputText.getText().toString();
            switch (v.getId()) {
                case R.id.textView1:
                    // Delete on an empty input does nothing; otherwise it drops only the last
                    // character, so "123" becomes "12".
                    if (input.length() > 0) {
                        input = input.substring(0, input.length() - 1);
                        inputText.setText(input);
                    }
                    break;
                case R.id.textViewZero:
                    inputText.setText(input + "0");
                    break;
                // The textView2 view is the "1" key, which onCreate stores in digit1Button.
                case R.id.textView2:
                    inputText.setText(input + "1");
                    break;
                case R.id.textView3:
                    inputText.setText(input + "2");
                    break;
                case R.id.textView4:
                    inputText.setText(input + "3");
                    break;
                case R.id.textView5:
                    inputText.setText(input + "4");
                    break;
                case R.id.textView6:
                    inputText.setText(input + "5");
                    break;
                case R.id.textView7:
                    inputText.setText(input + "6");
                    break;
                case R.id.textView8:
                    inputText.setText(input + "7");
                    break;
                case R.id.textView9:
                    inputText.setText(input + "8");
                    break;
                // The textView0 view is the "9" key, not zero; zero is textViewZero.
                case R.id.textView0:
                    inputText.setText(input + "9");
                    break;
                case R.id.textViewOK:
                    // Confirming an empty input looks up number 0, which shows spot id 0 or the
                    // invalid-number toast.
                    if (input.equals("")) {
                        input = "0";
                    }
                    // Hidden code that shows the log
                    if (input.equals("1108")) {
                        showInfoDialog();
                        inputText.setText("");
                        return;
                    }
                    try {
                        // Leading zeros vanish in parsing, so "042" selects the spot whose id
                        // parses to 42.
                        selectNumber(Integer.parseInt(input));
                    } catch (NumberFormatException e) {
                        // Too long for any spot number: looked up as no spot.
                        selectNumber(-1);
                    }
                    break;
                case R.id.imageList:
                    // The list key opens the detail screen only after a spot has been found.
                    if (selectedIndex >= 0) {
                        openList(selectedIndex);
                    }
                    break;
                case R.id.imageView1:
                    togglePlayback();
                    break;
                // Tapping the poster works as the play key.
                case R.id.imageviewPoster:
                    togglePlayback();
                    break;
                case R.id.imageView3:
                    // Routed through onBackPressed, so the on-screen back key also needs a second
                    // press within the interval.
                    onBackPressed();
                    break;
                case R.id.imageInfo:
                    // The imageInfo key opens the spot picker, not the log dialog.
                    showSpotPicker();
                    break;
                default:
            }
        }
    };

    /**
     * Opens the detail screen for the spot at the given allSpots position, which ListDataPage
     * looks up in activeSpots after resetSpots runs here.
     */
    public void openList(int index) {
        Intent listIntent = new Intent();
        Bundle params = new Bundle();
        GuideConfig.getInstance().resetSpots();
        params.putInt(AppUiHelper.index, index);
        listIntent.putExtras(params);
        listIntent.setClass(this, ListDataPage.class);
        startActivity(listIntent);
        // Finishing takes this keypad off the back stack, so back from the detail screen does not
        // return to it.
        finish();
    }

    /**
     * Selects the first spot whose id, parsed as an integer, equals num; if none matches, it
     * clears the selection and shows the home picture.
     */
    public void selectNumber(int num) {
        GuideConfig config = GuideConfig.getInstance();
        // Hidden until a spot's audio starts, when startProgress makes it visible again.
        progressContainer.setVisibility(View.INVISIBLE);
        boolean found = false;
        for (int i = 0; i < config.allSpots.size(); i++) {
            SpotData item = config.allSpots.get(i);
            if (num == Integer.parseInt(item.id)) {
                selectedIndex = i;
                showItem(item);
                found = true;
                // The first match wins, so a later spot whose id parses to the same number is
                // never reached.
                break;
            }
        }
        if (!found) {
            // The slideshow timer keeps running, but -1 makes each tick do nothing.
            selectedIndex = -1;
            stopAudio();
            titleText.setText(getString(R.string.msg_select_item));
            Glide.with(this)
                    .load(fileStorage.fileFor("home.jpg"))
                    .into(posterImage);
            Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_number), Toast.LENGTH_LONG).show();
        }
        // The input is cleared in both cases, ready for the next number.
        inputText.setText("");
    }

    /**
     * Replaces any current player: it stops the old one, checks that the file exists, prepares
     * synchronously on the calling thread, starts playback and starts the progress poller.
     */
    void playAudio(String fileName) {
        stopAudio();
        try {
            File audioFile = new File(fileStorage.fileFor(fileName).toString());
            if (audioFile.exists()) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(fileStorage.fileFor(fileName).toString());
                mediaPlayer.prepare();
                mediaPlayer.start();
                startProgress(mediaPlayer.getDuration());
            } else {
                // The old player was already released, so a missing file leaves no audio playing.
                Toast.makeText(this, getString(R.string.err_file_not_found), Toast.LENGTH_LONG).show();
            }
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            // A player that could not be prepared is dropped.
            stopAudio();
        }
    }

    /**
     * Sets the bar width to the played fraction of the container width, for example 600 px × 0.25
     * = 150 px. The poller thread calls this, so the new layout params are applied through
     * runOnUiThread.
     */
    void updateProgress(float ratio, int maxWidth) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        params.width = (int) (maxWidth * ratio);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setLayoutParams(params);
            }
        });
    }

    /**
     * Opens PagePickerDialog near the top of the screen. The chosen spot id comes back through
     * onFailure, and onDone does nothing.
     */
    void showSpotPicker() {
        Dialog spotPicker = new PagePickerDialog(this, new StatusCallback() {
            @Override
            public void onDone() {
            }

            @Override
            public void onFailure(String id) {
                SpotData matchingItem;
                List<SpotData> items = GuideConfig.getInstance().allSpots;
                for (int i = 0; i < items.size(); i++) {
                    matchingItem = items.get(i);
                    // Ids are compared as strings here, unlike selectNumber, so "07" matches only
                    // an id written "07". The loop has no break: with duplicate ids each match is
                    // shown and the last stays selected.
                    if (matchingItem.id.equals(id)) {
                        selectedIndex = i;
                        showItem(matchingItem);
                    }
                }
            }
        });
        spotPicker.show();
        WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
        Window dialogWindow = spotPicker.getWindow();
        // The shown dialog's window attributes are copied, adjusted below and written back.
        dialogParams.copyFrom(dialogWindow.getAttributes());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // MATCH_PARENT gives full width. The height is 80% of the screen, so a 2000 px
        // screen gives 1600 px. The window is placed 100 px down from the top edge.
        dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogParams.height = (int) (displayMetrics.heightPixels * 0.8);
        dialogParams.y = 100;
        spotPicker.getWindow().setAttributes(dialogParams);
        spotPicker.getWindow().setGravity(Gravity.TOP);
    }

    /**
     * Polls playback every 500 ms on a new thread and resizes the bar; the container width is read
     * once at the start, so later width changes are not followed.
     */
    void startProgress(int totalDuration) {
        final int maxWidth = progressContainer.getMeasuredWidth();
        // The bar starts empty before the container is made visible, so the previous spot's width
        // is not shown.
        updateProgress(0, maxWidth);
        progressContainer.setVisibility(View.VISIBLE);
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends on interrupt: an interrupt during sleep throws, and the catch
                // returns. Any exception from the player also ends the thread.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            // Position over duration gives the fraction, for example 30000 ms of
                            // 120000 ms gives 0.25. Nothing is updated while paused, so the bar
                            // holds its width.
                            updateProgress((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration(), maxWidth);
                        }
                        Thread.sleep(500);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        });
        progressThread.start();
        playButton.setImageResource(R.drawable.icon_stop);
    }

    /**
     * Interrupts and forgets the poller, then resets the icon to play; it is used when audio is
     * released and in onPause.
     */
    void stopProgressThread() {
        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }
        playButton.setImageResource(R.drawable.icon_play);
    }

    /**
     * Does nothing with no player. The poller is stopped before reset and release, and the field
     * is nulled so later calls see that no player exists.
     */
    void stopAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            stopProgressThread();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The first press, or one more than 1000 ms after the recorded press, only records the
        // time and shows the toast. Presses at 0 and 800 ms leave; presses at 0 and 1500 ms show
        // the toast again.
        if (lastBackPressTime == null || new Date().getTime() - lastBackPressTime.getTime() > backPressIntervalMs) {
            lastBackPressTime = new Date();
            Toast.makeText(Keyboard.this, Keyboard.this.getString(R.string.press_again_exit), Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keyboard);
        GuideConfig config = GuideConfig.getInstance();
        // The interstitial is requested only when admobIds has a second entry. Index 1 is used
        // here, not 0. When adCallback.onAdDismissedFullScreenContent() runs, the ad is dropped
        // and the activity finishes.
        if (config.admobIds.size() > 1) {
            String interstitialId = config.admobIds.get(1);
            final FullScreenContentCallback adCallback = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                    finish();
                }
            };
            config.appendLog("InterstitialAd:" + interstitialId);
            // Loading is asynchronous; until onAdLoaded stores the ad, showInterstitialAd does
            // nothing.
            InterstitialAd.load(this, interstitialId, new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd o) {
                            onLoaded(o);
                        }

                        public void onLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            interstitialAd.setFullScreenContentCallback(adCallback);
                            config.appendLog("InterstitialAd loaded");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError err) {
                            // A failed load is only logged; interstitialAd stays null, so no ad is
                            // ever shown from this activity.
                            config.appendLog("InterstitialAd error:" + err.toString());
                        }
                    });
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        getExternalFilesDir(getString(R.string.app_s_name)).toString();
        RelativeLayout adRoot = (RelativeLayout) findViewById(R.id.ad_view_root);
        // Created before the first Glide load below, which resolves home.jpg through it.
        fileStorage = new PageDownloader(this, getString(R.string.app_s_name));
        inputText = (TextView) findViewById(R.id.textViewInput);
        digit1Button = (ImageView) findViewById(R.id.textView2);
        digit2Button = (ImageView) findViewById(R.id.textView3);
        digit3Button = (ImageView) findViewById(R.id.textView4);
        deleteButton = (ImageView) findViewById(R.id.textView1);
        digit4Button = (ImageView) findViewById(R.id.textView5);
        digit5Button = (ImageView) findViewById(R.id.textView6);
        digit6Button = (ImageView) findViewById(R.id.textView7);
        listButton = (ImageView) findViewById(R.id.imageList);
        digit7Button = (ImageView) findViewById(R.id.textView8);
        digit8Button = (ImageView) findViewById(R.id.textView9);
        digit9Button = (ImageView) findViewById(R.id.textView0);
        playButton = (ImageView) findViewById(R.id.imageView1);
        digit0Button = (ImageView) findViewById(R.id.textViewZero);
        confirmButton = (ImageView) findViewById(R.id.textViewOK);
        logoImage = (ImageView) findViewById(R.id.imageViewLogo);
        backButton = (ImageView) findViewById(R.id.imageView3);
        posterImage = (ImageView) findViewById(R.id.imageviewPoster);
        titleText = (TextView) findViewById(R.id.textViewTitle);
        progressContainer = (RelativeLayout) findViewById(R.id.seek_bar);
        progressBar = findViewById(R.id.progressBar);
        infoButton = (ImageView) findViewById(R.id.imageInfo);

        // The home picture fills the poster until a spot is selected.
        Glide.with(this)
                .load(fileStorage.fileFor("home.jpg"))
                .into(posterImage);
        // With no banner view, the ad container is hidden rather than left empty.
        View adView = new BannerAd(this).createView();
        if (adView != null) {
            adRoot.addView(adView);
        } else {
            adRoot.setVisibility(View.GONE);
        }
        logoImage.setImageResource(R.drawable.kb_logo);

        // Every key, including poster, list, play and back, shares keyClickListener.
        digit0Button.setOnClickListener(keyClickListener);
        digit1Button.setOnClickListener(keyClickListener);
        digit2Button.setOnClickListener(keyClickListener);
        digit3Button.setOnClickListener(keyClickListener);
        digit4Button.setOnClickListener(keyClickListener);
        digit5Button.setOnClickListener(keyClickListener);
        digit6Button.setOnClickListener(keyClickListener);
        digit7Button.setOnClickListener(keyClickListener);
        digit8Button.setOnClickListener(keyClickListener);
        digit9Button.setOnClickListener(keyClickListener);
        confirmButton.setOnClickListener(keyClickListener);
        listButton.setOnClickListener(keyClickListener);
        playButton.setOnClickListener(keyClickListener);
        deleteButton.setOnClickListener(keyClickListener);
        backButton.setOnClickListener(keyClickListener);
        posterImage.setOnClickListener(keyClickListener);
        infoButton.setOnClickListener(keyClickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to the double-press check and consumed. Other keys return false without
        // calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a playing player is paused, and it is not released here, so play resumes it. The
        // slideshow timer restarts only on the next showItem.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            stopProgressThread();
        }
        // Once loaded, the ad is shown when leaving the screen, and its dismissal finishes this
        // activity.
        showInterstitialAd();
        if (slideshowTimer != null) {
            slideshowTimer.cancel();
            slideshowTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player and stops the poller; the slideshow timer was already cancelled in
        // onPause.
        stopAudio();
    }

    @Override
    public void onResume() {
        super.onResume();
        Option.applyTextSize(new Object[]{titleText}, 1);
        Toast.makeText(this, getString(R.string.msg_start), Toast.LENGTH_SHORT).show();
        // The same ad may be shown on resume, with the same finish on dismissal.
        showInterstitialAd();
    }
}
