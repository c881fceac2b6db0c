/*
 * Checks the server for a newer guide manifest and steers the user through the update.
 * doInBackground fetches the manifest text off the main thread, and onPostExecute passes it to
 * handleResponse. That method shows a toast on an error or empty reply; otherwise it wraps the
 * text in a PageDownloader, compares versions and checks the stored passcode. A matching passcode,
 * or one typed into showPasswordPrompt, leads to handleVersion, which shows the progress dialog
 * and after a short delay offers the update, a download, or an up-to-date toast. The remember
 * choice and the passcode persist in shared preferences between runs.
 */
package com.mellelix.dev3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.download.AlertHelper;
import app.download.PageDownloader;

import app.guide.data.GuideConfig;

import app.util.AppUiHelper;

public class VersionCheckTask extends AsyncTask {
    Context context;
    AlertHelper alertHelper;
    Dialog progressDialog;
    TextView statusView;
    MainActivity.NoticeDialog choiceDialog;
    /**
     * When true, the check goes on even if the version is not newer or the user chose not to be
     * asked, and handleVersion shows the update alert where it would otherwise show the up-to-date
     * toast.
     */
    boolean forced;
    /**
     * Folder name passed on to each PageDownloader built from the reply.
     */
    String source;
    /**
     * Set while fetchServerText runs; a call made while it is set returns "ServerBusy" without
     * connecting.
     */
    public boolean busy = false;
    final String dontShowAgainKey = "dont_show_again";

    public VersionCheckTask(Context context, String folderName, AlertHelper alertHelper, Dialog progressDialog, TextView statusView, boolean forced, MainActivity.NoticeDialog noticeDialog) {
        this.context = context;
        source = folderName;
        this.alertHelper = alertHelper;
        this.progressDialog = progressDialog;
        this.statusView = statusView;
        this.forced = forced;
        choiceDialog = noticeDialog;
    }

