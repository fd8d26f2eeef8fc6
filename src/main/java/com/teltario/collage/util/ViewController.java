/*
 * Touch listener that closes any open pop menu on every touch and, when built with the flag set,
 * also clears all floating view selections.
 */
package com.teltario.collage.util;

import android.view.MotionEvent;
import android.view.View;

import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.popmenu.ui.PopMenu;

public class ViewController implements View.OnTouchListener{
    AbstractCollageActivity mActivity = null;
    boolean isClearFloatingView = false;
    public ViewController(AbstractCollageActivity activity) {
        mActivity = activity;
    }

    public ViewController(AbstractCollageActivity collageActivity,
            boolean isClearFloatingView) {
        mActivity = collageActivity;
        this.isClearFloatingView = isClearFloatingView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        PopMenu.dismissPopWindow();
        if(isClearFloatingView == true){
            mActivity.getFloatingViewUtils().clearAllSelected();
        }
        // Returning false leaves the event unconsumed, so the touched view still handles it
        // normally.
        return false;
    }

}
