/*
 * Drives the Keyboard activity under Robolectric, with a guide rebuilt before each test. setUp
 * registers 10-second media info for the two spot audio files, so the shadow player can prepare
 * them, and starts the page from home with 2. press clicks any number of views and then idles the
 * main looper once. text, icon and posterIsHome read back what the page shows. One test follows a
 * valid spot number through slideshow, audio progress, pause, resume, the page picker and the list
 * button. The other covers the keypad's length and zero rules, the invalid-number path, the log
 * sequence and the double-press exit.
 */
package com.mellelix.dev3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import app.guide.data.GuideConfig;
import app.util.AppUiHelper;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private Keyboard keys;
    /**
     * The controller is kept beside the activity so tests can drive lifecycle steps such as
     * pause().resume() on the same instance.
     */
    private org.robolectric.android.controller.ActivityController<Keyboard> page;

    @Before
    public void setUp() {
        TestSupport.freshGuide();
        for (String mp3 : new String[]{"1.mp3", "3.mp3"}) {
            String path = new File(TestSupport.guideDir(), mp3).getPath();
            // MediaInfo(10000, 0) gives each data source a 10000 ms duration and no preparation
            // delay, which the 5-second progress and slideshow checks rely on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        page = TestSupport.startFromHome(2, Keyboard.class);
        keys = page.get();
    }

    private void press(int... ids) {
        // Every click runs before a single idle, so main-looper work queued by the whole sequence
        // runs afterwards.
        for (int id : ids) keys.findViewById(id).performClick();
        TestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) keys.findViewById(id)).getText().toString();
    }

    private int icon() {
        // getCreatedFromResId yields the drawable's resource id, so the play/stop state compares
        // directly with R.drawable constants.
        return shadowOf(((ImageView) keys.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
    }

    /** Glide has set the poster: home.jpg is portrait, spot pictures landscape. */
    private boolean posterIsHome(boolean home) throws InterruptedException {
        ImageView poster = keys.findViewById(R.id.imageviewPoster);
        // Polls for up to 10000 ms because the poster loads asynchronously. It is true only once a
        // drawable is set and its portrait-ness (height greater than width) equals home.
        return TestSupport.waitFor(10000, () -> {
            Drawable d = poster.getDrawable();
            return d != null && (d.getIntrinsicHeight() > d.getIntrinsicWidth()) == home;
        });
    }

    private static boolean shows(View v, String s) {
        // Depth-first search of the view tree, matching any TextView whose text contains s.
        // Non-group views end the loop at once because the instanceof check fails.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    @Test
    public void numberShowsSpotSlideshowAndAudio() throws Exception {
        android.media.MediaPlayer[] player = new android.media.MediaPlayer[1];
        // Captures each player the page creates, so later steps can reach the shadow and switch
        // its invalid-state behaviour.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        // Key 2 then OK looks up spot 2, whose title is checked next. The input is expected to be
        // cleared afterwards.
        press(R.id.textView2, R.id.textViewOK);
        assertEquals("Dam Square", text(R.id.textViewTitle));
        assertEquals("", text(R.id.textViewInput));
        assertTrue(posterIsHome(false));
        assertEquals(View.VISIBLE, keys.findViewById(R.id.seek_bar).getVisibility());
        assertEquals(R.drawable.icon_stop, icon());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // half of 10 s
        View bar = keys.findViewById(R.id.progressBar);
        int full = keys.findViewById(R.id.seek_bar).getWidth();
        // full > 0 waits for layout. The one-pixel slack covers rounding: with a 300 px seek bar
        // the progress must reach at least 149 px.
        assertTrue(TestSupport.waitFor(5000, () -> bar.getLayoutParams().width >= full / 2 - 1 && full > 0));
        // 1_01, 1_02, 1_01: a picture every 5 s
        assertTrue(TestSupport.waitFor(15000, () -> keys.slideIndex == 1));
        assertTrue(TestSupport.waitFor(15000, () -> keys.slideIndex == 0));
        // The play button pauses and shows the play icon, and tapping the poster starts play again
        // with the stop icon.
        press(R.id.imageView1);
        assertEquals(R.drawable.icon_play, icon());
        press(R.id.imageviewPoster);
        assertEquals(R.drawable.icon_stop, icon());
        // as a device does: start() on a stopped player is an error
        shadowOf(player[0]).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        page.pause().resume(); // left and back: play goes on from there
        // After resume the player is not playing. Under the emulated state rules a start on a
        // stopped player would fail, so isPlaying becoming true after the press means play
        // restarted from a valid state.
        assertFalse(player[0].isPlaying());
        press(R.id.imageView1);
        assertTrue(player[0].isPlaying());

        // The info button opens a picker listing the guide's 5 pages. Adapter position 2 reads as
        // spot 3, so clicking it closes the dialog and switches the title.
        press(R.id.imageInfo);
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = picker.findViewById(R.id.pageList);
        assertEquals(5, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(2);
        assertEquals("   3  New Church", ((TextView) row.itemView).getText().toString());
        row.itemView.performClick();
        TestSupport.idle();
        assertFalse(picker.isShowing());
        assertEquals("New Church", text(R.id.textViewTitle));

        press(R.id.imageList);
        // The list button passes the current page index, 2 after the picker choice, to
        // ListDataPage and finishes this page.
        Intent list2 = shadowOf(keys).getNextStartedActivity();
        assertEquals(ListDataPage.class.getName(), list2.getComponent().getClassName());
        assertEquals(2, list2.getIntExtra(AppUiHelper.index, -1));
        assertTrue(keys.isFinishing());
    }

    @Test
    public void keypadNumberRules() throws Exception {
        // Twelve key presses leave 123456789 in the input, so the last three add nothing.
        press(R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5, R.id.textView6,
                R.id.textView7, R.id.textView8, R.id.textView9, R.id.textView0, R.id.textViewZero, R.id.textView1);
        assertEquals("123456789", text(R.id.textViewInput));
        // A nine-digit number matches no spot: the page shows the invalid-number toast and empties
        // the input.
        press(R.id.textViewOK);
        assertEquals(keys.getString(R.string.err_invalid_number), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.textViewInput));
        // too long for a number is no spot either
        ShadowToast.reset();
        for (int i = 0; i < 11; i++) press(R.id.textView2);
        press(R.id.textViewOK);
        assertEquals(keys.getString(R.string.err_invalid_number), ShadowToast.getTextOfLatestToast());
        // leading zeros are ignored
        press(R.id.textViewZero, R.id.textViewZero, R.id.textView2, R.id.textViewOK);
        assertEquals("Dam Square", text(R.id.textViewTitle));
        assertTrue(posterIsHome(false));
        assertEquals(R.drawable.icon_stop, icon());
        // OK on nothing looks up 0: no such spot, the audio stops and the list button does nothing
        ShadowToast.reset();
        // OK and then the list button run in one press, so a single idle covers both.
        press(R.id.textViewOK, R.id.imageList);
        assertEquals(keys.getString(R.string.err_invalid_number), ShadowToast.getTextOfLatestToast());
        assertEquals(keys.getString(R.string.msg_select_item), text(R.id.textViewTitle));
        assertTrue(posterIsHome(true));
        assertEquals(R.drawable.icon_play, icon());
        assertEquals(View.INVISIBLE, keys.findViewById(R.id.seek_bar).getVisibility());
        assertNull(shadowOf(keys).getNextStartedActivity());

        GuideConfig.getInstance().appendLog("log line");
        // The keys 2, 2, zero, 9 and OK open a dialog instead of looking up a spot. Its view tree
        // must contain the line just appended to the log, and the input is cleared.
        press(R.id.textView2, R.id.textView2, R.id.textViewZero, R.id.textView9, R.id.textViewOK);
        Dialog log = ShadowDialog.getLatestDialog();
        assertTrue(log.isShowing());
        assertTrue(shows(log.getWindow().getDecorView(), "log line"));
        assertEquals("", text(R.id.textViewInput));

        // The first back press only shows the press-again toast, and the second finishes the
        // activity.
        press(R.id.imageView3);
        assertFalse(keys.isFinishing());
        assertEquals(keys.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
        press(R.id.imageView3);
        assertTrue(keys.isFinishing());
    }
}
