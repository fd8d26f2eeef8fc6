/*
 * Keeps the picker's one-time flags as strings in a single private preferences file shared by all
 * accounts. Every getter returns an empty string for a flag that was never stored.
 */
package com.teltario.mediapicker;

import android.content.Context;
import android.content.SharedPreferences;

/** Whether the user has already used the account spinner and the add-cloud entry ("true" or ""). */
public class SharedPrefUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("PickerSelection", Context.MODE_PRIVATE);
    }

    public static String getSpinnerSelected(Context context) {
        return prefs(context).getString("spinner_selected", "");
    }

    /**
     * The value reads back from memory right away, while apply writes it to disk later.
     */
    public static void storeSpinnerSelected(Context context, String value) {
        prefs(context).edit().putString("spinner_selected", value).apply();
    }

    public static String getFacebookSelected(Context context) {
        return prefs(context).getString("facebook_selected", "");
    }

    public static String getDriveSelected(Context context) {
        return prefs(context).getString("drive_selected", "");
    }

    /**
     * Only written here; no getter for this key appears in this class.
     */
    public static void storeAddCloudSelected(Context context, String value) {
        prefs(context).edit().putString("add_cloud_selected", value).apply();
    }
}
