/*
 * Gesture callbacks for one CollageImageView inside an AbstractCollageActivity; init must supply
 * both before any gesture arrives. Releasing a double tap reverts the view unless it is locked. A
 * confirmed single tap records the view's id as the tapped index. It then stops at the first step
 * that uses up the tap: clearing selected floating views, closing an open picker, or, in touch
 * modes 0 and 1, toggling PopMenu or the photo editing popup.
 */
package com.teltario.collage.app;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.popmenu.ui.PhotoEditingPopupWindow;
import com.teltario.collage.popmenu.ui.PopMenu;
import com.teltario.collage.ui.CollageImageView;

public class CollageGestureListener extends GestureDetector.SimpleOnGestureListener {
    private AbstractCollageActivity mActivity;
	private CollageImageView mCollageImageView;
	
	public void init(AbstractCollageActivity activity, CollageImageView collageImageView) {
        mActivity = activity;
		mCollageImageView = collageImageView;
	}
	
	public boolean onDoubleTapEvent(MotionEvent e) {
		final int action = e.getAction();
				
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			// Acting only on ACTION_UP reverts once per double tap, not on every event of the
			// gesture.
			if(!mCollageImageView.getLockTag())
				mCollageImageView.revertView();
			break;
		}
		
		return super.onDoubleTapEvent(e);
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {
        Log.d("CollageGestureListener", "onSingleTapUp @ id: " + mCollageImageView.getId());

		mActivity.setTapImageIndex(mCollageImageView.getId());
		
		// A true result means a selection was cleared, and that alone uses up the tap.
		boolean cancelInvoke = mActivity.getFloatingViewUtils().clearAllSelected();

		if (cancelInvoke) {
		    return super.onSingleTapConfirmed(e);
		}
		
		// CollageActivity closes all of its pickers; any other activity only closes its sticker
		// picker.
		boolean is_collage_picker_showing = (mActivity instanceof CollageActivity)?
		        ((CollageActivity)mActivity).closeAllPicker() : mActivity.closeStickerPicker();
        if (is_collage_picker_showing) {
            return super.onSingleTapConfirmed(e);
        }
		
		switch (mActivity.getCurrentTouchMode()) {
			case 0:
            case 1: {
                // An open PopMenu is dismissed first. The editing popup opens only when nothing
                // was showing and the view holds a live bitmap, so a second tap closes it.
                if (PopMenu.isPopWindowShowing()) {
                    PopMenu.dismissPopWindow();
                } else {
                    FaceDetectedBitmapDrawable drawble = mCollageImageView.getDrawable();
                    if (drawble == null || drawble.getBitmap() == null || drawble.getBitmap().isRecycled()) {
                        PhotoEditingPopupWindow.dismissPopWindow();
                    } else {
                        if (!PhotoEditingPopupWindow.dismissPopWindow()) {
                            PhotoEditingPopupWindow.getInstance(mActivity, mCollageImageView, null, null).checkXAndShow(e.getX(), e.getY(), false, mCollageImageView);
                        }
                    }
                }
                break;
            }
		}
		
		return super.onSingleTapConfirmed(e);
	}
}
