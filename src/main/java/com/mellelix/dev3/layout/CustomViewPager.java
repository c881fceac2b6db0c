/*
 * A ViewPager that turns its own pages: startFlipping posts one self-repeating runnable on the
 * main looper that steps to the next page every flipInterval ms and wraps by modulo, until
 * stopFlipping removes it.
 */
package com.mellelix.dev3.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that, while flipping, moves to the next page every flip interval and wraps from
 * the last page to the first.
 */
public class CustomViewPager extends ViewPager {
    private Handler handler = new Handler(Looper.getMainLooper());
    private long flipInterval = 3000;
    private boolean flipping = false;

    private Runnable flipRunnable = new Runnable() {
        @Override
        public void run() {
            // The non-empty adapter check keeps the modulo from dividing by zero, and the runnable
            // reposts itself either way, so flipping carries on once pages arrive; with 3 pages,
            // page 2 moves to (2 + 1) % 3 = 0.
            if (getAdapter() != null && getAdapter().getCount() > 0)
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
            handler.postDelayed(this, flipInterval);
        }
    };

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startFlipping() {
        // Removing any pending post first stops repeated starts from queuing a second chain of
        // flips.
        handler.removeCallbacks(flipRunnable);
        flipping = true;
        handler.postDelayed(flipRunnable, flipInterval);
    }

    public void stopFlipping() {
        flipping = false;
        handler.removeCallbacks(flipRunnable);
    }

    public boolean isFlipping() {
        return flipping;
    }

    /**
     * A new interval applies from the next post; a flip already queued keeps its old delay.
     */
    public void setFlipInterval(long ms) {
        flipInterval = ms;
    }
}
