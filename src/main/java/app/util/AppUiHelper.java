/*
 * Static helpers for the UI: string key constants, a web font setting kept in the app's private
 * shared preferences, bitmap loading in the background through Glide, and a one-button message
 * dialog. The methods keep no state of their own. The font value lives in the preference file
 * named by R.string.sharedpreference.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.guide.data.BitmapCallback;
import com.mellelix.dev3.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public abstract class AppUiHelper {
    /**
     * These keys are public and not final, so assigning one at run time changes what every later
     * reader sees.
     */
    public static String arFilter2k= "AR_FILTER_2K";
    public static String arMax4= "AR_MAX4";
    public static String reach= "REACH";
    public static String pin= "PIN";
    public static String arDistance= "AR_DISTANCE";
    public static String arPanel= "AR_PANEL";
    public static String toPano = "TO_PANO";
    public static String beacon= "BEACON";
    public static String index= "INDEX";
    public static String gps= "GPS";
    public static String subpage="SUBPAGE";
    public static String manualUpdate ="MANUAL_UPDATE";
    public static String autoGuide = "AutoGuide";
    public static String autoAudio = "AutoAudio";
    public static String autoReturn = "AutoReturn";
    public static String autoPlayPicture = "AutoPlayPicture";
    public static String autoVibrate = "AutoVibrate";
    public static String showNumber = "ShowNumber";
    public static String fontSize= "FontSize";
    public static String pageCOrder= "PageCOrder";
    public static String pageCMarks= "PageCMarks";
    public static String pageCSort= "PageCSort";
    public static String passcode = "Passcode";

    public static int getWebFont(Context context){
      // Returns 100 when WEB_FONT has never been stored.
      return   context.getSharedPreferences(context.getString(R.string.sharedpreference), Context.MODE_PRIVATE).getInt("WEB_FONT", 100);
    }
    public static void setWebFont(Context context,int fontSize){
         // commit writes to disk synchronously on the calling thread, and its boolean result is
         // not checked.
         context.getSharedPreferences(context.getString(R.string.sharedpreference), Context.MODE_PRIVATE)
                 .edit()
                 .putInt("WEB_FONT", fontSize).commit();
    }

    public static void loadBitmap(Context context, String path, BitmapCallback callback){
        // Glide loads in the background and calls back later. The callback runs only on success. A
        // failure is only logged, with the package name as the tag, so the caller gets no call in
        // that case.
        Glide.with(context).asBitmap().load(path).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                callback.onBitmap(bitmap);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                Log.d(context.getPackageName(),"error loading bitmap file:"+ errorDrawable);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }
        });
    }

    public static void showMessageDialog(Context context, String message, DialogInterface.OnClickListener onDismiss){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // This is the only button. onDismiss runs when it is clicked and may be null. Closing the
        // dialog any other way, such as with back, does not reach onDismiss.
        builder.setNegativeButton(
                context.getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(onDismiss!=null){
                            onDismiss.onClick(dialog,id);
                        }
                    }
                });

        builder.show();
    }
}
