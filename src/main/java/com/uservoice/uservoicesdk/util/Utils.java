package com.uservoice.uservoicesdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.Locale;

public class Utils {
    /**
     * A colour counts as near white when each of red, green and blue is at least this.
     */
    private static final int WHITE_THRESHOLD = 0xE6;

    private Utils() {
    }

    public static boolean isSimilarToWhite(int color) {
        return Color.red(color) >= WHITE_THRESHOLD && Color.green(color) >= WHITE_THRESHOLD
                && Color.blue(color) >= WHITE_THRESHOLD;
    }

    public static boolean isCNSku() {
        return "CN".equals(Locale.getDefault().getCountry());
    }

    /**
     * Below API 21 the status bar is made translucent, so the portal's own status background
     * shows through; later systems colour it themselves.
     */
    public static void setupWindowTranslucentStatus(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static void launchPermissionSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static void saveEmailIfNew(Context context, String email) {
        saveIfNew(context, UserAccountUtils.KEY_EMAIL, email);
    }

    public static void saveNameIfNew(Context context, String name) {
        saveIfNew(context, UserAccountUtils.KEY_NAME, name);
    }

    private static void saveIfNew(Context context, String key, String value) {
        if (!TextUtils.isEmpty(value) && !value.equals(UserAccountUtils.prefs(context).getString(key, null))) {
            UserAccountUtils.prefs(context).edit().putString(key, value).apply();
        }
    }

    /**
     * A file uri gives its path; a content uri gives the file path the media store holds for it,
     * or null.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
