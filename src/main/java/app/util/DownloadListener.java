package app.util;

/**
 * Told by DownloadQueue when a task has finished, whether it succeeded or failed.
 */
public interface DownloadListener {
    void onComplete(DownloadTask task);
}
