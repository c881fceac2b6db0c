/*
 * Settings screen: five check boxes save on/off flags to shared preferences, a size label cycles a
 * stored text-size index, and buttons either restart the app's launch activity or overlay the
 * configured web page. The stored size index feeds the static applyTextSize, which the page
 * activities also call from onResume to scale their own text. When at least two ad ids are
 * configured, an interstitial is loaded in onCreate and shown from onPause unless a restart is
 * under way. Dismissing that ad finishes the activity.
 */
package com.mellelix.dev3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.guide.data.GuideConfig;
import app.download.BannerAd;
import app.download.PageDownloader;
import app.util.AppUiHelper;

import com.mellelix.dev3.util.StateTabText;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class Option extends AppCompatActivity {
    /**
     * Indexed by the stored font-size preference, 0 to 4. applyTextSize multiplies the chosen
     * entry by 3 sp, so index 2 leaves the size unchanged and index 0 shrinks it by 6 sp.
     */
    public static int[] textSizeOffsets = {-2, -1, 0, 1, 2};
    private ImageButton restartButton;
    private TextView titleText, sizePreviewText, labelText, sizeValueText;
    private CheckBox checkFirst, checkSecond, checkThird, checkFourth, checkFifth;
    private ImageView logoImage;
    private ImageView backButton;
    private PageDownloader imageCache;
    private InterstitialAd interstitialAd;

    private GuideConfig appConfig;

    /**
     * Display names for the size indices, split from a slash-separated string resource.
     * updateSizeLabel indexes this array with the stored size, so it needs an entry for every
     * index the size click can store.
     */
    String[] sizeLabels;
    /**
     * Set by restartApp so that the pause caused by launching the restart does not show the
     * interstitial.
     */
    private boolean restarting;
    /**
     * Assigned in onCreate before restoreCheckState and updateSizeLabel, which both read it.
     */
    private SharedPreferences prefs = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);

        appConfig = GuideConfig.getInstance();
        restarting = false;
        // The interstitial uses the second configured ad id. With fewer than two ids nothing is
        // loaded and interstitialAd stays null, so showInterstitialAd does nothing.
        if (appConfig.admobIds.size() > 1) {
            final String adId = appConfig.admobIds.get(1);

            final FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Clearing the reference stops a later pause from showing the same ad
                            // again. Finishing closes the settings screen once the user dismisses
                            // the ad.
                            interstitialAd = null;
                            finish();
                        }
                    };

            appConfig.appendLog("InterstitialAd:" + adId);

            InterstitialAd.load(
                    this,
                    adId,
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            Log.d(getPackageName(), adError.toString());
                            appConfig.appendLog("InterstitialAd error:" + adError.toString());
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            loaded(ad);
                        }

                        public void loaded(InterstitialAd ad) {
                            // The ad is stored only once it has loaded; a pause before this
                            // callback shows nothing.
                            interstitialAd = ad;
                            interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                            appConfig.appendLog("InterstitialAd loaded");
                        }
                    });
        }

        imageCache = new PageDownloader(this, getString(R.string.assets_image_dir));
        checkFirst = ((CheckBox) findViewById(R.id.chk_1));
        checkSecond = ((CheckBox) findViewById(R.id.chk_2));
        checkThird = ((CheckBox) findViewById(R.id.chk_3));
        checkFourth = ((CheckBox) findViewById(R.id.chk_4));
        checkFifth = ((CheckBox) findViewById(R.id.chk_5));
        sizePreviewText = (TextView) findViewById(R.id.txt_size);
        logoImage = (ImageView) findViewById(R.id.c_imageView);
        backButton = ((ImageView) findViewById(R.id.backButton));
        restartButton = ((ImageButton) findViewById(R.id.b_reload));
        labelText = (TextView) findViewById(R.id.txt_label);
        titleText = (TextView) findViewById(R.id.txt_title);
        sizeValueText = (TextView) findViewById(R.id.size_value);

        backButton.setOnClickListener(clickListener);
        restartButton.setOnClickListener(clickListener);
        // These listeners are attached before the restoreCheckState calls below. A restore that
        // changes a box's checked state therefore also fires checkChangeListener and writes the
        // value back to preferences.
        checkFirst.setOnCheckedChangeListener(checkChangeListener);
        checkSecond.setOnCheckedChangeListener(checkChangeListener);
        checkThird.setOnCheckedChangeListener(checkChangeListener);
        checkFourth.setOnCheckedChangeListener(checkChangeListener);
        checkFifth.setOnCheckedChangeListener(checkChangeListener);
        titleText.setOnClickListener(clickListener);
        sizeValueText.setOnClickListener(clickListener);
        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        BannerAd ad = new BannerAd(this);
        View adView = ad.createView();
        // When BannerAd gives no view, the slot is hidden so it takes no space.
        if (adView != null) {
            adLayout.addView(adView);
        } else {
            adLayout.setVisibility(View.GONE);
        }
        ad.bindLogo(logoImage, imageCache);

        labelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartApp();
            }
        });
        prefs = getApplicationContext().getSharedPreferences(
                getString(R.string.PREFRENCE_NEME), MODE_PRIVATE);
        restoreCheckState(AppUiHelper.autoGuide, checkFirst);
        restoreCheckState(AppUiHelper.autoAudio, checkSecond);
        restoreCheckState(AppUiHelper.autoReturn, checkThird);
        restoreCheckState(AppUiHelper.autoPlayPicture, checkFourth);
        restoreCheckState(AppUiHelper.autoVibrate, checkFifth);

        sizeLabels = getString(R.string.size_labels).split("/");
        updateSizeLabel();
    }

    /**
     * Sets a box from the flag saved under id. The box's tag is parsed as an index into
     * appConfig.options. Option value 2 hides the box and returns without touching its checked
     * state; any other value becomes the default for the saved flag. Example: option 1 with
     * nothing saved checks the box, but a saved 0 still unchecks it. A missing or non-numeric tag,
     * or any exception while reading options, leaves flag at -1, so the default is 0 and the box
     * is unchecked.
     */
    private void restoreCheckState(String id, CheckBox chkBox) {
        int flag = -1;
        // The tag indexes the configured options; option value 2 hides the box.
        if (chkBox.getTag() != null) {
            try {
                int optionIndex = Integer.parseInt(chkBox.getTag().toString());
                if (appConfig.options.size() >= optionIndex) {
                    flag = appConfig.options.get(optionIndex);
                    if (flag == 2) {
                        chkBox.setVisibility(View.GONE);
                        return;
                    }
                    chkBox.setVisibility(View.VISIBLE);
                    chkBox.setEnabled(true);
                }
            } catch (Exception ex) {
            }
        }
        int val = prefs.getInt(id, flag < 0 ? 0 : flag);
        if (val == 1) {
            chkBox.setChecked(true);
        } else {
            chkBox.setChecked(false);
        }
        // The first box is usable only when GPS is enabled or a beacon UUID is set. This runs
        // after the option block, so it overrides the setEnabled(true) there.
        if (chkBox == checkFirst) {
            checkFirst.setEnabled(appConfig.gpsEnabled || appConfig.beaconUuid != null);
        }
    }

    /**
     * Stores 1 for checked and 0 for unchecked, the encoding restoreCheckState reads back. apply
     * writes asynchronously.
     */
    private void saveCheckState(String id, CheckBox chkBox) {
        if (chkBox.isChecked()) {
            prefs.edit().putInt(id, 1).apply();
        } else {
            prefs.edit().putInt(id, 0).apply();
        }
    }


    /**
     * Skipped while restarting. Otherwise it shows the loaded ad, if any, and dismissing that ad
     * finishes this activity through the callback set in onCreate.
     */
    private void showInterstitialAd() {
        if (restarting)
            return;
        if (interstitialAd != null) {
            interstitialAd.show(Option.this);
        }

    }

    /**
     * Maps each box's view id to its preference key and saves the new state on every toggle,
     * including toggles made in code through setChecked.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.chk_1:
                    saveCheckState(AppUiHelper.autoGuide, checkFirst);
                    break;
                case R.id.chk_2:
                    saveCheckState(AppUiHelper.autoAudio, checkSecond);
                    break;
                case R.id.chk_3:
                    saveCheckState(AppUiHelper.autoReturn, checkThird);
                    break;
                case R.id.chk_4:
                    saveCheckState(AppUiHelper.autoPlayPicture, checkFourth);
                    break;
                case R.id.chk_5:
                    saveCheckState(AppUiHelper.autoVibrate, checkFifth);
                    break;
            }
        }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.backButton:
                    onBackPressed();
                    break;
                case R.id.size_value: {
                    // Advances the stored size index by one and wraps past the last offset: 2
                    // becomes 3, and 4 becomes 5, which wraps to 0. When nothing is stored, the
                    // config's fontSize is the starting point.
                    int size = prefs.getInt(AppUiHelper.fontSize, appConfig.fontSize);
                    size++;
                    if (size >= textSizeOffsets.length)
                        size = 0;
                    prefs.edit().putInt(AppUiHelper.fontSize, size).apply();
                    prefs.edit().commit();
                    // Refreshes the label and re-applies text sizes so the change shows at once.
                    updateSizeLabel();
                    break;
                }
                case R.id.b_reload: {
                    restartApp();
                    break;
                }
                case R.id.txt_title: {
                    // Overlays a full-screen web view loading the configured URL on top of the
                    // settings layout. It is added rather than swapped in, so the layout stays
                    // underneath.
                    WebView w = new WebView(Option.this);
                    w.getSettings().setJavaScriptEnabled(true);
                    w.getSettings().setAllowFileAccess(true);
                    w.loadUrl(appConfig.url);
                    addContentView(w, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * sizeKind picks the base increment: 1 adds 9 sp, 2 adds 3 sp, anything else adds 6 sp. The
     * stored offset then adds 3 sp per step. Example: a 14 sp button default, sizeKind 1 and
     * stored index 4 give 14 + 9 + 6 = 29 sp. A stored index outside 0..4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void applyTextSize(Object[] list, int sizeKind) {
        Context ctx = MelleLixApp.getAppContext();
        GuideConfig cfg = GuideConfig.getInstance();
        // Base size in sp is the default text size of a fresh Button in pixels divided by the
        // display's scaled density. Example: 42 px at a scaled density of 3.0 gives 14 sp.
        float textSize = new Button(ctx).getTextSize() / ctx.getResources().getDisplayMetrics().scaledDensity;
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.PREFRENCE_NEME), MODE_PRIVATE);
        // Falls back to the config's fontSize when no index is stored. The value is used directly
        // as an array index.
        int offset = textSizeOffsets[prefs.getInt(AppUiHelper.fontSize, cfg.fontSize)];
        switch (sizeKind) {
            case 1:
                textSize += 9;
                break;
            case 2:
                textSize += 3;
                break;
            default:
                textSize += 6;
        }
        textSize += offset * 3;
        // Only TextView and StateTabText entries are sized. Other objects, and nulls, fail both
        // instanceof checks and are skipped.
        for (Object vObj : list) {
            if (vObj instanceof TextView) {
                TextView v = (TextView) vObj;
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            } else if (vObj instanceof StateTabText) {
                StateTabText v = (StateTabText) vObj;
                v.setTabTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
        }
    }

    /**
     * Relaunches the package's launch activity with the manualUpdate extra set to true.
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above it if it is already in the task. restarting
     * is set before startActivity so the pause that follows does not show the interstitial.
     */
    public void restartApp() {
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        Bundle bundle = new Bundle();
        bundle.putBoolean(AppUiHelper.manualUpdate, true);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        restarting = true;
        startActivity(intent);
    }

    /**
     * Reads the stored size index, or the config fontSize if none is stored, shows its label, then
     * re-applies sizes. It runs from onCreate after prefs and sizeLabels are set, and after each
     * size click.
     */
    void updateSizeLabel() {
        int index = prefs.getInt(AppUiHelper.fontSize, appConfig.fontSize);
        String s = getString(R.string.option_size) + " : " + sizeLabels[index];
        sizeValueText.setText(s);
        refreshTextSizes();
    }

    /**
     * Controls get sizeKind 0, which is base plus 6 sp. The preview text gets sizeKind 1, base
     * plus 9 sp, so the preview stays 3 sp larger at every index.
     */
    void refreshTextSizes() {
        Option.applyTextSize(new Object[]{
                checkFirst,
                checkSecond,
                checkThird,
                checkFourth,
                checkFifth,
                labelText,
                titleText,
                sizeValueText
        }, 0);
        Option.applyTextSize(new Object[]{
                sizePreviewText
        }, 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen by any route other than restartApp shows the interstitial if one is
        // loaded.
        showInterstitialAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies sizes each time the screen comes back to the foreground.
        refreshTextSizes();
    }
}
