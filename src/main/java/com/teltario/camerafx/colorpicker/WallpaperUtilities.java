/*
 * Picks the default wallpaper name and pairs it with a number telling where it was found: 3 for
 * the first customized ADF wallpaper, 2 for a launcher resource named default_wallpaper_ plus a
 * color id code, 1 for a file in the launcher resource folder, and 0 for the plain base name.
 * Sources are tried in that order and the first hit wins, with id codes tried in the order
 * PickerUtilities.getMappingListForColorId returns them.
 */
package com.teltario.camerafx.colorpicker;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;

public class WallpaperUtilities {

    /**
     * Only the first entry of the ordered customized list is tried; if PickerResCustomizeConfig
     * gives no file path for it, null is returned even when later entries exist.
     */
    private static String getADFDefaultWallpaperName(Context context) {
        String[] cusWallpaperList = PickerResCustomizeConfig.getCustomizedWallpaperListInOrder(context);
        if(cusWallpaperList != null && cusWallpaperList.length > 0) {
            String filePath = PickerResCustomizeConfig.getWallpaperFilePathFromADF(cusWallpaperList[0]);
            if(filePath != null) {
                return cusWallpaperList[0];
            }
        }
        return null;
    }

    /**
     * The prefix gains "pad_" only when DDS is supported and the device is not a phone, so an id
     * code X checks files starting with default_wallpaper_X on a phone; returning null lets the
     * caller move on to the next id code.
     */
    private static String getEtcWallpaperName(Context context, String idCode){
        String name = null;
        if (PickerUtilities.isSupportDds() && !PickerUtilities.isPhone(context)) {
            name = "pad_default_wallpaper_" + idCode;
        } else {
            name = "default_wallpaper_" + idCode;
        }

        File[] files = PickerResCustomizeConfig.getFileStartsWith(
                PickerResCustomizeConfig.getLauncherResFolderPath(), name, true);
        if (files != null && files.length > 0) {
            return name;
        }
        return null;
    }

    public static Pair<String, Integer> getDefaultWallpaperResFileName(Context context) {
        final String baseDefaultWallpaperName = "default_wallpaper";
        String ADFDefaultWallpaperName = getADFDefaultWallpaperName(context);
        if (ADFDefaultWallpaperName != null) {
            return new Pair<>(ADFDefaultWallpaperName, 3);
        }
        ArrayList<String> idCodeList = PickerUtilities.getMappingListForColorId();
        for (String idCode : idCodeList) {
            int defResId = PickerUtilities.getLauncherResId(baseDefaultWallpaperName + "_" + idCode, context);
            if (defResId != 0) {
                return new Pair<>(baseDefaultWallpaperName + "_" + idCode, 2);
            }
        }
        for (String idCode : idCodeList) {
            String etcWallpaperName = getEtcWallpaperName(context, idCode);
            if (etcWallpaperName != null) {
                Log.d("WallpaperUtilities", "getEtcResDefaultWallpaperName = " + etcWallpaperName + "idCode = " +idCode);
                return new Pair<>(etcWallpaperName, 1);
            }
        }
        if (PickerUtilities.isAttA91()) {
            int defResId = PickerUtilities.getResId(baseDefaultWallpaperName);
        } else {
            for (String idCode : idCodeList) {
                int defResId = PickerUtilities.getResId(baseDefaultWallpaperName + "_" + idCode);
                if (defResId != 0) {
                    break;
                }
            }
        }
        return new Pair<>(baseDefaultWallpaperName, 0);
    }
}
