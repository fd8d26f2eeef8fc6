/*
 * Reads the device's analytics opt-in setting and lets callers watch it for changes. Android N and
 * later read a secure setting by a fixed key. Older versions find the setting's name by reflection
 * through get, which the tracker class also uses to tell whether the device defines that setting
 * at all. Every method catches its exceptions, so callers get false, a sentinel string or no
 * registration rather than a crash.
 */
package com.teltario.collage.ga;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Read OS feature option.
 */
public class AnalyticsSettings {
    /**
     * Only a stored value of exactly 1 counts as enabled. A missing setting reads as the default
     * 0, and any exception gives false.
     */
    public static boolean getEnableAsusAnalytics(Context context) {
        boolean isEnableAsusAnalytics = false;
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                isEnableAsusAnalytics = 1 == Settings.Secure.getInt(context.getContentResolver(), "asus_analytics", 0);
            }else {
                isEnableAsusAnalytics = 1 == Settings.System.getInt(context.getContentResolver(),get("ASUS_ANALYTICS"),0);
            }
        } catch (Exception e){
            isEnableAsusAnalytics = false;
        }

        return isEnableAsusAnalytics;
    }

    /**
     * On N and later the observer watches the fixed secure key. Before N it watches the name from
     * get, and registration is skipped with a warning when that name is empty. Exceptions are
     * swallowed, so a failed registration is silent.
     */
    public static void registerContentObserver(Context context, ContentObserver observer){
        try{
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                uri = Settings.Secure.getUriFor("asus_analytics");
                if (uri != null){
                    context.getContentResolver().registerContentObserver(uri, false, observer);
                }
            }else {
                uri = Settings.System.getUriFor(get("ASUS_ANALYTICS"));
                if (get("ASUS_ANALYTICS").equals(""))
                    Log.w("AsusTracker","NoregisterContentObserver");
                else
                    context.getContentResolver().registerContentObserver(uri, false, observer);
            }
        } catch (Exception e){
        }
    }

    public static void unregisterContentObserver(Context context, ContentObserver observer){
        try{
            // Mirrors registerContentObserver: before N with an empty setting name nothing was
            // registered, so nothing is unregistered.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && get("ASUS_ANALYTICS").equals(""))
                Log.w("AsusTracker","NOunregisterContentObserver");
            else
                context.getContentResolver().unregisterContentObserver(observer);
        } catch (Exception e){
        }
    }

    /**
     * Reads, by reflection, the static String field named key from Settings.Secure on N and later,
     * or from Settings.System before N. On N and later a failed lookup retries Settings.System. If
     * the field cannot be found, a fixed sentinel string is returned, and a field holding null
     * becomes an empty string.
     */
    public static String get(String key){
        String str;
        try {
            Class<?> cls;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cls = Class.forName("android.provider.Settings$Secure");
            } else {
                cls = Class.forName("android.provider.Settings$System");
            }
            Field field = cls.getDeclaredField(key);
            field.setAccessible(true);
            str = (String) field.get(null);
        } catch (Exception e){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                try {
                    Class<?> cls2 = Class.forName("android.provider.Settings$System");
                    Field field2 = cls2.getDeclaredField(key);
                    field2.setAccessible(true);
                    str = (String) field2.get(null);
                } catch (Exception e2){
                    e2.printStackTrace();
                    return "NONE_ASUS_DEVICE";
                }
            } else
                return "NONE_ASUS_DEVICE";
        }
        if (str == null)
            str = "";
        return str;
    }
}
