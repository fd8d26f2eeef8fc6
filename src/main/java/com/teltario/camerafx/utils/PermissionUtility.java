/*
 * Reports whether a permission-result array is non-null and holds at least one entry.
 */
package com.teltario.camerafx.utils;

public class PermissionUtility {

    // check result existed
    public static boolean isGrantResultExist(int[] grantResults) {
        return (grantResults != null && grantResults.length > 0);
    }
}
