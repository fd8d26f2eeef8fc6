/*
 * Stores the recent-query list as a JSON array string under a single key in private preferences.
 * saveRecentQuery reads the list, drops any entry equal to the new trimmed query ignoring case,
 * and puts the query at the front. It then trims the tail to MAX_QUERIES and writes the whole
 * array back. Reads return an empty list for a null context.
 */
package com.uservoice.uservoicesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The queries the user searched for, newest first, without repeats (ignoring case and surrounding
 * spaces), at most MAX_QUERIES of them.
 */
public class RecentQueriesHelper {
    private static final String PREFS = "uv_recent_queries";
    private static final String KEY = "queries";
    static final int MAX_QUERIES = 10;

    private RecentQueriesHelper() {
    }

    /**
     * None without a context: the search screen asks again as it is left, after its activity is gone.
     */
    public static ArrayList<String> getSavedRecentQueries(Context context) {
        ArrayList<String> queries = new ArrayList<>();
        if (context == null) {
            return queries;
        }
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                queries.add(array.getString(i));
            }
        } catch (JSONException e) {
            LogUtils.w("RecentQueriesHelper", "Bad saved queries", e);
        }
        return queries;
    }

    public static void saveRecentQuery(Context context, String query) {
        // Null, empty and blank queries are ignored, and nothing is written.
        if (query == null || TextUtils.isEmpty(query.trim())) {
            return;
        }
        String trimmed = query.trim();
        // context must not be null here, because prefs(context) below uses it directly.
        ArrayList<String> queries = getSavedRecentQueries(context);
        // Walks backwards so that remove(i) does not shift entries that have not been checked yet.
        for (int i = queries.size() - 1; i >= 0; i--) {
            if (queries.get(i).equalsIgnoreCase(trimmed)) {
                queries.remove(i);
            }
        }
        // For example, with ["cat", "Dog"] saved, saving " dog " removes "Dog" and stores ["dog",
        // "cat"].
        queries.add(0, trimmed);
        // With ten saved and a new one added, the eleventh entry, the oldest, is dropped.
        while (queries.size() > MAX_QUERIES) {
            queries.remove(queries.size() - 1);
        }
        prefs(context).edit().putString(KEY, new JSONArray(queries).toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
