/*
 * Requests one runtime permission only if it is not already granted. The answer comes back through
 * the activity's permission callback under the given request code, where isGrantResultExist guards
 * against an empty results array.
 */
package com.teltario.collage.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class CheckPermissionHelper {
    public static void checkPermission(@NonNull final Activity activity,
                                       @NonNull String permission,
                                       final int RequestCode) {
        boolean isGranted;
        ArrayList<String> permissions = new ArrayList<String>();

        int permissionResult = ContextCompat.checkSelfPermission(activity, permission);
        // Any result other than PERMISSION_GRANTED counts as not granted.
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            isGranted = false;
        } else {
            isGranted = true;
        }

        if (!isGranted) {
            permissions.add(permission);
            requestPermission(activity, permissions, RequestCode);
        }
    }

    public static void requestPermission(@NonNull Activity activity,
                                         @NonNull ArrayList<String> permissions,
                                         final int RequestCode) {
        // The list is copied in order into the String[] that requestPermissions takes.
        String[] requestPermission = new String[permissions.size()];

        for (int i = 0; i < permissions.size(); i++) {
            requestPermission[i] = permissions.get(i);
        }

        ActivityCompat.requestPermissions(activity, requestPermission, RequestCode);
    }

    public static boolean isGrantResultExist(@Nullable int[] grantResults) {
        // An interrupted request can deliver an empty array, so callers check this before reading
        // index 0.
        return grantResults != null && grantResults.length > 0;
    }
}
