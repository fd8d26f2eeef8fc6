/*
 * Loads a Tag Manager container once per process and reads configuration values from it as ints,
 * booleans, strings and parsed lists. Callers go through getInstance, which reports failure at
 * once on a CN device, starts initContainer when no holder exists, refreshes when a holder exists
 * but is not ready, and otherwise reports success at once. Every method shares the static holder
 * and ready flag, and readiness becomes true only in the container-available listener that
 * connectGtm installs. The getters can be called before loading finishes and then fall back to 0,
 * false or null.
 */
package com.teltario.collage.gtm;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.teltario.collage.util.GeoInfo;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.concurrent.TimeUnit;

public class GtmHelper {

    private static final String TAG = GtmHelper.class.getSimpleName();
    /**
     * Set only in the load result callback and null until then, which getString relies on to
     * return null.
     */
    private static ContainerHolder sContainerHolder;
    /**
     * Cleared at the start of each load and set only when a container becomes available, so a true
     * value from before never survives a reload.
     */
    private static boolean sIsReady;

    public static boolean isReady() {
        // Both checks are needed: the flag is false before the first load, and the holder exists
        // before its container is available.
        return sContainerHolder != null && sIsReady;
    }

    public static void getInstance(Context context, final GtmContainerCallBack callBack) {
        if (GeoInfo.isCNDevice()) {
            if (callBack != null) {
                callBack.onLoadFinish(false);
            }
        } else {
            if (sContainerHolder == null) {
                initContainer(context, callBack);
            } else if (sIsReady == false) {
                refresh(callBack);
            } else {
                if (callBack != null) {
                    callBack.onLoadFinish(true);
                }
            }
        }
    }

    synchronized public static void initContainer(Context context, final GtmContainerCallBack callBack) {
        // Checked again under the lock, so a caller arriving after a ready holder exists gets true
        // without starting another load.
        if (sContainerHolder == null || !sIsReady) {
            sIsReady = false;
            // Default container resource bundled with the app
            PendingResult<ContainerHolder> pending = TagManager.getInstance(context).loadContainerPreferNonDefault(
                    "GTM-MTD5WX",
                    2131165185);
            // The result callback waits at most 2000 ms, and the holder it receives is stored
            // before connectGtm uses it.
            pending.setResultCallback(new ResultCallback<ContainerHolder>() {
                @Override
                public void onResult(ContainerHolder containerHolder) {
                    sContainerHolder = containerHolder;
                    connectGtm(callBack);
                }
            }, 2000, TimeUnit.MILLISECONDS);
        } else {
            if (callBack != null) {
                callBack.onLoadFinish(true);
            }
        }
    }

    synchronized public static void refresh(final GtmContainerCallBack callBack) {
        // Needs a non-null holder; getInstance calls this only after one is stored.
        sContainerHolder.refresh();
        connectGtm(callBack);
    }

