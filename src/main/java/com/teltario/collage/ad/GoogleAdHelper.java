/*
 * Manages fixed-size pools of native ads from the Google Mobile Ads SDK, with one shared instance
 * per screen kind (modern, festival, topic, fx). Each instance has its own ad unit id, chosen by
 * whether isAsusDevice() is true. Callers get an instance from a factory, size it through
 * updateGtmParams, then call loadAds or loadAd per slot. Loaded ads stay in mAds until
 * clearUsedAds drops the slots marked by markUsed. Each slot has at most one request in flight,
 * tracked in mInnerListeners, and callers waiting on it queue in mOuterListeners and hear once of
 * success or failure; updateGtmParams also sets sticky static flags from GtmHelper values, a
 * stored device percentage and the country code.
 */
package com.teltario.collage.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.teltario.collage.R;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.gtm.GtmHelper;
import com.teltario.collage.util.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GoogleAdHelper {

    private static final String TAG = GoogleAdHelper.class.getSimpleName();

    // related to GTM
    private static String sCountryCode = "";
    /**
     * Each static flag below is shared by all instances and is only ever changed from false to
     * true, so once a check passes it is not evaluated again for the life of the process.
     */
    private static boolean sGtmCountryLock = false;
    private static boolean sGtmAsusDeviceLock = false;
    private static boolean sGtmAppVersionLock = false;
    private static boolean sGtmPercentageLock = false;
    /**
     * Set in the constructor to true when this package's sourceDir does not start with "/system".
     */
    private static boolean sSystemAppLock = false;
    /**
     * Holds the first true result of Utils.checkCTAPermission; while it is false, each newly built
     * instance asks again.
     */
    private static boolean sCtaCheck = false;

    private boolean mGtmMainLock = false;
    private boolean mLocalLock = true;

    /**
     * Per-slot arrays, all sized to mAdCount by init: a slot is marked used by markUsed, and
     * flagged in error when its last request failed.
     */
    private boolean[] mUsedFlag;
    private boolean[] mErrorFlag;

    public boolean isShowAd() {
        return false;
    }

    // singleton set
    private static GoogleAdHelper sModern = null;
    private static GoogleAdHelper sFestival = null;
    private static GoogleAdHelper sTopic = null;
    private static GoogleAdHelper sFx = null;

    private int mAdCount;
    /**
     * mAds[i] holds the loaded ad for slot i, or null when nothing is loaded or the slot was
     * cleared.
     */
    private NativeAd[] mAds;

    protected Context mContext;
    protected String mUnitId;
    /**
     * mInnerListeners[i] is set while a request for slot i is in flight and cleared when it
     * completes or fails; mOuterListeners.get(i) holds the callers waiting on that slot, with
     * duplicates kept out by contains().
     */
    private InnerListener[] mInnerListeners;
    private List<List<LoadAdListener>> mOuterListeners;

    /**
     * Lazily creates the shared instance, and synchronized makes concurrent first calls build only
     * one. The Context of the first call is kept for the instance's life and later arguments are
     * ignored. It starts with zero slots, so loadAds does nothing until updateGtmParams(gtmLock,
     * adCount) resizes it.
     */
    public static synchronized GoogleAdHelper modern(Context context) {
        if (sModern == null) {
            int unitIdRes;
            if (isAsusDevice()) {
                unitIdRes = R.string.ad_unit_id_modern;
            } else {
                unitIdRes = R.string.ad_unit_id_modern_non_asus_device;
            }
            sModern = new GoogleAdHelper(context, 0, unitIdRes);
        }

        return sModern;
    }

    public static synchronized GoogleAdHelper festival(Context context) {
        if (sFestival == null) {
            int unitIdRes;
            if (isAsusDevice()) {
                unitIdRes = R.string.ad_unit_id_festival;
            } else {
                unitIdRes = R.string.ad_unit_id_festival_non_asus_device;
            }
            sFestival = new GoogleAdHelper(context, 0, unitIdRes);
        }

        return sFestival;
    }

    public static synchronized GoogleAdHelper topic(Context context) {
        if (sTopic == null) {
            int unitIdRes;
            if (isAsusDevice()) {
                unitIdRes = R.string.ad_unit_id_topic;
            } else {
                unitIdRes = R.string.ad_unit_id_topic_non_asus_device;
            }
            sTopic = new GoogleAdHelper(context, 0, unitIdRes);
        }

        return sTopic;
    }

    /**
     * Unlike the other factories, this one starts with three slots and overrides isContentAd so
     * every slot requests a content ad.
     */
    public static synchronized GoogleAdHelper fx(Context context) {
        if (sFx == null) {
            int unitIdRes;
            if (isAsusDevice()) {
                unitIdRes = R.string.ad_unit_id_fx;
            } else {
                unitIdRes = R.string.ad_unit_id_fx_non_asus_device;
            }
            sFx = new GoogleAdHelper(context, 3, unitIdRes) {
                @Override
                public boolean isContentAd(int index) {
                    return true;
                }
            };
        }

        return sFx;
    }

    /**
     * Private, so instances come only from the four factories. It reads the unit id string from
     * resources and builds the slot arrays through init before anything else can use them.
     */
    private GoogleAdHelper(Context context, int adCount, int unitIdResId) {
        mContext = context;
        mUnitId = mContext.getResources().getString(unitIdResId);

        init(adCount);
        if (!sCtaCheck)
            sCtaCheck = Utils.checkCTAPermission(mContext);

        if (!sSystemAppLock) {
            try {
                // Looks up this package's own ApplicationInfo; the catch below only logs.
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                if (!ai.sourceDir.startsWith("/system")) {
                    sSystemAppLock = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "no way!", e);
            }
        }
    }

    public static void setCountryCode(String countryCode) {
        sCountryCode = countryCode;
    }

    public static String getCountryCode() {
        return sCountryCode;
    }

    /**
     * Rebuilds every per-slot structure for the new count, discarding loaded ads and queued
     * callers. In-flight requests are not cancelled. Marking their InnerListeners outOfDate first
     * makes their later callbacks return early instead of writing into the new arrays, whose
     * indices may no longer exist.
     */
    private void init(int adCount) {
        if (mInnerListeners != null) {
            for (InnerListener innerListener : mInnerListeners) {
                if (innerListener != null) {
                    innerListener.outOfDate = true;
                }
            }
        }
        mAdCount = adCount;
        mOuterListeners = new ArrayList<>();
        mInnerListeners = new InnerListener[mAdCount];
        mErrorFlag = new boolean[mAdCount];
        mAds = new NativeAd[mAdCount];
        mUsedFlag = new boolean[mAdCount];
        for (int i = 0; i < mAdCount; i++) {
            mOuterListeners.add(new ArrayList<LoadAdListener>());
        }
    }

    public int getCount() {
        return mAdCount;
    }

    /**
     * Even slots ask for content ads and odd ones for app-install ads: indices 0 and 2 give
     * content, index 1 gives app install.
     */
    public boolean isContentAd(int index) {
        if (index % 2 == 0) {
            return true;
        } else {
            return false;
        }
    }

    public void updateGtmParams(boolean gtmLock, int adCount) {
        // Resizes only when the count changes, so a repeat call with the same count keeps the
        // loaded ads.
        if (adCount != mAdCount) {
            init(adCount);
        }
        updateGtmParams(gtmLock);
    }

    public void updateGtmParams(boolean gtmLock) {
        mGtmMainLock = gtmLock;
        if (!sGtmPercentageLock) {
            // The device's fixed value in 0..99 is compared with the GTM percentage. A stored 37
            // against a GTM value of 50 sets the flag, while 60 leaves it false and it is checked
            // again on the next call.
            sGtmPercentageLock = (getDevicePercentage() < GtmHelper.getGoogleAdEnablePercentage());
        }
        if (!sGtmAppVersionLock) {
            try {
                int appVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                int gtmAppVersion = GtmHelper.getGoogleAdAppVersionLock();
                // A value of -1 accepts any app version, and a positive value needs versionCode at
                // or above it: 120 passes a build of 125 but not one of 119. A value of 0 or any
                // other negative leaves the flag false.
                sGtmAppVersionLock = (gtmAppVersion == -1) || (gtmAppVersion > 0 && appVersionCode >= gtmAppVersion);
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        }
        // Tested only when isAsusDevice() is true and GtmHelper.isReady() holds, so it stays false
        // on other devices.
        if (!sGtmAsusDeviceLock && isAsusDevice()) {
            sGtmAsusDeviceLock = GtmHelper.isReady() && GtmHelper.getGoogleAdAsusDevicesLock();
        }
        if (!sGtmCountryLock) {
            String[] countries = GtmHelper.getGoogleAdCountries();
            if (countries != null) {
                // A single "all" entry, in any case, matches every country. Otherwise sCountryCode
                // must equal one entry ignoring case, so setCountryCode needs to run first because
                // the default is the empty string. A null list leaves the flag false for a later
                // call.
                if (countries.length == 1 && countries[0].equalsIgnoreCase("all")) {
                    sGtmCountryLock = true;
                } else {
                    for (String country : countries) {
                        if (sCountryCode.equalsIgnoreCase(country)) {
                            sGtmCountryLock = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    public void setLock(boolean lock) {
        mLocalLock = lock;
    }

    public void markUsed(int position) {
        // Throws ArrayIndexOutOfBoundsException for a position outside 0..getCount()-1.
        mUsedFlag[position] = true;
    }

    /**
     * Resets only used slots to empty and error-free, so the next loadAds(false) requests just
     * those slots again and keeps unused loaded ads.
     */
    public void clearUsedAds() {
        for (int i = 0; i < getCount(); i++) {
            if (mUsedFlag[i]) {
                mUsedFlag[i] = false;
                mErrorFlag[i] = false;
                mAds[i] = null;
            }
        }
    }

    public NativeAd getAd(int index) {
        // An index at or beyond the slot count yields null instead of throwing.
        return (mAds != null && mAds.length > index) ? mAds[index] : null;
    }

    public void loadAds(boolean reload) {
        // Passes no listener, so results are only cached in mAds; with reload false, slots that
        // are already loaded are left alone.
        for (int i = 0; i < getCount(); i++) {
            loadAd(i, reload, null);
        }
    }

    /**
     * There are three cases. If a request for the slot is already in flight, the listener is just
     * queued. If an ad is cached and reload is false, it goes to the listener at once with no
     * request. Otherwise the cache is dropped when reload is true and a new request starts. The
     * index must be below getCount().
     */
    public void loadAd(final int index, boolean reload, LoadAdListener listener) {
        if (mInnerListeners[index] != null) {
            if (listener != null && !mOuterListeners.get(index).contains(listener)) {
                mOuterListeners.get(index).add(listener);
            }
            return;
        } else {
            if (reload) {
                mAds[index] = null;
            } else if (mAds[index] != null) {
                if (listener != null) {
                    listener.OnLoadSuccess(mAds[index]);
                }
                return;
            }

            if (listener != null && !mOuterListeners.get(index).contains(listener)) {
                mOuterListeners.get(index).add(listener);
            }
            // Callbacks from a request superseded by init are ignored. An ad that arrives after
            // the slot recorded a failure is discarded. Otherwise it is cached, each waiting
            // listener gets it once, and the queue is emptied.
            mInnerListeners[index] = new InnerListener() {
                @Override
                public void onAdLoaded(NativeAd ad) {
                    if (outOfDate) {
                        return;
                    }
                    mInnerListeners[index] = null;
                    if (mErrorFlag[index]) {
                        return;
                    }
                    Log.d(TAG, GoogleAdHelper.this.getName() + " load GoogleAd #" + index + " succeed");
                    mAds[index] = ad;
                    for (LoadAdListener loadAdListener : mOuterListeners.get(index)) {
                        loadAdListener.OnLoadSuccess(ad);
                    }
                    mOuterListeners.get(index).clear();
                }
            };

            Log.d(TAG, getName() + " start loading GoogleAd #" + index);

            // Captured so the failure callback checks the outOfDate flag of this request's own
            // listener, because init may have rebuilt mInnerListeners by then.
            final InnerListener innerListener = mInnerListeners[index];
            AdLoader.Builder adBuilder;
            try {
                adBuilder = new AdLoader.Builder(mContext, mUnitId)
                        .withNativeAdOptions(new NativeAdOptions.Builder()
                                .setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE)
                                .setRequestMultipleImages(false)
                                .build())
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int i) {
                                // On a failed request this records the error and frees the slot
                                // for a new request. It then passes the SDK error code to every
                                // waiting listener and empties the queue.
                                if (innerListener.outOfDate) {
                                    return;
                                }
                                Log.d(TAG, getName() + " load GoogleAd #" + index + " fail, due to network connection.");
                                mErrorFlag[index] = true;

                                mInnerListeners[index] = null;

                                for (LoadAdListener loadAdListener : mOuterListeners.get(index)) {
                                    loadAdListener.OnLoadFail(i);
                                }
                                mOuterListeners.get(index).clear();
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                                // Open and loaded events only go to analytics; the ad itself is
                                // stored by the InnerListener.
                                AsusTracker.sendEvents(mContext, "GoogleAD", "GoogleAD: Open", getName() + ": adIndex: " + index, null);
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                AsusTracker.sendEvents(mContext, "GoogleAD", "GoogleAD: Loaded", getName() + ": adIndex: " + index, null);
                            }
                        });
            } catch (Exception e) {
                // Google Admob GMS Exception
                Log.w(TAG, getName() + " load GoogleAd #" + index + " fail, due to God Damn GMS Exception.", e);
                // If building the loader throws, the slot fails at once with error -1 so waiting
                // callers are not left without an answer.
                mErrorFlag[index] = true;

                mInnerListeners[index] = null;

                for (LoadAdListener loadAdListener : mOuterListeners.get(index)) {
                    loadAdListener.OnLoadFail(-1);
                }
                mOuterListeners.get(index).clear();
                return;
            }

            try {
                // Both paths pass the same InnerListener, which implements both SDK loaded
                // callbacks.
                if (isContentAd(index)) {
                    adBuilder.forContentAd(mInnerListeners[index]).build().loadAd(new AdRequest.Builder().build());
                } else {
                    adBuilder.forAppInstallAd(mInnerListeners[index]).build().loadAd(new AdRequest.Builder().build());
                }
                // Clears a failure left by an earlier request; a later onAdFailedToLoad sets it
                // again.
                mErrorFlag[index] = false;
            } catch (Exception e) {
                // Google Admob GMS Exception
                Log.w(TAG, getName() + " load GoogleAd #" + index + " fail, due to God Damn GMS Exception.", e);
                // Same handling as a builder failure, for exceptions thrown while building or
                // starting the request.
                mErrorFlag[index] = true;

                mInnerListeners[index] = null;

                for (LoadAdListener loadAdListener : mOuterListeners.get(index)) {
                    loadAdListener.OnLoadFail(-1);
                }
                mOuterListeners.get(index).clear();
            }
        }
    }

    /**
     * Draws a value in 0..99 on first use and commits it synchronously, then returns the stored
     * value on every later call. That keeps a device on the same side of the GTM percentage across
     * launches. The value is stored under "Percentage Lock" in a preference file named after TAG.
     */
    private int getDevicePercentage() {
        SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        int devicePercentage;
        if (!preferences.contains("Percentage Lock")) {
            devicePercentage = new Random().nextInt(100);
            preferences.edit().putInt("Percentage Lock", devicePercentage).commit();
        } else {
            devicePercentage = preferences.getInt("Percentage Lock", 0);
        }
        return devicePercentage;
    }

    public String getName() {
        // Identifies the instance by comparing it with the four shared instances; any other
        // instance gives the string "null". The name is used only in log and analytics labels.
        if (this == sFx)
            return "FX";
        else if (this == sFestival)
            return "Festival";
        else if (this == sTopic)
            return "Topic";
        else if (this == sModern)
            return "Modern";
        else
            return "null";
    }

    private static boolean isAsusDevice() {
        // Compares the build manufacturer with "asus", ignoring case.
        return Build.MANUFACTURER.equalsIgnoreCase("asus");
    }

    /**
     * Callback for loadAd; OnLoadFail gets the SDK error code, or -1 when the SDK threw before a
     * request was made.
     */
    public interface LoadAdListener {
        void OnLoadSuccess(NativeAd ad);

        void OnLoadFail(int error);
    }

    /**
     * Adapts the SDK's separate app-install and content callbacks into one onAdLoaded. init sets
     * outOfDate so that a request begun before a resize ends without touching the new arrays.
     */
    private static abstract class InnerListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {

        boolean outOfDate = false;

        public abstract void onAdLoaded(NativeAd ad);

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
            onAdLoaded(nativeAppInstallAd);
        }

        @Override
        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
            onAdLoaded(nativeContentAd);
        }
    }
}
