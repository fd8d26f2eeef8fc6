/*
 * Wraps Android logging with a shared "PurchaseManager-" tag prefix. Debug lines print only when
 * Constants.DEBUG is set, while warnings and errors always print.
 */
package com.teltario.lib.purchase.utils;

import android.util.Log;

public class LogUtils {

    public static void d(String tag, String msg) {
        if (Constants.DEBUG) {
            Log.d("PurchaseManager-" + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w("PurchaseManager-" + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e("PurchaseManager-" + tag, msg);
    }
}
