package com.mellelix.dev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Before
    public void setUp() {
        TestSupport.freshGuide();
    }

    @Test
    public void startRestoresBundledGuideAndShowsItsName() {
        assertTrue(new File(TestSupport.guideDir(), "guide.txt").exists());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.textview_site_name);
        assertEquals("Old Town Walk", title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.site_icon).getVisibility());
    }
}
