/*
 * Sends the portal's analytics events as Google Analytics event hits. Each hit is one category,
 * action and label on a tracker made from the given id, and the nested classes fix the category
 * and action for FAQ and search events.
 */
package com.uservoice.uservoicesdk.ga;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

/**
 * The portal's analytics events, sent through Google Analytics.
 */
public class GAManager {
    private static final String TRACKER_ID = "UA-XXXXXXXX-X";
    private static final boolean GA_ENABLE = true;

    private GAManager() {
    }

    /**
     * A compile-time constant, so it returns the same value on every call.
     */
    public static boolean isGAEnable() {
        return GA_ENABLE;
    }

    /**
     * Asks GoogleAnalytics for a tracker on every call and sends one event hit with the three
     * fields.
     */
    public static void sendGeneralGA(Context context, String trackerId, String category, String action, String label) {
        GoogleAnalytics.getInstance(context).newTracker(trackerId).send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label).build());
    }

    public static void sendSupportFAQGA(Context context) {
        sendGeneralGA(context, TRACKER_ID, "support", "faq", "rated");
    }

    public static class FAQ {
        public static void Read(Context context, String articleId) {
            // The article id is the label.
            sendGeneralGA(context, TRACKER_ID, "faq", "read", articleId);
        }
    }

    public static class SEARCH {
        public static void crossSearch(Context context, String query) {
            sendGeneralGA(context, TRACKER_ID, "search", "cross_search", query);
        }

        public static void catalogSearch(Context context, String catalogName, String query) {
            // The catalog name is the action and the query is the label.
            sendGeneralGA(context, TRACKER_ID, "search", catalogName, query);
        }
    }
}
