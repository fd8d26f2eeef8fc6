/*
 * Device checks and color-mask helpers for the picker. Static methods read system properties and
 * resources to classify the device, look up drawable IDs, and derive color ID codes, either from
 * the ID code property or from the default wallpaper's resource name. iniGetColorMask builds a
 * default mask color from a colormask XML source and the wallpaper's code. It then lets values
 * stored in two SharedPreferences files override that default, and writes the result back to the
 * newer file.
 */
package com.teltario.camerafx.colorpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.teltario.camerafx.R;

import java.io.File;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class PickerUtilities {
    /**
     * Settings names and values are fetched once, at class load, through getSettingsField, with
     * the second argument as the given default.
     */
    public static final int SETTINGS_COLOR_MASK_SHOW_VALUE = PickerReflectionMethods
            .getSettingsField("COLOR_MASK_SHOW", 1);
    public static final String SETTINGS_COLOR_MASK_KEY = PickerReflectionMethods.getSettingsField(
            "COLOR_MASK_VALUE", "color_mask_value");
    public static final String SETTINGS_IS_SHOW_COLOR_MASK = PickerReflectionMethods
            .getSettingsField("COLOR_MASK", "color_mask");
    public static boolean sPREVIOUS_LIVEWALLPAPER = false;

    /**
     * True only when the padfone property reads exactly 1. Any other value, including the default
     * 0, gives false.
     */
    public static boolean isSupportDds() {
        return PickerReflectionMethods.getSystemProperties("persist.sys.padfone", 0) == 1;
    }

    /**
     * A device counts as a phone only if neither tablet boolean resource is true, so the resource
     * qualifiers picked for the screen decide the result.
     */
    public static boolean isPhone(Context context) {
        return !context.getResources().getBoolean(R.bool.is_tablet_picker)
                && !context.getResources().getBoolean(R.bool.is_large_tablet_picker);
    }

    /**
     * Case-insensitive match against the trimmed SKU property. The argument must be non-null.
     */
    public static boolean isSku(String sku) {
        return sku.equalsIgnoreCase(
                PickerReflectionMethods.getSystemProperties("ro.build.asus.sku", "").trim());
    }

    public static boolean isAttSku() {
        return isSku("att");
    }

    /**
     * Needs both the matching SKU and one exact Build.DEVICE name.
     */
    public static boolean isAttA91() {
        return isAttSku() && Build.DEVICE.equals("ASUS-T00D");
    }

    /**
     * Looks up a drawable by name in the customization package's resources. A result of 0 means
     * either those resources are unavailable or no drawable has that name.
     */
    public static int getLauncherResId(String resFileName, Context context) {
        Resources customizeRes = PickerProviderConfig.getLauncherResources(context.getResources());
        if (customizeRes == null) {
            return 0;
        }
        int resId = customizeRes.getIdentifier(resFileName, "drawable",
                "com.teltario.backgroundeditor");

        if (resId == 0) {
            resId = 0;
        }

        return resId;
    }

    /**
     * The same lookup in the platform's own android resources; it returns 0 when the name is not
     * there.
     */
    public static int getResId(String resFileName) {
        Resources sysRes = Resources.getSystem();
        int resId = sysRes.getIdentifier(resFileName, "drawable", "android");

        if (resId == 0) {
            resId = 0;
        }

        return resId;
    }

    /**
     * Chooses a light dialog theme without an action bar: device-default for one brand, Material
     * from Lollipop on, and Holo before that.
     */
    public static int getContextDialogNoActionBarTheme() {
        int theme = -1;
        if (Build.BRAND.toLowerCase().equals("asus")) {
            theme = android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            theme = android.R.style.Theme_Material_Light_Dialog_NoActionBar;
        } else {
            theme = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
        }
        return theme;
    }

    /**
     * Name of the older preferences file. iniGetColorMask reads it only, and treats its values as
     * fallbacks for the newer file.
     */
    public static String getSharedPreferencesKey() {
        return "com.android.launcher3.prefs";
    }

    public static String getColorMaskSharedPreferenceKey() {
        return "com.android.launcher3.colormask.prefs";
    }

    /**
     * Keeps only the last character and puts "1" in front; codes of length 0 or 1 pass through
     * unchanged. Example: "3b" gives "1b", and "1a" stays "1a".
     */
    public static String getPartialMatchedColorIdCode(String idCode) {
        if (idCode.length() > 1) {
            idCode = "1" + idCode.substring(idCode.length() - 1);
            Log.d("Picker.Utilities", "get partial matched idcode: " + idCode);
        }
        return idCode;
    }

    /**
     * Reads the ID code property in lower case. An empty value or "unknown" falls back to "1a", so
     * "UNKNOWN" also gives "1a".
     */
    public static String getColorIdCode() {
        String idCode = "";
        String IDCODE_DEFAULT = "1a";

        idCode = PickerReflectionMethods.getSystemProperties("ro.config.idcode", "").toLowerCase();

        Log.d("Picker.Utilities", "getColorIdCode: " + idCode);

        if (TextUtils.isEmpty(idCode) || (idCode.equals("unknown"))) {
            idCode = IDCODE_DEFAULT;
        }

        return idCode;
    }

    /**
     * Takes the last two characters of the default wallpaper's resource name when its type is 1 or
     * 2. Any other type, or a name shorter than two characters, keeps "1a". Example: a name ending
     * "_2c" gives "2c".
     */
    public static String getColorIdCodeFromDefaultWallpaper(Context context) {
        String idCode = "1a";
        Pair<String, Integer> defaultWallpaperInfo = WallpaperUtilities
                .getDefaultWallpaperResFileName(context);
        String resFileName = defaultWallpaperInfo.first;
        final int usedResType = defaultWallpaperInfo.second;

        switch (usedResType) {
            case 1:
            case 2:
                if (TextUtils.isEmpty(resFileName) || resFileName.length() <= 1) {
                    break;
                }

                Log.d("Picker.Utilities",
                        "getColorIdCodeFromDefaultWallpaper: "
                                + resFileName.substring(resFileName.length() - 2));
                idCode = resFileName.substring(resFileName.length() - 2);
                break;

            default:
                break;
        }

        return idCode;
    }

    /**
     * Builds the lookup order for color IDs: the full code, then its partial form, then the
     * remapped form. Each one is added only if it differs from the one before it. Example:
     * property "3b" gives "3b" and "1b", and if the remapping set is active, "1a" as well.
     */
    public static ArrayList<String> getMappingListForColorId() {
        ArrayList<String> mappingList = new ArrayList<String>();

        String idCode = getColorIdCode();
        mappingList.add(idCode);

        String partialIdCode = getPartialMatchedColorIdCode(idCode);
        if (!idCode.equals(partialIdCode)) {
            mappingList.add(partialIdCode);
        }

        String spIdCode = PickerResCustomizeConfig
                .mappingColorIdCodeForZf2(partialIdCode);
        if (!partialIdCode.equals(spIdCode)) {
            mappingList.add(spIdCode);
        }

        return mappingList;
    }

    public static void updateSettingsColorMaskColor(Context context, int colorValue) {
    }

    /**
     * Returns the color-mask color for this device. The XML source is tried in order: the launcher
     * resource folder file, then the customization package's xml resource, then the app's bundled
     * one. A vendor colormask file, if present, is then passed to parserCustomizeXML. Stored
     * preferences override the XML default, and devices that are not phones get the pad value.
     */
    public static int iniGetColorMask(Context context, int defaultValue) {
        int preRtn = defaultValue, preRtnPad = defaultValue;
        ColorMaskColor colormask = null;
        // Any failure while building the XML default leaves defaultValue in place, and the
        // preferences are still read afterwards.
        try {
            if (colormask == null) {
                File etcFile = PickerResCustomizeConfig
                        .getEtcXMLFile("colormask_color.xml");
                if (etcFile != null) {
                    colormask = new ColorMaskColor(etcFile);
                }
            }

            Resources launcherRes = context.getResources();
            XmlPullParser parser;

            if (colormask == null) {
                Resources customizeRes = PickerProviderConfig
                        .getLauncherResources(launcherRes);
                if (customizeRes != null) {
                    int resId = customizeRes.getIdentifier(
                            "colormask_color", "xml",
                            "com.teltario.backgroundeditor");
                    if (resId != 0) {
                        parser = customizeRes.getXml(resId);
                        colormask = new ColorMaskColor(parser);
                    }
                }
            }

            if (colormask == null) {
                parser = launcherRes.getXml(R.xml.colormask_color);
                colormask = new ColorMaskColor(parser);
            }

            File adfFile = PickerResCustomizeConfig
                    .getXMLFile(PickerResCustomizeConfig.getColormaskFolderPath(),
                            "colormask_color.xml");

            if (adfFile != null) {
                colormask.parserCustomizeXML(adfFile);
            }

            String maskColorCode = getColorIdCodeFromDefaultWallpaper(context);

            // The color is chosen by the code taken from the default wallpaper's name, not by the
            // ID code property.
            preRtn = ColorMaskColor.getDefaultColor(maskColorCode);
            preRtnPad = preRtn;
        } catch (Resources.NotFoundException nfe) {
            Log.w("Color mask", "color code failed : ", nfe);
        } catch (Exception e) {
            Log.e("PickerUtilities", "e=" + e);
        }

        String preSpKey = getSharedPreferencesKey();
        SharedPreferences preSp = context.getSharedPreferences(preSpKey,
                Context.MODE_MULTI_PROCESS);
        // Values in the older preferences file override the XML-derived default.
        preRtn = preSp.getInt("color_mask_color", preRtn);
        preRtnPad = preSp.getInt("color_mask_color_pad", preRtnPad);

        // The colormask preferences fall back to the values stored in the older preferences
        String spKey = getColorMaskSharedPreferenceKey();
        SharedPreferences sp = context.getSharedPreferences(spKey,
                Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = sp.edit();
        // The newer file's own values win over both. The result is written back, so later calls
        // find it there directly.
        int rtn = sp.getInt("color_mask_color", preRtn);
        int rtnPad = sp.getInt("color_mask_color_pad", preRtnPad);
        editor.putInt("color_mask_color", rtn);
        editor.putInt("color_mask_color_pad", rtnPad);
        // commit writes synchronously, so the values are stored before the method goes on.
        editor.commit();

        // Phones keep the color_mask_color value; every other device uses the pad value instead.
        if (!isPhone(context)) {
            rtn = rtnPad;
        }

        updateSettingsColorMaskColor(context, rtn);

        return rtn;
    }

}
