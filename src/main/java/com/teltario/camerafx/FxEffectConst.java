/*
 * Translates effect names, such as those sent in intent extras, into effect ids and back, and
 * tracks which effects still carry a new mark. sEffectsNameToID turns a requested name such as
 * "DROSTE" into an id, and sEffectsIDToName reverses it for every resource-id effect. The three
 * maps are plain public HashMaps, filled once in static blocks when the class is first used.
 * isEffectNew and onEffectClicked share the "new_effects" string set in the SharedPreferences
 * passed to them: the first only reads it, and the second removes one name from it.
 */
package com.teltario.camerafx;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FxEffectConst {
    /**
     * CameraEffectEntry uses this as its fallback effect name; "ALL" is not a key of
     * sEffectsNameToID, so a lookup of it there returns null.
     */
    public static final String DEFAULT_REQUEST_EFFECT = "ALL";
    /**
     * These private names are the keys of sEffectsNameToID and the values of sEffectsIDToName for
     * the first five effects, so both maps agree on them.
     */
    private static final String EFFECT0="EFFECT_NONE";
    private static final String EFFECT1="POLAR_PANORAMA";
    private static final String EFFECT2="DROSTE";
    private static final String EFFECT4="COLOR_ACCENT";
    private static final String EFFECT6="WORMHOLE";

    /**
     * EFFECT_ALL and the codes after it are fixed literal numbers, separate from the resource-id
     * effect ids declared below.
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
     * below give them meaning. As in FxAniEffectConst, an effect's id is its title's string id
     * (the editor reads the ids from the effect_titles array).
     */
    public static final int EFFECT_NONE = R.string.asus_camerafx_noeffect;
    public static final int EFFECT_POLAR_PANORAMA = R.string.asus_camerafx_effect1;
    public static final int EFFECT_DROSTE = R.string.asus_camerafx_effect2;
    public static final int EFFECT_COLOR_ACCENT = R.string.asus_camerafx_effect4;
    public static final int EFFECT_WORMHOLE = R.string.asus_camerafx_effect6;
    public static final int EFFECT_STEAM = R.string.asus_camerafx_effect_steam;
    public static final int EFFECT_PIXELIZATION = R.string.asus_camerafx_effect_pixelization;
    public static final int EFFECT_SPARKLE = R.string.asus_camerafx_effect_sparkle;
    public static final int EFFECT_LENS_FLARE = R.string.asus_camerafx_effect_lensflare;
    public static final int EFFECT_RAINBOW = R.string.asus_camerafx_effect_rainbow;
    public static final int EFFECT_OUTOFBOUND = R.string.asus_camerafx_effect_outofbound;
    public static final int EFFECT_DOUBLE_EXPOSURE = R.string.asus_camerafx_effect_doubleexposure;
    public static final int EFFECT_DISPERSION = R.string.asus_camerafx_effect_dispersion;
    public static final int EFFECT_MOTIONBLUR = R.string.asus_camerafx_effect_motionblur;
    public static final int EFFECT_BOKEH = R.string.asus_camerafx_effect_bokeh;
    public static final int EFFECT_LIGHTPAINTING = R.string.asus_camerafx_effect_lightpainting;
    public static final int EFFECT_FIREWORK = R.string.asus_camerafx_effect_firework;
    public static final int EFFECT_OLDPHOTO = R.string.asus_camerafx_effect_oldphoto;
    public static final int EFFECT_PHOTOINPHOTO = R.string.asus_camerafx_effect_photoinphoto;
    public static final int EFFECT_MINIATURE = R.string.asus_camerafx_effect_miniature;
    public static final int EFFECT_MONO = R.string.asus_camerafx_effect_mono;
    public static final int EFFECT_DEHAZE = R.string.asus_camerafx_effect_dehaze;
    public static final int EFFECT_COMIC = R.string.asus_camerafx_effect_comic;
    public static final int EFFECT_CARTOON = R.string.asus_camerafx_effect_cartoon;
    public static final int EFFECT_MULTILAYER = R.string.asus_camerafx_effect_multilayer;
    /**
     * DEFAULT_EFFECT is EFFECT_NONE, which sEffectsIDToName maps to "EFFECT_NONE".
     */
    public static final int DEFAULT_EFFECT = EFFECT_NONE;
    /**
     * Both lists start empty; one holds effect names and the other effect ids, and since they are
     * public mutable lists, anything added is seen by every reader.
     */
    public static final ArrayList<String> DISABLE_EFFECTS = new ArrayList<String>();
    public static final ArrayList<Integer> DISABLE_EFFECTSID = new ArrayList<Integer>();

    /**
     * Holds 25 entries, one for each resource-id effect; every value is an upper-case name with
     * underscores, so EFFECT_LENS_FLARE maps to "LENS_FLARE".
     */
    public final static Map<Integer, String> sEffectsIDToName = new HashMap<Integer, String>();
    static {
        sEffectsIDToName.put(EFFECT_NONE, EFFECT0);
        sEffectsIDToName.put(EFFECT_POLAR_PANORAMA, EFFECT1);
        sEffectsIDToName.put(EFFECT_DROSTE, EFFECT2);
        sEffectsIDToName.put(EFFECT_COLOR_ACCENT, EFFECT4);
        sEffectsIDToName.put(EFFECT_WORMHOLE, EFFECT6);
        sEffectsIDToName.put(EFFECT_STEAM, "STEAM");
        sEffectsIDToName.put(EFFECT_PIXELIZATION, "PIXELIZATION");
        sEffectsIDToName.put(EFFECT_SPARKLE, "SPARKLE");
        sEffectsIDToName.put(EFFECT_LENS_FLARE, "LENS_FLARE");
        sEffectsIDToName.put(EFFECT_RAINBOW, "RAINBOW");
        sEffectsIDToName.put(EFFECT_OUTOFBOUND, "OUT_OF_BOUND");
        sEffectsIDToName.put(EFFECT_DOUBLE_EXPOSURE, "DOUBLE_EXPOSURE");
        sEffectsIDToName.put(EFFECT_DISPERSION, "DISPERSION");
        sEffectsIDToName.put(EFFECT_MOTIONBLUR, "MOTIONBLUR");
        sEffectsIDToName.put(EFFECT_BOKEH, "BOKEH");
        sEffectsIDToName.put(EFFECT_LIGHTPAINTING, "LIGHT_PAINTING");
        sEffectsIDToName.put(EFFECT_FIREWORK, "FIREWORK");
        sEffectsIDToName.put(EFFECT_OLDPHOTO, "OLD_PHOTO");
        sEffectsIDToName.put(EFFECT_PHOTOINPHOTO, "PHOTOINPHOTO");
        sEffectsIDToName.put(EFFECT_MINIATURE, "MINIATURE");
        sEffectsIDToName.put(EFFECT_MONO, "MONO");
        sEffectsIDToName.put(EFFECT_DEHAZE, "DEHAZE");
        sEffectsIDToName.put(EFFECT_COMIC, "COMIC");
        sEffectsIDToName.put(EFFECT_CARTOON, "CARTOON");
        sEffectsIDToName.put(EFFECT_MULTILAYER, "MULTI_LAYER");
    }

    /**
     * The reverse of sEffectsIDToName plus one alias, so it has 26 keys; HashMap lookups are case
     * sensitive, so a caller must pass the upper-case form.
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
        sEffectsNameToID.put("STEAM", EFFECT_STEAM);
        sEffectsNameToID.put("PIXELIZATION", EFFECT_PIXELIZATION);
        sEffectsNameToID.put("SPARKLE", EFFECT_SPARKLE);
        sEffectsNameToID.put("LENS_FLARE", EFFECT_LENS_FLARE);
        sEffectsNameToID.put("RAINBOW", EFFECT_RAINBOW);
        sEffectsNameToID.put("OUT_OF_BOUND", EFFECT_OUTOFBOUND);
        sEffectsNameToID.put("DOUBLE_EXPOSURE", EFFECT_DOUBLE_EXPOSURE);
        sEffectsNameToID.put("DISPERSION", EFFECT_DISPERSION);
        sEffectsNameToID.put("MOTIONBLUR", EFFECT_MOTIONBLUR);
        sEffectsNameToID.put("BOKEH", EFFECT_BOKEH);
        sEffectsNameToID.put("LIGHT_PAINTING", EFFECT_LIGHTPAINTING);
        sEffectsNameToID.put("FIREWORK", EFFECT_FIREWORK);
        sEffectsNameToID.put("OLD_PHOTO", EFFECT_OLDPHOTO);
        sEffectsNameToID.put("PHOTOINPHOTO", EFFECT_PHOTOINPHOTO);
        sEffectsNameToID.put("MINIATURE", EFFECT_MINIATURE);
        sEffectsNameToID.put("MONO", EFFECT_MONO);
        sEffectsNameToID.put("DEHAZE", EFFECT_DEHAZE);
        sEffectsNameToID.put("COMIC", EFFECT_COMIC);
        sEffectsNameToID.put("CARTOON", EFFECT_CARTOON);
        sEffectsNameToID.put("MULTI_LAYER", EFFECT_MULTILAYER);

    }

    /**
     * Each effect id maps to itself: the first five values are the same string resources that
     * define those ids, and the rest are the ids directly. For example, get(EFFECT_DROSTE) returns
     * EFFECT_DROSTE, and an id not in the table returns null.
     */
    public final static Map<Integer, Integer> sEffectsIDToTitleID = new HashMap<Integer, Integer>();
    static {
        sEffectsIDToTitleID.put(EFFECT_NONE, R.string.asus_camerafx_noeffect);
        sEffectsIDToTitleID.put(EFFECT_POLAR_PANORAMA, R.string.asus_camerafx_effect1);
        sEffectsIDToTitleID.put(EFFECT_DROSTE, R.string.asus_camerafx_effect2);
        sEffectsIDToTitleID.put(EFFECT_COLOR_ACCENT, R.string.asus_camerafx_effect4);
        sEffectsIDToTitleID.put(EFFECT_WORMHOLE, R.string.asus_camerafx_effect6);
        sEffectsIDToTitleID.put(EFFECT_STEAM, EFFECT_STEAM);
        sEffectsIDToTitleID.put(EFFECT_PIXELIZATION, EFFECT_PIXELIZATION);
        sEffectsIDToTitleID.put(EFFECT_SPARKLE, EFFECT_SPARKLE);
        sEffectsIDToTitleID.put(EFFECT_LENS_FLARE, EFFECT_LENS_FLARE);
        sEffectsIDToTitleID.put(EFFECT_RAINBOW, EFFECT_RAINBOW);
        sEffectsIDToTitleID.put(EFFECT_OUTOFBOUND, EFFECT_OUTOFBOUND);
        sEffectsIDToTitleID.put(EFFECT_DOUBLE_EXPOSURE, EFFECT_DOUBLE_EXPOSURE);
        sEffectsIDToTitleID.put(EFFECT_DISPERSION, EFFECT_DISPERSION);
        sEffectsIDToTitleID.put(EFFECT_MOTIONBLUR, EFFECT_MOTIONBLUR);
        sEffectsIDToTitleID.put(EFFECT_BOKEH, EFFECT_BOKEH);
        sEffectsIDToTitleID.put(EFFECT_LIGHTPAINTING, EFFECT_LIGHTPAINTING);
        sEffectsIDToTitleID.put(EFFECT_FIREWORK, EFFECT_FIREWORK);
        sEffectsIDToTitleID.put(EFFECT_OLDPHOTO, EFFECT_OLDPHOTO);
        sEffectsIDToTitleID.put(EFFECT_PHOTOINPHOTO, EFFECT_PHOTOINPHOTO);
        sEffectsIDToTitleID.put(EFFECT_MINIATURE, EFFECT_MINIATURE);
        sEffectsIDToTitleID.put(EFFECT_MONO, EFFECT_MONO);
        sEffectsIDToTitleID.put(EFFECT_DEHAZE, EFFECT_DEHAZE);
        sEffectsIDToTitleID.put(EFFECT_COMIC, EFFECT_COMIC);
        sEffectsIDToTitleID.put(EFFECT_CARTOON, EFFECT_CARTOON);
        sEffectsIDToTitleID.put(EFFECT_MULTILAYER, EFFECT_MULTILAYER);
    }

    /**
     * EFFECTS_VIEWID and SELECT_RID are parallel by index: the older editor's effects and their
     * selection marks.
     */
    public final static int []EFFECTS_VIEWID = new int[]{
        EFFECT_NONE, EFFECT_POLAR_PANORAMA, EFFECT_DROSTE,EFFECT_COLOR_ACCENT,EFFECT_WORMHOLE
    };
    /**
     * Five entries in each array; for example, index 3 pairs EFFECT_COLOR_ACCENT with
     * R.id.optionselect4.
     */
    public final static int []SELECT_RID = new int[]{
        R.id.optionselect0, R.id.optionselect1, R.id.optionselect2,R.id.optionselect4,R.id.optionselect6
    };

    /**
     * The preference set "new_effects" lists the effect names still marked new; the editor clears
     * an effect's mark once it is clicked.
     */
    public static boolean isEffectNew(int effect, SharedPreferences preference) {
        // A missing set (the null default) means no effect is new; an id absent from
        // sEffectsIDToName looks up a null name.
        Set<String> newEffects = preference.getStringSet("new_effects", null);
        return newEffects != null && newEffects.contains(sEffectsIDToName.get(effect));
    }

    /**
     * Removes the clicked effect's name from the "new_effects" set; nothing is written when there
     * is no set or the name is not in it, so repeat clicks cost no write.
     */
    public static void onEffectClicked(int effect, SharedPreferences preference) {
        String effectName = sEffectsIDToName.get(effect);
        Set<String> newEffects = preference.getStringSet("new_effects", null);
        if (newEffects != null && newEffects.contains(effectName)) {
            // The set returned by getStringSet must not be changed in place, so a copy is edited
            // and stored.
            Set<String> left = new HashSet<String>(newEffects);
            left.remove(effectName);
            // commit writes synchronously on the calling thread; once the last name is removed an
            // empty set is stored, and isEffectNew then returns false for every effect.
            preference.edit().putStringSet("new_effects", left).commit();
        }
    }
}
