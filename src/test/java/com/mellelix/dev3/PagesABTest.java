/*
 * Starts PageA or PageB through the home screen and drives each tab with clicks, touches and
 * looper idling. It then checks views, fragments, shadow media players, map markers and the
 * recorded web view URLs. setUp resets the guide, keeps every async task queued, records each
 * MediaPlayer as it is created and gives both mp3 files a 10 s length. The helpers settle the main
 * looper 50 ms after each open or click, so asserts see finished transactions. player() finds a
 * recorded player by its file. editGuide and prefs change the guide text or the app's shared
 * preferences before a page is opened.
 */
package com.mellelix.dev3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.StateListDrawable;
import android.location.*;
import android.media.MediaPlayer;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import app.download.ZoomImageView;
import app.map.*;
import app.pano.SceneView;
import app.util.AppUiHelper;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.mellelix.dev3.layout.CustomViewPager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/** Pages A and B as the home screen opens them, and their four tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.WebViewLog.class)
public class PagesABTest {
    /**
     * Every MediaPlayer made during the test, in creation order. The create listener fills it, and
     * player() searches it.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.freshGuide();
        TestSupport.WebViewLog.urls.clear();
        // The home screen's update check stays queued: a guide server run by another test must
        // not replace the bundled guide.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Registering the listener before any page opens means no player, including the home
        // screen's own, is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Each mp3 gets a 10000 ms duration and no preparation delay, so the shadow players can
        // prepare and play. The 11 s idles in later tests run past this end.
        for (String mp3 : new String[] {"button_a.mp3", "button_b.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(mp3).getPath()),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** The player made for the guide's mp3 file (the home screen has one of its own), or null. */
    private MediaPlayer player(String mp3) {
        // Both data sources are built from the same path, so the match is exact. The first
        // matching player wins.
        for (MediaPlayer p : players)
            if (DataSource.toDataSource(file(mp3).getPath()).equals(shadowOf(p).getDataSource())) return p;
        // Null when no player was made for the file, as after its mp3 was deleted.
        return null;
    }

    private static File file(String name) {
        return new File(TestSupport.guideDir(), name);
    }

    private static void editGuide(String from, String to) throws Exception {
        // Replaces every occurrence of the text in guide.txt. A string that does not occur leaves
        // the file as it was, without an error.
        Files.writeString(file("guide.txt").toPath(), Files.readString(file("guide.txt").toPath()).replace(from, to));
        TestSupport.freshGuide();
    }

    private static SharedPreferences.Editor prefs() {
        // The preferences file is named after the app_name string. Callers must commit the
        // returned editor for the page to see the values.
        return TestSupport.app().getSharedPreferences(TestSupport.app().getString(R.string.app_name),
                Context.MODE_PRIVATE).edit();
    }

    /** Clicks the home screen's button and starts the page from the intent it sends. */
    private static Activity open(int homeButton, Class<? extends Activity> page) {
        Activity activity = TestSupport.openFromHome(homeButton, page);
        // Settling here runs the page's first fragment transaction, so callers can assert on the
        // content at once.
        settle();
        return activity;
    }

    /** Runs the main looper a little past now: posts, layout passes and transactions. */
    private static void settle() {
        // The paused looper only runs tasks whose time falls inside the 50 ms it is advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    private static void assertContent(Activity a, Class<?> type, String key) {
        // The content fragment's "key" argument tells which page, "A" or "B", the fragment shows.
        Fragment f = a.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(type.isInstance(f));
        assertEquals(key, f.getArguments().getString("key"));
    }

    /** The live threads running a class of the fragment. */
    private static long threadsIn(Class<?> fragment) {
        // The prefix test also matches nested and anonymous classes, such as a runnable declared
        // inside the fragment.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith(fragment.getName()))).count();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both now, with no meta state. Only the action and position
        // differ between events.
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    @Test
    public void webTabPageZoomLinksAndMissingAudio() {
        Activity a = open(R.id.map_button, PageA.class);
        assertEquals("Old Town", ((TextView) a.findViewById(R.id.txt_title2)).getText().toString());
        assertNotNull(((ImageView) a.findViewById(R.id.txt_logo2)).getDrawable());
        assertTrue(a.findViewById(R.id.btn_txt).isSelected());
        assertContent(a, MediaPageFragment.class, "A");
        WebView web = a.findViewById(R.id.web_view_b);
        // The text tab loads the page's html straight from the guide folder as a file URL.
        assertEquals("file://" + file("button_a.html"), shadowOf(web).getLastLoadedUrl());

        StringBuilder zooms = new StringBuilder();
        // Five zoom clicks, each read afterwards. The zoom steps up by 30 from 100 to 190 and then
        // wraps back to 100.
        for (int i = 0; i < 5; i++) {
            click(a, R.id.button_zoom);
            zooms.append(web.getSettings().getTextZoom()).append(' ');
        }
        assertEquals("130 160 190 100 130 ", zooms.toString());
        // Reopening the text tab keeps the last zoom, 130, on the new web view.
        click(a, R.id.btn_txt);
        assertEquals(130, ((WebView) a.findViewById(R.id.web_view_b)).getSettings().getTextZoom());

        StateListDrawable link = (StateListDrawable) a.findViewById(R.id.button_previous).getBackground();
        // The first state of the link background is the pressed one. Both state drawables must
        // exist.
        assertEquals(android.R.attr.state_pressed, link.getStateSet(0)[0]);
        assertTrue(link.getStateDrawable(0) != null && link.getStateDrawable(1) != null);
        click(a, R.id.button_previous);
        click(a, R.id.button_next);
        // Previous and then next give the last two URLs, in that order.
        assertEquals(List.of("https://example.org/old-town/history", "https://example.org/old-town/tours"),
                TestSupport.WebViewLog.urls.subList(TestSupport.WebViewLog.urls.size() - 2, TestSupport.WebViewLog.urls.size()));
        assertTrue(TestSupport.WebViewLog.lastShown());

        // With the mp3 gone, the mode button shows the not-found toast and no player is made for
        // the file.
        assertTrue(file("button_a.mp3").delete());
        click(a, R.id.button_mode);
        assertEquals(a.getString(R.string.err_file_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(player("button_a.mp3"));
    }

    @Test
    public void webTabAudioProgressAndAutoOptions() throws Exception {
        // Auto audio and auto return are both on before the page starts.
        prefs().putInt(AppUiHelper.autoAudio, 1).putInt(AppUiHelper.autoReturn, 1).commit();
        // Counted before the page starts, so the wait below checks that the page's own tracking
        // threads are gone.
        long trackers = threadsIn(MediaPageFragment.class);
        ActivityController<PageB> page = TestSupport.startFromHome(R.id.guide_button, PageB.class);
        settle();
        Activity b = page.get();
        assertContent(b, MediaPageFragment.class, "B");
        MediaPlayer player = player("button_b.mp3");
        assertTrue(player.isPlaying());
        // auto play tracks from onCreateView and again from onResume; a pause stops the tracking
        page.pause();
        // Pausing must stop every tracking thread the fragment started. The count falls back to
        // the baseline within 2 s.
        assertTrue(TestSupport.waitFor(2000, () -> threadsIn(MediaPageFragment.class) == trackers));
        page.resume();
        assertTrue(player.isPlaying());
        View bar = b.findViewById(R.id.progress_bar);
        View track = b.findViewById(R.id.progress_bar_container);
        assertEquals(View.VISIBLE, track.getVisibility());

        click(b, R.id.button_mode);
        // The mode button toggles play and pause on the same player.
        assertFalse(player.isPlaying());
        click(b, R.id.button_mode);
        assertTrue(player.isPlaying());
        // At 5000 of 10000 ms, the bar should reach about half the track's width.
        shadowOf(player).setCurrentPosition(5000);
        // The tracking thread sizes the bar to the part played (from 5 of 10 s on).
        assertTrue(TestSupport.waitFor(5000, () -> bar.getLayoutParams().width >= track.getWidth() / 2 - 1));
        // The upper bound shows the bar follows the position and has not been set to full width.
        assertTrue(bar.getLayoutParams().width < track.getWidth() * 0.6);

        // Idling 11 s runs the 10 s track to its end. Auto return then finishes the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(player.isPlaying());
        assertTrue(b.isFinishing());
    }

    @Test
    public void picturesTabCaptionsFlipRefreshAndTouchZoom() throws Exception {
        Activity a = open(R.id.map_button, PageA.class);
        click(a, R.id.btn_3D_guide);
        assertTrue(a.findViewById(R.id.btn_3D_guide).isSelected());
        // Selecting the pictures tab swaps the content for GuideViewerFragment with the same key.
        assertContent(a, GuideViewerFragment.class, "A");
        CustomViewPager pager = a.findViewById(R.id.picture_view_pager);
        ViewFlipper captions = a.findViewById(R.id.viewFlipper2);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, captions.getChildCount());
        // Jumping to page 1 without a scroll must move the caption flipper to its second child.
        pager.setCurrentItem(1, false);
        settle();
        assertEquals(1, captions.getDisplayedChild());

        click(a, R.id.button_mode);
        // The mode button toggles auto flipping on the pager.
        assertTrue(pager.isFlipping());
        // Within 3100 ms the pager moves from its last page, 1, back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(0, pager.getCurrentItem());
        click(a, R.id.button_mode);
        assertFalse(pager.isFlipping());

        Object adapter = pager.getAdapter();
        // Refresh builds a new adapter. The caption count stays at 2, so no captions are added
        // twice.
        click(a, R.id.button_refresh);
        assertNotSame(adapter, pager.getAdapter());
        assertEquals(2, captions.getChildCount());
        settle();

        // Pager pages are tagged with their position, which is how the shown ZoomImageView is
        // found.
        ZoomImageView page = (ZoomImageView) pager.findViewWithTag(pager.getCurrentItem());
        assertNotNull(page.getDrawable());
        // Two touches on the page within 300 ms (real time) zoom to 2x; a busy machine may need
        // more than one try.
        assertTrue(TestSupport.waitFor(10000, () -> {
            // Two taps go through the activity so they reach the zoom view by normal touch
            // dispatch.
            a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
            a.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
            return page.getScale() == 2f;
        }));
        // The translation at 2x zoom, taken before the drag starts.
        float x = page.getTranslateX();
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // A 10 px drag to the left moves the image 10 px left, within 0.5 px.
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 100));
        assertEquals(x - 10, page.getTranslateX(), 0.5f);
        // A far drag to the right clamps the translation at 0 rather than past the image's edge.
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5000, 100));
        assertEquals(0f, page.getTranslateX(), 0.001f);
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5000, 100));

        // With autoPlayPicture set, reopening the pictures tab starts flipping without the mode
        // button.
        prefs().putInt(AppUiHelper.autoPlayPicture, 1).commit();
        click(a, R.id.btn_3D_guide);
        assertTrue(((CustomViewPager) a.findViewById(R.id.picture_view_pager)).isFlipping());
        click(a, R.id.button_next);
        assertEquals("https://example.org/old-town/tours", TestSupport.WebViewLog.last());
        assertTrue(TestSupport.WebViewLog.lastShown());
    }

    /**
     * Clicks the map tab, checks its fragment and returns the map handed to getMapAsync. It
     * returns null if the callback has not run by the end of the settle.
     */
    private static GoogleMap openMap(Activity page, int tab, String key) {
        click(page, tab);
        assertContent(page, MapFragment.class, key);
        GoogleMap[] handle = new GoogleMap[1];
        ((MapView) page.findViewById(R.id.mapView)).getMapAsync(m -> handle[0] = m);
        settle();
        return handle[0];
    }

    /** Puts the device at (52.3700, 4.9000). */
    private static void placeDevice() {
        // The permission is granted before GPS is enabled and the fix simulated, so the page can
        // read the location when it opens.
        shadowOf((Application) TestSupport.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.37);
        here.setLongitude(4.9);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
    }

    /** The camera frames the button at (lat, lng) and the device. */
    private static void assertBothInView(GoogleMap map, double lat, double lng) {
        // The bounds are checked exactly: the southwest corner holds the smaller of each
        // coordinate, and the northeast corner the larger.
        assertEquals(new LatLng(Math.min(lat, 52.37), Math.min(lng, 4.9)), map.getCameraBounds().southwest);
        assertEquals(new LatLng(Math.max(lat, 52.37), Math.max(lng, 4.9)), map.getCameraBounds().northeast);
    }

    @Test
    public void mapTabMarkersPinsReachTypeAndGeo() throws Exception {
        placeDevice();
        Activity a = open(R.id.map_button, PageA.class);
        GoogleMap map = openMap(a, R.id.btn_3D_map, "A");
        // Marker 0 is the page's button and marker 1 is the device.
        assertEquals(2, map.getMarkers().size());
        Marker button = map.getMarkers().get(0);
        assertEquals("Old Town", button.getTitle());
        assertEquals(new LatLng(52.37, 4.9), map.getMarkers().get(1).getPosition());
        assertEquals(button.getPosition(), map.getCameraPosition().target);
        // The map opens with type 4, and the toggle switches it to type 1.
        assertEquals(4, map.getMapType());
        click(a, R.id.map_type_toggle);
        assertEquals(1, map.getMapType());

        click(a, R.id.favorite_button);
        // The favorite button adds three pins, taking the markers from 2 to 5, and they may arrive
        // after a delay.
        assertTrue(TestSupport.waitFor(10000, () -> map.getMarkers().size() == 5));
        click(a, R.id.map_toggle_button);
        assertBothInView(map, 52.3731, 4.8952);
        // Framing both points must not add the pins a second time.
        assertTrue(TestSupport.waitFor(10000, () -> map.getMarkers().size() == 5)); // no pin twice
        click(a, R.id.favorite_button);
        // A second favorite click removes the pins again, leaving the button and the device.
        assertEquals(2, map.getMarkers().size());

        // The info window of the button's marker starts a VIEW intent with a geo URI of its
        // coordinates at zoom 14.
        map.performInfoWindowClick(button);
        Intent geo = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertEquals("geo:52.3731,4.8952?z=14", geo.getDataString());
        click(a, R.id.right_link_button);
        assertEquals("https://example.org/old-town/tours", TestSupport.WebViewLog.last());
        assertTrue(TestSupport.WebViewLog.lastShown());
    }

    @Test
    public void mapTabDrawsTheKeptPinsWhenOpenedAgain() throws Exception {
        placeDevice();
        Activity a = open(R.id.map_button, PageA.class);
        a.findViewById(R.id.btn_3D_map).performClick();
        // Running the pending transactions attaches the map fragment without settling, so both
        // toggles below are clicked before the map is ready.
        a.getFragmentManager().executePendingTransactions();
        click(a, R.id.map_toggle_button); // before the map is ready, which then applies both
        click(a, R.id.favorite_button);
        GoogleMap[] first = new GoogleMap[1];
        ((MapView) a.findViewById(R.id.mapView)).getMapAsync(m -> first[0] = m);
        settle();
        assertTrue(TestSupport.waitFor(10000, () -> first[0].getMarkers().size() == 5));
        // The page is closed and opened again. The favorite state and pins must come back on the
        // new page.
        a.finish();
        Activity again = open(R.id.map_button, PageA.class);
        GoogleMap map = openMap(again, R.id.btn_3D_map, "A");
        assertTrue(again.findViewById(R.id.favorite_button).isSelected());
        // the button, the device and the three SPOT pins
        assertTrue(TestSupport.waitFor(10000, () -> map.getMarkers().size() == 5));
    }

    @Test
    public void mapTabDataLabelAndRestoredReach() throws Exception {
        // Renaming the entry's label to DATA makes the marker title come from elsewhere in the
        // guide, "Old Town Walk".
        editGuide("BUTTONB,Museum", "BUTTONB,DATA");
        // The saved reach setting is applied on open. The toggle starts selected and the camera
        // frames both points without a click.
        prefs().putBoolean(AppUiHelper.reach, true).commit();
        placeDevice();
        Activity b = open(R.id.guide_button, PageB.class);
        GoogleMap map = openMap(b, R.id.btn_3D_map_b, "B");
        assertEquals("Old Town Walk", map.getMarkers().get(0).getTitle());
        assertTrue(b.findViewById(R.id.map_toggle_button).isSelected());
        // Page B's button lies at (52.36, 4.8852).
        assertBothInView(map, 52.36, 4.8852);
    }

    @Test
    public void panoramaTabOverlayAudioDragsAndInfo() throws Exception {
        Activity a = open(R.id.map_button, PageA.class);
        // Auto audio is set after the page opens but before the panorama tab is chosen, which is
        // when it is read.
        prefs().putInt(AppUiHelper.autoAudio, 1).commit();
        click(a, R.id.btn_pic);
        assertContent(a, MediaFragment.class, "A");
        SceneView scene = (SceneView) ((ViewGroup) a.findViewById(R.id.content)).getChildAt(0);
        assertNotNull(scene.getScene().getTexture().getBitmap());
        View overlay = a.findViewById(R.id.overlay_image);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // While the overlay shows, no player exists yet. It is made and started only once the
        // overlay hides.
        assertNull(player("button_a.mp3"));
        assertTrue(TestSupport.waitFor(10000, () -> overlay.getVisibility() == View.INVISIBLE));
        assertTrue(player("button_a.mp3").isPlaying());

        View touchView = a.findViewById(R.id.touchView);
        float yaw = scene.getScene().getCamera().getYaw();
        // A drag that ends 40 px right of its down point turns the camera's yaw by 2.
        touchView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        touchView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 104, 104));
        touchView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 100));
        touchView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, 100));
        touchView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 140, 100));
        assertEquals(yaw + 2f, scene.getScene().getCamera().getYaw(), 0.01f);

        click(a, R.id.info_button);
        // The info button opens an alert dialog with the info message.
        assertEquals(a.getString(R.string.info_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A tap on the touch view pauses the panorama audio.
        click(a, R.id.touchView);
        assertFalse(player("button_a.mp3").isPlaying());
        click(a, R.id.left_link_button);
        assertEquals("https://example.org/old-town/history", TestSupport.WebViewLog.last());
        assertTrue(TestSupport.WebViewLog.lastShown());
    }

    @Test
    public void panoramaTabAudioWaitsForTheScreenEndsAndIsReleased() throws Exception {
        ActivityController<PageA> page = TestSupport.startFromHome(R.id.map_button, PageA.class);
        settle();
        Activity a = page.get();
        prefs().putInt(AppUiHelper.autoAudio, 1).commit();
        click(a, R.id.btn_pic);
        // Pausing while the overlay shows means the player made when it hides stays stopped until
        // resume.
        page.pause(); // left while the overlay shows
        View overlay = a.findViewById(R.id.overlay_image);
        assertTrue(TestSupport.waitFor(10000, () -> overlay.getVisibility() == View.INVISIBLE));
        MediaPlayer player = player("button_a.mp3");
        assertFalse(player.isPlaying());
        page.resume();
        assertTrue(player.isPlaying());

        // After the track ends, a pause and resume do not start it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // played to its end
        page.pause().resume();
        assertFalse(player.isPlaying());
        page.pause().stop().destroy();
        // Destroying the page releases the player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void tabsWithoutContentHiddenFirstLeftOpens() throws Exception {
        // Copying A's panorama gives page B the image its fourth tab needs.
        Files.copy(file("button_a_pano.jpg").toPath(), file("button_b_pano.jpg").toPath());
        Activity withPanorama = open(R.id.guide_button, PageB.class);
        click(withPanorama, R.id.btn_pic_b); // page B's fourth tab
        assertContent(withPanorama, MediaFragment.class, "B");
        assertTrue(file("button_b_pano.jpg").delete());

        // Without A's html and panorama, the text and panorama tabs are hidden. The pictures tab,
        // now the first left, opens selected.
        assertTrue(file("button_a.html").delete());
        assertTrue(file("button_a_pano.jpg").delete());
        Activity a = open(R.id.map_button, PageA.class);
        assertEquals(View.GONE, a.findViewById(R.id.btn_txt).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_pic).getVisibility());
        assertTrue(a.findViewById(R.id.btn_3D_guide).isSelected());
        assertContent(a, GuideViewerFragment.class, "A");

        // Changing B's line this way hides its pictures, map and panorama tabs, leaving only the
        // web tab.
        editGuide("B,Museum,2,4.8852,52.3600,16", "B,Museum,0");
        Activity b = open(R.id.guide_button, PageB.class);
        assertEquals(View.GONE, b.findViewById(R.id.btn_3D_guide_b).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.btn_3D_map_b).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.btn_pic_b).getVisibility());
        assertContent(b, MediaPageFragment.class, "B");

        // With B's html also gone, no tab has content and the page shows no fragment.
        assertTrue(file("button_b.html").delete());
        Activity none = open(R.id.guide_button, PageB.class);
        assertNull(none.getFragmentManager().findFragmentById(R.id.content));
    }
}
