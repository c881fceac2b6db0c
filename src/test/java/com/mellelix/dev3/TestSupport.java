package com.mellelix.dev3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.guide.data.GuideConfig;

/** Shared steps of the tests: the guide folder, the singleton guide and the paused main looper. */
public final class TestSupport {
    private TestSupport() {}

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The folder MelleLixApp restores the bundled guide into and every screen reads from. */
    public static File guideDir() {
        return app().getExternalFilesDir(app().getString(R.string.local_dir));
    }

    /** Rereads the guide file, as a new process would (GuideConfig is a static singleton). */
    public static GuideConfig freshGuide() {
        return GuideConfig.resetInstance();
    }

    /** Clicks the home screen's button and starts the page from the intent it sends. */
    public static <T extends Activity> T openFromHome(int homeButton, Class<T> page) {
        return startFromHome(homeButton, page).get();
    }

    public static <T extends Activity> ActivityController<T> startFromHome(int homeButton, Class<T> page) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(homeButton).performClick();
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Assert.assertEquals(page.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup();
    }

    /** Records the URLs WebViews load, and the last WebView that loaded one. */
    @Implements(WebView.class)
    public static class WebViewLog extends ShadowWebView {
        public static final List<String> urls = new ArrayList<>();
        static WebView lastView;
        @RealObject WebView view;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            urls.add(url);
            lastView = view;
        }

        /** Whether the last WebView that loaded a URL shows on the screen, over all else. */
        public static boolean lastShown() {
            ViewGroup parent = (ViewGroup) lastView.getParent();
            return lastView.isShown() && parent.getChildAt(parent.getChildCount() - 1) == lastView;
        }

        public static String last() {
            return urls.get(urls.size() - 1);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }
}
