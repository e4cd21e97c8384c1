/*
 * Thin wrappers over the AssetManager. They turn IOException into a null stream or an empty name
 * list, so callers such as GCConfig.load check the result instead of catching.
 */
package allaza;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the files that ship in the app's assets.
 */
public class GCFileSystem {
    /**
     * One shared empty array returned for every failure, so callers get length 0 rather than null.
     */
    private static final String[] NONE = new String[0];

    /**
     * Returns null when the asset cannot be opened.
     */
    public static InputStream open(Context context, String path) {
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file names in an assets folder ("lang/" or "lang"), or an empty array when there are none.
     */
    public static String[] list(Context context, String dir) {
        try {
            String[] names = context.getAssets().list(dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir);
            return names == null ? NONE : names;
        } catch (IOException e) {
            return NONE;
        }
    }
}
