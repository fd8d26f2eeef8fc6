/*
 * A RecyclerView that stops an optional SlidingUpPanelLayout from receiving touches while a
 * gesture runs on the list, and turns them back on when the gesture ends. setSlidingUpPanelLayout
 * must be called for this; without it the list scrolls as usual but still consumes every touch.
 */
package com.teltario.collage.share;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.teltario.collage.ui.slidinguppanel.SlidingUpPanelLayout;

public class ShareRecyclerView extends RecyclerView {
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    public ShareRecyclerView(Context context) {
        super(context);
    }

    public ShareRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * May be called at any time; each touch handler null-checks the field, so until this runs
     * touches only scroll the list.
     */
    public void setSlidingUpPanelLayout(SlidingUpPanelLayout slidingUpPanelLayout) {
        mSlidingUpPanelLayout = slidingUpPanelLayout;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Runs the normal RecyclerView handling first, so scrolling works before the panel flag is
        // changed.
        super.onTouchEvent(e);
        final int action = MotionEventCompat.getActionMasked(e);

        switch (action) {
            // The panel ignores touches from DOWN through MOVE, and only ACTION_UP or ACTION_CANCEL
            // turns them back on.
            case MotionEvent.ACTION_DOWN:
                if (mSlidingUpPanelLayout != null) {
                    mSlidingUpPanelLayout.setEnableReceiveTouch(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSlidingUpPanelLayout != null) {
                    mSlidingUpPanelLayout.setEnableReceiveTouch(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSlidingUpPanelLayout != null) {
                    mSlidingUpPanelLayout.setEnableReceiveTouch(true);
                }
                break;
        }

        // Always returns true, so this view keeps the whole gesture even when the superclass would
        // not have handled it.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return super.onInterceptTouchEvent(e);
    }
}