    private static void connectGtm(final GtmContainerCallBack callBack) {

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. It arms a 2000 ms check that reports false if no container is available by
        // then; a container that arrives later still fires the listener below, so the same
        // callback can receive false and then true.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!sIsReady) {
                    Log.d(TAG, "GTM load failed.");
                    if (callBack != null) {
                        callBack.onLoadFinish(false);
                    }
                }
            }
        }, 2000);

        sContainerHolder.setContainerAvailableListener(
                new ContainerHolder.ContainerAvailableListener() {
                    @Override
                    public void onContainerAvailable(ContainerHolder containerHolder, String s) {
                        // The only place that marks the helper ready; isReady and getInstance
                        // depend on it.
                        sIsReady = true;
                        Log.d(TAG, "GTM load succeeded, version: " + getContainerVersion());
                        if (callBack != null) {
                            callBack.onLoadFinish(true);
                        }
                    }
                }
        );
    }

    public static int getContainerVersion() {
        return (int)getLong("Container Version");
    }

    public static int getRetrospectTodayPromotionPercentage(){
        return (int)getLong("Retrospect Today Enable Percentage");
    }

    public static int getRetrospectWeekPromotionPercentage(){
        return (int)getLong("Retrospect Week Enable Percentage");
    }

    public static int getContinuousShootingPromotionPercentage(){
        return (int)getLong("Continuous Shooting Enable Percentage");
    }

    public static boolean getEnableFestivalPromotion(){
        return getBool("Promotion Lock - Festival");
    }
    
    public static boolean getEnableBirthdayPromotion(){
        return getBool("Promotion Lock - Birthday");
    }


    // Start of Google Ad GTM parameters
    public static int getGoogleAdModernInterval(){
        int modernInterval = (int)getLong("Google Ad Magazine Interval");
        // A missing, unparsable, zero or negative value falls back to 10000, so "0" gives 10000
        // and "5000" gives 5000.
        modernInterval = (modernInterval > 0) ? modernInterval : 10000; // Google Ad interval
        return modernInterval;
    }

    public static int[] getGoogleAdFxLocations(){
        int[] googleAdFxLocations = null;

        String googleAdFxLocationStr = getString("Google Ad Fx Locations");
        if(googleAdFxLocationStr != null && !googleAdFxLocationStr.isEmpty()) {
            // Items must be separated by a comma plus a space: "3, 7, 12" gives {3, 7, 12}, while
            // "3,7" makes parseInt fail and the method return null.
            String[] locations = googleAdFxLocationStr.split(", ");
            try {
                googleAdFxLocations = new int[locations.length];
                for(int i = 0; i < googleAdFxLocations.length; i++){
                    googleAdFxLocations[i] = Integer.parseInt(locations[i]);
                }
            } catch(NumberFormatException ex){
                Log.e(TAG, ex.getMessage());
                // One bad item discards the whole array instead of returning part of it.
                googleAdFxLocations = null;
            }
        }

        return googleAdFxLocations;
    }

    public static boolean getGoogleAdMagazineLock(){
        return getBool("Google Ad Magazine Lock");
    }

    public static boolean getGoogleAdFxLock(){
        return getBool("Google Ad Fx Lock");
    }

    public static String[] getGoogleAdCountries(){
        String[] countries = null;
        String countryStr = getString("Google Ad Countries");
        if(countryStr != null && !countryStr.isEmpty()) {
            // Uses the same ", " separator with no trimming, so "US,JP" stays a single entry.
            countries = countryStr.split(", ");
        }
        return countries;
    }

    public static boolean getGoogleAdAsusDevicesLock(){
        return getBool("Google Ad Asus Devices Lock");
    }

    public static int getGoogleAdAppVersionLock(){
        return (int)getLong("Google Ad App Version Lock");
    }

    public static int getGoogleAdCountModern(){
        return (int)getLong("Google Ad Count Modern");
    }

    public static int getGoogleAdCountFestival(){
        return (int)getLong("Google Ad Count Festival");
    }

    public static int getGoogleAdCountTopic(){
        return (int)getLong("Google Ad Count Topic");
    }

    public static int getGoogleAdEnablePercentage(){
        return (int)getLong("Google Ad Enable Percentage");
    }
    // End of Google Ad GTM parameters

    private static long getLong(String key) {
        try {
            // A missing key or holder yields null, and Long.parseLong(null) throws
            // NumberFormatException, so a missing value reads as 0. Callers cast to int, so values
            // outside the int range wrap.
            return Long.parseLong(getString(key));
        } catch (NumberFormatException | NullPointerException e) {
            Log.w(TAG, "getLong() fail.");
            return 0;
        }
    }

    private static boolean getBool(String key) {
        try {
            // Boolean.parseBoolean returns true only for "true" in any case; anything else, null
            // included, gives false.
            return Boolean.parseBoolean(getString(key));
        } catch (NullPointerException e) {
            Log.w(TAG, "getBool() fail.");
            return false;
        }
    }

    private static String getString(String key) {
        try {
            // Throws NullPointerException while the holder is still null, which is caught and
            // returned as null.
            return sContainerHolder.getContainer().getString(key);
        } catch (NullPointerException e) {
            Log.w(TAG, "getString() fail.");
            return null;
        }
    }
}
