/*
 * On startup the application stores its context in a static field, clears Glide's disk cache on a
 * background thread, and copies the working locale's bundled asset folder into an app-specific
 * external files folder. restoreBundledResources picks the working locale from a comma-separated
 * resource list. It skips the copy when the saved locale matches and the cache file exists;
 * otherwise it deletes the folder's plain files before copying. workingLocale is set before any
 * early return, so it holds the chosen locale even when copying is skipped or storage is missing.
 * createStateListDrawable builds a pressed/unpressed drawable from downloaded files.
 */
package com.mellelix.dev3;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.util.StateSet;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import app.download.PageDownloader;

public class MelleLixApp extends Application {
    private static Context appContext;
    /**
     * Holds the locale chosen by the last restoreBundledResources call; null before the first
     * call.
     */
    public static String workingLocale;

    // Copies the bundled assets of the working locale into the external files folder
    public static void restoreBundledResources(Context context, boolean forceRestore) {
        // Format available locales
        String[] availableLocales = context.getString(R.string.availableLocales).split(",");
        // Trimming lets entries written as "en, de_DE" compare cleanly.
        for (int i = 0; i < availableLocales.length; i++) {
            availableLocales[i] = availableLocales[i].trim();
        }

        Locale appLocale = MelleLixApp.getLocale(context);
        String appLocaleLanguage = appLocale.getLanguage();
        String appLocaleFull = appLocaleLanguage + "_" + appLocale.getCountry();

        // set working locale
        workingLocale = availableLocales[0];
        // The first listed locale is the fallback. Two-letter entries match the language alone,
        // longer ones the full language_COUNTRY, and the first match in list order wins. For
        // example, a device in de_AT matches "de" but not "de_DE".
        for (String locale : availableLocales) {
            if (locale.length() == 2) {
                if (appLocaleLanguage.equals(locale)) {
                    workingLocale = locale;
                    break;
                }
            } else {
                if (appLocaleFull.equals(locale)) {
                    workingLocale = locale;
                    break;
                }
            }
        }

        // init resources
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.sharedPreferencesKey), Context.MODE_PRIVATE);
        File external = context.getExternalFilesDir(context.getString(R.string.DIR_KEY_HOME));
        // Without external storage there is no folder to restore into.
        if (external == null) return;
        File cacheFile = new File(external, context.getString(R.string.TXT_HTML_CACHE_FILE_NAME));

        // Copying is skipped only if not forced, the saved locale equals the chosen one, and the
        // folder and cache file both exist. A locale change or a missing cache file leads to a
        // full restore.
        if (!forceRestore && (preferences.getString("WORKING_LOCALE", "").equals(workingLocale)) && external.exists() && cacheFile.exists()) {
            Log.d(context.getPackageName(), "Skipping restoring bundled resources.");
            return;
        } else {
            Log.d(context.getPackageName(), "Restoring bundled resources.");
        }

        // delete resources
        for (File file : external.listFiles()) {
            // Only plain files are removed, so subdirectories survive; failed deletes are ignored.
            if (!file.isDirectory()) {
                file.delete();
            }
        }

        // These files need to be restored
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            // If listing fails, files stays null, nothing is copied and copied stays true.
            files = assetManager.list(workingLocale);
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }

        boolean copied = true;
        if (files != null) {
            for (String filename : files) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(workingLocale + "/" + filename);
                    File outFile = new File(external, filename);
                    out = new FileOutputStream(outFile);
                    copyStream(in, out);
                } catch(IOException e) {
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                    // A failed file doesn't stop the loop, but the locale is not saved, so the
                    // next start restores again.
                    copied = false;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ex) {}
                    }
                    // Close errors are ignored so the loop goes on with the next file.
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException ex) {}
                    }
                }
            }
        }

        // save working locale, once every file has been copied, so a failed copy is tried again
        if (copied)
            preferences.edit().putString("WORKING_LOCALE", workingLocale).apply();
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Only the bytes actually read are written, e.g. a 2500-byte file is copied as 1024, 1024
        // and 452 bytes until read returns -1.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return MelleLixApp.appContext;
    }

    public static Locale getLocale(Context context) {
        Locale locale;
        // API 24 and later expose a locale list whose first entry is the primary one; older
        // releases use the single deprecated field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }

    public static StateListDrawable createStateListDrawable(PageDownloader downloader, String[] drawableResources) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        // Index 0 is the normal image and index 1 the pressed one, so the array needs at least two
        // entries.
        Drawable notPressed = Drawable.createFromPath(downloader.fileFor(drawableResources[0]).toString());
        Drawable pressed = Drawable.createFromPath(downloader.fileFor(drawableResources[1]).toString());

        // A StateListDrawable uses the first matching state, so the wildcard must come after the
        // pressed state or it would always win.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        stateListDrawable.addState(StateSet.WILD_CARD, notPressed);

        return stateListDrawable;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because the restore call below is passed this static context.
        MelleLixApp.appContext = this;

        // Clear the glide cache on a background thread
        new Thread(new Runnable(){
            @Override
            public void run() {
                Glide.get(MelleLixApp.this.getApplicationContext()).clearDiskCache();
                Log.d(MelleLixApp.this.getPackageName(), "Cleared glide cache");
            }
        }).start();

        // Runs synchronously during startup, so a needed restore delays launch until all assets
        // are copied.
        MelleLixApp.restoreBundledResources(MelleLixApp.appContext, false);
    }
}
