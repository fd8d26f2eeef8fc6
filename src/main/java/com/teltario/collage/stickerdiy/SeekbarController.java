/*
 * A SeekBar that forwards user-driven progress changes and the end of a drag to a listener. The
 * listener is looked up at attach time as the view's third ancestor, which must implement
 * OnProgressChangedListener, and it is cleared on detach.
 */
package com.teltario.collage.stickerdiy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekbarController extends SeekBar {
    protected OnProgressChangedListener mNavbarButtonContainer;

    public SeekbarController(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        initView();
    }

    public SeekbarController(Context context) {
        super(context);
        initView();
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);

        void onStopTrackingTouch();
    }

    public void initView() {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made in code (fromUser false) are not forwarded; only drags and taps by
                // the user reach the listener.
                if (fromUser)
                    mNavbarButtonContainer.onProgressChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mNavbarButtonContainer.onStopTrackingTouch();
            }
        });

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The ancestor three levels up must implement the interface, or this cast throws
        // ClassCastException when the view is attached.
        mNavbarButtonContainer = (OnProgressChangedListener) getParent().getParent().getParent();
    }

    @Override
    protected void onDetachedFromWindow() {
        mNavbarButtonContainer = null;
        super.onDetachedFromWindow();
    }
}
