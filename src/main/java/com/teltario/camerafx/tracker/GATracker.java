/*
 * Sends Google Analytics event and timing hits to two properties each: a general one, and a second
 * one picked by the UserNonAsus flag. Three static flags are computed once at class load: whether
 * the build type is "user", whether AnalyticsSettings returned its fallback marker, and whether
 * both GeoInfo checks are false, which alone enables sending. The getters create a new tracker on
 * every call and set dispatch and sampling: user builds batch hits daily at a 10% sample, and
 * other builds every 30 seconds at 100%.
 */
package com.teltario.camerafx.tracker;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teltario.collage.util.GeoInfo;

public class GATracker {
    private static Tracker mTracker_user = null;
    private static Tracker mTracker_asus = null;
    private static Tracker mTracker_nonasus = null;
    private static Tracker mTracker_userdebug = null;
    private static Tracker mTracker_nonasusdebug = null;
    private static final String ProPropertyId_user = "UA-XXXXXXXX-2";
    private static final String ProPropertyId_asus = "UA-XXXXXXXX-3";
    private static final String ProPropertyId_nonasus = "UA-XXXXXXXX-4";
    private static final String ProPropertyId_userdebug = "UA-XXXXXXXX-5";
    private static final String ProPropertyId_nonasusdebug = "UA-XXXXXXXX-6";

    /**
     * Evaluated once when the class loads, so later changes to the build, setting or region are
     * not seen.
     */
    public static boolean UserTracker = Build.TYPE.equals("user");
    /**
     * AnalyticsSettings.get maps null to an empty string, so equals here cannot throw.
     */
    public static boolean UserNonAsus = AnalyticsSettings.get("ASUS_ANALYTICS").equals("NONE_ASUS_DEVICE");
    public static boolean isEnable = !GeoInfo.isCNSku()&&!GeoInfo.isCTA();

    /**
     * Builds a fresh tracker on each call and overwrites the static field. setLocalDispatchPeriod
     * acts on the shared GoogleAnalytics instance, so each call also resets dispatch timing for
     * every tracker: 86400 seconds is once a day, 30 seconds is near real time. A sample rate of
     * 10 keeps about one client in ten.
     */
    private static Tracker getTrackerInstance(Context context) {
        if(UserTracker) {
            mTracker_user = GoogleAnalytics.getInstance(context).newTracker(ProPropertyId_user);
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(86400);
            mTracker_user.setSampleRate(10);
            mTracker_user.enableAdvertisingIdCollection(true);
            return mTracker_user;
        }
        else {
            mTracker_userdebug = GoogleAnalytics.getInstance(context).newTracker(ProPropertyId_userdebug);
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(30);
            mTracker_userdebug.setSampleRate(100);
            mTracker_userdebug.enableAdvertisingIdCollection(true);
            return mTracker_userdebug;
        }
    }

    /**
     * On non-user builds this returns the general debug tracker, so a hit sent through both paths
     * reaches that property twice.
     */
    private static Tracker getAsusTrackerInstance(Context context) {
        if(UserTracker) {
            mTracker_asus = GoogleAnalytics.getInstance(context).newTracker(ProPropertyId_asus);
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(86400);
            mTracker_asus.setSampleRate(10);
            mTracker_asus.enableAdvertisingIdCollection(true);
            return mTracker_asus;
        }
        else {
            return getTrackerInstance(context);
        }
    }

    private static Tracker getNonAsusTrackerInstance(Context context) {
        if(UserTracker) {
            mTracker_nonasus = GoogleAnalytics.getInstance(context).newTracker(ProPropertyId_nonasus);
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(86400);
            mTracker_nonasus.setSampleRate(10);
            mTracker_nonasus.enableAdvertisingIdCollection(true);
            return mTracker_nonasus;
        }
        else {
            mTracker_nonasusdebug = GoogleAnalytics.getInstance(context).newTracker(ProPropertyId_nonasusdebug);
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(30);
            mTracker_nonasusdebug.setSampleRate(100);
            mTracker_nonasusdebug.enableAdvertisingIdCollection(true);
            return mTracker_nonasusdebug;
        }
    }

    public static void sendEvents(Context context,String category,String action,String label,Long value) {
        if(isEnable) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            // setValue takes a primitive long, and unboxing a null Long would throw, so the value
            // is set only when present.
            if (value == null) {
                builder.setCategory(category)
                        .setAction(action)
                        .setLabel(label);
            } else {
                builder.setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value);
            }
            // build() is called once per tracker, so each send gets its own hit map from the same
            // builder.
            Tracker tracker = null;
            tracker = getTrackerInstance(context);
            if (tracker != null) {
                tracker.send(builder.build());
            }
            tracker = null;
            if(UserNonAsus) {
                tracker = getNonAsusTrackerInstance(context);
            }
            else{
                tracker = getAsusTrackerInstance(context);
            }
            if(tracker != null){
                tracker.send(builder.build());
            }
            Log.d("AsusGATracker", "sendEvents: " + category + ", " + action + ", " + label + ", " + value);
        }else {
            Log.d("AsusGATracker", "Inspire is false");
        }
    }
    /**
     * Follows the same two-tracker flow as sendEvents; value is the timing, which Google Analytics
     * reads as milliseconds.
     */
    public static void sendTimingEvents(Context context,String category,long value,String name,String label) {
        if(isEnable) {
            HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder()
                    .setCategory(category)
                    .setValue(value)
                    .setVariable(name)
                    .setLabel(label);
            Tracker tracker = null;
            tracker = getTrackerInstance(context);
            if (tracker != null) {
                tracker.send(builder.build());
            }
            tracker = null;
            if(UserNonAsus) {
                tracker = getNonAsusTrackerInstance(context);
            }
            else{
                tracker = getAsusTrackerInstance(context);
            }
            if(tracker != null){
                tracker.send(builder.build());
            }
            Log.d("AsusGATracker", "sendTimingEvents: " + category + ", " + value + ", " + name + ", " + label);
        }else {
            Log.d("AsusGATracker", "Inspire is false");
        }
    }


    /**
     * Clears only the user-build tracker reference; the other static trackers and the shared
     * dispatch settings stay as they are.
     */
    public static void Destory() {
        if (mTracker_user != null) {
            mTracker_user = null;
        }
    }
}
