/*
 * Static helpers that write to the Android log under one fixed tag: log writes at verbose level,
 * and error and warning write at their matching levels.
 */
package com.zensadex.wifire.core;

import android.util.Log;

public abstract class WiFireLogger {
    private static final String TAG = "WiFire";
    public static void debug(String tag, String message) {
    }

    public static void log(String message) {
        Log.v(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }
}
