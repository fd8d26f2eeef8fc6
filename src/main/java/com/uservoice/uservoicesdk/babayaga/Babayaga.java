package com.uservoice.uservoicesdk.babayaga;

import android.util.Log;

/**
 * Usage events of the portal. They are only logged.
 */
public class Babayaga {
    private static final String TAG = "Babayaga";

    public enum Event {
        SUBMIT_TICKET
    }

    private Babayaga() {
    }

    public static void track(Event event) {
        Log.d(TAG, "track " + event.name().toLowerCase(java.util.Locale.US));
    }
}
