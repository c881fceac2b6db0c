/*
 * Drives MainActivity under Robolectric to check how it finds the visitor's spot. Synthetic
 * iBeacon advertisements are built byte by byte, parsed into ScanRecords and pushed into every
 * scan callback of the activity's scanner. Simulated GPS fixes go through the shadow location
 * manager. Tests then read the site title, its colour and icon, the sound, the vibration and the
 * pages started. setUp grants location and enables Bluetooth and GPS, so the activity starts
 * scanning without prompts; the permission and settings tests undo one of these before starting
 * it. The last tests drive the enable prompts and check BeaconFrame's parsing rules directly.
 */
package com.mellelix.dev3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.guide.data.BeaconFrame;
import app.util.AppUiHelper;

/** The spot the visitor stands at, by iBeacon and by GPS. */
@RunWith(RobolectricTestRunner.class)
public class SpotDetectionTest {
    /**
     * Every advertisement the activity should accept carries this UUID; other tests build frames
     * with another UUID to show they are dropped.
     */
    static final String UUID = "FE3F921D-F0EF-4A3D-BB67-5CD9D8E3B46D";
    /**
     * Both location permissions are granted, denied and reported together, so the answer built in
     * answer() carries one result per entry in this array.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Shadow of the app's LocationManager, set in setUp so tests can switch providers and feed
     * fixes before or after the activity starts.
     */
    ShadowLocationManager locations;

    @Before
    public void setUp() {
        // Resets the guide data first, so every spot index and name the tests assert comes from
        // the same starting guide.
        TestSupport.freshGuide();
        // soundPlays is static and outlives each activity, so it must go back to zero or the count
        // of 1 asserted later would include earlier tests.
        MainActivity.soundPlays = 0;
        // Gives every media source a 60000 ms duration, so the activity's sound player can be
        // prepared and started on any data source without registering each file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Granted before any activity is built; without this MainActivity shows the permission
        // explanation instead of starting the scanner.
        shadowOf((Application) TestSupport.app()).grantPermissions(LOCATION);
        // Bluetooth must be on, or startup shows the enable-Bluetooth prompt that
        // bluetoothOffPromptsUntilCancelled checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locations = shadowOf((LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE));
        // With GPS on, the enable-location prompt stays away and simulated fixes reach the
        // activity's GPS watcher.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data 02 15 uuid major minor txPower. */
    static byte[] frame(String uuid, int major, int minor, int txPower) {
        // Laid out as 9 header bytes, the 16 UUID bytes at 9 to 24, major at 25 and 26, minor at
        // 27 and 28 (high byte first) and txPower at 29, which makes exactly 30 bytes. A 29-byte
        // copy therefore loses txPower, and that is the short frame the tests reject.
        byte[] b = new byte[30];
        byte[] head = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 21};
        System.arraycopy(head, 0, b, 0, head.length);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) b[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        b[25] = (byte) (major >> 8); b[26] = (byte) major;
        b[27] = (byte) (minor >> 8); b[28] = (byte) minor;
        // The cast keeps the low 8 bits, so -59 is stored as its two's-complement byte.
        b[29] = (byte) txPower;
        return b;
    }

