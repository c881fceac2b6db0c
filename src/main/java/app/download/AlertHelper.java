package app.download;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Fills the loading dialog's title, message, extra line and button, and shows it. The button's
 * label tells MainActivity's click listener what to do.
 */
public class AlertHelper {
    private Dialog dialog;
    private TextView message;
    private TextView title;
    private TextView extra;
    private Button button;

    public AlertHelper(Dialog dialog, TextView message, TextView title, TextView extra, Button button) {
        this.dialog = dialog;
        this.message = message;
        this.title = title;
        this.extra = extra;
        this.button = button;
    }

    /**
     * extraVisibility is a View visibility (View.VISIBLE, View.GONE) for the extra line.
     */
    public void show(String titleText, String messageText, String extraText, String buttonLabel, int extraVisibility) {
        title.setText(titleText);
        message.setText(messageText);
        extra.setText(extraText);
        extra.setVisibility(extraVisibility);
        button.setText(buttonLabel);
        dialog.show();
    }

    /**
     * Hides only the extra line; the dialog stays up and its button keeps working.
     */
    public void hide() {
        extra.setVisibility(View.GONE);
    }
}
