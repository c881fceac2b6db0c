/*
 * Opens PageD from the home screen's enterprise button under Robolectric and checks its header,
 * its two-tab reference bar, the reference list and the row of link images. It checks which tab is
 * selected, each row's title and the URL each click hands to the recorded web view. Each test
 * starts from a fresh guide and an empty URL log, so the log's last entry always comes from this
 * test.
 */
package com.mellelix.dev3;

import static org.junit.Assert.*;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.*;

import com.mellelix.dev3.util.StateTabText;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.WebViewLog.class)
public class PageDTest {
    @Before
    public void setUp() {
        TestSupport.freshGuide();
        TestSupport.WebViewLog.urls.clear();
    }

    /** A row's title, once its icon has loaded. */
    private static String row(ListView list, int i) throws InterruptedException {
        // A null convertView makes the adapter build a new row, so no recycled view can carry an
        // earlier row's icon or title into this read.
        View row = list.getAdapter().getView(i, null, list);
        ImageView icon = row.findViewById(R.id.icon);
        // Polls for up to 10000 ms. A timeout fails the test rather than reading a row whose icon
        // is still missing.
        assertTrue(TestSupport.waitFor(10000, () -> icon.getDrawable() != null));
        return ((TextView) row.findViewById(R.id.label)).getText().toString();
    }

    @Test
    public void tabsListReferencesAndLinksLoad() throws Exception {
        PageD page = TestSupport.openFromHome(R.id.enterprise_button, PageD.class);
        assertEquals("Links", ((TextView) page.findViewById(R.id.txt_header_title)).getText().toString());
        LinearLayout bar = page.findViewById(R.id.linlay_ref_tab_bar);
        assertEquals(2, bar.getChildCount());
        StateTabText sights = (StateTabText) bar.getChildAt(0), links = (StateTabText) bar.getChildAt(1);
        assertTrue(sights.isSelected());
        ListView list = page.findViewById(R.id.listViewRef);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Rijksmuseum", row(list, 0)); // museum.png
        assertEquals("Canal tour", row(list, 1)); // web

        // Selecting the second tab refills the same list. Idling the looper lets that refill run
        // before the rows are read again.
        links.performClick();
        TestSupport.idle();
        assertTrue(links.isSelected() && !sights.isSelected());
        assertEquals("City film", row(list, 0)); // youtube
        assertEquals("Visitor centre", row(list, 1));

        // Clicks position 1 (id 1) without a row view, as a tap on the second row would.
        list.performItemClick(null, 1, 1);
        assertEquals("web", TestSupport.WebViewLog.last());
        assertTrue(TestSupport.WebViewLog.lastShown());

        // BUTTOND has two links: link_d1_0/1.png and link_d2_0/1.png, normal and pressed
        ImageView link0 = page.findViewById(R.id.tabImage0);
        StateListDrawable states = (StateListDrawable) link0.getBackground();
        assertEquals(2, states.getStateCount());
        assertNotNull(states.getStateDrawable(0));
        assertNotNull(states.getStateDrawable(1));
        // The third link image gets no listener because the entry has only two links.
        assertFalse(page.findViewById(R.id.tabImage2).hasOnClickListeners());
        link0.performClick();
        assertEquals("https://example.org/visitor-centre", TestSupport.WebViewLog.last());
        assertTrue(TestSupport.WebViewLog.lastShown());
        page.findViewById(R.id.tabImage1).performClick();
        assertEquals("https://example.org/transport", TestSupport.WebViewLog.last());

        // The header's back image closes the page, which is why the activity ends up finishing.
        page.findViewById(R.id.img_header_back).performClick();
        TestSupport.idle();
        assertTrue(page.isFinishing());
    }
}
