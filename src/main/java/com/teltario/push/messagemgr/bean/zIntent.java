package com.teltario.push.messagemgr.bean;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.net.URISyntaxException;

/**
 * A message's stored intent: the URI form of an Intent (Intent.toUri with URI_INTENT_SCHEME).
 */
public class zIntent {
    private static final String TAG = zIntent.class.getSimpleName();

    /**
     * Returns null for an empty or unreadable string.
     */
    public static Intent toIntent(Context context, String intentString) {
        if (TextUtils.isEmpty(intentString)) {
            return null;
        }
        try {
            Intent intent = Intent.parseUri(intentString, Intent.URI_INTENT_SCHEME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        } catch (URISyntaxException e) {
            Log.w(TAG, "bad intent: " + intentString, e);
            return null;
        }
    }
}
