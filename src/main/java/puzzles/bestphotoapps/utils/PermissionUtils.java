package puzzles.bestphotoapps.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions: run an action at once when it is allowed, else ask, and sort out the
 * answer in the activity's onRequestPermissionsResult.
 */
public class PermissionUtils {

    /**
     * Runs onGranted now when every permission is already granted, otherwise requests them with
     * requestCode (the answer comes to the activity's onRequestPermissionsResult).
     */
    public static void askPermission(Activity activity, String[] permissions, int requestCode, Runnable onGranted) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        onGranted.run();
    }

    /**
     * Does nothing unless isThisRequest. Then runs onGranted when all were granted, else onDenied
     * if one is given. An empty result (a cancelled request) counts as denied.
     */
    public static void onRequestPermissionsResult(boolean isThisRequest, int[] grantResults,
                                                  Runnable onGranted, Runnable onDenied) {
        if (!isThisRequest)
            return;

        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                granted = false;
        }

        if (granted)
            onGranted.run();
        else if (onDenied != null)
            onDenied.run();
    }
}
