package com.uservoice.uservoicesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The e-mail and name the user last sent with a form; Utils.saveEmailIfNew and saveNameIfNew write
 * them.
 */
public class UserAccountUtils {
    static final String PREFS = "uv_user_account";
    static final String KEY_EMAIL = "email";
    static final String KEY_NAME = "name";

    private UserAccountUtils() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getEMail(Context context) {
        return prefs(context).getString(KEY_EMAIL, "");
    }

    public static String getName(Context context) {
        return prefs(context).getString(KEY_NAME, "");
    }
}
