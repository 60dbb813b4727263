/*
 * Each check compares the running platform's SDK level with one release, so callers can take newer
 * code paths only where those APIs exist.
 */
package com.drabedex.whatstat.cache;

import android.os.Build;

/**
 * Platform version checks for ObjectCache.
 */
public class Utils {
    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }
}
