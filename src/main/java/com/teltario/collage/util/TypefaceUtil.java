/*
 * Looks fonts up in a static map keyed by asset path and creates and stores a Typeface on the
 * first request; every access holds the map's lock, so concurrent callers don't race on the
 * HashMap.
 */
package com.teltario.collage.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Caches typefaces made from asset fonts, so each font file is read once.
 */
public class TypefaceUtil {
    private static final String TAG = "TypefaceUtil";
    private static final HashMap<String, Typeface> sCache = new HashMap<String, Typeface>();

    public static Typeface get(Context context, String assetPath) {
        synchronized (sCache) {
            Typeface typeface = sCache.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                    sCache.put(assetPath, typeface);
                } catch (Exception e) {
                    Log.w(TAG, "Could not get typeface " + assetPath, e);
                    // A font that fails to load is not cached, so the next call tries again and
                    // returns null again if it still fails.
                    return null;
                }
            }
            return typeface;
        }
    }

    public static void clear() {
        synchronized (sCache) {
            sCache.clear();
        }
    }
}
