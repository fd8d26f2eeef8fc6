package com.teltario.collage.draft.model;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns the string map from readDraftFile into typed Bundle entries, one key per call. The Bundle
 * accumulates across calls.
 */
public class RestoreDraft {

    private HashMap<String, Object> mValues;
    private Bundle mBundle;

    public RestoreDraft(HashMap<String,Object> values) {
        mValues = values;
        mBundle = new Bundle();
    }

    public Bundle getBundle(){
        return mBundle;
    }

    /**
     * type is a code from ConstantUtils.CONSTANT. Absent or null keys add nothing. Malformed
     * numbers throw NumberFormatException to the caller, and unknown codes are only logged.
     */
    public void restore(String key, int type){
        if((String) mValues.get(key)==null){
            return;
        }
        switch(type){
            case 1:
                int i1 = Integer.valueOf((String) mValues.get(key));
                mBundle.putInt(key, i1);
                break;

            case 2:
                float i2 = Float.valueOf((String) mValues.get(key));
                mBundle.putFloat(key, i2);
                break;

            case 3:
                // Any text other than "true", ignoring case, gives false.
                boolean i3 = Boolean.valueOf((String) mValues.get(key));
                mBundle.putBoolean(key, i3);
                break;

            case 4:
                // Reverses the newline escape applied by saveDraft(String, String).
                String i4 = ((String) mValues.get(key)).replace("$@!", "\n");
                mBundle.putString(key, i4);
                break;

            case 5:
                String[] mString = ((String) mValues.get(key)).split(";");
                ArrayList<String> i5 = new ArrayList<String>();
                for(String str:mString){
                    i5.add(str);
                }
                mBundle.putStringArrayList(key, i5);
                break;

            case 6:
                // Semicolon-separated: "1.0;0.5" gives {1.0f, 0.5f}.
                String[] mString2 = ((String) mValues.get(key)).split(";");
                float[] i6 = new float[mString2.length];
                for(int i=0;i<mString2.length;i++){
                    i6[i] = Float.valueOf(mString2[i]);
                }
                mBundle.putFloatArray(key, i6);
                break;

            case 7:
                String[] i7 = ((String) mValues.get(key)).split(";");
                mBundle.putStringArray(key, i7);
                break;

            case 8:
                String[] mString8 = ((String) mValues.get(key)).split(";");
                int[] i8 = new int[mString8.length];
                for (int i = 0; i < mString8.length; i++) {
                    i8[i] = Integer.valueOf(mString8[i]);
                }
                mBundle.putIntArray(key, i8);
                break;

            case 9:
                String[] mString9 = ((String) mValues.get(key)).split(";");
                ArrayList<Integer> i9 = new ArrayList<Integer>();
                for (String str : mString9) {
                    i9.add(Integer.valueOf(str));
                }
                mBundle.putIntegerArrayList(key, i9);
                break;

            default:
                Log.d("RestoreDraft","category = " + type);
        }
    }
}
