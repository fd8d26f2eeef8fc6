/*
 * Fetches keywords through ArticleService and stores them in private preferences as one
 * newline-joined string under a "catalog|language" key. Reads split that string back into a list.
 * The overload that takes typed text filters the saved list with a case-insensitive substring
 * test. Nothing is held in memory, so every read parses the saved string again.
 */
package com.uservoice.uservoicesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.service.ArticleService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Hot search keywords per catalog and language: fetched from the server, kept in preferences,
 * and matched against what the user types.
 */
public class KeywordsHelper {
    private static final String PREFS = "uv_keywords";
    /**
     * Keywords are joined with this on save and split on it on read, so a keyword that contains a
     * newline comes back as two.
     */
    private static final String SEPARATOR = "\n";

    public interface KeywordsUpdateCallback {
        void onCallback(String[] keywords);
    }

    private KeywordsHelper() {
    }

    public static void syncKeywordsFromServer(final Context context, final String catalogName, final String language,
                                              final KeywordsUpdateCallback callback) {
        // The async callback holds only the application context, not the one passed in.
        final Context appContext = context.getApplicationContext();
        new ArticleService(appContext).getKeywords(catalogName, language, new EKMApiCallback<String[]>() {
            @Override
            public void onSuccess(String[] keywords) {
                // A successful fetch replaces the whole saved list for that catalog and language.
                // apply writes in the background, so the callback may run before the write is
                // finished.
                prefs(appContext).edit().putString(key(catalogName, language), TextUtils.join(SEPARATOR, keywords)).apply();
                if (callback != null) {
                    callback.onCallback(keywords);
                }
            }

            @Override
            public void onFail(Response response) {
                // A failure is only logged: the saved keywords stay as they were and callback is
                // not called.
                LogUtils.w("KeywordsHelper", "Failed to load keywords", response.getResponseMessage());
            }
        });
    }

    public static ArrayList<String> getSavedKeywords(Context context, String catalogName, String language) {
        // A missing key yields "" and therefore an empty list. An empty array from the server is
        // saved as "" too, so it also reads back as no keywords.
        String saved = prefs(context).getString(key(catalogName, language), "");
        ArrayList<String> keywords = new ArrayList<>();
        if (!TextUtils.isEmpty(saved)) {
            keywords.addAll(Arrays.asList(saved.split(SEPARATOR)));
        }
        return keywords;
    }

    /**
     * The saved keywords that contain the typed text, ignoring case.
     */
    public static ArrayList<String> getSavedKeywords(Context context, String catalogName, String language, String typed) {
        ArrayList<String> matches = new ArrayList<>();
        // typed must not be null. Blank text trims to "", which every keyword contains, so all
        // saved keywords match. For example, " Wi " matches "WiFi setup".
        String needle = typed.trim().toLowerCase(Locale.US);
        for (String keyword : getSavedKeywords(context, catalogName, language)) {
            if (keyword.toLowerCase(Locale.US).contains(needle)) {
                matches.add(keyword);
            }
        }
        return matches;
    }

    private static String key(String catalogName, String language) {
        // For example, catalog "faq" with language "en" gives the key "faq|en".
        return catalogName + "|" + language;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
