/*
 * Dialog key handler that closes the owning activity when the Back key reaches the dialog.
 */
package com.teltario.collage;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
    private CollageMainActivity activity;

    BackKeyListener(final CollageMainActivity activityIn) {
        this.activity = activityIn;
    }

    @Override
    public final boolean onKey(final DialogInterface dialog,
                               final int keyCode, final KeyEvent event) {
        boolean backKeyEventDone = false;

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            activity.finish();

            backKeyEventDone = true;
        }

        // True marks Back as consumed, so the dialog's default dismissal is skipped; other keys
        // return false and fall through.
        return backKeyEventDone;
    }

}