    /**
     * The try covers only showing the dialog and posting the runnable. The code in run executes
     * 300 ms later on the looper of the thread calling this method, which is where the Handler is
     * created.
     */
    private void handleVersion(final PageDownloader page) {
        try {
            progressDialog.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    page.setProgressView(alertHelper, statusView);
                    // Order of cases: an available update wins. Otherwise a full download first
                    // rewrites the manifest and shows the notice; then an incomplete guide asks
                    // for a download, a forced check repeats the update alert, and only the
                    // remaining case cancels the dialog with a toast.
                    if (page.isUpdateAvailable()) {
                        alertHelper.show(
                                context.getString(R.string.updateAvailable),
                                context.getString(R.string.updateGuideWarning),
                                page.getLink(),
                                context.getString(R.string.cancelText),
                                View.GONE
                        );
                        // Called after the alert is shown, using the progress view set at the
                        // start of run.
                        page.prepare();
                    } else {
                        if ( page.needsFullDownload() ) {
                            page.writeManifest();
                            // Reset after writeManifest, so the getInstance call that reads
                            // updateNote is made after the write.
                            GuideConfig.resetInstance();
                            choiceDialog.setNoticeText(GuideConfig.getInstance().updateNote);
                            // The notice dialog may still be open from an earlier check, in which
                            // case show is skipped.
                            if ( ! choiceDialog.isShowing() ) {
                                choiceDialog.show();
                            }
                        }
                        if ( page.isIncomplete() ) {
                            // Passes a download label and VISIBLE, where the update alerts pass
                            // the cancel label and GONE.
                            alertHelper.show(
                                    context.getString(R.string.incompleteGuide),
                                    context.getString(R.string.downloadThis),
                                    page.getLink(),
                                    context.getString(R.string.downloadButtonInText),
                                    View.VISIBLE
                            );
                        } else if ( forced ) {
                            alertHelper.show(
                                    context.getString(R.string.updateAvailable),
                                    context.getString(R.string.updateGuideWarning),
                                    page.getLink(),
                                    context.getString(R.string.cancelText),
                                    View.GONE
                            );
                            page.prepare();
                        } else {
                            progressDialog.cancel();
                            Toast msgToast = Toast.makeText(context, context.getString(R.string.appUpToDate), Toast.LENGTH_LONG);
                            msgToast.show();
                        }
                    }
                }
            }, 300);
        } catch (Exception e) {
            Log.i("aeee", "try catch");
        }
    }

    /**
     * Builds a dialog with a text field and a remember checkbox preloaded from preferences. OK
     * compares the typed text with the manifest's message and runs handleVersion on a match, or
     * shows a wrong-password message otherwise. Both buttons save the checkbox, and when it is
     * checked they also save the typed text as the passcode, even a wrong one. A later
     * handleResponse with that mismatching passcode and remember set then returns quietly unless
     * forced.
     */
    private void showPasswordPrompt(final PageDownloader page, final SharedPreferences pref) {

        final EditText input = new EditText(context);
        input.setRawInputType(InputType.TYPE_CLASS_TEXT);

        final CheckBox dontShowAgain = new CheckBox(context);
        dontShowAgain.setText(context.getString(R.string.dontAskAgain));
        boolean rememberYourChoice = pref.getBoolean(dontShowAgainKey, false);
        dontShowAgain.setChecked(rememberYourChoice);

        // to wrap controls vertically and make them all show
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // One params object, with 30 px left and top margins, serves both controls.
        params.setMargins(30, 30, 10, 10);
        input.setLayoutParams(params);
        dontShowAgain.setLayoutParams(params);

        layout.addView(input);
        layout.addView(dontShowAgain);

        AlertDialog.Builder passwordPrompt = new AlertDialog.Builder(context);
        passwordPrompt.setMessage(context.getString(R.string.enterAdminPassword));
        passwordPrompt.setView(layout);
        passwordPrompt.setPositiveButton(context.getString(R.string.okText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                String value = input.getText().toString();
                if ( value.equals(page.getMessage()) ) {
                    handleVersion(page);
                } else {
                    AppUiHelper.showMessageDialog(context, context.getString(R.string.passwordWrong), null);
                }
                pref.edit().putBoolean(dontShowAgainKey, dontShowAgain.isChecked()).apply();
                if (dontShowAgain.isChecked()) {
                    pref.edit().putString(AppUiHelper.passcode, value).apply();
                }
            }
        });
        passwordPrompt.setNegativeButton(context.getString(R.string.cancelText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pref.edit().putBoolean(dontShowAgainKey, dontShowAgain.isChecked()).apply();
                if (dontShowAgain.isChecked()) {
                    String value = input.getText().toString();
                    pref.edit().putString(AppUiHelper.passcode, value).apply();
                }
            }
        });
        passwordPrompt.show();
    }

    protected String fetchServerText(String... urls) {
        // A second call made while one is in progress gets "ServerBusy" and opens no connection.
        if ( busy ) return "ServerBusy";
        busy = true;
        // Stays empty when an exception is caught or the reply contains markup; handleResponse
        // reads empty as no connection.
        String reply = "";

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.getActiveNetworkInfo();

        HttpURLConnection connection = null;
        try {
            // The address is the host, the locale and the manifest name joined by slashes; host
            // "h", locale "en" and name "m" give "h/en/m".
            URL url = new URL(context.getString(R.string.serverHost) + "/" + MelleLixApp.workingLocale + "/" + context.getString(R.string.manifestName));
            connection = (HttpURLConnection) url.openConnection();
            // Any status other than 200 yields "ServerError", which handleResponse turns into a
            // server error toast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i(context.getPackageName(), "ServerError");
                reply = "ServerError";
            } else {
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String lineOfMessage = "";
                // Rebuilds the text line by line with a newline after each, so the lines "a" and
                // "b" become "a\nb\n".
                while ((lineOfMessage = bufferedReader.readLine()) != null) {
                    if ( lineOfMessage.indexOf("<") != -1 ) {  // a reply containing markup is discarded
                        reply = "";
                        break;
                    }

                    reply = reply + lineOfMessage + "\n";
                }
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.i("aeee", "NO Network");
        } finally {
            // Runs on success and on failure, so the connection is closed and busy is cleared
            // either way.
            if (connection != null) {
                connection.disconnect();
            }
            busy = false;
        }
        return reply;
    }

    /**
     * Runs on the main thread through onPostExecute. Two sentinel strings each pick a toast; any
     * other text is taken as manifest text.
     */
    protected void handleResponse(String result) {
        super.onPostExecute(result);

        if (result.equals("ServerError")) {
            Toast msgToast = Toast.makeText(context, context.getString(R.string.serverError), Toast.LENGTH_SHORT);
            msgToast.show();
        } else if (result.equals("")) {
            Toast msgToast = Toast.makeText(context, context.getString(R.string.noInternetWiFiMessage), Toast.LENGTH_SHORT);
            msgToast.show();
        } else {
            // Parse result into page descriptor
            PageDownloader page = new PageDownloader(context, result, source);

            String receivedVersion = page.getUpdatedAt();
            String currentVersion = GuideConfig.getInstance().version;
            // Versions compare as strings, character by character. With current "1.2", a received
            // "1.2" or "1.1" ends here unless forced, while "1.3" goes on.
            if ((receivedVersion.compareTo(currentVersion) <= 0) && !forced) {
                return;
            }
            // The manifest's message serves as the password; a stored passcode equal to it skips
            // the prompt.
            final String password = page.getMessage();
            SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.shared_settings), 0);
            final String storedPassword = pref.getString(AppUiHelper.passcode, "");
            boolean rememberYourChoice = pref.getBoolean(dontShowAgainKey, false);
            if ( ! storedPassword.equals(password) ) {
                // With the remember box set and a stored passcode that doesn't match, the check
                // ends quietly; a forced check still prompts.
                if ( rememberYourChoice && ! forced ) {
                    return;
                }
                showPasswordPrompt(page, pref);
            } else {
                handleVersion(page);
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] urls) {
        // Runs on the worker thread; fetchServerText builds the URL from resources.
        return fetchServerText();
    }

    @Override
    protected void onPostExecute(Object result) {
        // Casts back to the String that doInBackground returned.
        handleResponse((String)result);
    }

}
