/*
 * Dialog button handler that finishes the given activity on any click, whichever button was
 * pressed.
 */
package com.teltario.collage;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener {
    private CollageMainActivity activity;

    OkClickListener(final CollageMainActivity activityIn) {
        this.activity = activityIn;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.finish();
    }

}
