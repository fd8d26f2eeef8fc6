package com.teltario.camerafx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lookup tables linking effect names from intents, option view ids and title strings.
 */
public class FxEffectConst {
    /**
     * "ALL" has no entry in sEffectsNameToID.
     */
    public static final String DEFAULT_REQUEST_EFFECT = "ALL";
    private static final String EFFECT0="EFFECT_NONE";
    private static final String EFFECT1="POLAR_PANORAMA";
    private static final String EFFECT2="DROSTE";
    private static final String EFFECT4="COLOR_ACCENT";
    private static final String EFFECT6="WORMHOLE";

    /**
     * These numbered codes are a separate value space from the resource-based ids below.
     */
    public static final int EFFECT_ALL = -1;
    public static final int EFFECT_COLOR_MASK = 7;
    public static final int EFFECT_COLOR_MASK_THREADHOLD = 8;
    public static final int EFFECT_TILT_SHIFT_APPLY = 6;
    public static final int EFFECT_POLAR_PANORAMA_ZOOM = 4;
    public static final int EFFECT_DROSTE_SPIRAL = 5;
    public static final int EFFECT_STEAM_APPLY = 10;
    public static final int EFFECT_SUNLIGHT_APPLY = 9;
    public static final int EFFECT_STEAM_REPLACE = 11;
    public static final int EFFECT_PIXELIZATION_APPLY = 12;
    public static final int EFFECT_CARTOON_APPLY = 13;
    public static final int EFFECT_LENS_FLARE_APPLY = 14;

    /**
     * These ids are resource ids, so their numbers are assigned by the build. Only the tables
     * below give them meaning.
     */
    public static final int EFFECT_NONE = R.id.optionselect0;
    public static final int EFFECT_POLAR_PANORAMA = R.id.optionitem1;
    public static final int EFFECT_DROSTE = R.id.optionitem2;
    public static final int EFFECT_COLOR_ACCENT = R.id.optionitem4;
    public static final int EFFECT_WORMHOLE = R.id.optionitem6;
    public static final int DEFAULT_EFFECT = EFFECT_NONE;
    public static final ArrayList<String> DISABLE_EFFECTS = new ArrayList<String>();
    public static final ArrayList<Integer> DISABLE_EFFECTSID = new ArrayList<Integer>();

    public final static Map<Integer, String> sEffectsIDToName = new HashMap<Integer, String>();
    static {
        sEffectsIDToName.put(EFFECT_NONE, EFFECT0);
        sEffectsIDToName.put(EFFECT_POLAR_PANORAMA, EFFECT1);
        sEffectsIDToName.put(EFFECT_DROSTE, EFFECT2);
        sEffectsIDToName.put(EFFECT_COLOR_ACCENT, EFFECT4);
        sEffectsIDToName.put(EFFECT_WORMHOLE, EFFECT6);
    }

    /**
     * This map has one more entry than sEffectsIDToName and is not its exact inverse, because two
     * names lead to EFFECT_WORMHOLE.
     */
    public final static Map<String, Integer> sEffectsNameToID = new HashMap<String, Integer>();
    static {
        sEffectsNameToID.put(EFFECT0, EFFECT_NONE);
        sEffectsNameToID.put(EFFECT1, EFFECT_POLAR_PANORAMA);
        sEffectsNameToID.put(EFFECT2, EFFECT_DROSTE);
        sEffectsNameToID.put(EFFECT4, EFFECT_COLOR_ACCENT);
        sEffectsNameToID.put(EFFECT6, EFFECT_WORMHOLE);
        //handle incorrect name label
        sEffectsNameToID.put("WARMHOLE", EFFECT_WORMHOLE);

    }

    public final static Map<Integer, Integer> sEffectsIDToTitleID = new HashMap<Integer, Integer>();
    static {
        sEffectsIDToTitleID.put(EFFECT_NONE, R.string.asus_camerafx_noeffect);
        sEffectsIDToTitleID.put(EFFECT_POLAR_PANORAMA, R.string.asus_camerafx_effect1);
        sEffectsIDToTitleID.put(EFFECT_DROSTE, R.string.asus_camerafx_effect2);
        sEffectsIDToTitleID.put(EFFECT_COLOR_ACCENT, R.string.asus_camerafx_effect4);
        sEffectsIDToTitleID.put(EFFECT_WORMHOLE, R.string.asus_camerafx_effect6);
    }

    /**
     * EFFECTS_VIEWID and SELECT_RID are parallel by index. EFFECT_NONE and SELECT_RID[0] are the
     * same id.
     */
    public final static int []EFFECTS_VIEWID = new int[]{
        EFFECT_NONE, EFFECT_POLAR_PANORAMA, EFFECT_DROSTE,EFFECT_COLOR_ACCENT,EFFECT_WORMHOLE
    };
    public final static int []SELECT_RID = new int[]{
        R.id.optionselect0, R.id.optionselect1, R.id.optionselect2,R.id.optionselect4,R.id.optionselect6
    };
}
