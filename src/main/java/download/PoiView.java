package download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.download.GeoUtils;
import app.guide.data.GuideConfig;
import app.guide.data.SpotData;
import app.util.ProgressListener;

/**
 * The AR overlay: draws each active spot where it lies in the camera picture, from the device
 * position and the camera's view matrix (projection times rotation). A tapped spot is passed to
 * the listener as its index in GuideConfig.activeSpots.
 */
public class PoiView extends View {
    private static final float RANGE_METRES = 2000f;
    private static final int MAX_POIS = 4;
    private Location location;
    private float[] viewMatrix = new float[16];
    private boolean rangeFilter = false;
    private boolean limitPois = false;
    private boolean showDistance = true;
    private ProgressListener spotSelectListener;
    private int pressedIndex = -1;
    private float density;
    private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PoiView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        circlePaint.setColor(Color.rgb(0, 139, 139));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(2 * density, 0, 0, Color.BLACK);
    }

    public void updateLocation(Location location) {
        this.location = location;
        invalidate();
    }

    public void updateRotation(float[] viewMatrix) {
        this.viewMatrix = viewMatrix;
        invalidate();
    }

    public void toggleRangeFilter() {
        rangeFilter = !rangeFilter;
        invalidate();
    }

    public void toggleLimitPois() {
        limitPois = !limitPois;
        invalidate();
    }

    public void toggleDistance() {
        showDistance = !showDistance;
        invalidate();
    }

    public boolean getRangeFilter() {
        return rangeFilter;
    }

    public boolean getLimitPOIS() {
        return limitPois;
    }

    public boolean getShowDistance() {
        return showDistance;
    }

    public void setSpotSelectListener(ProgressListener listener) {
        spotSelectListener = listener;
    }

    /**
     * The spots the filters let through that lie in front of the camera, nearest first, each as
     * {index in activeSpots, x, y, distance in metres}.
     */
    private List<float[]> visibleSpots() {
        List<float[]> result = new ArrayList<>();
        if (location == null)
            return result;
        // spots carry no height, so the device is put at ground level too
        Location ground = new Location(location);
        ground.setAltitude(0);
        float[] origin = GeoUtils.toEcef(ground);
        List<SpotData> spots = GuideConfig.getInstance().activeSpots;
        List<float[]> candidates = new ArrayList<>();
        for (int i = 0; i < spots.size(); i++) {
            // east, north, up in metres
            float[] local = GeoUtils.toLocalCoords(ground, GeoUtils.toEcef(spots.get(i).location), origin);
            float distance = (float) Math.sqrt(local[0] * local[0] + local[1] * local[1]);
            if (!rangeFilter || distance <= RANGE_METRES)
                candidates.add(new float[]{i, local[0], local[1], local[2], distance});
        }
        Collections.sort(candidates, new Comparator<float[]>() {
            @Override
            public int compare(float[] a, float[] b) {
                return Float.compare(a[4], b[4]);
            }
        });
        if (limitPois && candidates.size() > MAX_POIS)
            candidates = candidates.subList(0, MAX_POIS);
        for (float[] c : candidates) {
            float[] clip = new float[4];
            Matrix.multiplyMV(clip, 0, viewMatrix, 0, new float[]{c[1], c[2], c[3], 1f}, 0);
            // w is the depth in front of the camera; points behind it are not drawn
            if (clip[3] <= 0)
                continue;
            float x = (0.5f + 0.5f * clip[0] / clip[3]) * getWidth();
            float y = (0.5f - 0.5f * clip[1] / clip[3]) * getHeight();
            result.add(new float[]{c[0], x, y, c[4]});
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<SpotData> spots = GuideConfig.getInstance().activeSpots;
        for (float[] p : visibleSpots()) {
            canvas.drawCircle(p[1], p[2], 12 * density, circlePaint);
            canvas.drawText(spots.get((int) p[0]).name, p[1], p[2] - 20 * density, textPaint);
            if (showDistance) {
                String text = p[3] < 1000 ? String.format("%d m", (int) p[3]) : String.format("%.1f km", p[3] / 1000);
                canvas.drawText(text, p[1], p[2] + 32 * density, textPaint);
            }
        }
    }

    /**
     * Only a touch that starts on a spot is taken, so the buttons below stay usable.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressedIndex = -1;
            float nearest = 40 * density;
            for (float[] p : visibleSpots()) {
                float d = (float) Math.hypot(event.getX() - p[1], event.getY() - p[2]);
                if (d < nearest) {
                    nearest = d;
                    pressedIndex = (int) p[0];
                }
            }
            return pressedIndex >= 0;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && pressedIndex >= 0 && spotSelectListener != null) {
            spotSelectListener.onProgress(pressedIndex);
            pressedIndex = -1;
        }
        return true;
    }
}
