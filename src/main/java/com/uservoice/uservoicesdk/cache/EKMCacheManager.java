package com.uservoice.uservoicesdk.cache;

import android.content.Context;

/**
 * The last answer of each knowledge-server request, by its full url with query.
 */
public class EKMCacheManager {
    private static final String PREFS = "uv_ekm_cache";

    private EKMCacheManager() {
    }

    public static String get(Context context, String url) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(url, null);
    }

    public static void saveCache(Context context, String url, String data) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(url, data).apply();
    }
}
