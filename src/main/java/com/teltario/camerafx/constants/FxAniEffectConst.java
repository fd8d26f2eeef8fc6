/*
 * Defines the animated camera effects, keyed by string resource ids, with lookup maps between
 * those ids, stored names and title strings, and keeps a "new" badge set for them in
 * SharedPreferences. initNewEffects seeds or reseeds the set under "new_ani_effects" along with
 * "fx_version", isEffectNew reads it, and onEffectClicked drops one name from it. Until
 * initNewEffects has run, no effect counts as new.
 */
package com.teltario.camerafx.constants;

import android.content.SharedPreferences;

import com.teltario.camerafx.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FxAniEffectConst {

    /**
     * Effect ids are string resource ids, so EFFECT_NONE's id is the title string, while its
     * display title in sEffectsIDToTitleID is a separate no-effect string.
     */
    public static final int EFFECT_NONE                         = R.string.asus_camerafx_title;
    public static final int EFFECT_PHOTOINPHOTO                 = R.string.asus_camerafx_effect_ani_photoinphoto;
    public static final int EFFECT_LIGHTPAINTING                = R.string.asus_camerafx_effect_lightpainting;
    public static final int EFFECT_FIREWORK                     = R.string.asus_camerafx_effect_firework;
    public static final int DEFAULT_EFFECT                      = EFFECT_NONE;

    /**
     * The names stored here are the strings kept in the "new_ani_effects" set, so sEffectsIDToName
     * and sEffectsNameToID have to stay inverse of each other.
     */
    public static final Map<Integer, String> sEffectsIDToName;
    public static final Map<String, Integer> sEffectsNameToID;
    public static final Map<Integer, Integer> sEffectsIDToTitleID;

    static {
        sEffectsIDToName = new HashMap<>();
        sEffectsIDToName.put(FxAniEffectConst.EFFECT_NONE, "EFFECT_NONE");
        sEffectsIDToName.put(FxAniEffectConst.EFFECT_PHOTOINPHOTO, "ANI_PHOTOINPHOTO");
        sEffectsIDToName.put(FxAniEffectConst.EFFECT_LIGHTPAINTING, "ANI_LIGHTPAINTING");
        sEffectsIDToName.put(FxAniEffectConst.EFFECT_FIREWORK, "ANI_FIREWORK");

        sEffectsNameToID = new HashMap<>();
        sEffectsNameToID.put("EFFECT_NONE", EFFECT_NONE);
        sEffectsNameToID.put("ANI_PHOTOINPHOTO", EFFECT_PHOTOINPHOTO);
        sEffectsNameToID.put("ANI_LIGHTPAINTING", EFFECT_LIGHTPAINTING);
        sEffectsNameToID.put("ANI_FIREWORK", EFFECT_FIREWORK);

        sEffectsIDToTitleID = new HashMap<>();
        sEffectsIDToTitleID.put(FxAniEffectConst.EFFECT_NONE, R.string.asus_camerafx_noeffect);
        sEffectsIDToTitleID.put(FxAniEffectConst.EFFECT_PHOTOINPHOTO, R.string.asus_camerafx_effect_ani_photoinphoto);
        sEffectsIDToTitleID.put(FxAniEffectConst.EFFECT_LIGHTPAINTING, R.string.asus_camerafx_effect_lightpainting);
        sEffectsIDToTitleID.put(FxAniEffectConst.EFFECT_FIREWORK, R.string.asus_camerafx_effect_firework);
    }
    
    public static void initNewEffects(SharedPreferences preference, int newVersion){
    	
    	boolean needUpdate = false;
    	Set<String> newEffects = preference.getStringSet("new_ani_effects", null);
    	
    	if(newEffects != null){
    		int preferVersion = preference.getInt("fx_version", 0);
    		// A stored version of 0 or one below newVersion reseeds the set; e.g. stored 3 with
    		// newVersion 4 marks all three animated effects new again, while stored 4 with
    		// newVersion 4 keeps whatever clicks already removed.
    		if(preferVersion == 0 || newVersion > preferVersion){
    			needUpdate = true;
    		}
    	}else{
    		needUpdate = true;
    	}
    	
    	if(needUpdate){
    		SharedPreferences.Editor editor = preference.edit();
    		editor.remove("new_ani_effects");
    		editor.commit();
    		// EFFECT_NONE is never put in the set, so it is never shown as new.
    		Set<String> newEffectsNeedToPut = new HashSet<String>();
    		newEffectsNeedToPut.add("ANI_PHOTOINPHOTO");
            newEffectsNeedToPut.add("ANI_LIGHTPAINTING");
            newEffectsNeedToPut.add("ANI_FIREWORK");
    		editor.putInt("fx_version", newVersion);
    		editor.putStringSet("new_ani_effects", newEffectsNeedToPut);
    		editor.commit();
    	}
    }
    
//  tells whether the effect is still marked as new
    public static boolean isEffectNew(int effect, SharedPreferences preference){
    	
    	String effectName = sEffectsIDToName.get(effect);
    	Set<String> newEffects = preference.getStringSet("new_ani_effects", null);
    	if(newEffects != null){
    		return newEffects.contains(effectName);
    	}
    	else{
    		return false;
    	}
    }
    
    //that you click means you have already known it.
    public static void onEffectClicked(int effect, SharedPreferences preference){
    	// Only an effect still in the set triggers a write; the other marked effects stay, and a
    	// second click on the same effect finds nothing to remove.
    	String effectName = sEffectsIDToName.get(effect);
    	SharedPreferences.Editor editor = preference.edit();
    	Set<String> newEffectsPrevious = preference.getStringSet("new_ani_effects", null);
    	if(newEffectsPrevious != null && newEffectsPrevious.contains(effectName)){
    		editor.remove("new_ani_effects");
    		editor.commit();
    		newEffectsPrevious.remove(effectName);
    		editor.putStringSet("new_ani_effects", newEffectsPrevious);
    		editor.commit();
    	}
    }
    
}
