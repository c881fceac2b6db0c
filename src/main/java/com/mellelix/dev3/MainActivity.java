/*
 * Serves as the guide's home screen: it shows the site (or the spot currently in range) and opens
 * the page activities once the guide data has been downloaded. onCreate builds the views and
 * dialogs, starts the download task and asks for location permission. onResume starts a BLE scan
 * and a GPS thread; onPause stops both, and they are recreated on every resume. scanCallback fills
 * beaconSamples and BeaconWatcher reduces it every two seconds to one spot index, while
 * LocationWatcher does the same from GPS distances whenever no beacon is seen. Both threads post
 * changes through messageHandler, which calls showSpot or showSite on the main thread.
 */
package com.mellelix.dev3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.download.AlertHelper;
import app.download.BannerAd;
import app.download.LocationHelper;
import app.download.PageDownloader;
import app.guide.data.BeaconFrame;
import app.guide.data.GuideConfig;
import app.guide.data.SpotData;
import app.util.AppUiHelper;
import app.util.LocationPermissions;

public class MainActivity extends AppCompatActivity {

    // preferences
    private SharedPreferences prefs = null;

    /**
     * The four page buttons come from the layout; optionButton and keyboardButton are created in
     * code in onCreate.
     */
    private ImageView backgroundImage, pageButtonA, pageButtonB, pageButtonC, pageButtonD;
    private ImageView optionButton, keyboardButton;
    private TextView dialogTitle, dialogMessage, dialogFooter, dialogExtra;
    private TextView siteTitle;
    private ImageView siteIcon;
    private Button dialogButton;
    private Dialog loadingDialog;
    private NoticeDialog noticeDialog = null;

    // ID values for the option and keyboard buttons
    int optionButtonId = 1;
    /**
     * These ids are set on the code-built buttons so that menuClickListener can tell them apart by
     * the literal cases 1 and 2.
     */
    int keyboardButtonId = 2;

    // data storage
    private PageDownloader fileStore;
    /**
     * The last spot index that reset soundPlays. It is shared by both watcher threads, so leaving
     * a spot and coming back to it does not sound the alert again.
     */
    int lastBeaconIndex = -1;

    // support classes
    private AlertHelper alertHelper;
    private Context appContext;
    private int dialogWidth, dialogHeight;
    private VersionCheckTask pageLoadTask = null;
    MediaPlayer soundPlayer;
    Date lastBackPress = new Date();
    private LocationHelper locationHelper;
    private Thread locationWatcher = null;

    // spot index of the nearest beacon
    int currentBeaconIndex = -1;

    // blink animation for a newly entered spot
    Animation blinkAnimation;

    // passed in by the launching intent
    private boolean startedFromIntent;

    // settings from shared preferences
    boolean autoOpen = false;
    /**
     * Both flags are reread from preferences by loadPreferences on every onResume, so changes made
     * on the option page take effect on return.
     */
    boolean vibrateOnSound = false;
    String appPath;
    String appFolderName;
    /**
     * These are set only by the negative buttons of the two prompts and are never cleared, so
     * "disable" silences a prompt for the life of this activity instance.
     */
    boolean bluetoothPromptDismissed = false;
    boolean locationPromptDismissed = false;

    // spot opened last (if any)
    int shownSpotIndex = -1;
    // nearest spot
    int nearestSpotIndex = -1;

    // listen and buffer iBeacon signals
    BeaconWatcher beaconWatcher = null;
    /**
     * The adapter and scanner are fetched lazily by startBleScan and then reused across resumes.
     */
    BluetoothAdapter bluetoothAdapter;
    BluetoothLeScanner leScanner;
    ScanSettings scanSettings;
    /**
     * Maps a spot index to its latest BeaconSample. scanCallback writes to it and BeaconWatcher
     * reads and prunes it from its own thread, hence the concurrent map.
     */
    Map beaconSamples = new ConcurrentHashMap<Integer, BeaconSample>();

    /**
     * Handles every advertisement, because the scan runs without filters. Only iBeacon frames with
     * the guide's UUID and a non-negative distance estimate are kept. Each spot whose
     * stateA/stateB equal the frame's major/minor and whose stateC exceeds the distance gets a
     * fresh sample, replacing its older one. Several spots may share one major/minor pair and then
     * all get samples.
     */
    protected ScanCallback scanCallback = new ScanCallback() {
        public void onScanResult(int callbackType, ScanResult result) {
            // we got a BLE advertisement; check if it's an iBeacon message
            BeaconFrame beacon = BeaconFrame.parse(result.getScanRecord().getBytes());
            if (beacon.valid) {
                // ok to continue; is it a beacon from our site?
                GuideConfig guideData = GuideConfig.getInstance();
                if (!beacon.uuid.equals(guideData.beaconUuid)) {
                    // no; we don't need the other beacons
                    return;
                }

                long distance = beacon.estimateDistance(result.getRssi());
                if (distance >= 0) {
                    Date now = new Date();
                    for (int id = 0; id < guideData.allSpots.size(); ++id) {
                        SpotData spot = guideData.allSpots.get(id);
                        // is the beacon one of this spot's and the measured distance in range?
                        if (beacon.major == spot.stateA && beacon.minor == spot.stateB &&
                                distance < spot.stateC)
                            beaconSamples.put(id, new MainActivity.BeaconSample(now, distance));
                    }
                }
            }
        }
    };

