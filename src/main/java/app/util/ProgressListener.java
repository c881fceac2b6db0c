/*
 * Callback that receives progress as a single int, named current.
 */
package app.util;

public interface ProgressListener {
    void onProgress(int current);
}
