/*
 * Routes the SDK's messages to android.util.Log under one shared tag, or a caller-given tag. Both
 * levels check the static showLog flag, which is false until something sets it.
 */
package com.mirotro.sdk.android;

import android.util.Log;

/**
 * The SDK's log, printed only when the game's config turns ShowLog on.
 */
public class MirotroLog {
    private static final String TAG = "[MirotroSDK]";

    public static boolean showLog = false;

    public static void logSeparator() {
        logD("--------------------------------");
    }

    public static void logD(String msg) {
        logD(msg, TAG);
    }

    public static void logD(String msg, String tag) {
        if (showLog) {
            Log.d(tag, msg);
        }
    }

    public static void logE(String msg) {
        if (showLog) {
            Log.e(TAG, msg);
        }
    }
}
