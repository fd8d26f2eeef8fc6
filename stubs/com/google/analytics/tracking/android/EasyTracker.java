/*
 * Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android), which
 * no registry serves. Analytics is an outside service: hits are only written to the log.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static EasyTracker sInstance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void send(Map<String, String> params) {
        Log.d("EasyTracker", "hit " + params);
    }
}
