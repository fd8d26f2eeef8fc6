/*
 * True only for a non-null grant results array with at least one entry.
 */
package com.teltario.mediapicker;

public class PermissionUtils {

    public static boolean isGrantResultExist(int[] grantResults) {
        return grantResults != null && grantResults.length > 0;
    }

}
