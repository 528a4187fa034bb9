package puzzles.bestphotoapps.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Boolean flags kept in the default SharedPreferences, the same store the activities use for
 * their unlock flags.
 */
public class Settings {

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}
