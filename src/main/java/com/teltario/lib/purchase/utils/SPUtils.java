/*
 * Wraps one private preferences file with static getters and setters for three values. Each setter
 * writes through apply(), so the disk write runs asynchronously but later reads in the same
 * process see the new value at once.
 */
package com.teltario.lib.purchase.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The purchase manager's own preferences: whether the store's purchases were synced to the
 * server, the account the cached list belongs to and when that list was last reloaded.
 */
public class SPUtils {
    private static final String PREF_NAME = "purchase_manager";
    private static final String KEY_SYNC_DONE = "sync_done";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_RELOAD_TIME = "reload_time_stamp";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * False until saveSyncFlag runs. removeSyncFlag deletes the key, so it reads false again.
     */
    public static boolean isSyncDone(Context context) {
        return getPref(context).getBoolean(KEY_SYNC_DONE, false);
    }

    public static void saveSyncFlag(Context context) {
        getPref(context).edit().putBoolean(KEY_SYNC_DONE, true).apply();
    }

    public static void removeSyncFlag(Context context) {
        getPref(context).edit().remove(KEY_SYNC_DONE).apply();
    }

    public static String getEmail(Context context) {
        // The empty string when no email was stored.
        return getPref(context).getString(KEY_EMAIL, "");
    }

    public static void setEmail(Context context, String email) {
        getPref(context).edit().putString(KEY_EMAIL, email).apply();
    }

    public static long getReloadTimeStamp(Context context) {
        // 0 when no time was ever stored.
        return getPref(context).getLong(KEY_RELOAD_TIME, 0L);
    }

    public static void setReloadTimeStamp(Context context, long time) {
        getPref(context).edit().putLong(KEY_RELOAD_TIME, time).apply();
    }
}
