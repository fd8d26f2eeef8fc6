/*
 * Reads, by reflection, the static String field with the given name from Settings.Secure on API 24
 * and above, or from Settings.System below it. On newer releases it retries Settings.System when
 * the Secure lookup fails. It returns a fixed marker string when no lookup succeeds, and an empty
 * string when the field holds null.
 */
package com.teltario.camerafx.tracker;

import android.os.Build;

import java.lang.reflect.Field;

public class AnalyticsSettings{

    public static String get(String name) {

        String tag = null;

        try {

            Class nameSapce;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                nameSapce = Class.forName("android.provider.Settings$Secure");
            } else {
                nameSapce = Class.forName("android.provider.Settings$System");
            }

            Field field =  nameSapce.getDeclaredField(name);
            field.setAccessible(true);

            // get(null) works here only because the field is static; a non-String value throws
            // ClassCastException, which lands in the catch.
            tag = (String) field.get(null);
        } catch (Exception e) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                try {

                    Field field =  Class.forName("android.provider.Settings$System").getDeclaredField(name);
                    field.setAccessible(true);

                    tag = (String) field.get(null);

                } catch (Exception ex){

                    ex.printStackTrace();
                    return "NONE_ASUS_DEVICE";

                }
            }else {
                return "NONE_ASUS_DEVICE";
            }

        }

        if (tag == null)
            tag = "";

        return tag;
    }
}
