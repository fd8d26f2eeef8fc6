/*
 * Turns the string values read from a draft file back into typed Bundle entries. The caller builds
 * it with the key-to-text map, calls restore once per key with that key's type code, and then
 * takes the filled Bundle. Type codes match those in ConstantUtils.CONSTANT.
 */
package com.teltario.collage.draft.model;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class RestoreDraft {

    private HashMap<String, Object> mValues;
    private Bundle mBundle;

    /**
     * The map is used as given, not copied, and the Bundle starts empty.
     */
    public RestoreDraft(HashMap<String,Object> values) {
        mValues = values;
        mBundle = new Bundle();
    }

    public Bundle getBundle(){
        return mBundle;
    }

    public void restore(String key, int type){
        // Keys that are absent, or were stored as the text "null", are skipped, so the Bundle gets
        // no entry for them.
        if(mValues.get(key)==null){
            return;
        }
        switch(type){
            case 1:
                // Text that is not a number throws NumberFormatException out of restore; nothing
                // here catches it.
                int intValue = Integer.valueOf((String) mValues.get(key));
                mBundle.putInt(key, intValue);
                break;

            case 2:
                float floatValue = Float.valueOf((String) mValues.get(key));
                mBundle.putFloat(key, floatValue);
                break;

            case 3:
                boolean boolValue = Boolean.valueOf((String) mValues.get(key));
                mBundle.putBoolean(key, boolValue);
                break;

            case 4:
                // Reverses SaveDraft's newline escaping, so "a$@!b" becomes two lines, "a" and
                // "b".
                String text = ((String) mValues.get(key)).replace("$@!", "\n");
                mBundle.putString(key, text);
                break;

            case 5:
                // For example, "x;y" becomes ["x","y"]. Text with no ";" gives a one-element list.
                String[] stringParts = ((String) mValues.get(key)).split(";");
                ArrayList<String> stringList = new ArrayList<String>();
                for(String str:stringParts){
                    stringList.add(str);
                }
                mBundle.putStringArrayList(key, stringList);
                break;

            case 6:
                String[] floatParts = ((String) mValues.get(key)).split(";");
                float[] floats = new float[floatParts.length];
                for(int i=0;i<floatParts.length;i++){
                    // For example, "1.5;2.0" gives {1.5f, 2.0f}.
                    floats[i] = Float.valueOf(floatParts[i]);
                }
                mBundle.putFloatArray(key, floats);
                break;

            case 7:
                String[] strings = ((String) mValues.get(key)).split(";");
                mBundle.putStringArray(key, strings);
                break;

            case 8:
                String[] intParts = ((String) mValues.get(key)).split(";");
                int[] ints = new int[intParts.length];
                for (int i = 0; i < intParts.length; i++) {
                    ints[i] = Integer.valueOf(intParts[i]);
                }
                mBundle.putIntArray(key, ints);
                break;

            case 9:
                String[] integerParts = ((String) mValues.get(key)).split(";");
                ArrayList<Integer> intList = new ArrayList<Integer>();
                for (String str : integerParts) {
                    intList.add(Integer.valueOf(str));
                }
                mBundle.putIntegerArrayList(key, intList);
                break;

            default:
                // An unknown code is only logged, and no Bundle entry is written.
                Log.d("RestoreDraft","category = " + type);
        }
    }
}
