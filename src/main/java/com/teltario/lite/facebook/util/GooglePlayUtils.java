/*
 * Reports whether the package com.android.vending is installed and enabled, giving false when the
 * lookup fails.
 */
package com.teltario.lite.facebook.util;

import android.content.Context;
import android.util.AndroidException;
import android.util.Log;

public class GooglePlayUtils {

    public static boolean isGooglePlayEnabled(Context context) {
        // Stays false if getApplicationInfo throws, as it does with NameNotFoundException when the
        // package is not installed.
        boolean googlePlayEnabled = false;

        try {
            googlePlayEnabled = context.getPackageManager().getApplicationInfo("com.android.vending", 0).enabled;
        } catch (AndroidException e) {
            Log.e("GooglePlayUtils", "AndroidException: ", e);
        }

        return googlePlayEnabled;
    }
}
