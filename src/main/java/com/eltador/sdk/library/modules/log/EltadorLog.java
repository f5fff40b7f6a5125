/*
 * Keeps no state and adds no filtering or formatting, so whatever android.util.Log shows or drops
 * for a tag holds here too. Only debug, warning and error levels are offered.
 */
package com.eltador.sdk.library.modules.log;

import android.util.Log;

/**
 * The SDK's logging module: each call goes to android.util.Log at the same level.
 */
public class EltadorLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
