/*
 * Builds a light-themed alert with a title, a message and two buttons: the positive one hands the
 * activity and its package name to EncourageUsUtils, and the negative one has no listener, so it
 * only dismisses.
 */
package com.teltario.collage.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.teltario.collage.R;
import com.uservoice.uservoicesdk.encourageus.EncourageUsUtils;

/**
 * Asks the user to rate the app; the rate button opens the app's store page.
 */
public class EncourageUsDialog extends AlertDialog {

    public EncourageUsDialog(final Activity activity) {
        super(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        setTitle(R.string.encourage_us_title);
        setMessage(activity.getString(R.string.encourage_us_message));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.encourage_us_rate), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EncourageUsUtils.encourageus(activity, activity.getPackageName(), true, false);
            }
        });
        // The cast picks the OnClickListener overload of setButton, since a bare null would match
        // more than one overload.
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.encourage_us_later), (OnClickListener) null);
    }
}
