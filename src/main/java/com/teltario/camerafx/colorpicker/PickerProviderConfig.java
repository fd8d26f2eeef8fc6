/*
 * Loads the resources of a launcher package at a fixed system path by building a separate
 * AssetManager and Resources through reflection, reusing the caller's display metrics and
 * configuration. Returns null when the package can't be added or any reflective step fails.
 */
package com.teltario.camerafx.colorpicker;

import android.content.res.Resources;

import java.lang.reflect.Method;

public class PickerProviderConfig {
    private static final String LAUNCHER_PATH = "/system/app/AsusLauncherRes.apk";

    public static final Resources getLauncherResources(Resources res) {
        Class asm_cls, resource_cls;
        Object asm_obj = null;
        Resources launcher_res = null;
        try {
            // Create a new AssetManager through reflection
            asm_cls = Class.forName("android.content.res.AssetManager");
            asm_obj = asm_cls.getDeclaredConstructor((Class[]) null).newInstance((Object[]) null);

            // Add the launcher resource package to the asset manager
            Method addAssetPath = asm_obj.getClass().getDeclaredMethod("addAssetPath", String.class);
            Object cookie = addAssetPath.invoke(asm_obj, LAUNCHER_PATH);
            // addAssetPath returns a non-zero Integer cookie on success; any other result means
            // the package was not loaded.
            if (!(cookie instanceof Integer) || ((Integer) cookie).intValue() == 0) {
                return null;
            }

            // Build Resources on top of the new asset manager
            Class[] typeArgs = new Class[3];
            typeArgs[0] = asm_obj.getClass();
            typeArgs[1] = res.getDisplayMetrics().getClass();
            typeArgs[2] = res.getConfiguration().getClass();
            resource_cls = Resources.class;

            launcher_res = (Resources) resource_cls.getDeclaredConstructor(typeArgs).newInstance(
                    asm_obj, res.getDisplayMetrics(), res.getConfiguration());

        } catch (Resources.NotFoundException e) {
            launcher_res = null;
        } catch (Exception e) {
            launcher_res = null;
        }
        return launcher_res;
    }
}
