/*
 * Receives messages, each paired with a tag string.
 */
package customtabs.callback;

public interface MessageCallback {
    void onMessageReceived(String tag, String message);
}
