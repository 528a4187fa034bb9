package puzzles.bestphotoapps.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.wisesharksoftware.util.AssetsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Copies a picked picture (a content Uri) into a folder as a new file, off the UI thread.
 */
public class ImageLoader {

    private final String folderPath;

    public ImageLoader(String folderPath) {
        this.folderPath = folderPath;
    }

    /**
     * Calls listener.onStartLoad() at once, then, on the UI thread, onBitmapReady(path of the new
     * .jpg file) or onBitmapLoadError when the Uri can't be read or holds no picture. On an error
     * the new file is deleted, and filePath is its (former) path, or null when the Uri couldn't be
     * opened at all.
     */
    public void load(Context context, Uri uri, ImageLoadTask.OnCompleteListener listener) {
        new LoadTask(context.getContentResolver(), uri, listener).execute();
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {
        private final ContentResolver resolver;
        private final Uri uri;
        private final ImageLoadTask.OnCompleteListener listener;

        // The outcome, set in the background and reported in onPostExecute.
        private String filePath;
        private boolean ok;
        private boolean isTooBig;
        private String message;

        LoadTask(ContentResolver resolver, Uri uri, ImageLoadTask.OnCompleteListener listener) {
            this.resolver = resolver;
            this.uri = uri;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            listener.onStartLoad();
        }

        @Override
        protected Void doInBackground(Void... params) {
            File file = new File(folderPath, Utils.getDateFileName() + ".jpg");
            try {
                InputStream in = resolver.openInputStream(uri);
                if (in == null)
                    throw new FileNotFoundException("no stream");
                filePath = file.getPath();
                AssetsUtils.copyFileSecurity(in, new FileOutputStream(file));

                // Only the size is decoded, to check that the file holds a picture.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    ok = true;
                } else {
                    message = "Not a picture: " + uri;
                }
            } catch (OutOfMemoryError e) {
                isTooBig = true;
                message = "Picture too big: " + e;
            } catch (Exception e) {
                message = "Can't load " + uri + ": " + e;
            }
            if (!ok) {
                file.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (ok) {
                listener.onBitmapReady(filePath);
            } else {
                listener.onBitmapLoadError(filePath, isTooBig, message);
            }
        }
    }
}
