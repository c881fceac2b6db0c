/*
 * Checks PoiView and StationListAdapter outside any activity. seen() reloads the guide, lays the
 * overlay out at 300 x 400, places the device at a fixed point south of the spots and turns it
 * north. face() builds a view matrix from a rotation vector and CameraPreview's projection, then
 * draws onto a Canvas that records each text and its x. Filter toggles stay on the one PoiView
 * across seen() calls, which the filter test relies on.
 */
package com.mellelix.dev3;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.Matrix;
import android.view.SurfaceView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import app.download.StationListAdapter;
import app.guide.data.SpotData;
import download.CameraPreview;
import download.PoiView;

/** The list's distance and number text; the AR overlay's placement and filters. */
@RunWith(RobolectricTestRunner.class)
public class PageCRulesTest {
    PoiView poi = new PoiView(TestSupport.app());
    List<String> texts = new ArrayList<>();
    Map<String, Float> xs = new HashMap<>();

    void face(float x, float y, float z, float w) { // a rotation vector
        float[] rotation = new float[16], view = new float[16];
        // A 16-element array makes getRotationMatrixFromVector fill a 4 x 4 matrix, the shape
        // Matrix.multiplyMM expects.
        SensorManager.getRotationMatrixFromVector(rotation, new float[]{x, y, z, w});
        float[] projection = new CameraPreview(TestSupport.app(), new SurfaceView(TestSupport.app())).getProjectionMatrix();
        Matrix.multiplyMM(view, 0, projection, 0, rotation, 0);
        poi.updateRotation(view);
        texts.clear();
        // Only drawText is overridden, so texts keeps names and distance labels in draw order and
        // xs keeps each one's last x.
        poi.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                xs.put(text, x);
            }
        });
    }

    List<String> seen() {
        TestSupport.freshGuide();
        poi.layout(0, 0, 300, 400);
        Location here = new Location("gps");
        here.setLatitude(52.3560); // spots 1, 2, 5 within 2 km, 3 and 4 just beyond, all northwards
        here.setLongitude(4.8930);
        poi.updateLocation(here);
        // x and w of sqrt(0.5) form a quarter turn about the device's x axis.
        float h = (float) Math.sqrt(0.5);
        face(h, 0, 0, h); // upright, facing north
        return texts;
    }

    @Test
    public void spotsAppearAtTheirBearingOnlyInFrontOfTheCamera() {
        assertEquals(10, seen().size()); // five names, five distances
        assertTrue(texts.contains("1.2 km"));
        // The overlay is 300 px wide, so the centre is x 150. The other checks measure against it.
        assertTrue(xs.get("Old Church") > 160); // east of north: right of the centre
        assertTrue(xs.get("Royal Palace") < 140); // west of north: left
        assertEquals(150, xs.get("Dam Square"), 5); // nearly due north
        float h = (float) Math.sqrt(0.5);
        face(0, h, h, 0); // facing south
        assertTrue(texts.isEmpty());
    }

    @Test
    public void rangeLimitAndDistanceFilters() {
        seen();
        // Range filter and distance toggled before the second seen(): only the three spots within
        // 2 km are drawn, and no distance labels appear.
        poi.toggleRangeFilter();
        poi.toggleDistance();
        seen();
        assertEquals(Arrays.asList("Flower Market", "Dam Square", "Royal Palace"), texts);
        // With the limit toggled and the range filter off again, four names are drawn and distance
        // labels stay off.
        poi.toggleLimitPois();
        poi.toggleRangeFilter();
        assertEquals(Arrays.asList("Flower Market", "Dam Square", "Royal Palace", "New Church"), seen());
    }

    @Test
    public void listDistanceTextAndNumbers() {
        double[] km = {123.9, 12.34, 0.456, Double.MAX_VALUE};
        // The expected texts: 100 km or more as whole km, 10 to 100 km with one decimal, under 1
        // km in metres, and Double.MAX_VALUE as Unknown.
        String[] shown = {"123km", "12.3km", "456m", "Unknown"};
        List<SpotData> spots = new ArrayList<>();
        for (double d : km) {
            SpotData s = new SpotData();
            // The id 007 is expected to appear as 7, so leading zeros are dropped from the number.
            s.id = "007";
            s.name = "x";
            s.pngFile = "7.png";
            s.distance = d;
            spots.add(s);
        }
        StationListAdapter adapter = new StationListAdapter(TestSupport.app(), spots, true, true, new HashSet());
        for (int i = 0; i < km.length; i++) {
            // A null convertView makes getView inflate a new row for each check.
            assertEquals(shown[i], ((TextView) adapter.getView(i, null, null).findViewById(R.id.distance)).getText().toString());
            assertEquals("7", ((TextView) adapter.getView(i, null, null).findViewById(R.id.number)).getText().toString());
        }
    }
}
