package puzzles.bestphotoapps.utils;

import android.util.Log;

/**
 * Logs a caught failure with the place where it happened.
 */
public class ExceptionHandler {

    private static final String TAG = "ExceptionHandler";

    public ExceptionHandler(Throwable throwable, String where) {
        Log.e(TAG, "Exception in " + where, throwable);
    }
}
