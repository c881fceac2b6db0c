/*
 * Opens ListDataPage the way MainActivity and PageC open it and exercises its tabs: the map image
 * with markers and a bubble, pictures, the web page with audio, the panorama and the Google map.
 * open() builds a MainActivity, sets its beacon index and takes the started intent, and start()
 * builds the page from that intent, so both depend on openPage starting exactly the page asked
 * for. Helpers read views, toasts and drawables, advance the main looper's clock and register
 * media durations before pages start. Each test begins from freshGuide(), and several edit or
 * delete guide files first.
 */
package com.mellelix.dev3;

import static com.mellelix.dev3.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.*;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import app.download.ZoomImageView;
import app.guide.data.GuideConfig;
import app.map.*;
import app.pano.SceneView;
import app.util.AppUiHelper;
import com.google.android.gms.maps.MapView;
import com.mellelix.dev3.layout.CustomViewPager;
import com.google.android.gms.maps.GoogleMap;

/** ListDataPage as the app opens it, and its five tabs. */
@RunWith(RobolectricTestRunner.class)
public class SpotPageTest {
    @Before
    public void setUp() {
        freshGuide();
    }

    /** As a found spot opens it: MainActivity.openPage, the beacon's spot going as BEACON. */
    static ListDataPage open(int index, int beacon) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set before openPage so the intent carries this spot as the beacon's; -1 opens the page
        // with no beacon spot.
        main.currentBeaconIndex = beacon;
        main.openPage(ListDataPage.class, index);
        // Fails if openPage started nothing, since getNextStartedActivity would return null.
        return start(shadowOf(main).getNextStartedActivity());
    }

    static ListDataPage start(Intent intent) throws Exception {
        assertEquals(ListDataPage.class.getName(), intent.getComponent().getClassName());
        ListDataPage page = Robolectric.buildActivity(ListDataPage.class, intent).setup().get();
        // The condition never holds, so this is a pause of up to 500 ms for the page's first
        // loading work.
        waitFor(500, () -> false);
        return page;
    }

    static String title(ListDataPage page) {
        return ((TextView) page.findViewById(R.id.title)).getText().toString();
    }

    static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    static int visibility(Activity page, int id) {
        return page.findViewById(id).getVisibility();
    }

    // the map's markers are plain ImageViews, its bubble a plain TextView
    static List<View> onMap(Activity page, Class<?> type) {
        ViewGroup box = page.findViewById(R.id.container);
        List<View> found = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++)
            if (box.getChildAt(i).getClass() == type) found.add(box.getChildAt(i));
        return found;
    }

    static String bubble(ListDataPage page) {
        // The bubble is the first plain TextView in the map's container; it fails if no bubble is
        // showing.
        return ((TextView) onMap(page, TextView.class).get(0)).getText().toString();
    }

    @Test
    public void foundSpotOpensOnMapImageWithMarkersAndBubble() throws Exception {
        ListDataPage page = open(1, 0);
        assertEquals("Royal Palace", title(page));
        assertNotNull(((ImageView) page.findViewById(R.id.imageViewBg)).getDrawable());
        // Tab 5 is shown only when the spot has a panorama file.
        assertEquals(View.GONE, visibility(page, R.id.tab5)); // no 2_pano.jpg
        // map.jpg 320x240 fitted into 320x222: scale 0.925, x offset 12; markers are 100 px
        List<View> markers = onMap(page, ImageView.class);
        assertEquals(2, markers.size());
        // Dam Square's x of 160 maps to 12 + 148 - 50 = 110; the 50 is half a marker, so the
        // marker is centred.
        assertEquals(12 + 160 * 0.925f - 50, markers.get(0).getX(), 0.5f); // selected: Dam Square
        // x 130 gives 12 + 120.25 - 50 = 82.25.
        assertEquals(12 + 130 * 0.925f - 50, markers.get(1).getX(), 0.5f); // current
        assertEquals("Royal Palace", bubble(page));

        // Tapping a marker moves the bubble to that marker's spot.
        markers.get(0).performClick();
        assertEquals("Dam Square", bubble(page));
        onMap(page, TextView.class).get(0).performClick();
        assertEquals(0, shadowOf(page).getNextStartedActivity().getIntExtra(AppUiHelper.index, -1));
        // Opening the bubble's spot replaces this page, starting it with index 0 and finishing the
        // current one.
        assertTrue(page.isFinishing());
    }

    @Test
    public void mapImageStepsThroughSpotsWithToastsAtBothEnds() throws Exception {
        ListDataPage page = open(0, 0);
        click(page, R.id.prevButton);
        // At index 0 the previous button only shows a toast and stays on the same spot.
        assertEquals("This is the first spot", toast());
        click(page, R.id.nextButton);
        click(page, R.id.nextButton);
        // the selected and the current spot's markers, none left from the spot before
        assertEquals(2, onMap(page, ImageView.class).size());
        assertEquals("New Church", bubble(page));
        click(page, R.id.nextButton);
        // Old Church, index 3, has a panorama, so tab 5 appears there and hides again at Flower
        // Market.
        assertEquals(View.VISIBLE, visibility(page, R.id.tab5)); // 4_pano.jpg
        click(page, R.id.nextButton);
        click(page, R.id.nextButton);
        assertEquals("This is the last spot", toast());
        assertEquals("Flower Market", title(page));
        assertEquals(View.GONE, visibility(page, R.id.tab5));

        // Deleted only after the first page is done, then a fresh page is opened without the map
        // image.
        assertTrue(new File(guideDir(), "map.jpg").delete()); // no map: the steps change the title only
        page = open(0, 0);
        click(page, R.id.nextButton);
        assertEquals("Royal Palace", title(page));
    }

    @Test
    public void guideWithoutGpsOrBeaconHidesTabsThreeAndFour() throws Exception {
        File guide = new File(guideDir(), "guide.txt");
        String text = new String(Files.readAllBytes(guide.toPath()), "UTF-8");
        // replaceAll treats its first argument as a regex whose .* stops at the line end, so the
        // whole IBEACON line becomes IBEACON,N.
        Files.write(guide.toPath(), text.replace("GPS,Y", "GPS,N").replaceAll("IBEACON,Y,.*", "IBEACON,N").getBytes("UTF-8"));
        // Loads the guide again so the edited options take effect.
        freshGuide();
        ListDataPage page = open(0, -1);
        assertEquals(View.GONE, visibility(page, R.id.tab3));
        assertEquals(View.GONE, visibility(page, R.id.tab4));
    }

    @Test
    public void panoramaResultOpensFirstPanoramaSpotOnTabFive() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With 1_pano.jpg gone, the first spot with a panorama is Old Church, index 3.
        new File(guideDir(), "1_pano.jpg").delete();
        main.onActivityResult(52428, 61166, null);
        ListDataPage page = start(shadowOf(main).getNextStartedActivity());
        assertEquals("Old Church", title(page));
        assertTrue(page.findViewById(R.id.tab5).isSelected());
        // The page opens already on tab 5 with its map fragment showing.
        assertTrue(page.getFragmentManager().findFragmentById(R.id.content_frame) instanceof MapPageFragment2);

        new File(guideDir(), "4_pano.jpg").delete();
        main.onActivityResult(52428, 61166, null);
        // With no panorama left in the guide, the same result opens no page.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void favouriteShowsInPageCListAndSubpageBackReturnsThereOnce() throws Exception {
        ListDataPage page = open(2, -1);
        // Marks New Church, index 2, as a favourite; the mark is what PageC's sort reads.
        click(page, R.id.imageFavorite);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openPage(PageC.class, -1);
        PageC pageC = Robolectric.buildActivity(PageC.class, shadowOf(main).getNextStartedActivity()).setup().get();
        click(pageC, R.id.imageViewSortFavorites);
        ListView list = pageC.findViewById(R.id.listView);
        // PageC lists all five spots; the sort puts the marked one first.
        waitFor(500, () -> list.getChildCount() == 5);
        View first = list.getChildAt(0);
        assertEquals("New Church", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.checked).getVisibility());

        list.performItemClick(first, 0, 0);
        ListDataPage sub = start(shadowOf(pageC).getNextStartedActivity());
        assertEquals("New Church", title(sub));
        assertEquals(R.drawable.ic_mark_a, shadowOf(((ImageButton) sub.findViewById(R.id.imageFavorite)).getDrawable()).getCreatedFromResId());
        // Next follows PageC's sorted order, so after New Church comes Dam Square, not Old Church.
        click(sub, R.id.nextButton); // in page C's order
        assertEquals("Dam Square", title(sub));
        click(sub, R.id.prevButton);
        click(sub, R.id.imageFavorite); // off again
        // Unmarking the only favourite leaves an empty set under pageCMarks, not a missing one.
        assertTrue(sub.getSharedPreferences(sub.getString(R.string.app_group), 0)
                .getStringSet(AppUiHelper.pageCMarks, null).isEmpty());
        click(sub, R.id.imageBack);
        // The first back starts PageC again and finishes the sub page.
        assertEquals(PageC.class.getName(), shadowOf(sub).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sub.isFinishing());
        click(sub, R.id.imageBack);
        // A second back starts nothing, so PageC is returned to only once.
        assertNull(shadowOf(sub).getNextStartedActivity());
    }

    static void option(String key, int value) {
        Context c = app();
        // Options are stored as ints; write them before open() so the page reads them when it
        // starts.
        c.getSharedPreferences(c.getString(R.string.app_name), 0).edit().putInt(key, value).commit();
    }

    static void audio(String name, int ms) {
        String path = new File(guideDir(), name).getAbsolutePath();
        // Registers this file's duration, so the shadow player can prepare it and finish playing
        // after that many milliseconds of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    static int background(ListDataPage page, int id) {
        // The resource id of the view's background, which tells the play and pause images apart.
        return shadowOf(page.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static String caption(ViewFlipper captions) {
        return ((TextView) captions.getCurrentView()).getText().toString();
    }

    static void idleFor(long ms) {
        // Runs the main looper's tasks while moving its clock forward, which drives timers such as
        // picture flipping and audio playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View target, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // x varies, y is fixed at 100 and metaState is 0; downTime equals eventTime.
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void picturesTabFlipsWithCaptionsZoomsAndSteps() throws Exception {
        option(AppUiHelper.autoPlayPicture, 1);
        ListDataPage page = open(0, -1);
        click(page, R.id.tab2);
        CustomViewPager pager = page.findViewById(R.id.pager);
        ViewFlipper captions = page.findViewById(R.id.viewFlipper);
        // The pager's adapter is set after pictures load, so captions are read only once it
        // exists.
        assertTrue(waitFor(2000, () -> pager.getAdapter() != null));
        assertEquals("Dam Square, picture 1 of 2.", caption(captions));
        assertTrue(pager.isFlipping()); // the option's auto-play
        // 3000 ms of looper time is enough for auto-play to move to the second picture.
        idleFor(3000);
        assertEquals("Dam Square, picture 2 of 2.", caption(captions));
        click(page, R.id.play);
        assertFalse(pager.isFlipping());

        // The pager's pages are tagged by position, so this is the picture now showing.
        ZoomImageView image = pager.findViewWithTag(1);
        // two taps under 300 ms apart (by the clock) zoom in; tapped until a pair is quick enough
        for (int i = 0; i < 10 && image.getScale() < 1.5f; i++)
            touch(page.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 150);
        // A double tap zooms to exactly 2×, and the zoom button below resets to 1×.
        assertEquals(2f, image.getScale(), 0.01f);
        click(page, R.id.zoom);
        assertEquals(1f, image.getScale(), 0.01f);

        click(page, R.id.prev);
        assertEquals("This is the first spot", toast());
        click(page, R.id.next);
        assertEquals("Royal Palace", title(page));
        click(page, R.id.close);
        assertTrue(page.isFinishing());
    }

    @Test
    public void webTabShowsPagePlaysAudioZoomsTextAndWarnsWithoutAudio() throws Exception {
        audio("1.mp3", 4000);
        ListDataPage page = open(0, -1);
        click(page, R.id.tab3);
        WebView web = page.findViewById(R.id.webView);
        assertEquals("file://" + new File(guideDir(), "1.html"), shadowOf(web).getLastLoadedUrl());
        click(page, R.id.play);
        // 4500 ms plays the 4000 ms track to its end.
        idleFor(4500); // played to its end, the next tap plays it again
        click(page, R.id.play);
        assertEquals(R.drawable.pause2, background(page, R.id.play));
        idleFor(2000);
        View bar = page.findViewById(R.id.progressBar);
        // The bar's width grows from 0 while the audio plays.
        assertTrue(waitFor(5000, () -> bar.getLayoutParams().width > 0));
        click(page, R.id.play);
        // The second tap on play pauses, and the button shows the play image again.
        assertEquals(R.drawable.playpause, background(page, R.id.play));

        click(page, R.id.video_zoom);
        // One tap on the zoom button sets the text zoom to 130.
        assertEquals(130, web.getSettings().getTextZoom());
        click(page, R.id.prev);
        assertEquals("This is the first spot", toast());
        click(page, R.id.next);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/2.html"));
        // The text zoom stays at 130 after stepping to the next page.
        assertEquals(130, web.getSettings().getTextZoom()); // kept for later pages
        // Spot 2 has no audio, so the progress view is hidden and play only shows a toast.
        assertEquals(View.INVISIBLE, visibility(page, R.id.progress));
        click(page, R.id.play);
        assertEquals("No audio for this spot", toast());
    }

    @Test
    public void autoAudioPlaysAndAutoReturnGoesBackWhenTheTrackEnds() throws Exception {
        // Spot 3's track lasts 1000 ms; the page is opened on index 2, which plays 3.mp3.
        audio("3.mp3", 1000);
        option(AppUiHelper.autoAudio, 1);
        option(AppUiHelper.autoReturn, 1);
        ListDataPage page = open(2, -1);
        click(page, R.id.tab3);
        // 1500 ms is past the track's end, so auto return has finished the page by then.
        idleFor(1500);
        assertTrue(page.isFinishing());
        // Returning leaves the guide enabled.
        assertTrue(GuideConfig.getInstance().enabled);
    }

    @Test
    public void panoramaTabShowsSceneTurnsOnDragsAndGivesWayWithoutPanorama() throws Exception {
        ListDataPage page = open(0, -1);
        click(page, R.id.tab4);
        ViewGroup group = page.findViewById(R.id.imageGroup);
        SceneView scene = (SceneView) group.getChildAt(0);
        // The scene loads in the background, so it is polled before anything reads it.
        assertTrue(waitFor(2000, () -> scene.getScene() != null));
        View hint = page.findViewById(R.id.imageViewHint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // The drag hint is shown at first and hides by itself within 8 seconds.
        assertTrue(waitFor(8000, () -> hint.getVisibility() == View.INVISIBLE));

        touch(group, MotionEvent.ACTION_DOWN, 100);
        touch(group, MotionEvent.ACTION_MOVE, 150);
        touch(group, MotionEvent.ACTION_MOVE, 200);
        // Dragging 100 px in two moves turned the camera from a yaw of 90 by 5 degrees.
        assertEquals(90f + 5f, scene.getScene().getCamera().getYaw(), 0.01f);

        click(page, R.id.imageViewIndoor);
        // With no indoor view, the button shows this message in an alert dialog.
        assertEquals("No indoor view for this spot.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(page, R.id.imageViewBtnPrev);
        assertEquals("This is the first spot", toast());
        click(page, R.id.imageViewBtnNext);
        // Royal Palace has no panorama, so the next spot shows NoPanoramaFragment and tab 5
        // disappears.
        assertTrue(page.getFragmentManager().findFragmentById(R.id.content_frame) instanceof NoPanoramaFragment);
        assertEquals(View.GONE, visibility(page, R.id.tab5));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes for real, so a bad file gives no bitmap
    public void unreadablePanoramaShowsMissingFileText() throws Exception {
        // Only the file's content is broken; its name still says Old Church has a panorama, so the
        // load is attempted and fails.
        Files.write(new File(guideDir(), "4_pano.jpg").toPath(), "not a picture".getBytes());
        ListDataPage page = open(3, -1);
        click(page, R.id.tab4);
        TextView empty = page.findViewById(R.id.textViewEmpty);
        assertTrue(waitFor(2000, () -> empty.getVisibility() == View.VISIBLE));
        assertEquals("No panorama for this spot", empty.getText().toString());
    }

    @Test
    public void googleMapTabShowsSpotAndDeviceWithPinsReachAndSavedToggles() throws Exception {
        // Fine location is granted and a fix given before the page opens, so the map can place the
        // device.
        shadowOf((Application) app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.3700);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ListDataPage page = open(0, -1);
        click(page, R.id.tab5);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) page.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        idle();
        // Marker 0 is the spot and marker 1 the device; the camera opens at zoom 17.
        assertEquals("Dam Square", map[0].getMarkers().get(0).getTitle());
        assertEquals(52.3700, map[0].getMarkers().get(1).getPosition().latitude, 1e-6); // the device
        assertEquals(17f, map[0].getCameraPosition().zoom, 0.01f);

        click(page, R.id.popout_reach);
        // Reach fits the camera to spot and device, so the south-west corner takes the device's
        // latitude of 52.37.
        assertEquals(52.3700, map[0].getCameraBounds().southwest.latitude, 1e-6);
        click(page, R.id.popout_pins); // three pins, their pictures loaded by Glide
        // The three pins join the spot and the device for five markers; the pin pictures load
        // asynchronously, hence the wait.
        assertTrue(waitFor(5000, () -> map[0].getMarkers().size() == 5));

        page.findViewById(R.id.map_toggle_satellite).performClick();
        // The toggle switches between the library's map types 1 (normal) and 4 (hybrid).
        assertEquals(1, map[0].getMapType());
        page.findViewById(R.id.map_toggle_satellite).performClick();
        assertEquals(4, map[0].getMapType());

        click(page, R.id.popout_next);
        assertTrue(waitFor(5000, () -> map[0].getMarkers().size() == 5));
        // Next moves to Royal Palace and keeps the five markers.
        assertEquals("Royal Palace", map[0].getMarkers().get(0).getTitle());
        click(page, R.id.popout_prev);
        click(page, R.id.popout_prev);
        // Two steps back from index 1 reach index 0, and the second step gives the first-spot
        // toast.
        assertEquals("This is the first spot", toast());

        click(page, R.id.tab1);
        click(page, R.id.tab5); // a new map tab starts with the saved toggles
        // Both toggles were turned on earlier, and the new map tab starts with them selected.
        assertTrue(page.findViewById(R.id.popout_pins).isSelected());
        assertTrue(page.findViewById(R.id.popout_reach).isSelected());
    }
}
