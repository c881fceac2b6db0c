/*
 * Opens PageC the way the home screen does and tests each tab. setUp reloads the guide, grants
 * location permissions, enables GPS and delivers a first fix. open() builds MainActivity, sets its
 * beacon index to 1 and its nearest-spot index to 2, clicks the itinerary button and starts PageC
 * from the intent that produced. shown() asserts that the fragment in content_c got those two
 * indices. assertOpened() checks that leaving for a spot starts ListDataPage with the spot index,
 * beacon 1 and the subpage flag while PageC finishes. The tests cover the sorted list, the nearby
 * map, the beacon map, the AR tab, saved toggles, permissions and sensors.
 */
package com.mellelix.dev3;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.*;
import android.location.*;
import android.view.*;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import app.guide.data.GuideConfig;
import app.guide.data.SpotData;
import app.map.*;
import app.util.AppUiHelper;
import download.PoiView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/** PageC opened from the home screen's itinerary button, a test a tab. */
@RunWith(RobolectricTestRunner.class)
public class PageCTabsTest {
    Application app = (Application) TestSupport.app();
    SensorManager sensors = app.getSystemService(SensorManager.class);
    LocationManager lm = app.getSystemService(LocationManager.class);
    PageC page;
    ActivityController<PageC> controller;

    @Before
    public void setUp() {
        TestSupport.freshGuide();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locate(52.3560, 4.8930); // south of the old town: spots 1, 2, 5 within 2 km, 3 and 4 just beyond
    }

    void locate(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix is stamped with the current time and idled, so listeners on the main looper
        // receive it before the next step.
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        TestSupport.idle();
    }

