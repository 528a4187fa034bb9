/*
 * Keeps one Typeface per asset path in a static, synchronized map, so repeated calls for the same
 * font from any thread return the same object instead of loading the asset again.
 */
package puzzles.bestphotoapps.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from assets, created once per path and then reused.
 */
public class TypefaceManager {

    private static final Map<String, Typeface> cache = new HashMap<>();

    public static synchronized Typeface createFromAsset(AssetManager assets, String path) {
        // On a hit the assets argument is ignored, so a later call with another AssetManager still
        // gets the cached typeface.
        Typeface typeface = cache.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assets, path);
            cache.put(path, typeface);
        }
        return typeface;
    }
}