    static void advertise(MainActivity activity, byte[] bytes, int rssi) throws Exception {
        // parseFromBytes is not public API, so it is reached by reflection as a static method; the
        // cast to Object passes the whole array as its single argument.
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        ScanRecord record = (ScanRecord) parse.invoke(null, (Object) bytes);
        // Any fixed address serves, because the tests tell beacons apart by UUID, major and minor
        // and not by device.
        ScanResult result = new ScanResult(activity.bluetoothAdapter.getRemoteDevice("00:11:22:33:44:55"),
                record, rssi, System.nanoTime());
        // Calls every callback registered with the shadow scanner; the first test checks there is
        // exactly one, so each advertisement reaches the activity once.
        for (ScanCallback callback : shadowOf(activity.leScanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    static Location fix(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static MainActivity started() {
        // setup() runs create, start and resume, so the scanner and the GPS watcher exist when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void rounds(int count, MainActivity activity, int minor) throws Exception {
        for (int i = 0; i < count; i++) {
            // Spot frames always use major 100 and txPower -59 at rssi -50, the near reading that
            // the estimate turns into 19, inside a range of 300.
            advertise(activity, frame(UUID, 100, minor, -59), -50);
            // The condition never holds, so each round works as a pause of up to 2300 ms, letting
            // the activity's periodic check see one fresh sample per round.
            TestSupport.waitFor(2300, () -> false);
        }
    }

    static TextView title(MainActivity activity) {
        return activity.findViewById(R.id.textview_site_name);
    }

    static long vibrated(MainActivity activity) {
        // Total vibration time the shadow recorded: 1000 when a spot is found with vibration on, 0
        // when the option is off.
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    static int iconRes(MainActivity activity) {
        ImageView icon = activity.findViewById(R.id.site_icon);
        // Gives the resource id the icon's drawable was created from, so tests can tell the beacon
        // icon from the location icon.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void beaconInRangeShowsItsSpotUntilItIsGone() throws Exception {
        MainActivity activity = started();
        // A single scan callback after startup means advertise() delivers each frame exactly once.
        assertEquals(1, shadowOf(activity.leScanner).getScanCallbacks().size());
        // spot 1 "Dam Square": major 100, minor 1, range 300; rssi -50 at txPower -59 gives 19
        advertise(activity, frame(UUID, 100, 1, -59), -50);
        // waitFor returns whether the condition held within 8000 ms; the title changes only after
        // the activity processes the sample, not during advertise().
        assertTrue(TestSupport.waitFor(8000, () -> "Dam Square".equals(title(activity).getText().toString())));
        assertEquals(Color.BLUE, title(activity).getCurrentTextColor());
        assertEquals(R.drawable.beacon_icon, iconRes(activity));
        assertNotNull(title(activity).getAnimation());
        // One advertisement plays the found-spot sound once, and the player is left in the STARTED
        // state.
        assertEquals(1, MainActivity.soundPlays);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.soundPlayer).getState());
        assertEquals(1000, vibrated(activity));

        title(activity).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListDataPage.class.getName(), opened.getComponent().getClassName());
        // The extra is the spot's position in the guide's list, so spot 1 gives 0; other tests
        // show spot 2 gives 1 and spot 4 gives 3.
        assertEquals(0, opened.getIntExtra(AppUiHelper.index, -1));
        // Tapping the title stops its animation as well as opening the page.
        assertNull(title(activity).getAnimation());

        // no more advertisements: after 5 s the site title returns
        assertTrue(TestSupport.waitFor(10000, () -> "Old Town Walk".equals(title(activity).getText().toString())));
        assertEquals(Color.BLACK, title(activity).getCurrentTextColor());
        // Losing the spot plays no sound, so the count stays at the 1 from finding it.
        assertEquals(1, MainActivity.soundPlays);
    }

    @Test
    public void otherUuidShortFrameOrFarBeaconRecordNothing() throws Exception {
        MainActivity activity = started();
        // A frame that differs only in its UUID must not be recorded.
        advertise(activity, frame("00000000-0000-0000-0000-000000000001", 100, 1, -59), -50);
        byte[] shortFrame = new byte[29];
        System.arraycopy(frame(UUID, 100, 1, -59), 0, shortFrame, 0, 29);
        advertise(activity, shortFrame, -50);
        // rssi -80 at txPower -59 estimates 945, beyond the range 300
        advertise(activity, frame(UUID, 100, 1, -59), -80);
        // Each of the three frames was rejected for its own reason (foreign UUID, 29 bytes, too
        // far away), and none added a sample.
        assertTrue(activity.beaconSamples.isEmpty());
        // the same beacon near enough is recorded
        advertise(activity, frame(UUID, 100, 1, -59), -50);
        // The only change from the far frame is the rssi, which shows the distance check alone
        // rejected it.
        assertEquals(1, activity.beaconSamples.size());
    }

    @Test
    public void autoGuideOpensTheSpotPageOnce() throws Exception {
        // These options are read when the activity starts, so they are written before started();
        // commit() makes the write immediate.
        TestSupport.app().getSharedPreferences(TestSupport.app().getString(R.string.app_preferences), Context.MODE_PRIVATE)
                .edit().putInt(AppUiHelper.autoGuide, 1).putInt(AppUiHelper.autoVibrate, 0).commit();
        MainActivity activity = started();
        // spot 2 "Royal Palace": minor 2, advertised over three watcher rounds
        rounds(3, activity, 2);
        // After three rounds of spot 2 the activity has opened its page with index 1 without any
        // tap.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListDataPage.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra(AppUiHelper.index, -1));
        // The queue is empty, so further samples of the same spot do not open the page a second
        // time.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // autoVibrate was set to 0, so finding the spot gave no vibration at all.
        assertEquals(0, vibrated(activity));
    }

    @Test
    public void gpsFixInRangeShowsSpotAndLeavingShowsSite() throws Exception {
        // Rewrites a guide option before the activity starts; the assertion on the bottom layout
        // at the end shows the result.
        OptionTest.editGuide("ADMOB,Y,banner-1,interstitial-2,x");
        MainActivity activity = started();
        // spot 4 "Old Church" at 4.8980, 52.3743, range 100 m
        locations.simulateLocation(fix(4.8980, 52.3743));
        assertTrue(TestSupport.waitFor(8000, () -> "Old Church".equals(title(activity).getText().toString())));
        assertEquals(R.drawable.location_icon, iconRes(activity));
        // Old Church is spot 4, so the nearest index is 3; at -1 no spot is within its range.
        assertEquals(3, activity.nearestSpotIndex);
        // far from every spot
        locations.simulateLocation(fix(4.9500, 52.4000));
        assertTrue(TestSupport.waitFor(8000, () -> "Old Town Walk".equals(title(activity).getText().toString())));
        assertEquals(-1, activity.nearestSpotIndex);
        // The bottom layout holds exactly one child, the single banner.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.relative_layout_bottom)).getChildCount()); // one banner
    }

    @Test
    public void gpsIsSkippedWhileABeaconSpotIsLive() throws Exception {
        MainActivity activity = started();
        advertise(activity, frame(UUID, 100, 2, -59), -50);
        // The beacon spot is live once currentBeaconIndex is 1, the index of spot 2.
        assertTrue(TestSupport.waitFor(8000, () -> activity.currentBeaconIndex == 1));
        locations.simulateLocation(fix(4.8980, 52.3743));
        // Spot 2's frames keep arriving while the GPS fix at Old Church is pending, so the beacon
        // spot stays live throughout.
        rounds(2, activity, 2);
        assertEquals("Royal Palace", title(activity).getText().toString());
        // The fix lies inside Old Church's range, yet nearestSpotIndex stays -1, so GPS is not
        // evaluated while a beacon spot is live.
        assertEquals(-1, activity.nearestSpotIndex);
    }

    @Test
    public void beaconSpotIsOpenedAndMarkedAfterPageCSortedTheSpots() throws Exception {
        // Marks spot 4 as a favourite before startup, so PageC's favourites sort puts it first: 4
        // 1 2 3 5.
        TestSupport.app().getSharedPreferences(TestSupport.app().getString(R.string.app_id), Context.MODE_PRIVATE)
                .edit().putStringSet(AppUiHelper.pageCMarks, Collections.singleton("4")).commit();
        MainActivity activity = started();
        // The index given in the note is spot 2's position in the guide, not in PageC's sorted
        // order.
        advertise(activity, frame(UUID, 100, 2, -59), -50); // spot 2 "Royal Palace", index 1
        assertTrue(TestSupport.waitFor(8000, () -> "Royal Palace".equals(title(activity).getText().toString())));
        activity.findViewById(R.id.itinerary_button).performClick();
        PageC pageC = Robolectric.buildActivity(PageC.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        pageC.findViewById(R.id.imageViewSortFavorites).performClick(); // the spots now go 4 1 2 3 5
        TestSupport.idle();
        pageC.findViewById(R.id.btn_3D_map_c).performClick();
        TestSupport.idle();
        List<View> beaconMap = SpotPageTest.onMap(pageC, ImageView.class);
        // After the sort the map's markers follow PageC's order: index 1 is an ordinary beacon
        // marker and index 2, Royal Palace, is the live beacon's spot and shows the selected
        // marker.
        assertEquals(R.mipmap.beacon, PageCTabsTest.resOf(beaconMap.get(1)));
        assertEquals(R.mipmap.beacon_selected, PageCTabsTest.resOf(beaconMap.get(2))); // Royal Palace

        // Old Church's bubble opens its spot page, whose map shows it and marks the beacon's spot
        beaconMap.get(0).performClick();
        TestSupport.idle();
        SpotPageTest.onMap(pageC, TextView.class).get(0).performClick();
        ListDataPage spotPage = SpotPageTest.start(shadowOf(pageC).getNextStartedActivity());
        List<View> spotMap = SpotPageTest.onMap(spotPage, ImageView.class);
        // The spot page's map shows two markers, the opened spot and the spot of the live beacon.
        assertEquals(2, spotMap.size());
        assertEquals(R.mipmap.beacon, PageCTabsTest.resOf(spotMap.get(0)));
        assertEquals(R.mipmap.beacon_selected, PageCTabsTest.resOf(spotMap.get(1)));
        // Royal Palace's x is 130 on map.jpg; 12 + 130 × 0.925 - 50 = 82.25, where 50 is half of a
        // 100 px marker, so the marker is centred on the point.
        assertEquals(12 + 130 * 0.925f - 50, spotMap.get(1).getX(), 0.5f); // Royal Palace's pixel

        // back home, the found spot's title opens the spot page on that spot
        advertise(activity, frame(UUID, 100, 2, -59), -50);
        assertTrue(TestSupport.waitFor(8000, () -> "Royal Palace".equals(title(activity).getText().toString())));
        title(activity).performClick();
        spotPage = SpotPageTest.start(shadowOf(activity).getNextStartedActivity());
        // The spot page opens on the spot that was found, even though PageC's sort changed the
        // order of the spots.
        assertEquals("Royal Palace", SpotPageTest.title(spotPage));
    }

    /** The showing prompts with this title (the update check may show other dialogs). */
    static List<AlertDialog> prompts(int title) {
        // Idles first so dialogs posted by the activity are showing before the list of shown
        // dialogs is read.
        TestSupport.idle();
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs still showing count; dismissed ones stay in ShadowDialog's list.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView view = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
                // Matching is by the title's text, so an unrelated dialog with another title is
                // never returned.
                if (TestSupport.app().getString(title).equals(view.getText().toString())) found.add((AlertDialog) dialog);
            }
        }
        return found;
    }

    /** Taps a button of the one prompt with this title. */
    static void tap(int title, int which) {
        List<AlertDialog> shown = prompts(title);
        // Exactly one matching prompt must be showing; a duplicate prompt fails here rather than
        // tapping the wrong one.
        assertEquals(1, shown.size());
        shown.get(0).getButton(which).performClick();
        TestSupport.idle();
    }

    /** The system's answer to the permission request, delivered as Android delivers it. */
    static void answer(MainActivity activity, int result) {
        // The permission request is queued as a started-for-result intent; receiveResult needs
        // that same intent to route the answer back to the activity.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result, result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    @Test
    public void withoutPermissionExplainsRequestsAndGoesOnAfterTheAnswer() {
        // Must come before the activity is built, since setUp granted both permissions.
        shadowOf((Application) TestSupport.app()).denyPermissions(LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(activity.getString(R.string.exit), prompts(R.string.location_permission_required).get(0)
                .getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Without the permission no scanner is created, so no scan has started.
        assertNull(activity.leScanner);
        tap(R.string.location_permission_required, AlertDialog.BUTTON_POSITIVE);
        // Tapping the positive button dismisses the explanation before the system request goes
        // out.
        assertEquals(0, prompts(R.string.location_permission_required).size());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(37528, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // denied: the toast, and the explanation comes back
        answer(activity, PackageManager.PERMISSION_DENIED);
        // A denial brings the explanation back, exactly once, and shows the cancelled toast.
        assertEquals(1, prompts(R.string.location_permission_required).size());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.message_bluetooth_permission_cancelled)));
        // granted: no toast and no explanation; back in front, the scan and the GPS watcher start
        ShadowToast.reset();
        tap(R.string.location_permission_required, AlertDialog.BUTTON_POSITIVE);
        // The answer alone does not change the permission state that permission checks read from
        // the shadow application, so the grant is made as well.
        shadowOf((Application) TestSupport.app()).grantPermissions(LOCATION);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // The scanner starts on resume, so pause and resume stand in for coming back to the front
        // after the system dialog.
        controller.pause().resume();
        assertEquals(0, prompts(R.string.location_permission_required).size());
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.message_bluetooth_permission_cancelled)));
        // Once granted and resumed there is exactly one scan callback, as in a normal start.
        assertEquals(1, shadowOf(activity.leScanner).getScanCallbacks().size());
    }

    /** Enable opens the settings and asks again on return while still off; Cancel stops asking. */
    private void promptsUntilCancelled(int title, String settingsAction) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tap(title, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the matching system settings screen.
        assertEquals(settingsAction, shadowOf(controller.get()).getNextStartedActivity().getAction());
        // Coming back while the setting is still off asks again; tap() asserts exactly one prompt
        // is showing.
        controller.pause().resume();
        tap(title, AlertDialog.BUTTON_NEGATIVE);
        // After Cancel, a further resume shows no prompt, so the answer is kept for later resumes.
        controller.pause().resume();
        assertEquals(0, prompts(title).size());
    }

    @Test
    public void bluetoothOffPromptsUntilCancelled() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        promptsUntilCancelled(R.string.message_must_enable_bluetooth, Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    @Test
    public void locationOffPromptsUntilCancelled() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers are off, since with either one on the location prompt would not be
        // expected.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        promptsUntilCancelled(R.string.message_must_enable_location, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    @Test
    public void beaconFrameRules() {
        // 0xFFFE is 65534 and 0x0102 is 1 × 256 + 2 = 258, so the asserts check that major and
        // minor are read high byte first.
        BeaconFrame frame = BeaconFrame.parse(frame(UUID, 0xFFFE, 0x0102, -59));
        assertTrue(frame.valid);
        assertEquals(UUID, frame.uuid);
        assertEquals(65534, frame.major);
        assertEquals(258, frame.minor);
        assertEquals(19, frame.estimateDistance(-50));
        assertEquals(102, frame.estimateDistance(-60));
        // An rssi of 0 gives -1 and no distance.
        assertEquals(-1, frame.estimateDistance(0));
        byte[] notIBeacon = frame(UUID, 1, 1, -59);
        // Byte 8 holds 21, the 0x15 of the 02 15 marker; 20 is enough to make the frame invalid.
        notIBeacon[8] = 20;
        assertFalse(BeaconFrame.parse(notIBeacon).valid);
        BeaconFrame tooShort = BeaconFrame.parse(new byte[29]);
        assertFalse(tooShort.valid);
        // A frame under 30 bytes is invalid and its uuid stays null.
        assertNull(tooShort.uuid);
    }
}