    /** The home screen, its beacon and GPS having found spots 2 and 3 (indices 1, 2), taps C. */
    void open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The indices are set before the click so they travel in the intent that PageC is started
        // with.
        main.currentBeaconIndex = 1;
        main.nearestSpotIndex = 2;
        click(main, R.id.itinerary_button);
        // setup() runs create, start and resume on the intent the home screen started.
        controller = Robolectric.buildActivity(PageC.class, shadowOf(main).getNextStartedActivity()).setup();
        page = controller.get();
        TestSupport.idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.idle();
    }

    Fragment tab(int id) {
        click(page, id);
        return shown();
    }

    Fragment shown() {
        Fragment f = page.getFragmentManager().findFragmentById(R.id.content_c);
        assertEquals(1, f.getArguments().getInt(AppUiHelper.beacon));
        assertEquals(2, f.getArguments().getInt(AppUiHelper.gps));
        return f;
    }

    void assertOpened(int index) {
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(ListDataPage.class.getName(), next.getComponent().getClassName());
        // -9 as the default tells a missing extra apart from any real index.
        assertEquals(index, next.getIntExtra(AppUiHelper.index, -9));
        assertEquals(1, next.getIntExtra(AppUiHelper.beacon, -9));
        assertTrue(next.getBooleanExtra(AppUiHelper.subpage, false) && page.isFinishing());
    }

    /** Map, beacon map and AR tabs: V shown, G gone. */
    String tabs() {
        String s = "";
        for (int id : new int[]{R.id.btn_map_c, R.id.btn_3D_map_c, R.id.btn_ar_c})
            s += page.findViewById(id).getVisibility() == View.VISIBLE ? "V" : "G";
        return s;
    }

    static String ids(ListView lv) {
        String s = "";
        // Spot ids are concatenated in list order, such as 12345.
        for (int i = 0; i < lv.getCount(); i++) s += ((SpotData) lv.getAdapter().getItem(i)).id;
        return s;
    }

    static View row(ListView lv, int i, int id) {
        return lv.getAdapter().getView(i, null, lv).findViewById(id);
    }

    static String text(ListView lv, int i, int id) {
        return ((TextView) row(lv, i, id)).getText().toString();
    }

    ListView listWithDistances() throws Exception {
        ListView lv = page.findViewById(R.id.listView);
        // Distances are measured asynchronously, so the wait lasts until the last row, spot 5,
        // shows 1.2km.
        assertTrue(TestSupport.waitFor(10000, () -> text(lv, 4, R.id.distance).equals("1.2km")));
        return lv;
    }

    @Test
    public void listOpensFirstWithDistancesAndRowOpensSpot() throws Exception {
        open();
        assertEquals("VVG", tabs()); // no rotation sensor, no camera
        assertTrue(shown() instanceof SortedListFragment);
        ListView lv = listWithDistances();
        assertEquals("12345", ids(lv));
        assertEquals("Dam Square", text(lv, 0, R.id.title));
        assertEquals("1", text(lv, 0, R.id.number)); // OPTION's last value turns numbers on
        assertEquals("1.9km", text(lv, 0, R.id.distance));
        // This waits until five rows are laid out and the first row's picture has loaded as a
        // bitmap.
        assertTrue(TestSupport.waitFor(10000, () -> lv.getChildCount() == 5
                && ((ImageView) lv.getChildAt(0).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable));
        controller.pause().resume(); // a new loader measures again
        locate(52.3731, 4.8932); // at Dam Square
        // The new loader must pick up the Dam Square fix, bringing the first row to 0m.
        assertTrue(TestSupport.waitFor(10000, () -> text(lv, 0, R.id.distance).equals("0m")));
        // Row 3 opens index 3, and the active spot at index 3 is spot 4, so the list keeps the
        // guide's order here.
        lv.performItemClick(lv.getChildAt(3), 3, 3);
        assertOpened(3);
        assertEquals("4", GuideConfig.getInstance().activeSpots.get(3).id);
    }

    @Test
    public void sortModesAreKeptAndFavouritesMarked() throws Exception {
        // Spot 4 is stored as a favourite before opening, under the app_id preferences.
        app.getSharedPreferences(app.getString(R.string.app_id), 0).edit()
                .putStringSet(AppUiHelper.pageCMarks, Collections.singleton("4")).commit();
        open();
        ListView lv = listWithDistances();
        click(page, R.id.imageViewSortFavorites);
        // The favourite comes first and only its row shows the check mark.
        assertEquals("41235", ids(lv));
        assertEquals(View.VISIBLE, row(lv, 0, R.id.checked).getVisibility());
        assertEquals(View.GONE, row(lv, 1, R.id.checked).getVisibility());
        click(page, R.id.imageViewSortDistance);
        // Sorted by distance, spot 5 is nearest.
        assertEquals("51234", ids(lv));
        click(page, R.id.imageViewOrder);
        assertEquals(View.GONE, row(lv, 0, R.id.number).getVisibility());
        // The active spot list follows the on-screen order, so spot 5 is now first.
        assertEquals("5", GuideConfig.getInstance().activeSpots.get(0).id);

        open(); // both kept in preferences
        lv = page.findViewById(R.id.listView);
        assertEquals("51234", ids(lv));
        assertEquals(View.GONE, row(lv, 0, R.id.number).getVisibility());

        TestSupport.freshGuide(); // no distances yet: equal, so the guide's order stays
        open();
        assertEquals("12345", ids(page.findViewById(R.id.listView)));
    }

    @Test
    public void withoutGpsAndBeaconOnlyTheListShowsAndDistanceSortsByName() throws Exception {
        File f = new File(TestSupport.guideDir(), "guide.txt");
        // GPS and the beacon line are turned off in the guide file before it is reloaded.
        Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), "UTF-8").replace("GPS,Y", "GPS,N")
                .replaceAll("IBEACON,Y,[^\\n]*", "IBEACON,N").getBytes("UTF-8"));
        TestSupport.freshGuide();
        addArHardware();
        open();
        // AR hardware is present, yet all three tabs stay hidden without GPS and beacon.
        assertEquals("GGG", tabs());
        ListView lv = page.findViewById(R.id.listView);
        click(page, R.id.imageViewSortDistance);
        assertEquals("15342", ids(lv)); // Dam, Flower, New, Old, Royal
        assertEquals(View.GONE, row(lv, 0, R.id.distance).getVisibility());
    }

    @Test
    public void autoReturnGoesBackOnce() {
        // With the flag set the page finishes as soon as it opens and clears the flag, so a second
        // open would stay.
        GuideConfig.getInstance().enabled = true;
        open();
        assertTrue(page.isFinishing());
        assertFalse(GuideConfig.getInstance().enabled);
    }

    @Test
    public void nearbyMapFiltersByMeasuredDistanceAndOpensSpot() throws Exception {
        open();
        listWithDistances();
        GoogleMap[] m = new GoogleMap[1];
        ((com.google.android.gms.maps.MapView) tab(R.id.btn_map_c).getView().findViewById(R.id.ar_map_view)).getMapAsync(h -> m[0] = h);
        TestSupport.idle();
        List<Marker> markers = m[0].getMarkers();
        assertEquals(6, markers.size()); // five spots and the device
        // The camera bounds cover only the spots: their southern edge is at 52.3667, north of the
        // device.
        assertEquals(52.3667, m[0].getCameraBounds().southwest.latitude, 1e-6); // the spots only

        // The radar button turns on the 2 km filter, leaving 3 spots and the device.
        click(page, R.id.arpopout_radar);
        assertEquals(4, markers.size()); // spots 1, 2, 5 and the device
        click(page, R.id.arpopout_radar);
        // Radar off and sort on keeps the nearest four spots plus the device.
        click(page, R.id.arpopout_sort);
        assertEquals(5, markers.size()); // the nearest four and the device
        click(page, R.id.popout_pins);
        // Pins load asynchronously. Three more markers make 8.
        assertTrue(TestSupport.waitFor(10000, () -> markers.size() == 8));
        click(page, R.id.popout_reach);
        // With reach on, the bounds take in the device, so the southern edge drops to its 52.3560.
        assertEquals(52.3560, m[0].getCameraBounds().southwest.latitude, 1e-6); // with the device
        click(page, R.id.map_toggle_satellite);
        // 1 and 4 are GoogleMap.MAP_TYPE_NORMAL and MAP_TYPE_HYBRID, so the button switches
        // between them.
        assertEquals(1, m[0].getMapType());
        click(page, R.id.map_toggle_satellite);
        assertEquals(4, m[0].getMapType());
        SharedPreferences p = app.getSharedPreferences(app.getString(R.string.app_name), 0);
        // Each toggle is saved under the app_name preferences: max four, pins and reach on, the 2
        // km filter off.
        assertTrue(p.getBoolean(AppUiHelper.arMax4, false) && p.getBoolean(AppUiHelper.pin, false)
                && p.getBoolean(AppUiHelper.reach, false) && !p.getBoolean(AppUiHelper.arFilter2k, true));

        for (Marker mk : new ArrayList<>(markers))
            if ("Royal Palace".equals(mk.getTitle())) m[0].performInfoWindowClick(mk);
        assertOpened(1);
    }

    @Test
    public void nearbyMapTakesTogglesBeforeItIsReadyAndFiltersOnTheDistancesReachMeasures() throws Exception {
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit()
                .putBoolean(AppUiHelper.arFilter2k, true).putBoolean(AppUiHelper.reach, true).commit();
        open();
        page.findViewById(R.id.btn_map_c).performClick();
        // Running pending transactions creates the map fragment's view, so the toggles below reach
        // it before the map is ready.
        page.getFragmentManager().executePendingTransactions();
        page.findViewById(R.id.arpopout_radar).performClick(); // off and on before the map is ready
        page.findViewById(R.id.arpopout_radar).performClick();
        GoogleMap[] m = new GoogleMap[1];
        ((com.google.android.gms.maps.MapView) shown().getView().findViewById(R.id.ar_map_view)).getMapAsync(h -> m[0] = h);
        TestSupport.idle();
        // Clicked off and on, the filter is still on once the map is ready. With reach measuring
        // distances, 3 spots and the device remain.
        assertEquals(4, m[0].getMarkers().size()); // spots 1, 2, 5 and the device
        click(page, R.id.popout_pins);
        // Three pins added to the four markers make 7.
        assertTrue(TestSupport.waitFor(10000, () -> m[0].getMarkers().size() == 7)); // and the pins
    }

    static void touch(View v, int action, float... xy) {
        // xy holds x, y pairs, so n pointers are built with ids 0 to n-1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, and the x and y precision are 1.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static int resOf(View marker) {
        // This returns the resource id that a marker's bitmap was decoded from, to tell plain and
        // selected beacons apart.
        return shadowOf(((BitmapDrawable) ((ImageView) marker).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void beaconMapPlacesMarkersFollowsZoomAndPanAndOpensSpot() {
        open();
        View root = tab(R.id.btn_3D_map_c).getView();
        ViewGroup container = root.findViewById(R.id.container);
        ViewGroup flipper = root.findViewById(R.id.flipper);
        assertEquals(6, container.getChildCount()); // the map and five markers
        View dam = container.getChildAt(1);
        float top = flipper.getY(); // map.jpg, 320 x 240, fills the tab's width and is centred
        // Dam Square's point on the map is (160, 110). The marker sits 50 px up and left of it.
        assertEquals(160 - 50, dam.getX(), 0.01);
        assertEquals(top + 110 - 50, dam.getY(), 0.01);
        assertEquals(R.mipmap.beacon, resOf(dam));
        // The second marker is spot 2, the beacon's spot, and uses the selected image.
        assertEquals(R.mipmap.beacon_selected, resOf(container.getChildAt(2))); // the beacon's spot

        View map = flipper.getChildAt(0);
        touch(map, MotionEvent.ACTION_DOWN, 100, 100);
        touch(map, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 150, 100);
        touch(map, MotionEvent.ACTION_MOVE, 75, 100, 175, 100); // spread doubled around (125, 100)
        touch(map, MotionEvent.ACTION_POINTER_UP, 75, 100, 175, 100);
        touch(map, MotionEvent.ACTION_UP, 75, 100);
        // Doubling around x 125 moves 160 to 125 + 2 x (160 - 125) = 195, and the marker sits 50
        // px left of that, at 145.
        assertEquals(160 * 2 - 125 - 50, dam.getX(), 0.01);
        touch(map, MotionEvent.ACTION_DOWN, 100, 100);
        touch(map, MotionEvent.ACTION_MOVE, 110, 90);
        // A one-finger move from (100, 100) to (110, 90) pans by +10 in x.
        touch(map, MotionEvent.ACTION_UP, 110, 90);
        assertEquals(160 * 2 - 125 + 10 - 50, dam.getX(), 0.01); // dragged 10 px right

        dam.performClick();
        // Clicking a marker adds a bubble with its name as the container's last child. Clicking
        // the bubble opens that spot, index 0.
        TextView bubble = (TextView) container.getChildAt(container.getChildCount() - 1);
        assertEquals("Dam Square", bubble.getText().toString());
        bubble.performClick();
        assertOpened(0);
    }

    void addArHardware() {
        // A camera and a rotation-vector sensor are what make the AR tab appear in tabs().
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    @Test
    public void arShowsCameraPlacesSpotsByPositionAndRotationAndOpensTappedSpot() {
        addArHardware();
        shadowOf(app).grantPermissions(CAMERA);
        open();
        assertEquals("VVV", tabs());
        View root = tab(R.id.btn_ar_c).getView();
        View surface = root.findViewById(R.id.cam_ar_view);
        assertEquals(surface.getWidth() * 640 / 480, surface.getLayoutParams().height); // the preview's shape
        ViewGroup parent = root.findViewById(R.id.cam_ar_parent);
        View poi = null;
        for (int i = 0; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) instanceof PoiView) poi = parent.getChildAt(i);

        TextView where = root.findViewById(R.id.latlontext);
        controller.pause();
        locate(52.3700, 4.9000);
        assertFalse(where.getText().toString().startsWith("lat: 52.37")); // no updates while away
        controller.resume();
        assertTrue(where.getText().toString().startsWith("lat: 52.37"));
        locate(52.3600, 4.8917); // due south of the Flower Market (spot 5)
        assertTrue(where.getText().toString().startsWith("lat: 52.36"));
        float h = (float) Math.sqrt(0.5); // upright, the camera facing north
        // A rotation vector of (sqrt(0.5), 0, 0, sqrt(0.5)) turns the camera north, toward spot 5.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(new float[]{h, 0, 0, h}).build());
        for (int id : new int[]{R.id.range_filter, R.id.max4_filter, R.id.distance_filter, R.id.toggle_panel})
            click(page, id);
        assertEquals(View.GONE, root.findViewById(R.id.latlontext).getVisibility());
        SharedPreferences p = app.getSharedPreferences(app.getString(R.string.app_pref), 0);
        assertTrue(p.getBoolean(AppUiHelper.arFilter2k, false) && p.getBoolean(AppUiHelper.arMax4, false)
                && !p.getBoolean(AppUiHelper.arDistance, true) && !p.getBoolean(AppUiHelper.arPanel, true));

        // A tap at the overlay's centre picks the spot straight ahead, the Flower Market, spot 5,
        // which opens index 4.
        touch(poi, MotionEvent.ACTION_DOWN, poi.getWidth() / 2f, poi.getHeight() / 2f);
        touch(poi, MotionEvent.ACTION_UP, poi.getWidth() / 2f, poi.getHeight() / 2f);
        assertOpened(4);
    }

    @Test
    public void arAsksPermissionsLeavesSensorWhenClosedAndTellsOfMissingSensor() {
        addArHardware();
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        open();
        tab(R.id.btn_ar_c);
        Set<String> asked = new HashSet<>();
        // Each permission request shows up as a started activity, so draining them collects the
        // first permission name of each.
        for (Intent ask; (ask = shadowOf(page).getNextStartedActivity()) != null; )
            asked.add(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        assertEquals(new HashSet<>(Arrays.asList(ACCESS_FINE_LOCATION, CAMERA)), asked);
        // The AR tab registers one sensor listener, which is gone after switching to the list tab.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        tab(R.id.btn_list_c);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
        // With the rotation sensor removed, a new AR fragment shows a dialog with the sensor
        // message.
        page.showFragment(CameraArFragment.newInstance());
        TestSupport.idle();
        assertEquals(app.getString(R.string.sensor_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
