/*
 * Robolectric tests that start MainActivity from the package's launch intent and check the bundled
 * English guide that has been restored into TestSupport.guideDir(). They cover the home screen's
 * images and title, the notice dialog, config parse errors, back-to-exit timing, when bundled
 * files are restored, and how the working locale is chosen. The GuideConfig singleton is reset
 * before each test. A test that edits guide.txt on disk resets it again before starting, because
 * the old parse would otherwise stay in use. Many steps idle the paused main looper so that posted
 * work runs before the asserts.
 */
package com.mellelix.dev3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import app.guide.data.GuideConfig;
import app.util.AppUiHelper;

/** The start (MelleLixApp, then MainActivity), the home screen, and back twice to exit. */
@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {
    /**
     * This must match the note in the bundled guide.txt exactly. One test swaps this string in the
     * file, and if the texts differ, that replace changes nothing.
     */
    static final String NOTE = "Welcome to the Old Town walk. Tap a button to begin.";

    @Before
    public void setUp() {
        // Starts each test from a guide read afresh from disk rather than one left over by an
        // earlier test.
        TestSupport.freshGuide();
    }

    static MainActivity start(Intent intent) {
        // setup() drives the activity through create, start, resume and visible, so the home
        // screen is laid out before the caller inspects it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Intent launch() {
        Context app = TestSupport.app();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static File guideFile() {
        return new File(TestSupport.guideDir(), "guide.txt");
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static byte[] asset(String name) throws Exception {
        // The bundled guide files sit under the assets folder "en", the working locale these tests
        // expect.
        try (InputStream in = TestSupport.app().getAssets().open("en/" + name)) {
            return in.readAllBytes();
        }
    }

    /** The notice dialog showing now, if any. */
    static MainActivity.NoticeDialog notice() {
        // Idling first lets a dialog posted during start actually show before the list is scanned.
        TestSupport.idle();
        MainActivity.NoticeDialog found = null;
        // getShownDialogs also holds dialogs from earlier starts in the same test. So only one
        // still showing counts, the last such one wins, and null means none is showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MainActivity.NoticeDialog && dialog.isShowing()) found = (MainActivity.NoticeDialog) dialog;
        }
        return found;
    }

    static Drawable shownImage(MainActivity activity, int id) throws InterruptedException {
        ImageView view = activity.findViewById(id);
        // waitFor idles the looper and polls for up to 8 s. If no drawable arrives, the test fails
        // here, so callers never get null.
        assertTrue(TestSupport.waitFor(8000, () -> view.getDrawable() != null));
        return view.getDrawable();
    }

    @Test
    public void startShowsTheBundledGuideOnTheHomeScreen() throws Exception {
        MainActivity activity = start(launch());
        // home.jpg is portrait (360 x 640), the button pictures are square
        Drawable background = shownImage(activity, R.id.background_image);
        // Portrait means taller than wide, as in 640 > 360.
        assertTrue(background.getIntrinsicHeight() > background.getIntrinsicWidth());
        for (int id : new int[] {R.id.map_button, R.id.guide_button, R.id.itinerary_button, R.id.enterprise_button}) {
            Drawable button = shownImage(activity, id);
            assertEquals(button.getIntrinsicWidth(), button.getIntrinsicHeight());
        }
        TextView title = activity.findViewById(R.id.textview_site_name);
        assertEquals("Old Town Walk", title.getText().toString());
        assertEquals(Color.BLACK, title.getCurrentTextColor());
        ImageView icon = activity.findViewById(R.id.site_icon);
        // The site icon's bitmap is expected to be exactly 48 pixels wide.
        assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        // OPTION,0,1,0,0,1,1: the last value 1 shows the keyboard button (id 2)
        assertEquals(View.VISIBLE, activity.findViewById(2).getVisibility());
        // no ADMOB line: no banner
        assertEquals(View.GONE, activity.findViewById(R.id.relative_layout_bottom).getVisibility());
        // On the first start nothing has been ticked yet, so the notice must be showing.
        MainActivity.NoticeDialog notice = notice();
        assertNotNull(notice);
        assertEquals(NOTE, ((TextView) notice.findViewById(R.id.notice_text)).getText().toString());
    }

    @Test
    public void noticeStaysAwayOnlyForTheSameNoteTickedDontShow() throws Exception {
        start(launch());
        // Dismisses without ticking "don't show", which must not suppress the next start's notice.
        notice().findViewById(R.id.ok_button).performClick();
        // not ticked: it shows at the next start
        start(launch());
        MainActivity.NoticeDialog notice = notice();
        ((CheckBox) notice.findViewById(R.id.no_more_check)).setChecked(true);
        notice.findViewById(R.id.ok_button).performClick();
        assertFalse(notice.isShowing());
        start(launch());
        // notice() returns null when no notice dialog is showing, so this proves the ticked note
        // stayed away.
        assertEquals(null, notice());
        // a new note shows again
        Files.write(guideFile().toPath(), read(guideFile()).replace(NOTE, "The museum opens late on Fridays.")
                .getBytes(StandardCharsets.UTF_8));
        // Without this reset, the singleton would keep the old note and the new text would never
        // reach the dialog.
        TestSupport.freshGuide();
        start(launch());
        // The new text shows despite the earlier tick, because the tick holds only for the note it
        // was given on.
        assertEquals("The museum opens late on Fridays.",
                ((TextView) notice().findViewById(R.id.notice_text)).getText().toString());
    }

    @Test
    public void badLineShowsItsNumberAndKeepsTheSpotsBeforeIt() throws Exception {
        // spot 3's range is not a number; it is the 18th line
        Files.write(guideFile().toPath(), read(guideFile()).replace("3,New Church,2,4.8912,52.3745,80,", "3,New Church,2,4.8912,52.3745,far,")
                .getBytes(StandardCharsets.UTF_8));
        // Rereads the edited file so the bad value is parsed at the next start.
        TestSupport.freshGuide();
        start(launch());
        TestSupport.idle();
        String message = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            // The error dialog is found by its standard message view whose text starts with the
            // parse-error prefix.
            if (dialog.isShowing() && text != null && text.getText().toString().startsWith("Error parsing config")) {
                message = text.getText().toString();
            }
        }
        assertNotNull(message);
        // The message gives the 1-based line number, 18, then a newline and the raw offending
        // line.
        assertTrue(message, message.startsWith("Error parsing config at line 18:\n3,New Church,2,4.8912,52.3745,far,"));
        // Spots read before the bad line are kept, which leaves two, with "Royal Palace" at index
        // 1.
        assertEquals(2, GuideConfig.getInstance().allSpots.size());
        assertEquals("Royal Palace", GuideConfig.getInstance().activeSpots.get(1).name);
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() {
        MainActivity activity = start(launch());
        // the home screen has been open for a while
        activity.lastBackPress = new Date(System.currentTimeMillis() - 4000);
        activity.onBackPressed();
        TestSupport.idle();
        assertEquals(activity.getString(R.string.message_back_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // more than 3 s later: only the toast again
        ShadowToast.reset();
        // Shifting the recorded press 3100 ms further back puts it just past the 3000 ms window,
        // so the next press again only shows the toast.
        activity.lastBackPress = new Date(activity.lastBackPress.getTime() - 3100);
        activity.onBackPressed();
        TestSupport.idle();
        assertEquals(activity.getString(R.string.message_back_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // This press comes right after the previous one, well inside 3 s, so the activity
        // finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoreIsSkippedForTheSameLocaleAndFilesUnlessForcedOrChanged() throws Exception {
        Context app = TestSupport.app();
        // the start restored every bundled file of the working locale
        assertEquals("en", MelleLixApp.workingLocale);
        // Every asset under "en" must equal its restored copy byte for byte. The file name is the
        // failure message.
        for (String name : app.getAssets().list("en")) {
            assertArrayEquals(name, asset(name), Files.readAllBytes(new File(TestSupport.guideDir(), name).toPath()));
        }
        Files.write(guideFile().toPath(), "NAME,Changed\n".getBytes(StandardCharsets.UTF_8));
        // An unforced restore with the same locale and guide.txt present is skipped, so the edited
        // content survives.
        MelleLixApp.restoreBundledResources(app, false);
        assertEquals("NAME,Changed\n", read(guideFile()));
        // Forcing rewrites guide.txt from the asset.
        MelleLixApp.restoreBundledResources(app, true);
        assertArrayEquals(asset("guide.txt"), Files.readAllBytes(guideFile().toPath()));
        // another saved locale restores
        Files.write(guideFile().toPath(), "NAME,Changed\n".getBytes(StandardCharsets.UTF_8));
        // A saved WORKING_LOCALE that differs from "en" makes even an unforced restore run.
        app.getSharedPreferences(app.getString(R.string.sharedPreferencesKey), Context.MODE_PRIVATE)
                .edit().putString("WORKING_LOCALE", "de").commit();
        MelleLixApp.restoreBundledResources(app, false);
        assertArrayEquals(asset("guide.txt"), Files.readAllBytes(guideFile().toPath()));
        // so does a missing guide file, and files left from before go
        assertTrue(guideFile().delete());
        File stale = new File(TestSupport.guideDir(), "old.jpg");
        Files.write(stale.toPath(), new byte[] {1});
        // guide.txt is missing, so the restore runs. It also removes old.jpg, which is not a
        // bundled file.
        MelleLixApp.restoreBundledResources(app, false);
        assertTrue(guideFile().exists());
        assertFalse(stale.exists());
        // without external storage there is no folder to restore into, and the start goes on
        MelleLixApp.restoreBundledResources(new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        }, true);
    }

    @Test
    public void searchAgainInTheLoadingDialogForcesTheRestore() throws Exception {
        File caption = new File(TestSupport.guideDir(), "caption.jpg");
        assertTrue(caption.delete());
        // Only caption.jpg is gone, while guide.txt and the locale are unchanged, so the unforced
        // restore skips it.
        MelleLixApp.restoreBundledResources(TestSupport.app(), false);
        assertFalse(caption.exists());
        // the guide server holds the same guide; a manual update finds the guide incomplete
        try (GuideServer server = new GuideServer(new File("src/main/assets"))) {
            Intent manual = launch().putExtra(AppUiHelper.manualUpdate, true);
            MainActivity activity = start(manual);
            // Advances the looper 100 ms per check, for up to 10 s, until the latest dialog is
            // showing with its button reading "search again".
            assertTrue(TestSupport.waitFor(10000, () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Dialog dialog = ShadowDialog.getLatestDialog();
                Button b = dialog == null ? null : dialog.findViewById(R.id.custom_dialog_button);
                return b != null && dialog.isShowing() && b.getText().toString().equals(activity.getString(R.string.button_search_again));
            }));
            ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_button)).performClick();
            // The click forces a restore, which brings caption.jpg back.
            assertTrue(caption.exists());
            // After the restore, MainActivity is started again.
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The app's context with another availableLocales list, for the locale matching rules. */
    static String workingLocaleFor(String availableLocales) {
        Context app = TestSupport.app();
        Resources base = app.getResources();
        // Overrides getString only for availableLocales, so every other resource comes from the
        // real app.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.availableLocales ? availableLocales : super.getString(id);
            }
        };
        // An unforced restore recomputes the static workingLocale from the substituted list, and
        // that value is read back afterwards.
        MelleLixApp.restoreBundledResources(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        }, false);
        return MelleLixApp.workingLocale;
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void workingLocaleMatchesLanguageOrLanguageAndCountry() {
        // the shipped list: no match, its first entry
        assertEquals("en", MelleLixApp.workingLocale);
        // Even with no language match, the first entry's files are restored.
        assertTrue(guideFile().exists());
        // The device is de_DE. de_AT fails on country, and "de" matches on language alone.
        assertEquals("de", workingLocaleFor("en,de_AT,de"));
        // Spaces around entries are trimmed, and the language-and-country entry de_DE is returned
        // rather than de.
        assertEquals("de_DE", workingLocaleFor("en, de_DE ,de"));
        // de_CH fails on country and nothing else matches, so the first entry, fr, is used.
        assertEquals("fr", workingLocaleFor("fr,en,de_CH"));
    }
}
