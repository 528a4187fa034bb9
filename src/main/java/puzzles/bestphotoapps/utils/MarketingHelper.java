package puzzles.bestphotoapps.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.altarix.princess.puzzles.R;

/**
 * The app's starts: the trial period after the first start, and when to ask for a rating.
 */
public class MarketingHelper {

    private static final String PREFS = "marketing";
    private static final String FIRST_START = "first_start";
    private static final String STARTS = "starts";
    private static final String RATED = "rated";
    private static final String DECLINED = "declined";

    /** How long after the first start the trial lasts: 3 days. */
    private static final long TRIAL_PERIOD_MS = 3L * 24 * 60 * 60 * 1000;

    private final Activity activity;

    public MarketingHelper(Activity activity) {
        this.activity = activity;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Records the time of the app's first start; later calls keep it. source is unused (callers
     * pass null).
     */
    public static void reportRetantion(Activity activity, String source) {
        SharedPreferences prefs = prefs(activity);
        if (!prefs.contains(FIRST_START)) {
            prefs.edit().putLong(FIRST_START, System.currentTimeMillis()).commit();
        }
    }

    /**
     * True only within TRIAL_PERIOD_MS after the recorded first start; false when none is
     * recorded.
     */
    public static boolean isTrialPeriod(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(FIRST_START))
            return false;
        return System.currentTimeMillis() - prefs.getLong(FIRST_START, 0) < TRIAL_PERIOD_MS;
    }

    /** Counts one more start. */
    public void updateRateCondition() {
        SharedPreferences prefs = prefs(activity);
        prefs.edit().putInt(STARTS, prefs.getInt(STARTS, 0) + 1).commit();
    }

    /** True once starts starts were counted, unless the user already rated or declined. */
    public boolean showRate(int starts) {
        SharedPreferences prefs = prefs(activity);
        return prefs.getInt(STARTS, 0) >= starts
                && !prefs.getBoolean(RATED, false)
                && !prefs.getBoolean(DECLINED, false);
    }

    /**
     * Rate opens rateUrlPrefix + packageName and stops asking; Later counts the starts again from
     * zero; Never stops asking.
     */
    public Dialog createRateDialog(String title, final String packageName) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs(activity).edit().putBoolean(RATED, true).commit();
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(activity.getString(R.string.rateUrlPrefix) + packageName));
                        activity.startActivity(intent);
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs(activity).edit().putInt(STARTS, 0).commit();
                    }
                })
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs(activity).edit().putBoolean(DECLINED, true).commit();
                    }
                })
                .create();
    }
}
