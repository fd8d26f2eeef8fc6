package com.teltario.lite.facebook.util;

import android.util.Log;

/** Log lines of the Facebook module; a message with arguments is a String.format pattern. */
public class LogUtils {
    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, args.length == 0 ? msg : String.format(msg, args));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
