/*
 * Timer task for the keypad slideshow; each tick posts a SlideshowUpdater to the UI thread, since
 * the timer runs on its own thread.
 */
package com.mellelix.dev3;

import java.util.TimerTask;

import app.guide.data.GuideConfig;

class SlideshowTask extends TimerTask {
    final Keyboard keyboard;
    final GuideConfig config;

    SlideshowTask(Keyboard parent, GuideConfig data) {
        keyboard = parent;
        config = data;
    }

    @Override
    public void run() {
        keyboard.runOnUiThread(new SlideshowUpdater(this));
    }
}
