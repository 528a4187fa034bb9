package puzzles.bestphotoapps.utils;

import android.content.Context;
import android.os.Environment;

import com.wisesharksoftware.util.AssetsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers for the app's photo folder.
 */
public class Utils {

    /**
     * The folder of that name in the app's external pictures dir, created if missing.
     */
    public static String getFolderPath(Context context, String folder) {
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folder);
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * A new file's path in that folder, for example .../PrincessPuzzles/20240131_154501_123.jpg.
     */
    public static String getFullFileName(Context context, String folder, String ext) {
        return getFolderPath(context, folder) + "/" + getDateFileName() + "." + ext;
    }

    /**
     * A name from the current date and time down to the millisecond, so two files saved within a
     * second get different names.
     */
    public static String getDateFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * Copies all bytes of the file to out, and closes both.
     */
    public static void copy(File file, OutputStream out) throws IOException {
        AssetsUtils.copyFileSecurity(new FileInputStream(file), out);
    }
}
