/*
 * Receives touch down, move and up positions from the multi-touch handler; moves also carry the
 * raw event.
 */
package com.teltario.camerafx.viewcontrollmodule;

import android.view.MotionEvent;

public interface TouchEventCallback {
    void touchDown(float touchX, float touchY);

    void touchMove(MotionEvent event, float x, float y);

    void touchUp(float touchX, float touchY);
}