    // handle messages from the location watcher
    private Handler messageHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that constructs the activity,
        // so this runs on the main thread and can touch views. An index key means a GPS spot
        // (location icon) and a beacon key means a beacon spot (beacon icon); index is checked
        // first. An empty bundle, sent when a watcher finds nothing in range, switches back to the
        // site view.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            if (bundle.get(AppUiHelper.index) != null)
                showSpot(0, msg.getData().getInt(AppUiHelper.index));
            else if (bundle.get(AppUiHelper.beacon) != null)
                showSpot(1, msg.getData().getInt(AppUiHelper.beacon));
            else
                showSite();
        }
    };

    // shows the update note unless the user asked not to see it again
    private void showNoticeIfNew() {
        // The note is shown unless it equals the stored one and "don't show again" was ticked. For
        // example, with stored "A" and the box ticked, a new note "B" is still shown because the
        // text differs. An empty or null note shows nothing.
        String note = GuideConfig.getInstance().updateNote;
        if ((note != null) && (note.length() != 0)) {
            loadPreferences();
            String currentNotice = prefs.getString("NOTICE","");
            boolean dontShow = prefs.getBoolean("NO_MORE_NOTICE", false);
            if (!currentNotice.equals(note) || !dontShow) {
                noticeDialog.setNoticeText(note);
                noticeDialog.show();
            }
        }
    }

    /**
     * Only one VersionCheckTask is ever created per activity instance, since nothing here resets
     * the field; later calls through startDataAndPermissions do nothing here.
     */
    private void startPageLoad() {
        if (pageLoadTask == null) {
            pageLoadTask = new VersionCheckTask(this, appFolderName, alertHelper, loadingDialog, dialogFooter, startedFromIntent, noticeDialog);
            pageLoadTask.execute();
        }
    }

    /**
     * If the user picks "enable", this opens the Bluetooth settings without setting the dismissed
     * flag. The next onResume calls startBleScan again, which either starts scanning or shows the
     * prompt again.
     */
    private void showBluetoothPrompt() {

        if (bluetoothPromptDismissed)
            return;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.message_must_enable_bluetooth));
        builder.setMessage(getString(R.string.message_bluetooth_advanced_functions));
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(getString(R.string.button_enable),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    }
                });
        builder.setNegativeButton(getString(R.string.button_disable),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        bluetoothPromptDismissed = true;
                        dialog.dismiss();
                    }
                });
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Works the same way as the Bluetooth prompt, but for location services. onResume shows it
     * when LocationHelper reports no location available.
     */
    private void showLocationPrompt() {

        if (locationPromptDismissed)
            return;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.message_must_enable_location));
        builder.setMessage(getString(R.string.message_location_advanced_functions));
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(getString(R.string.button_enable_location),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        builder.setNegativeButton(getString(R.string.button_disable_location),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        locationPromptDismissed = true;
                        dialog.dismiss();
                    }
                });
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    // called when user clicks any of the buttons or the beacon gives us a spot ID
    public void openPage(Class<?> pageClass, int index) {

        // the presence marker shows whether the data has been downloaded
        File theFile = fileStore.fileFor("/" + appContext.getString(R.string.PRESENCE_MARKER));
        // The presence marker exists only after the guide data has been downloaded. Without it, no
        // page is opened.
        if (theFile.exists()) {

            // The page receives the current beacon spot index, or -1. It also receives the spot to
            // start at: the caller's index, or the GPS nearest spot when the index is negative,
            // which every menu button passes.
            Intent intent = new Intent();
            intent.setClass(this, pageClass);

            // inform the beacon data (if any)
            intent.putExtra(AppUiHelper.beacon, currentBeaconIndex);

            // and inform which spot we should start at
            intent.putExtra(AppUiHelper.index, (index < 0) ? nearestSpotIndex : index);
            // Spot state in the GuideConfig singleton is reset before each page launch. The
            // request code 52428 is matched in onActivityResult.
            GuideConfig.getInstance().resetSpots();

            startActivityForResult(intent, 52428);
        }
        else {
            // Without downloaded data the alert helper gets the downloading messages and the
            // footer line is hidden.
            alertHelper.show(getString(R.string.message_downloading_initiating),
                    getString(R.string.message_downloading_wait), appPath,
                    getString(R.string.button_cancel), 0);
            dialogFooter.setVisibility(View.GONE);
            alertHelper.hide();
        }
    }

    // start the page load and request permission to access the GPS position
    public void startDataAndPermissions()
    {
        // The task is started before the permission request, so downloading does not wait for the
        // user's answer.
        startPageLoad();
        LocationPermissions.requestLocationPermission(this);
    }

    /**
     * Relaxes StrictMode so that disk or network work on the main thread is not reported. onCreate
     * calls this before creating PageDownloader.
     */
    public void allowThreadPolicy() {
        // allow network and disk access on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // Applies only to the thread that calls it, here the main thread.
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Needs a Bluetooth adapter that is enabled. Otherwise it returns without scanning, showing
     * the prompt only when Bluetooth is off. onResume calls it only when the guide defines a
     * beacon UUID.
     */
    void startBleScan()
    {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                // device doesn't support Bluetooth
                return;
            }
        }
        // A disabled adapter shows the prompt and does not scan. Turning Bluetooth on in settings
        // and returning triggers onResume, which tries again.
        if (!bluetoothAdapter.isEnabled()) {
            showBluetoothPrompt();
            return;
        }

        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        // Low-power mode delivers results less often. This works with BeaconWatcher's five-second
        // expiry of samples.
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();

        // The null filter list passes every advertisement to scanCallback, which does its own UUID
        // filtering. onPause stops this scan.
        leScanner.startScan(null, scanSettings, scanCallback);

        // onPause interrupts and nulls the watcher, so each resume that reaches this point starts
        // a new thread.
        if (beaconWatcher == null) {
            beaconWatcher = new BeaconWatcher();
            beaconWatcher.start();
        }
    }

    // notice dialog with a "don't show again" check box
    class NoticeDialog extends Dialog {
        /**
         * The views exist only after onCreate. setNoticeText can be called earlier, so the text is
         * kept in notice and applied in onCreate.
         */
        private TextView noticeText;
        private String notice = "";
        private Button confirmButton;
        private CheckBox dontShowCheck;

        /**
         * The dialog's width comes from the activity's dialogWidth, which onCreate computes before
         * this dialog is shown.
         */
        public NoticeDialog(AppCompatActivity activity) {
            super(activity);
        }

        /**
         * Before the dialog's onCreate, noticeText is null, so the text is only stored.
         */
        public void setNoticeText(String noticeNote) {
            notice = noticeNote;
            if ((noticeText != null) && (notice != null))
                noticeText.setText(notice);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.notice_dialog_layout);
            confirmButton = (Button) findViewById(R.id.ok_button);
            // On confirm, the choice and the note text are saved. showNoticeIfNew compares them
            // with the next note to decide whether to show it.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // prefs is the field loaded by loadPreferences, which showNoticeIfNew calls
                    // before this dialog can be shown.
                    prefs.edit().putBoolean("NO_MORE_NOTICE", dontShowCheck.isChecked()).apply();
                    prefs.edit().putString("NOTICE", notice).apply();
                    // Clears the activity's reference once the user has answered the notice.
                    noticeDialog = null;
                    dismiss();
                }
            });
            noticeText = (TextView) findViewById(R.id.notice_text);
            noticeText.setText(notice);
            dontShowCheck = (CheckBox) findViewById(R.id.no_more_check);
            // This runs after setContentView, so the window exists and can take the computed
            // width.
            getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // show site name and icon
    void showSite()
    {
        // A parse error from the guide data is shown in a dialog, and the title, icon and banner
        // stay as they were.
        GuideConfig guide = GuideConfig.getInstance();

        if (guide.parseError != null) {
            // display the fault
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setMessage(guide.parseError);
            builder.setPositiveButton(getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            builder.show();
            return;
        }

        // Black text marks the site view; showSpot uses blue for a spot.
        siteTitle.setTextColor(Color.BLACK);
        siteTitle.setText(guide.name);
        // A downloaded site.png is used when present; otherwise the app's own launcher icon is
        // shown.
        File imageFile = fileStore.fileFor("site.png");
        if (imageFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            siteIcon.setImageBitmap(myBitmap);
            siteIcon.setVisibility(View.VISIBLE);
        } else {
            siteIcon.setImageResource(appContext.getApplicationInfo().icon);
            siteIcon.setVisibility(View.VISIBLE);
        }
        // restore default background for keyboard button
        keyboardButton.setBackgroundResource(R.drawable.shape_transparent);

        // The bottom area is hidden when BannerAd returns no view.
        RelativeLayout bottom = (RelativeLayout) findViewById(R.id.relative_layout_bottom);

        // The banner shown before is replaced, not stacked.
        bottom.removeAllViews();
        View banner = new BannerAd(this).createView();
        if (banner != null)
            bottom.addView(banner);
        else
            bottom.setVisibility(View.GONE);

        // Stops the blinking that showSpot started, since the title no longer names a spot.
        siteTitle.clearAnimation();
        // the last option decides whether the keyboard button shows
        if (guide.options.size() > 0) {
            // Only the last entry of guide.options matters here: 1 shows the keyboard button,
            // anything else hides it. An empty list leaves its visibility unchanged.
            int mustShow = guide.options.get(guide.options.size() - 1);

            if (mustShow == 1)
                keyboardButton.setVisibility(View.VISIBLE);
            else
                keyboardButton.setVisibility(View.INVISIBLE);
        }
    }

    // returned from a page
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 52428 is the one openPage uses. Code 1 is handled as the location
        // permission flow.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 52428) {
            // Result 61166 from a page asks to jump straight to a panorama. The loop opens
            // ListDataPage on the first spot whose panoImage file exists, and does nothing if no
            // spot has one.
            if (resultCode == 61166) {
                // display first spot that has a panoramic view
                for (int spotIdx = 0; spotIdx < GuideConfig.getInstance().allSpots.size(); ++spotIdx) {
                    SpotData spotData = GuideConfig.getInstance().allSpots.get(spotIdx);
                    File imageFile = fileStore.fileFor(spotData.panoImage);
                    if (imageFile.exists()) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt(AppUiHelper.index, spotIdx);
                        bundle.putBoolean(AppUiHelper.toPano, true);
                        intent.putExtras(bundle);
                        intent.setClass(MainActivity.this, ListDataPage.class);
                        // As in openPage, spot state is reset before the page starts.
                        GuideConfig.getInstance().resetSpots();
                        startActivity(intent);
                        break;
                    }
                }
            }
        } else if (requestCode == 1) {
            // RESULT_CANCELED runs startDataAndPermissions again; any other result only shows the
            // cancellation toast.
            if (resultCode == RESULT_CANCELED) {
                startDataAndPermissions();
            } else {
                Toast toast = Toast.makeText(this, getString(R.string.message_location_permission_cancelled), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    // restart main flow
    public void restartApp() {

        // The GuideConfig singleton is dropped so that the relaunched flow reloads the guide data
        // from scratch.
        GuideConfig.resetInstance();

        // Relaunches the package's launch activity. CLEAR_TOP removes activities above an existing
        // instance of it in the task.
        Intent startActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startActivity);
    }

    // press 'back' twice within three seconds to exit

    @Override
    public void onBackPressed() {
        // lastBackPress starts at construction time, so a back press within three seconds of the
        // activity starting exits at once.
        Date now = new Date();
        // Example: a press at 0 ms shows the toast; a press at 2500 ms exits because 2500 < 3000.
        // A press at 3500 ms would instead show the toast again and restart the window.
        if (now.getTime() - lastBackPress.getTime() < 3000) {
            super.onBackPressed();
        } else {
            lastBackPress = now;
            Toast toast = Toast.makeText(this, getString(R.string.message_back_to_exit),
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    /**
     * The setup order matters. The dialog views must be looked up before AlertHelper is built,
     * allowThreadPolicy must run before PageDownloader is created, and fileStore must exist before
     * loadImages, showSite and openPage use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // set the main content to display the welcome/start page
        setContentView(R.layout.activity_main);

        // The manualUpdate extra becomes startedFromIntent. It goes to VersionCheckTask and stops
        // LocationWatcher from running its loop.
        Bundle pars = getIntent().getExtras();
        if (pars != null)
            startedFromIntent = pars.getBoolean(AppUiHelper.manualUpdate);
        // This player is replaced by playAlertSound on every alert and reset in onPause.
        soundPlayer = MediaPlayer.create(this, R.raw.blip);

        appContext = this;

        optionButton = new ImageView(this);
        keyboardButton = new ImageView(this);

        // fetch screen width and height
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The display metrics size the code-built buttons and the dialogs below.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        pageButtonA = (ImageView) findViewById(R.id.map_button);
        pageButtonB = (ImageView) findViewById(R.id.guide_button);
        pageButtonC = (ImageView) findViewById(R.id.itinerary_button);
        pageButtonD = (ImageView) findViewById(R.id.enterprise_button);
        siteTitle = (TextView) findViewById(R.id.textview_site_name);
        siteIcon = (ImageView) findViewById(R.id.site_icon);

        appFolderName = getString(R.string.string_app_folder_name);

        int screenHeight = displayMetrics.heightPixels;
        // The option button is a square of 7% of the screen height. For a 2000 px screen that is
        // (int)(2000 * 0.07) = 140 px per side.
        int smallButtonSide = (int)(screenHeight * 0.07);
        int smallButtonHeight = (int)(screenHeight * 0.07);

        RelativeLayout menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
        // The dialog takes 90% of the width and 45% of the height. For 1080x2000 px that is
        // 972x900 px. NoticeDialog reuses this width.
        dialogWidth = (int)(displayMetrics.widthPixels * 0.9);
        dialogHeight = (int)(displayMetrics.heightPixels * 0.45);

        // define layout of loading dialog
        loadingDialog = new Dialog(appContext);
        // The title feature must be requested before setContentView on a dialog.
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.dialog_layout);
        loadingDialog.setCancelable(false);
        // Text size is applied each time the dialog is shown, so a size changed in Option takes
        // effect on the next show.
        loadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Option.applyTextSize(new Object[] {
                                dialogTitle, dialogMessage, dialogFooter, dialogButton }, 0);
            }
        });
        // These views belong to the dialog's content view, so they are looked up on loadingDialog
        // and not on the activity.
        dialogTitle = (TextView) loadingDialog.findViewById(R.id.custom_dialog_title);
        dialogMessage = (TextView) loadingDialog.findViewById(R.id.custom_dialog_message);
        dialogFooter = (TextView) loadingDialog.findViewById(R.id.custom_dialog_footer);
        dialogExtra = (TextView) loadingDialog.findViewById(R.id.custom_dialog_extra);
        dialogButton = (Button) loadingDialog.findViewById(R.id.custom_dialog_button);
        // The single button's behaviour depends on its current label; see dialogClickListener.
        dialogButton.setOnClickListener(dialogClickListener);

        // showNoticeIfNew below needs this dialog to exist before it is called.
        noticeDialog = new NoticeDialog(this);
        // AlertHelper drives loadingDialog through the views looked up above.
        alertHelper = new AlertHelper(loadingDialog, dialogMessage, dialogTitle, dialogExtra, dialogButton);
        loadingDialog.getWindow().setLayout(dialogWidth, dialogHeight);

        allowThreadPolicy();
        // Provides the download folder. appPath is passed to the alert that openPage shows when no
        // data is present.
        fileStore = new PageDownloader(appContext, appFolderName);
        appPath = fileStore.getLink();

        pageButtonA.setScaleType(ImageView.ScaleType.FIT_XY);
        pageButtonB.setScaleType(ImageView.ScaleType.FIT_XY);
        pageButtonC.setScaleType(ImageView.ScaleType.FIT_XY);
        pageButtonD.setScaleType(ImageView.ScaleType.FIT_XY);
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);

        // The page button and background images are loaded from downloaded files in the app
        // folder.
        loadImages();


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(smallButtonSide,
                smallButtonHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        optionButton.setScaleType(ImageView.ScaleType.FIT_XY);
        optionButton.setBackgroundResource(R.drawable.shape_transparent_white);
        menuLayout.addView(optionButton, params);
        // The id must match case 1 in menuClickListener.
        optionButton.setId(optionButtonId);

        screenHeight = displayMetrics.heightPixels;
        // The keyboard button is larger, at 10% of the height: 200 px on a 2000 px screen. It sits
        // in the top layout, not the menu layout.
        smallButtonSide = (int)(screenHeight * 0.1);
        smallButtonHeight = (int)(screenHeight * 0.1);

        menuLayout = (RelativeLayout) findViewById(R.id.relative_layout_top);
        params = new RelativeLayout.LayoutParams(smallButtonSide,smallButtonHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        keyboardButton.setScaleType(ImageView.ScaleType.FIT_XY);
        menuLayout.addView(keyboardButton, params);
        // The id must match case 2 in menuClickListener. showSite decides whether this button is
        // visible.
        keyboardButton.setId(keyboardButtonId);

        // All six buttons share one listener, which tells them apart by view id.
        optionButton.setOnClickListener(menuClickListener);
        keyboardButton.setOnClickListener(menuClickListener);

        // and give page icons an OnClick to invoke menuClickListener
        pageButtonA.setOnClickListener(menuClickListener);
        pageButtonB.setOnClickListener(menuClickListener);
        pageButtonC.setOnClickListener(menuClickListener);
        pageButtonD.setOnClickListener(menuClickListener);

        // show the site if the data has already been downloaded
        File downloadedFile = new File(fileStore.fileFor(
                getString(R.string.PRESENCE_MARKER)).toString());
        // Same presence-marker check as openPage. Without downloaded data the title and icon keep
        // their layout defaults.
        if (downloadedFile.exists()) {
            showSite();
        }

        // prefs must be loaded before showNoticeIfNew reads it.
        loadPreferences();
        showNoticeIfNew();

        // Fades the title from invisible to visible in 500 ms and back, forever, until
        // clearAnimation is called in showSite or when the spot is opened.
        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(500);
        blinkAnimation.setStartOffset(0);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);

        // start loading and ask the user to allow GPS
        startDataAndPermissions();
    }

    @Override
    public void onDestroy() {
    	 super.onDestroy();
    }

    /**
     * The defaults decide behaviour for a fresh install: auto-open is off (0) and vibration is on
     * (1). Both are stored as ints and compared with 1.
     */
    void loadPreferences()
    {
        prefs = getApplicationContext().getSharedPreferences(getString(R.string.app_preferences),
                MODE_PRIVATE);
        autoOpen = prefs.getInt(AppUiHelper.autoGuide, 0) == 1;
        vibrateOnSound = prefs.getInt(AppUiHelper.autoVibrate, 1) == 1;
    }

    // sound plays only when this is the FIRST time the Beacon is sighted in the current session
    public void playAlertSound() {
        // Any failure in sound or vibration is swallowed. soundPlays is only incremented after
        // start succeeds, so a failed attempt is retried on the next showSpot.
        try {
            // A new player is created on each alert so the sound always plays from the beginning.
            soundPlayer.reset();
            soundPlayer.release();
            soundPlayer = MediaPlayer.create(this, R.raw.blip);
            soundPlayer.start();
            // Vibration lasts 1000 ms and only happens when the preference is on.
            if (vibrateOnSound) {
                Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
            }
            // A non-zero count stops showSpot from playing again until a watcher resets it for a
            // new spot.
            ++soundPlays;
        } catch (Exception ex) {
            // sound and vibration failures are ignored
        }
    }

    /**
     * Static, so the count is shared by every instance of the activity. Both watcher threads set
     * it back to 0 when they see a spot other than lastBeaconIndex.
     */
    static int soundPlays = 0;

    // we will show the spot icon and title rather than the site icon and title
    public void showSpot(int kind, final int spotIndex) {

        // spotIndex must be a valid index into allSpots. Both watchers produce indices from that
        // same list.
        final GuideConfig currentGuide = GuideConfig.getInstance();

        // Kind 0 comes from the GPS watcher and kind 1 from the beacon watcher, as dispatched by
        // messageHandler.
        if (kind == 0) {
            siteIcon.setImageResource(R.drawable.location_icon);
        } else {
            siteIcon.setImageResource(R.drawable.beacon_icon);
        }
        siteIcon.setVisibility(View.VISIBLE);
        siteTitle.setText(currentGuide.allSpots.get(spotIndex).name);
        siteTitle.setTextColor(Color.BLUE);

        // blink the title unless this spot was the one opened last
        if (shownSpotIndex != spotIndex) {
            // The title blinks only if this spot was not the last one opened. Opening a spot
            // clears the blink and records it in shownSpotIndex.
            siteTitle.startAnimation(blinkAnimation);
        }

        // A tap on the title opens the spot's list page and marks the spot as shown, so it will
        // not auto-open or blink again.
        siteTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shownSpotIndex = spotIndex;
                siteTitle.clearAnimation();
                openPage(ListDataPage.class, spotIndex);
            }
        });

        // The sound plays only once per new spot; playAlertSound raises soundPlays above 0.
        if (soundPlays == 0)
            playAlertSound();

        // should we automatically open the spot list?
        if (autoOpen) {
            // Example: spot 3 arrives with shownSpotIndex -1, so the page opens and shownSpotIndex
            // becomes 3. A later message for spot 3 then opens nothing.
            if (shownSpotIndex != spotIndex) {
                shownSpotIndex = spotIndex;
                siteTitle.clearAnimation();
                openPage(ListDataPage.class, spotIndex);
            }
        }
    }

    // load button and background images, bypassing the cache
    public void loadImages() {
        // Each signature is the current time, so Glide gets a new cache key on every call and
        // reads the file from disk again. This picks up images replaced by a download.
        Glide.with(appContext).load(fileStore.fileFor("button_a.png")).signature(
                new ObjectKey(String.valueOf(System.currentTimeMillis()))).into(pageButtonA);
        Glide.with(appContext).load(fileStore.fileFor("button_b.png")).signature(
                new ObjectKey(String.valueOf(System.currentTimeMillis()))).into(pageButtonB);
        Glide.with(appContext).load(fileStore.fileFor("button_c.png")).signature(
                new ObjectKey(String.valueOf(System.currentTimeMillis()))).into(pageButtonC);
        Glide.with(appContext).load(fileStore.fileFor("button_d.png")).signature(
                new ObjectKey(String.valueOf(System.currentTimeMillis()))).into(pageButtonD);
        Glide.with(appContext).load(fileStore.fileFor("home.jpg")).signature(
                new ObjectKey(String.valueOf(System.currentTimeMillis()))).into(backgroundImage);
    }

    // handle dialog Buttons
    View.OnClickListener dialogClickListener = new View.OnClickListener() {
        // The action is chosen by comparing the button's label with three string resources; any
        // other label does nothing.
        @Override
        public void onClick(View v) {
            // Cancel aborts a running download, closes the dialog and reloads images that may have
            // changed partway, then restarts the flow.
            if (dialogButton.getText().equals(getString(R.string.button_cancel))) {

                // if download was running, abort it
                if (fileStore != null)
                    fileStore.cancel();

                // and close the dialog
                loadingDialog.cancel();

                // reload the pictures (they may have been updated)
                loadImages();

                // try to run again from scratch
                restartApp();

            } else if (dialogButton.getText().equals(getString(R.string.button_ok))) {
                // back to main screen
                restartApp();
            } else if (dialogButton.getText().equals(getString(R.string.button_search_again))) {
                // "Search again" first restores the bundled resources, then restarts the flow.
                MelleLixApp.restoreBundledResources(MainActivity.this, true);
                restartApp();
            }
        }
    };

    // main menu choices
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cases 1 and 2 are the ids set on the code-built option and keyboard buttons. The
            // other cases are layout ids. Every menu choice passes -1, so the opened page starts
            // at the GPS nearest spot.
            switch (v.getId()) {
                // option button
                case 1:
                    openPage(Option.class, -1);
                    break;
                // keyboard button
                case 2:
                    openPage(Keyboard.class, -1);
                    break;
                // page button A
                case R.id.map_button:
                    openPage(PageA.class, -1);
                    break;
                // page button B
                case R.id.guide_button:
                    openPage(PageB.class, -1);
                    break;
                // page button C
                case R.id.itinerary_button:
                    openPage(PageC.class, -1);
                    break;
                // page button D
                case R.id.enterprise_button:
                    openPage(PageD.class, -1);
                    break;
            }
        }
    };

    // continue startup once the permission request has been answered
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request code 37528 continues the startup flow whether or not permission was granted; a
        // denial only adds a toast.
        if (requestCode == 37528) {
            // An empty result array, which happens when the request is interrupted, counts as a
            // denial.
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast toast = Toast.makeText(this, getString(R.string.message_bluetooth_permission_cancelled), Toast.LENGTH_SHORT);
                toast.show();
            }
            startDataAndPermissions();
        }
    }

    @Override
    public void onPause() {

        // All sensing stops while the activity is in the background; onResume starts it again.
        super.onPause();

        // Stops the scan started by startBleScan, using the same callback object.
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
        }
        // interrupt wakes the watcher from its sleep, so its loop ends through
        // InterruptedException. Nulling the field lets startBleScan create a new thread.
        if (beaconWatcher != null) {
            beaconWatcher.interrupt();
            beaconWatcher = null;
        }
        // Clearing running ends the loop even if the interrupt arrives when the thread is not
        // sleeping.
        if (locationWatcher != null) {
            LocationWatcher watcher = (LocationWatcher)locationWatcher;
            watcher.running = false;
            locationWatcher.interrupt();
        }
        // With the field null, onResume always starts a new LocationWatcher.
        locationWatcher = null;
        // Stops any alert sound that is playing when the activity leaves the foreground.
        soundPlayer.reset();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Preferences are reread because Option may have changed them while it was on top.
        loadPreferences();

        // The text size is applied on every resume for the same reason.
        Option.applyTextSize(new Object[] {siteTitle}, 1);

        // nothing to watch without location permission
        if (!LocationPermissions.hasLocationPermission(this)) {
            // Without location permission, neither the BLE scan nor the GPS watcher starts.
            return;
        }

        // A GuideConfig without a beaconUuid skips BLE entirely. scanCallback relies on this field
        // when comparing UUIDs.
        GuideConfig guide = GuideConfig.getInstance();

        if (guide.beaconUuid != null) {

            // scan for iBeacons if the guide defines a beacon UUID
            startBleScan();
        }

        // start the GPS watcher unless it is already running
        if ((locationWatcher == null) || (!((LocationWatcher)locationWatcher).running)) {
            // A new LocationHelper is created on every start. The new LocationWatcher captures it
            // in its helper field.
            locationHelper = new LocationHelper(this);
            // When no location source is available, the prompt is shown instead of starting the
            // watcher.
            if (!locationHelper.isAvailable()) {
                showLocationPrompt();
            } else {
                locationWatcher = new LocationWatcher();
                locationWatcher.start();
            }
        }
    }

    /**
     * One sighting of a spot's beacon: the estimated distance and the time it was received.
     * BeaconWatcher uses the time to expire it.
     */
    class BeaconSample {
        long distance;
        Date seenAt;

        public BeaconSample(Date sighting, long distance) {
            // The estimated distance passed in from scanCallback, not a signal strength.
            this.distance = distance;
            seenAt = sighting;
        }
    }

    /**
     * Every two seconds this thread turns beaconSamples into one spot index. It posts a message to
     * messageHandler only when that index changes: an index bundle, or an empty bundle for no
     * beacon. It ends when interrupted by onPause.
     */
    public class BeaconWatcher extends Thread {

        public void run() {

            // The only way out of the loop is an InterruptedException thrown by sleep.
            try {
                while (true) {
                    Thread.sleep(2000);

                    // see if we are still close to the same zone we were, or if instead we
                    // moved on to another zone
                    Date now = new Date();

                    // -1 means no spot. It stays -1 when every sample has expired, and then an
                    // empty bundle is posted, which shows the site again.
                    int nearestIndex = -1;
                    Bundle bundle = new Bundle();

                    // The iterator of a ConcurrentHashMap can remove entries while scanCallback
                    // keeps adding them on another thread.
                    for (Iterator it = beaconSamples.entrySet().iterator(); it.hasNext();) {
                        Map.Entry entry = (Map.Entry) it.next();
                        // Samples older than 5000 ms are dropped. Example: a sample seen at 10.0 s
                        // and checked at 15.5 s is 5500 ms old and removed; checked at 14.0 s it
                        // is kept.
                        if (now.getTime() - ((BeaconSample)entry.getValue()).seenAt.getTime() > 5000) {
                            // expired signal; this zone isn't being detected anymore
                            it.remove();
                        } else {
                            // signal present; fetch zone ID and store in args
                            if (((BeaconSample)entry.getValue()).distance < Double.MAX_VALUE) {
                                // nearestIndex ends as the key of the last entry the iterator
                                // reaches that passes both checks, not necessarily the closest
                                // one. The bundle's beacon key is overwritten each time, so it
                                // holds that same index.
                                nearestIndex = (Integer)entry.getKey();
                                bundle.putInt(AppUiHelper.beacon, nearestIndex);
                            }
                        }
                    }

                    // this is to avoid update flicker
                    if (currentBeaconIndex != nearestIndex) {
                        // a newly entered zone plays the alert sound again
                        currentBeaconIndex = nearestIndex;
                        // Example: after leaving spot 3, lastBeaconIndex stays 3, so coming back
                        // to 3 does not reset soundPlays. Reaching spot 5 does, and its alert
                        // plays.
                        if (currentBeaconIndex != -1 && currentBeaconIndex != lastBeaconIndex) {
                            lastBeaconIndex = currentBeaconIndex;
                            soundPlays = 0;
                        }

                        // The message goes to the main thread, where showSpot or showSite updates
                        // the views.
                        Message message = new Message();
                        message.setData(bundle);
                        messageHandler.sendMessage(message);
                    }
                }
            } catch (InterruptedException ex) {
                // (deliberately empty)
            }
        }
    }

    // watch the GPS position and report the spot in range while no beacon is seen
    public class LocationWatcher extends Thread {

        /**
         * Set to true when run starts and cleared by onPause. onResume checks it to decide whether
         * a new watcher is needed.
         */
        public boolean running = false;
        // The helper made for this watcher; onResume may put a new one in the field before this
        // thread ends.
        final LocationHelper helper = locationHelper;

        /**
         * Every two seconds, while location is available, running is true and the activity was not
         * started from the intent, this finds a spot in range by GPS. It skips the check while a
         * beacon spot is active, so beacons take priority. It posts only changes, in the same way
         * as BeaconWatcher.
         */
        public void run() {

            super.run();

            // Because running is set only here, a watcher that has been started but has not yet
            // run still reads false.
            running = true;

            try {
                GuideConfig guide = GuideConfig.getInstance();
                // The loop re-checks availability on every pass and ends if location becomes
                // unavailable.
                while (locationHelper.isAvailable() && running && !startedFromIntent) {
                    Thread.sleep(2000);
                    // A beacon in range takes priority: GPS is not read and nearestSpotIndex stays
                    // as it was.
                    if (currentBeaconIndex != -1)
                        continue;
                    // Refreshes the position before the distances to all spots are computed.
                    locationHelper.refresh();
                    Bundle bundle = new Bundle();
                    int nearestIndex = -1;
                    // Like the beacon loop, the last spot in range wins, here the one with the
                    // highest index.
                    for (int index = 0; index < guide.allSpots.size(); ++index) {
                        SpotData spot = guide.allSpots.get(index);

                        // distance to the spot
                        double linearDistance = locationHelper.distanceTo(
                                spot.position.longitude, spot.position.latitude);

                        // is the spot in range?
                        if ((linearDistance < Float.MAX_VALUE) &&
                                (1000 * linearDistance < spot.range)) {
                            // In range means 1000 times the distance is below spot.range. Example:
                            // a distance of 0.05 gives 50, which is in range for a range of 100.
                            bundle.putInt(AppUiHelper.index, index);
                            nearestIndex = index;
                        }
                    }

                    // this is to avoid update flicker
                    if (nearestSpotIndex != nearestIndex) {
                        // a newly entered zone plays the alert sound again
                        nearestSpotIndex = nearestIndex;
                        // Shares lastBeaconIndex with BeaconWatcher, so the alert is not replayed
                        // when the same spot is reported again by the other source.
                        if (nearestSpotIndex != -1 && nearestSpotIndex != lastBeaconIndex) {
                            lastBeaconIndex = nearestSpotIndex;
                            soundPlays = 0;
                        }

                        // An empty bundle, when no spot is in range, makes messageHandler show the
                        // site again.
                        Message message = new Message();
                        message.setData(bundle);
                        messageHandler.sendMessage(message);
                    }
                }
            } catch (InterruptedException ex) {
                // (deliberately empty)
            } catch (Exception ex) {
                // Any other failure ends the watcher after printing the stack trace. onResume then
                // starts a new one, because running stays true only while the loop is alive.
                ex.printStackTrace();
            } finally {
                // The helper that was captured when this watcher was created is stopped, even if
                // onResume has since put a newer one in the field.
                if (helper != null)
                    helper.stop();
            }
        }
    }
}
