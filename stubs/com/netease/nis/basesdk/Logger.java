package com.netease.nis.basesdk;

import android.util.Log;

/**
 * Replacement for the base SDK's logger, which can't be had here: it writes to android.util.Log.
 */
public class Logger {
    private static final String TAG = "NISSDK";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }
}
