/*
 * Stores login data and sync settings in private SharedPreferences files whose name joins a
 * section with the account type, so each account type keeps its own copy of every key. Every write
 * uses apply, which updates memory at once and reaches disk asynchronously.
 */
package com.teltario.lite.facebook.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Stored login data and sync settings, one preferences file per account type. */
public class SharedPrefUtils {

    /**
     * For example section "auth_data" with account type "facebook" opens the file
     * "auth_data_facebook".
     */
    private static SharedPreferences prefs(Context context, String name, String accountType) {
        return context.getSharedPreferences(name + "_" + accountType, Context.MODE_PRIVATE);
    }

    public static class AUTH_DATA {
        public static void storeExpire(Context context, String accountType, String expire) {
            prefs(context, "auth_data", accountType).edit().putString("expire", expire).apply();
        }

        public static void storeUserID(Context context, String accountType, String userId) {
            prefs(context, "auth_data", accountType).edit().putString("user_id", userId).apply();
        }

        /**
         * Returns an empty string when no user id was stored for this account type.
         */
        public static String getUserID(Context context, String accountType) {
            return prefs(context, "auth_data", accountType).getString("user_id", "");
        }
    }

    public static class SYNC_SET {
        /**
         * Removes every key of this account type's sync_set file in one edit.
         */
        public static void clearSyncSettings(Context context, String accountType) {
            prefs(context, "sync_set", accountType).edit().clear().apply();
        }
    }
}
