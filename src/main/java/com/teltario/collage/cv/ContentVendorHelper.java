/*
 * Obtains the shared ContentVendor and keeps a process-wide in-use count for it in
 * SharedPreferences. getInstance increments the count before fetching the vendor, incrementCount
 * increments without fetching, and deinit or decrementCount lower it and call cv.deinit() only
 * when it lands exactly on zero, so every increment needs a matching decrement. All count changes
 * run under LOCK. The other helpers report whether billing is ready, start its setup, fetch a
 * list, or ask whether an item is downloading or waiting.
 */
package com.teltario.collage.cv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.ContentVendor.OnVendorCallback;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.purchase.PurchaseManager.OnIabSetupListener;

public class ContentVendorHelper {
    private static boolean mIABSetup = true;
    private static final Object LOCK = new Object();
    public static ContentVendor getInstanceButNotCount(Context context, final OnIabSetupListener listener) {
        ContentVendor cv = null;
        // With a market present the vendor is requested with the extra key argument and the
        // listener; otherwise the two-argument overload is used and the listener is dealt with
        // only below.
        if (Utils.hasMarket(context)) {
            cv = ContentVendor.getInstance(context, "PhotoCollage", "YOUR_BASE64_PUBLIC_KEY", listener);
        } else {
            cv = ContentVendor.getInstance(context, "PhotoCollage");
        }

        if (listener != null) {
            // The listener gets null straight away when billing is already usable or the device
            // has no Google account; otherwise setupIab is started. new Handler() binds to the
            // calling thread's Looper, so either action runs later on that thread, after cv has
            // been returned.
            if (checkIabState(context, cv) || !Utils.deviceHasGoogleAccount(context)) {
                final Handler handler = new Handler();
                final OnIabSetupListener finalListener = listener;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        finalListener.OnIabSetup(null);
                    }

                });
            } else {
                final Handler handler = new Handler();
                final ContentVendor finalCv = cv;
                final OnIabSetupListener finalListener = listener;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        finalCv.setupIab(finalListener);
                    }

                });
            }
        }

        return cv;
    }

    /**
     * Without a market no billing check is made and the state counts as ready, which makes callers
     * skip setup.
     */
    public static boolean checkIabState(Context context, ContentVendor cv) {
        if (Utils.hasMarket(context)) {
            return cv.checkIabState();
        }

        return true;
    }

    public static ContentVendor getInstance(Context context, final OnIabSetupListener listener) {
        // The read, increment and write happen under LOCK so concurrent callers cannot both read
        // the same value; apply updates the in-memory preferences at once, so the next locked read
        // sees the new count.
        synchronized (LOCK) {
            SharedPreferences sp = context.getSharedPreferences("SHARE_PREF_CONTENTVENDOR", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEditor = sp.edit();
            int inUseCount = sp.getInt("SHARE_PREF_CONTENTVENDOR_INUSE", 0);
            inUseCount++;
            spEditor.putInt("SHARE_PREF_CONTENTVENDOR_INUSE", inUseCount);
            spEditor.apply();
            return getInstanceButNotCount(context, listener);
        }
    }

    public static void deinit(Context context, ContentVendor cv) {
        synchronized (LOCK) {
            SharedPreferences sp = context.getSharedPreferences(
                    "SHARE_PREF_CONTENTVENDOR", Context.MODE_PRIVATE);
            int inUseCount = sp.getInt("SHARE_PREF_CONTENTVENDOR_INUSE", 0);
            inUseCount--;
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putInt("SHARE_PREF_CONTENTVENDOR_INUSE", inUseCount);
            spEditor.apply();

            // Example: after two getInstance calls the count is 2; the first deinit leaves 1 and
            // keeps the vendor, the second reaches 0 and deinits it. A decrement from 0 stores -1
            // and skips deinit.
            if (inUseCount == 0 && cv != null && !cv.isDeinited()) {
                cv.deinit();
            }
        }
    }

    /**
     * Raises the count without fetching the vendor; it must be paired with decrementCount or
     * deinit for the zero check to fire.
     */
    public static void incrementCount(Context context) {
        synchronized (LOCK) {
            SharedPreferences sp = context.getSharedPreferences(
                    "SHARE_PREF_CONTENTVENDOR", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEditor = sp.edit();
            int inUseCount = sp.getInt("SHARE_PREF_CONTENTVENDOR_INUSE", 0);
            inUseCount++;
            spEditor.putInt("SHARE_PREF_CONTENTVENDOR_INUSE", inUseCount);
            spEditor.apply();
        }
    }

    /**
     * Same counting and zero check as deinit.
     */
    public static void decrementCount(Context context, ContentVendor cv) {
        synchronized (LOCK) {
            SharedPreferences sp = context.getSharedPreferences("SHARE_PREF_CONTENTVENDOR", Context.MODE_PRIVATE);
            int inUseCount = sp.getInt("SHARE_PREF_CONTENTVENDOR_INUSE", 0);
            inUseCount--;
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putInt("SHARE_PREF_CONTENTVENDOR_INUSE", inUseCount);
            spEditor.apply();

            if (inUseCount == 0 && cv != null && !cv.isDeinited()) {
                cv.deinit();
            }
        }
    }

    public static boolean isContentInProcessing(ContentVendor cv, ContentDataItem cdi) {
        // A deinited vendor is not queried and the item reports as not in progress.
        if (!cv.isDeinited()) {
            boolean isDownloading = cv.isContentDownloading(cdi);
            return (isDownloading || cv.isContentdWaiting(cdi));
        } else {
            return false;
        }
    }

    public static void setupIAB(Context context, ContentVendor cv, final OnIabSetupListener listener) {
        if (cv != null) {
            // With a null context the readiness check is skipped and setup starts; when ready, the
            // listener is called synchronously here, unlike the posted call in
            // getInstanceButNotCount.
            if (context != null && checkIabState(context, cv)) {
                if (listener != null) {
                    listener.OnIabSetup(null);
                }
            } else {
                cv.setupIab(listener);
            }
        }
    }

    public static void checkIabAndGetListBeforeSetup(Context context, ContentVendor cv, String type,
            OnVendorCallback vendorCallback, boolean update, OnIabSetupListener listener) {
        // When billing is ready the caller's update flag is passed through; otherwise setup is
        // started and the list is fetched right away with update forced to false.
        if (checkIabState(context, cv)) {
            cv.getList(type, vendorCallback, update);
        } else {
            setupIAB(context, cv, listener);
            cv.getList(type, vendorCallback, false);
        }
    }
}
