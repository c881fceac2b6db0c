/*
 * Drives MainActivity's update check from end to end against a local GuideServer. Each test
 * launches the activity and polls with settle, which moves the main looper on while real threads
 * download, until the loading dialog, a toast or the files reach the expected state. The loading
 * dialog is found through ShadowDialog by its custom view ids, the check's end through reflection
 * on its AsyncTask field, and restarts through the next intent the activity starts. The last test
 * drives DownloadQueue on its own.
 */
package com.mellelix.dev3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.download.PageDownloader;
import app.util.DownloadQueue;
import app.util.DownloadTask;

/** The update check against the guide server on 127.0.0.1:8642, the download and the loading dialog's buttons. */
@RunWith(RobolectricTestRunner.class)
public class GuideUpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private String bundled;

    @Before
    public void setUp() throws Exception {
        // The guide.txt present after freshGuide is kept as the bundled manifest; tests build
        // served manifests from it and compare the saved file against it.
        TestSupport.freshGuide();
        bundled = read(new File(TestSupport.guideDir(), "guide.txt"));
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            // A missing or unreadable file reads as empty text, so comparisons made while polling
            // come out false instead of throwing.
            return "";
        }
    }

    /** waitFor that also moves the looper clock on, so the check's 300 ms postDelayed runs. */
    private static boolean settle(long ms, BooleanSupplier c) throws InterruptedException {
        return TestSupport.waitFor(ms, () -> {
            // Each poll moves looper time on by 100 ms, so delayed posts fall due within a few
            // polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return c.getAsBoolean();
        });
    }

    /** A server folder whose en/guide.txt is the given text (none when null). */
    private File served(String guide) throws Exception {
        File root = tmp.newFolder();
        new File(root, "en").mkdirs();
        // With null the en folder exists but has no guide.txt, which GuideServer answers with 404.
        if (guide != null) Files.write(new File(root, "en/guide.txt").toPath(), guide.getBytes());
        return root;
    }

    private static MainActivity launch(Intent intent) {
        if (intent == null)
            intent = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The last shown loading dialog (MainActivity's custom dialog), or null. */
    private static Dialog loading() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The search runs newest first, so a later loading dialog wins over earlier ones; only
        // dialogs holding the custom title view count.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).findViewById(R.id.custom_dialog_title) != null) return shown.get(i);
        return null;
    }

    private static String text(int id) {
        Dialog d = loading();
        // With no loading dialog the text is empty rather than null, so equals and matches checks
        // inside settle just stay false.
        return d == null ? "" : ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Whether the activity's update check has run its onPostExecute. */
    private static boolean checkDone(MainActivity a) {
        try {
            // The field is private; if it were renamed, the test would fail with an AssertionError
            // instead of polling until its timeout.
            Field f = MainActivity.class.getDeclaredField("pageLoadTask");
            f.setAccessible(true);
            return ((AsyncTask<?, ?, ?>) f.get(a)).getStatus() == AsyncTask.Status.FINISHED;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent restartIntent(MainActivity a) {
        // A restart is checked through the intent MainActivity starts, not through a new activity
        // appearing; callers may launch the returned intent to follow it.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void newerGuideIsDownloadedReplacesTheOldOneAndOkRestartsIntoIt() throws Exception {
        File guide = new File(TestSupport.guideDir(), "guide.txt");
        String served = read(new File(GuideServer.STUB_GUIDE, "en/guide.txt"));
        try (GuideServer server = new GuideServer(GuideServer.STUB_GUIDE)) {
            MainActivity activity = launch(null);
            boolean[] progress = {false};
            assertTrue(settle(30000, () -> {
                // The footer is only sampled while polling, so the flag records whether a
                // count-and-percent text such as 3/12   25% was ever seen before the title reached
                // completion.
                progress[0] |= text(R.id.custom_dialog_footer).matches("\\d+/\\d+   \\d+%");
                return text(R.id.custom_dialog_title).equals("Download complete");
            }));
            assertTrue(progress[0]);
            assertEquals("OK", text(R.id.custom_dialog_button));
            // After the download, the saved guide.txt must match the served one byte for byte, and
            // a served image must have replaced the local one.
            assertTrue(settle(5000, () -> served.equals(read(guide))));
            assertArrayEquals(Files.readAllBytes(new File(GuideServer.STUB_GUIDE, "en/home.jpg").toPath()),
                    Files.readAllBytes(new File(TestSupport.guideDir(), "home.jpg").toPath()));
            assertEquals(0, new File(TestSupport.guideDir(), "temp").list().length);

            // The OK button must start MainActivity again, and launching that intent must show the
            // new guide's site name.
            loading().findViewById(R.id.custom_dialog_button).performClick();
            MainActivity restarted = launch(restartIntent(activity));
            assertEquals("Old Town Walk 2025", ((TextView) restarted.findViewById(R.id.textview_site_name)).getText().toString());
        }
    }

    @Test
    public void cancelStopsTheDownloadAndRestarts() throws Exception {
        try (GuideServer server = new GuideServer(GuideServer.STUB_GUIDE)) {
            MainActivity activity = launch(null);
            // A slash in the footer means the download is in progress, and the button must still
            // read Cancel at that point.
            assertTrue(settle(30000, () -> text(R.id.custom_dialog_footer).contains("/")));
            assertEquals("Cancel", text(R.id.custom_dialog_button));
            loading().findViewById(R.id.custom_dialog_button).performClick();
            assertFalse(loading().isShowing());
            restartIntent(activity);
            File temp = new File(TestSupport.guideDir(), "temp");
            // Two 2-second windows: the number of files in temp must not grow between them, so no
            // task is still writing after Cancel, and it must stay below the number of served
            // files.
            settle(2000, () -> false);
            int fetched = temp.list().length;
            settle(2000, () -> false);
            assertEquals(fetched, temp.list().length);
            assertTrue(fetched < new File(GuideServer.STUB_GUIDE, "en").list().length);
            assertNotEquals("Download complete", text(R.id.custom_dialog_title));
            // A cancelled download must leave the bundled guide.txt as it was.
            assertEquals(bundled, read(new File(TestSupport.guideDir(), "guide.txt")));
        }
    }

    @Test
    public void equalDateDoesNothingUnlessForcedAndAnIncompleteGuideOffersTheBundledOne() throws Exception {
        File buttonC = new File(TestSupport.guideDir(), "button_c.png");
        // Deleting one bundled file makes the local guide incomplete while its manifest date still
        // equals the served one.
        assertTrue(buttonC.delete());
        try (GuideServer server = new GuideServer(served(bundled))) {
            MainActivity plain = launch(null);
            // With the same manifest served, the check finishes and, after one more second, has
            // shown neither a loading dialog nor a toast.
            assertTrue(settle(20000, () -> checkDone(plain)));
            settle(1000, () -> false);
            assertNull(loading());
            assertNull(ShadowToast.getTextOfLatestToast());

            // Option's restart button launches the app with the manual-update extra
            ActivityController<Option> option = Robolectric.buildActivity(Option.class).setup();
            option.get().findViewById(R.id.b_reload).performClick();
            Intent forced = shadowOf(option.get()).getNextStartedActivity();
            MainActivity activity = launch(forced);
            // Only the forced launch reports the missing file, and it offers a Download button
            // that brings the file back.
            assertTrue(settle(20000, () -> text(R.id.custom_dialog_title).equals("Guide incomplete")));
            assertEquals("Download", text(R.id.custom_dialog_button));
            loading().findViewById(R.id.custom_dialog_button).performClick();
            assertTrue(buttonC.exists());
            restartIntent(activity);
        }
    }

    @Test
    public void serverErrorNoServerAndMarkupShowTheirToasts() throws Exception {
        // Each case pairs a served guide.txt (null for a 404, or one wrapped in HTML markup) with
        // the toast it must raise; the final launch runs with no server listening at all.
        String[][] cases = {{null, "The guide server is not available."},
                {"<html><body>UPDATED,20990101</body></html>\n", "No internet connection."}};
        for (String[] c : cases) {
            ShadowToast.reset();
            try (GuideServer server = new GuideServer(served(c[0]))) {
                launch(null);
                assertTrue(c[1], settle(20000, () -> c[1].equals(ShadowToast.getTextOfLatestToast())));
            }
        }
        ShadowToast.reset();
        launch(null);
        assertTrue(settle(20000, () -> "No internet connection.".equals(ShadowToast.getTextOfLatestToast())));
        // No loading dialog may have been shown in the whole test, including by the earlier cases.
        assertNull(loading());
    }

    private static AlertDialog answerPassword(String value, boolean dontAskAgain) throws Exception {
        // Waits for the password prompt, then fills its view: child 0 must be the password field
        // and child 1 the don't-ask-again box, an order the activity's dialog has to keep.
        assertTrue(settle(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout box = (LinearLayout) shadowOf(prompt).getView();
        ((EditText) box.getChildAt(0)).setText(value);
        ((CheckBox) box.getChildAt(1)).setChecked(dontAskAgain);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the positive button's handling, including any follow-up alert,
        // run before the caller looks at it.
        TestSupport.idle();
        return prompt;
    }

    @Test
    public void updatePasswordGuardsTheDownloadAndIsRememberedWhenAsked() throws Exception {
        // The UPDATED line gets a far later date plus a third field holding the password.
        File root = served(bundled.replaceFirst("UPDATED,\\d+,", "UPDATED,20990101,secret"));
        try (GuideServer server = new GuideServer(root)) {
            launch(null);
            answerPassword("guess", false);
            AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Wrong password.", shadowOf(wrong).getMessage().toString());
            wrong.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            settle(1000, () -> false);
            assertNull(loading());

            launch(null);
            // The right password with the box ticked must let the download run and be remembered.
            AlertDialog prompt = answerPassword("secret", true);
            assertTrue(settle(30000, () -> text(R.id.custom_dialog_title).equals("Download complete")));

            // a newer guide with the same password: no prompt this time
            Files.write(new File(root, "en/guide.txt").toPath(),
                    bundled.replaceFirst("UPDATED,\\d+,", "UPDATED,20990102,secret").getBytes());
            TestSupport.freshGuide();
            // The earlier loading dialog is recorded so that the poll waits for a new one instead
            // of matching the first, finished download.
            Dialog before = loading();
            launch(null);
            assertTrue(settle(20000, () -> loading() != before && text(R.id.custom_dialog_title).equals("Download complete")));
            // The latest alert is still the earlier prompt, so no new password prompt appeared.
            assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void aNameClimbingOutOfTempIsSkippedAndNotCounted() throws Exception {
        // The only listed file has a name that climbs out of the temp folder.
        try (GuideServer server = new GuideServer(served("UPDATED,20990101\nREF1,Escape,../x,away\nEND\n"))) {
            launch(null);
            assertTrue(settle(20000, () -> text(R.id.custom_dialog_title).equals("Download complete")));
            // The footer's total must be 3, a count the escaping entry must not raise.
            assertTrue(text(R.id.custom_dialog_footer), text(R.id.custom_dialog_footer).matches("\\d/3   \\d+%"));
        }
    }

    @Test
    public void updateDatesCompareAsTextAndUpToDateMeansTheSameManifestText() throws Exception {
        String folder = TestSupport.app().getString(R.string.string_app_folder_name);
        File saved = new File(TestSupport.guideDir(), "guide.txt");
        // A downloader for the bundled manifest with its date moved one day on, compared against
        // the saved guide.txt.
        PageDownloader page = new PageDownloader(TestSupport.app(), bundled.replace("20240301", "20240302"), folder);
        assertTrue(page.isUpdateAvailable());
        assertTrue(page.needsFullDownload());
        // isUpToDate compares the whole manifest text, so the trimmed text, which differs only in
        // surrounding whitespace, is not up to date.
        assertTrue(page.isUpToDate(bundled));
        assertFalse(page.isUpToDate(bundled.trim()));
        // Once the new manifest is saved as guide.txt, the same downloader sees no update and
        // needs no full download.
        page.writeManifest();
        assertFalse(page.isUpdateAvailable());
        assertFalse(page.needsFullDownload());
        // lexical: "9" sorts after "10"
        Files.write(saved.toPath(), "UPDATED,10\nEND\n".getBytes());
        assertTrue(new PageDownloader(TestSupport.app(), "UPDATED,9\nEND\n", folder).isUpdateAvailable());
        // With no saved manifest at all, the served one counts as an update.
        assertTrue(saved.delete());
        assertTrue(page.isUpdateAvailable());
    }

    @Test
    public void queueKeepsAtMostFourDownloadsInFlight() throws Exception {
        AtomicInteger now = new AtomicInteger(), max = new AtomicInteger();
        // A separate server on the same port: its cached thread pool lets requests overlap, so the
        // handler's counters show how many run at once, each held for 300 ms.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/q/", ex -> {
            max.accumulateAndGet(now.incrementAndGet(), Math::max);
            try { Thread.sleep(300); } catch (InterruptedException e) { }
            now.decrementAndGet();
            ex.sendResponseHeaders(200, 2);
            try (OutputStream out = ex.getResponseBody()) { out.write("ok".getBytes()); }
        });
        server.start();
        try {
            List<DownloadTask> done = Collections.synchronizedList(new ArrayList<>());
            // The listener collects each finished task; ten 300 ms downloads with at most four in
            // flight take at least three rounds.
            DownloadQueue queue = new DownloadQueue(done::add);
            for (int i = 0; i < 10; i++)
                queue.enqueue(new DownloadTask("http://127.0.0.1:8642/q/f" + i, new File(tmp.getRoot(), "f" + i).getPath()));
            assertTrue(TestSupport.waitFor(20000, () -> done.size() == 10));
            queue.cancel();
            assertTrue(String.valueOf(max.get()), max.get() <= 4);
            // The last file's content shows the response body was written to the task's path.
            assertEquals("ok", read(new File(tmp.getRoot(), "f9")));
        } finally {
            server.stop(0);
        }
    }
}
