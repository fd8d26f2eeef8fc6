/*
 * Turns an effect name into its display label by matching it against six fixed effect names and
 * loading the matching string resource from a Context.
 */
package com.teltario.collage.util;

import android.content.Context;

import com.teltario.collage.R;

public class PhotoEffectUtils {
    public static final String POLAR_PANORAMA = "POLAR_PANORAMA";
    public static final int POLAR_PANORAMA_STRING_ID =
            R.string.asus_camerafx_effect1;
    public static final String DROSTE = "DROSTE";
    public static final int DROSTE_STRING_ID = R.string.asus_camerafx_effect2;
    public static final String TILT_SHIFT = "TILT_SHIFT";
    public static final int TILT_SHIFT_STRING_ID = R.string.asus_camerafx_effect3;
    public static final String COLOR_ACCENT = "COLOR_ACCENT";
    public static final int COLOR_ACCENT_STRING_ID = R.string.asus_camerafx_effect4;
    public static final String SUNLIGHT = "SUNLIGHT";
    public static final int SUNLIGHT_STRING_ID = R.string.asus_camerafx_effect5;
    public static final String WARMHOLE = "WARMHOLE";
    public static final int WARMHOLE_STRING_ID = R.string.asus_camerafx_effect6;

    /**
     * Names match regardless of case, so "tilt_shift" selects TILT_SHIFT_STRING_ID, and the first
     * matching constant in the chain wins.
     */
    public static String getString(Context context, String fxName) {
        int stringId = 0;
        if (POLAR_PANORAMA.equalsIgnoreCase(fxName)) {
            stringId = POLAR_PANORAMA_STRING_ID;
        } else if (DROSTE.equalsIgnoreCase(fxName)) {
            stringId = DROSTE_STRING_ID;
        } else if (TILT_SHIFT.equalsIgnoreCase(fxName)) {
            stringId = TILT_SHIFT_STRING_ID;
        } else if (COLOR_ACCENT.equalsIgnoreCase(fxName)) {
            stringId = COLOR_ACCENT_STRING_ID;
        } else if (SUNLIGHT.equalsIgnoreCase(fxName)) {
            stringId = SUNLIGHT_STRING_ID;
        } else if (WARMHOLE.equalsIgnoreCase(fxName)) {
            stringId = WARMHOLE_STRING_ID;
        }
        // The label is read through the given context, so it follows that context's resources and
        // locale.
        return context.getString(stringId);
    }
}
