/*
 * Sends screen views and events to Google Analytics, choosing trackers by build type and by
 * whether the device defines the vendor analytics setting. The static flags are computed once when
 * the class loads. Each getter creates a fresh tracker through GoogleAnalytics.newTracker on every
 * call and stores it in its static field. sendView and sendEvents run only when isEnable holds and
 * GeoInfo.isCNDevice is false, while sendStickerStoreEvents requires isCNDevice to be true.
 */
package com.teltario.collage.ga;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.teltario.collage.util.GeoInfo;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Send event & view to Google Analytics.
 */
public class AsusTracker {
    private static Tracker mTracker_user = null;
    private static Tracker mTracker_asus = null;
    private static Tracker mTracker_nonasus = null;
    private static Tracker mTracker_userdebug = null;
    private static Tracker mTracker_nonasusdebug = null;
    private static Tracker mTracker_data = null;
    private static Tracker mTracker_stickerStore = null;
    /**
     * sendEvents routes actions in this list only to the data tracker, and it does not log them.
     */
    private static final ArrayList<String> DATA_LABEL = new ArrayList<>(
            Arrays.asList("Action No Photo Promotion", "Action Trigger Promotion",
                    "Action Take Photo"));

    /**
     * True only on builds whose type is user. Other builds use the debug trackers.
     */
    public static boolean UserTracker = Build.TYPE.equals("user");
    /**
     * True only when AnalyticsSettings.get could not find the setting field and returned its
     * sentinel. An empty or present name counts as the device having the setting.
     */
    public static boolean UserNonAsus = AnalyticsSettings.get("ASUS_ANALYTICS").equals
            ("NONE_ASUS_DEVICE");
    //Use Asus Google Analytics.
    public static boolean isEnable = !GeoInfo.isCNSku() && !GeoInfo.isCTA();

    /**
     * setLocalDispatchPeriod takes seconds, so 86400 is one day and 30 is half a minute. It
     * applies to the shared GoogleAnalytics instance, so whichever getter ran last sets it for all
     * trackers. setSampleRate takes a percentage, so 10.0 keeps about one hit in ten.
     */
    private static Tracker getTrackerInstance(Context context) {
        if (UserTracker) {
            //Use user build Tracker.
            mTracker_user = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-2");
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(86400);
            mTracker_user.setSampleRate(10.0);
            mTracker_user.enableAdvertisingIdCollection(true);
            return mTracker_user;
        } else {
            //Use userdebug build Tracker.
            mTracker_userdebug = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-5");
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(30);
            mTracker_userdebug.setSampleRate(100.0);
            mTracker_userdebug.enableAdvertisingIdCollection(true);
            return mTracker_userdebug;
        }
    }

    /**
     * Outside user builds this returns the general debug tracker. On a device that has the
     * setting, sendView and sendEvents then send each hit twice to that same tracker id.
     */
    private static Tracker getAsusTrackerInstance(Context context){
        if (UserTracker)
        {
            //Use user build Tracker.
            mTracker_asus = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-3");
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(86400);
            mTracker_asus.setSampleRate(10.0);
            mTracker_asus.enableAdvertisingIdCollection(true);
            return mTracker_asus;
        } else {
            //Use userdebug build Tracker.
            return getTrackerInstance(context);
        }
    }

    private static Tracker getNonAsusTrackerInstance(Context context) {
        if (UserTracker) {
            //Use user build Tracker.
            mTracker_nonasus = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-4");
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(86400);
            mTracker_nonasus.setSampleRate(10.0);
            mTracker_nonasus.enableAdvertisingIdCollection(true);
            return mTracker_nonasus;
        } else {
            //Use userdebug build Tracker.
            mTracker_nonasusdebug = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-6");
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(30);
            mTracker_nonasusdebug.setSampleRate(100.0);
            mTracker_nonasusdebug.enableAdvertisingIdCollection(true);
            return mTracker_nonasusdebug;
        }
    }

