/*
 * Completion callback: onDone on success, onFailure with an error message.
 */
package app.util;

public interface StatusCallback {
    void onDone();
    void onFailure(String errorMessage);
}
