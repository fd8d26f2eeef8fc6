/*
 * Reads two platform sources by reflection: the hidden android.os.SystemProperties.get and the
 * public static fields of Settings.System. Each typed getter falls back to its default when
 * reflection fails, when the value is empty, or, for fields, when the value has another type.
 */
package com.teltario.camerafx.colorpicker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads the device's hidden system properties and the vendor fields of Settings.System by
 * reflection; where a device has none, the given default is returned.
 */
class PickerReflectionMethods {

    /**
     * Any reflective failure, such as a missing class or method or denied access, gives null.
     */
    private static String get(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class);
            return (String) m.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }

    static String getSystemProperties(String key, String def) {
        String v = get(key);
        // A property that does not exist comes back as an empty string, so empty is treated the
        // same as null.
        return v == null || v.isEmpty() ? def : v;
    }

    static int getSystemProperties(String key, int def) {
        try {
            // The default goes through a String and back; the value is trimmed, so " 42 " gives
            // 42, while "abc" gives def.
            return Integer.parseInt(getSystemProperties(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean getSystemProperties(String key, boolean def) {
        String v = get(key);
        if (v == null || v.isEmpty()) {
            return def;
        }
        // Only "1", "true", "y" and "yes" (letters in any case) give true; any other non-empty
        // value, such as "0" or "on", gives false rather than the default.
        return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("y") || v.equalsIgnoreCase("yes");
    }

    private static Object getSettingsValue(String name) {
        try {
            // getField finds only public fields, inherited ones included; reading a non-static
            // field with a null target throws, which gives null here.
            Field f = android.provider.Settings.System.class.getField(name);
            return f.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    static int getSettingsField(String name, int def) {
        Object v = getSettingsValue(name);
        // Only an Integer value is unboxed; a field of any other type gives def.
        return v instanceof Integer ? (Integer) v : def;
    }

    static String getSettingsField(String name, String def) {
        Object v = getSettingsValue(name);
        return v instanceof String ? (String) v : def;
    }
}
