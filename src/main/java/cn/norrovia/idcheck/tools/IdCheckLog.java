/*
 * Thin wrappers over android.util.Log that prefix every tag, so the module's lines can be filtered
 * together.
 */
package cn.norrovia.idcheck.tools;

import android.util.Log;

/**
 * The module's log, on Android's log under the module's prefix.
 */
public class IdCheckLog {
    private static final String PREFIX = "IdCheck-";

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }
}
