package puzzles.bestphotoapps.utils;

/**
 * Holds the callbacks of a picture load (see ImageLoader).
 */
public class ImageLoadTask {

    public interface OnCompleteListener {
        void onStartLoad();

        void onBitmapReady(String filePath);

        void onBitmapLoadError(String filePath, boolean isTooBig, String message);
    }
}
