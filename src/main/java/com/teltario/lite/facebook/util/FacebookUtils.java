/*
 * Checks the Facebook app on the device and the current Facebook session, keeps the app id in its
 * own preferences file, and opens Google Play on the Facebook app's page. The permission checks
 * read the active session, so they return false before any session is open.
 */
package com.teltario.lite.facebook.util;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.facebook.Session;
import com.teltario.collage.util.CheckCTAHelper;
import com.teltario.collage.util.GeoInfo;
import com.teltario.lite.facebook.Constants;

import java.util.Arrays;
import java.util.List;

/** The Facebook app on the device, the stored app id, and the permissions the session holds. */
public class FacebookUtils {
    private static final String FB_PACKAGE = "com.facebook.katana";

    public static void storeAppID(Context context, String appId) {
        context.getSharedPreferences("facebook_app", Context.MODE_PRIVATE).edit().putString("app_id", appId).apply();
    }

    public static String getAppID(Context context) {
        // Null when storeAppID has never run.
        return context.getSharedPreferences("facebook_app", Context.MODE_PRIVATE).getString("app_id", null);
    }

    /** CTA builds use the network only after the user has agreed to it. */
    public static boolean checkCTANetworkPermission(Context context) {
        // True straight away on non-CTA builds. On CTA builds it returns CheckCTAHelper's
        // mCTA_permission flag.
        return !GeoInfo.isCTA() || CheckCTAHelper.mCTA_permission;
    }

    public static boolean isFBOfficialInstalled(Context context) {
        return AppUtils.checkAppIsInstalled(context, FB_PACKAGE);
    }

    public static boolean isFBOfficialEnable(Context context) {
        try {
            // An installed but disabled app gives false here, while isFBOfficialInstalled still
            // gives true.
            return context.getPackageManager().getApplicationInfo(FB_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isExistGoogleAccount(Context context) {
        return AccountManager.get(context).getAccountsByType("com.google").length > 0;
    }

    /** Opens the Facebook app's page in Google Play. */
    public static void triggerGooglePlay(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + FB_PACKAGE));
        // The context may not be an activity, and starting an activity from another kind of
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.d("FacebookUtils", "No Google Play: " + e);
        }
    }

    public static boolean AreBasePermissionsAgreed() {
        return sessionHas(Constants.PERMISSIONS_BASE);
    }

    public static boolean AreAllPermissionsAgreed() {
        return sessionHas(Constants.PERMISSIONS_ALL);
    }

    private static boolean sessionHas(String[] permissions) {
        Session session = Session.getActiveSession();
        List<String> granted = session == null ? null : session.getPermissions();
        // Every requested permission must be granted, and a missing session or permission list
        // gives false. For example, PERMISSIONS_ALL fails when only public_profile and user_photos
        // are granted.
        return granted != null && granted.containsAll(Arrays.asList(permissions));
    }
}
