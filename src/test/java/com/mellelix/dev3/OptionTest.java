/*
 * Exercises the Option settings page. Each test edits guide.txt through editGuide, reloads the
 * guide and opens the page from home. The first test checks checkbox states from the OPTION line,
 * that clicks store values in the preferences named by PREFRENCE_NEME, the text-size cycle, a
 * title tap loading a page recorded by the WebViewLog shadow, the ad log and both restart buttons.
 * The second test checks that stored preferences override the configured values, that a 2 hides
 * its box, and that the first box is disabled when GPS and beacon are both off.
 */
package com.mellelix.dev3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import app.guide.data.GuideConfig;
import app.util.AppUiHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.WebViewLog.class)
public class OptionTest {
    @Before
    public void setUp() {
        TestSupport.freshGuide();
    }

    private static SharedPreferences prefs() {
        Context c = TestSupport.app();
        return c.getSharedPreferences(c.getString(R.string.PREFRENCE_NEME), Context.MODE_PRIVATE);
    }

    /** Replaces the guide lines of the same keyword, or adds the line before END; rereads. */
    static void editGuide(String... lines) throws Exception {
        File guide = new File(TestSupport.guideDir(), "guide.txt");
        String text = new String(Files.readAllBytes(guide.toPath()), StandardCharsets.UTF_8);
        for (String line : lines) {
            // The keyword is the text before the first comma, so ADMOB,Y,... gives (?m)^ADMOB,.*$,
            // matching one whole line in multiline mode. A matching line is replaced; otherwise
            // the line goes in before END.
            String key = "(?m)^" + line.substring(0, line.indexOf(',')) + ",.*$";
            text = Pattern.compile(key).matcher(text).find() ? text.replaceFirst(key, line) : text.replace("END", line + "\nEND");
        }
        Files.write(guide.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The file is reloaded after writing, so the configuration sees the edited lines.
        TestSupport.freshGuide();
    }

    private float size(Option page, int id) {
        // getTextSize is in pixels, hence the step below is converted from sp.
        return ((TextView) page.findViewById(id)).getTextSize();
    }

    @Test
    public void savesOptionsCyclesSizeRestartsAndLogsAd() throws Exception {
        editGuide("ADMOB,Y,banner-1,interstitial-2,x");
        Option page = TestSupport.openFromHome(1, Option.class);
        // OPTION,0,1,0,0,1,1: auto audio and vibrate on
        int[] boxes = {R.id.chk_1, R.id.chk_2, R.id.chk_3, R.id.chk_4, R.id.chk_5}, on = {0, 1, 0, 0, 1};
        for (int i = 0; i < 5; i++) assertEquals(on[i] == 1, ((CheckBox) page.findViewById(boxes[i])).isChecked());
        assertTrue(page.findViewById(R.id.chk_1).isEnabled());
        // chk_3 turns autoReturn from 0 to 1 and chk_2 turns autoAudio from 1 to 0, stored at once
        // without any save step.
        page.findViewById(R.id.chk_3).performClick();
        page.findViewById(R.id.chk_2).performClick();
        assertEquals(1, prefs().getInt(AppUiHelper.autoReturn, -1));
        assertEquals(0, prefs().getInt(AppUiHelper.autoAudio, -1));

        TextView sizeLabel = page.findViewById(R.id.size_value);
        assertEquals("Text size : Normal", sizeLabel.getText().toString());
        float box = size(page, R.id.chk_1), preview = size(page, R.id.txt_size);
        // One size step is 3 sp expressed in pixels through scaledDensity, matching getTextSize's
        // units.
        float step = 3 * page.getResources().getDisplayMetrics().scaledDensity;
        sizeLabel.performClick();
        assertEquals("Text size : Large", sizeLabel.getText().toString());
        assertEquals(box + step, size(page, R.id.chk_1), 0.01);
        assertEquals(preview + step, size(page, R.id.txt_size), 0.01);
        // Two more clicks after Large reach Smallest, two steps below Normal, so the cycle wraps
        // from its larger end back to its smaller.
        sizeLabel.performClick();
        sizeLabel.performClick();
        assertEquals("Text size : Smallest", sizeLabel.getText().toString());
        assertEquals(box - 2 * step, size(page, R.id.chk_1), 0.01);

        // Tapping the title loads the guide's web address, which the WebView shadow records.
        page.findViewById(R.id.txt_title).performClick();
        assertEquals("https://example.org/old-town-walk", TestSupport.WebViewLog.last());

        // Idling lets the ad request finish. The log must then name the interstitial id from the
        // ADMOB line and record the failed load.
        TestSupport.idle();
        String log = GuideConfig.getInstance().getLog();
        assertTrue(log, log.contains("InterstitialAd:interstitial-2\n") && log.contains("InterstitialAd error:no ad"));

        // The reload button and the label both restart MainActivity with the manual-update extra
        // and FLAG_ACTIVITY_CLEAR_TOP.
        for (int id : new int[]{R.id.b_reload, R.id.txt_label}) {
            page.findViewById(id).performClick();
            Intent restart = shadowOf(page).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue(restart.getBooleanExtra(AppUiHelper.manualUpdate, false));
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }

    @Test
    public void configuredValuesAreDefaultsTwoHidesAndFirstNeedsGpsOrBeacon() throws Exception {
        editGuide("OPTION,1,2,0,1,0,0", "GPS,N", "IBEACON,N");
        // The stored values conflict with the OPTION line (third 0, fourth 1), so the checks on
        // chk_3 and chk_4 show that stored preferences win and the line only supplies defaults.
        prefs().edit().putInt(AppUiHelper.autoReturn, 1).putInt(AppUiHelper.autoPlayPicture, 0).commit();
        Option page = TestSupport.openFromHome(1, Option.class);
        CheckBox first = page.findViewById(R.id.chk_1);
        assertTrue(first.isChecked());
        // The first box keeps its configured tick but is disabled, because GPS,N and IBEACON,N
        // leave nothing for it to act on.
        assertFalse(first.isEnabled());
        assertEquals(View.GONE, page.findViewById(R.id.chk_2).getVisibility());
        assertTrue(((CheckBox) page.findViewById(R.id.chk_3)).isChecked());
        assertFalse(((CheckBox) page.findViewById(R.id.chk_4)).isChecked());
        TestSupport.idle();
        assertFalse(GuideConfig.getInstance().getLog().contains("InterstitialAd")); // no ADMOB ids
    }
}
