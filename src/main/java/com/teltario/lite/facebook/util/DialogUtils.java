package com.teltario.lite.facebook.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.teltario.lite.facebook.R;

/** Tells the user what is missing when Google Play can't be used to fix it. */
public class DialogUtils {
    /** Type 0: the Facebook app is needed and not installed. */
    public void sendActivity(Activity activity, int type) {
        if (type == 0 && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.facebook)
                    .setMessage(R.string.install_fb_app)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
