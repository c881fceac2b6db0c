/*
 * Checks and requests location permission for an activity. hasLocationPermission is the quick
 * check. requestLocationPermission looks at both coarse and fine permission and, if either is
 * missing, shows a dialog that cannot be cancelled. One button asks the system for both
 * permissions, and the other ends the process.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.mellelix.dev3.R;

public abstract class LocationPermissions {
    /**
     * True only when fine location is granted; coarse location is not looked at here.
     */
    public static boolean hasLocationPermission(Context context){
        return androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(final Activity activity){
        int coarsePermission = androidx.core.content.ContextCompat.checkSelfPermission(activity,
                "android.permission.ACCESS_COARSE_LOCATION");
        int finePermission = androidx.core.content.ContextCompat.checkSelfPermission(activity,
                "android.permission.ACCESS_FINE_LOCATION");
        // The dialog appears if either is not granted; if both are granted, nothing happens.
        if (coarsePermission != PackageManager.PERMISSION_GRANTED ||finePermission != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            // With cancelable set to false, back and outside touches do nothing, so the user must
            // pick one of the two buttons.
            builder.setCancelable(false);
            builder.setTitle(activity.getString(R.string.location_permission_required));
            builder.setMessage(activity.getString(R.string.location_permission_request));
            builder.setInverseBackgroundForced(true);
            builder.setPositiveButton(activity.getString(R.string.understand), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // The system result arrives in the activity's onRequestPermissionsResult with
                    // request code 37528, which that handler must match. This helper does not wait
                    // for the result.
                    androidx.core.app.ActivityCompat.requestPermissions(activity,
                            new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION},
                            37528
                    );
                }
            });

            builder.setNegativeButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Ends the whole process with status 0, not only this activity.
                    System.exit(0);
                }
            });
            builder.create().show();
        }
    }

}
