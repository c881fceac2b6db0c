/*
 * Advances the keypad slideshow on the UI thread. It moves slideIndex to the selected spot's next
 * picture, wrapping after the last, and cross-fades that picture into posterImage through Glide.
 */
package com.mellelix.dev3;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

class SlideshowUpdater implements Runnable {
    final SlideshowTask task;

    SlideshowUpdater(SlideshowTask slideshowTask) {
        task = slideshowTask;
    }

    @Override
    public void run() {
        // Ticks do nothing when no spot is selected or no base context is set.
        if (task.keyboard.getBaseContext() != null && task.keyboard.selectedIndex != -1) {
            // With three pictures the index goes 0, 1, 2, then back to 0; with one picture it
            // stays 0.
            if (task.keyboard.slideIndex < task.config.allSpots.get(task.keyboard.selectedIndex).picNames.size() - 1) {
                task.keyboard.slideIndex++;
            } else {
                task.keyboard.slideIndex = 0;
            }
            Glide.with(task.keyboard)
                    .load(
                            task.keyboard.fileStorage.fileFor(
                                    task.config.allSpots.get(task.keyboard.selectedIndex).picNames.get(task.keyboard.slideIndex)))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(task.keyboard.posterImage);
        }
    }
}
