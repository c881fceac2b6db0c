package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public abstract class LocationPermissions {
    /**
     * True only when the fine-location check returns 0; coarse location is not looked at here.
     */
    public static boolean hasLocationPermission(Context context){
        return androidx.core.content.a_2.a(context, "android.permission.ACCESS_FINE_LOCATION") == 0;
    }

    /**
     * Explains first and asks for the permissions only after the user taps the understand button.
     */
    public static void requestLocationPermission(final Activity activity){
        int permission1 = androidx.core.content.a_2.a(activity,
                "android.permission.ACCESS_COARSE_LOCATION");
        int permission2 = androidx.core.content.a_2.a(activity,
                "android.permission.ACCESS_FINE_LOCATION");
        // The dialog appears if either check is non-zero; if both are 0, nothing happens.
        if (permission1 != 0 ||permission2 != 0) {
            androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(activity);
            builder.d(false);
            builder.m(activity.getString(R.string.location_permission_required));
            builder.h(activity.getString(R.string.location_permission_request));
            builder.g(true);
            builder.k(activity.getString(R.string.understand), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Coarse and fine are requested together in one call.
                    androidx.core.app.b_2.m(activity,
                            new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION},
                            37528
                    );
                }
            });

            builder.i(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Exit ends the whole process, not just this activity.
                    System.exit(0);
                }
            });
            builder.a().show();
        }
    }

}
