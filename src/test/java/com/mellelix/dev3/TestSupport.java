package com.mellelix.dev3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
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