    /**
     * Uses the user-build settings whatever the build type.
     */
    private static Tracker getDataTrackerInstance(Context context) {
        mTracker_data = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-7");
        GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(86400);
        mTracker_data.setSampleRate(10.0);
        mTracker_data.enableAdvertisingIdCollection(true);
        return mTracker_data;
    }

    /**
     * Returns null outside user builds, so sticker store events are then dropped without a log
     * line.
     */
    private static Tracker getStickerStoreTrackerInstance(Context context) {
        if (UserTracker) {
            //Use user build Tracker.
            mTracker_stickerStore = GoogleAnalytics.getInstance(context).newTracker("UA-YYYYYYYY-1");
            GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(86400);
            mTracker_stickerStore.enableAdvertisingIdCollection(true);
            return mTracker_stickerStore;
        } else {
            return null;
        }
    }

    /**
     * The view goes first to the general tracker, then to either the non-vendor or the vendor
     * tracker, chosen by UserNonAsus.
     */
    public static void sendView(Context context, String viewString) {
        if (isEnable && !GeoInfo.isCNDevice()) {
            Tracker tracker = getTrackerInstance(context);

            if ( tracker != null ) {
                tracker.setScreenName(viewString);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            Tracker trackerAdd = null;
            if (UserNonAsus)    //For non-Asus devices
            {
                trackerAdd = getNonAsusTrackerInstance(context);
            } else{
                trackerAdd = getAsusTrackerInstance(context);
            }
            if (trackerAdd != null) {
                trackerAdd.setScreenName(viewString);
                trackerAdd.send(new HitBuilders.ScreenViewBuilder().build());
            }
            Log.d("AsusTracker", "sendView :" + viewString);
        } else {
            Log.d("AsusTracker","Inspire is false or CN sku");
        }
    }

    public static void sendEvents(Context context, String category, String action, String label,
                                  Long value) {
        if (isEnable && !GeoInfo.isCNDevice()) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            // The value is set only when one is given. A null value leaves it out of the hit.
            if (value != null) {
                eventBuilder.setCategory(category).setAction(action).setLabel(label).setValue
                        (value);
            } else {
                eventBuilder.setCategory(category).setAction(action).setLabel(label);
            }

            Tracker tracker = null;
            // Actions are compared exactly. For example, Action Take Photo goes only to the data
            // tracker, while any other action goes to the general tracker and then to the vendor
            // or non-vendor one.
            if (DATA_LABEL.contains(action)) {
                tracker = getDataTrackerInstance(context);
                if (tracker != null) {
                    tracker.send(eventBuilder.build());
                }
            } else {
                tracker = getTrackerInstance(context);
                if (tracker != null) {
                    tracker.send(eventBuilder.build());
                }
                if (UserNonAsus)    //For non-Asus devices
                {
                    tracker = getNonAsusTrackerInstance(context);
                } else{
                    tracker = getAsusTrackerInstance(context);
                }
                if (tracker != null) {
                    tracker.send(eventBuilder.build());
                }

                Log.d("AsusTracker", "sendEvents: " + category + ", " + action + ", "
                        + label + ", " + value);
            }
        } else {
            Log.d("AsusTracker","Inspire is false or CN sku");
        }
    }

    public static void sendStickerStoreEvents(Context context, String category, String action,
                                              String label, Long value) {
        // Runs only when GeoInfo.isCNDevice is true, the reverse of the other senders. A value is
        // added only when it is non-null.
        if (isEnable && GeoInfo.isCNDevice()) {
            Tracker tracker = null;
            tracker = getStickerStoreTrackerInstance(context);
            if (tracker != null) {
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory
                        (category).setAction(action).setLabel(label);
                if (value != null) {
                    eventBuilder.setValue(value);
                }
                tracker.send(eventBuilder.build());
                Log.d("AsusTracker", "sendStickerStoreEvents: " + category + ", " + action + ", " + label + ", " + value);
            }
        } else {
            Log.d("AsusTracker","Inspire is false or CN sku");
        }
    }

    /**
     * Clears only the user-build general tracker reference. The other static fields keep their
     * last trackers.
     */
    public static void Destory() {
        if (mTracker_user != null)
            mTracker_user = null;
    }

}
