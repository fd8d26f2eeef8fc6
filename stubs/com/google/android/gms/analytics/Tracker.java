// Stand-in for Google Analytics v4 Tracker (play-services-analytics): send() logs the hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mParams = new HashMap<>();

    Tracker(String trackingId) {
        mParams.put("&tid", trackingId);
    }

    public void setSampleRate(double rate) {
        mParams.put("&sf", String.valueOf(rate));
    }

    /**
     * Ignored here; the real tracker then attaches the advertising id to its hits.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        mParams.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(mParams);
        all.putAll(hit);
        Log.d("Tracker", "hit " + all);
    }
}
