package com.teltario.lib.cv.utils;

import android.util.Log;

import com.teltario.lib.cv.Constants;

public class LogUtils {

    /**
     * Debug and verbose lines print only when Constants.DEBUG is set; info, warnings and errors
     * always print, all under a "ContentVendor-" tag prefix.
     */
    public static void v(String tag, String msg) {
        if (Constants.DEBUG) {
            Log.v("ContentVendor-" + tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (Constants.DEBUG) {
            Log.d("ContentVendor-" + tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i("ContentVendor-" + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w("ContentVendor-" + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e("ContentVendor-" + tag, msg);
    }
}
