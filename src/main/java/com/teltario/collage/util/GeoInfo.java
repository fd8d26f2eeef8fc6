package com.teltario.collage.util;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Where the device was sold and where it is: the build's SKU and CTA flags come from system
 * properties, the device region from the default locale.
 */
public class GeoInfo {

    private static String getSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isCNSku() {
        return getSystemProperty("ro.build.sku").toUpperCase(Locale.US).startsWith("CN");
    }

    public static boolean isCTA() {
        return "1".equals(getSystemProperty("ro.build.cta"));
    }

    public static boolean isCNDevice() {
        return isCNSku() || "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }
}
