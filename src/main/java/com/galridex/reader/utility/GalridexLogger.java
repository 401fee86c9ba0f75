/*
 * Thin static wrappers over android.util.Log that pass tag and message through unchanged at debug,
 * info and error level.
 */
package com.galridex.reader.utility;

import android.util.Log;

public class GalridexLogger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
