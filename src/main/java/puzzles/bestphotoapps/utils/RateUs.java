package puzzles.bestphotoapps.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.ads.UnityAds;

/**
 * Dialogs that ask the user for something.
 */
public class RateUs {

    /**
     * Offers a rewarded video for placementId. Yes shows it through UnityAds.show; the listeners
     * the activity added unlock when it finishes COMPLETED. No leaves things locked.
     */
    public static void showWatchToUnlockDialog(final Activity activity, final String placementId) {
        new AlertDialog.Builder(activity)
                .setMessage("Watch a short video to unlock?")
                .setPositiveButton("Watch", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UnityAds.show(activity, placementId);
                    }
                })
                // no listener: the button just closes the dialog
                .setNegativeButton("No, thanks", null)
                .show();
    }
}
