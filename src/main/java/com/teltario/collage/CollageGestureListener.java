/*
 * Handles taps on one collage image. A double tap reverts the image view when the finger lifts. A
 * confirmed single tap records the view's id with the activity and then decides whether to show
 * the pop-up menu. init must be called with the activity and view before any gesture arrives,
 * because both handlers read those fields. A single tap that clears floating-view selections stops
 * there. Otherwise, in replace or undefined mode, the menu is dismissed or toggled, depending on
 * the image's bitmap and the free-layout state.
 */
package com.teltario.collage;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.popmenu.ui.PopMenu;
import com.teltario.collage.ui.CollageImageView;

public class CollageGestureListener extends GestureDetector.SimpleOnGestureListener {
    
    private AbstractCollageActivity mActivity;

    private CollageImageView mCollageImageView;

    /**
     * Compared with the activity's getCurrentTouchMode; SWAP_MODE matches no case below, so a tap
     * in that mode only records the id.
     */
    public static final int UNDEFINE_MODE = 0;

    public static final int REPLACE_MODE = 1;

    public static final int SWAP_MODE = 2;
    
    public void init(AbstractCollageActivity activity, CollageImageView view) {
        this.mActivity = activity;
        this.mCollageImageView = view;
    }

    /**
     * Reverts only on ACTION_UP of the double tap, not on its down or move events.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mCollageImageView.revertView(mCollageImageView);
        }
        return super.onDoubleTapEvent(event);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        int id = mCollageImageView.getId();
        Log.d("CollageGestureListener", "onSingleTapUp @ id: " + id);
        mActivity.setTapImageIndex(id);
        
        // A tap that deselects floating views is spent on that, so no menu is shown.
        boolean cleared = mActivity.getFloatingViewUtils().clearAllSelected();
        if (cleared) {
            return super.onSingleTapConfirmed(e);
        }
        
        int mode = mActivity.getCurrentTouchMode();
        switch (mode) {
        case REPLACE_MODE:
        case UNDEFINE_MODE:
            boolean isFreeMode = false;
            if (mActivity instanceof CollageActivity) {
                // Template ids that are multiples of 100, such as 200, count as free mode.
                isFreeMode = CollageActivity.getCurrentTemplateId() % 100 == 0;
            }
            boolean currIsToped = mCollageImageView.getLastIsTop();
            FaceDetectedBitmapDrawable mHttpImageDrawble = mCollageImageView
                    .getDrawable();

            // With no drawable, a missing or recycled bitmap, or free mode while this view is not
            // on top, any open menu is dismissed and none is shown.
            if (null == mHttpImageDrawble || null == mHttpImageDrawble.getBitmap()
                    || mHttpImageDrawble.getBitmap().isRecycled()
                    || (isFreeMode && !currIsToped)) {
                PopMenu.dismissPopWindow();
            } else {
                // When dismissPopWindow reports true, this tap only closes the menu. Otherwise a
                // menu is shown at the tap's x position.
                if (!PopMenu.dismissPopWindow()) {
                    PopMenu popMenu = PopMenu.getInstance(mActivity,
                            mCollageImageView);
                    float x = e.getX();
                    popMenu.checkXAndShow(x, mCollageImageView);
                }
            }
            break;
        }
        return super.onSingleTapConfirmed(e);
    }
}
