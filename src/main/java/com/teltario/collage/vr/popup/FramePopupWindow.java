/*
 * Context popup for a frame element with Replace and Filter buttons, kept as one shared window.
 * getInstance inflates the layout and builds the window on first use; callers then set the path,
 * the element and the listeners and call showAt. A Replace click sends an analytics event and
 * passes the stored path to the PopupListener. A Filter click sends an event and passes the stored
 * element to the filter listener. The filter row shows only while the set element has a bitmap.
 */
package com.teltario.collage.vr.popup;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.teltario.collage.R;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.vr.VrActivity;
import com.teltario.collage.vr.element.FrameElement;

public class FramePopupWindow extends PopupWindow {

	private Activity mActivity;

	private ImageView mImageView_Filter;
	private ImageView mImageView_Replace;
	private View mFilterLayout;

	private Context mContext;

	private PopupListener mPopupListener;
	private VrActivity.FilterOnClickListener filterOnClickListener;

	private String mFilePath;

	private static FramePopupWindow mFramePopupWindow;

	private FrameElement mFrameElement;

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.vrpopup_replace:
				AsusTracker.sendEvents(mActivity, "PopMenuFilter Select", "Action at 360 Collage", "Select: Replace Function", null);
				if(mPopupListener != null){
					mPopupListener.onReplaceClicked(mFilePath);
				}
				break;
			case R.id.vrpopup_filter:
				AsusTracker.sendEvents(mActivity, "PopMenuFilter Select", "Action at 360 Collage", "Select: Filter Function", null);
				showFilterPopupWindow();
				break;
			}
		}
	};

	/**
	 * Only the first call, or the first after release, inflates the layout and uses the given
	 * activity; later calls return the existing window unchanged.
	 */
	public static FramePopupWindow getInstance(Activity activity){
		if(mFramePopupWindow == null){
			View popupView = activity.getLayoutInflater().inflate(R.layout.vr_image_popup, null);

			synchronized (FramePopupWindow.class) {
				mFramePopupWindow = new FramePopupWindow(activity, popupView);
			}
		}
		return mFramePopupWindow;
	}

	@SuppressWarnings("deprecation")
	public FramePopupWindow(Activity activity, View popupView) {
		// Wraps its content and is focusable, so while shown it takes input focus from the
		// activity window.
		super(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		mActivity = activity;
		setTouchable(true);
		setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.vr_popup_window_bg));
		findViews(popupView);
		setListener();
	}

	public void setPopupListener(PopupListener l){
		mPopupListener = l;
	}

	public void setPath(String path) {
		mFilePath = path;
	}

	public void setFilterOnClickListener(VrActivity.FilterOnClickListener filterOnClickListener) {
		this.filterOnClickListener = filterOnClickListener;
	}

	public void showAt(View parentView, MotionEvent event){
		if(event != null){
			// Raw coordinates are screen-based, so with no gravity the popup's top-left corner
			// lands at the touch point; without an event it opens at the origin.
			this.showAtLocation(parentView, Gravity.NO_GRAVITY, (int)event.getRawX(), (int)event.getRawY());
		}else{
			this.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
		}
	}

	private void findViews(View parentview){
		mImageView_Replace = (ImageView) parentview.findViewById(R.id.vrpopup_replace);
		mImageView_Filter = (ImageView) parentview.findViewById(R.id.vrpopup_filter);
		mFilterLayout = parentview.findViewById(R.id.vrpopup_filter_ly);
		// Stays hidden until setElement finds an element with a bitmap.
		mFilterLayout.setVisibility(View.GONE);

		parentview.findViewById(2131755678).setVisibility(View.GONE);
		parentview.findViewById(2131755680).setVisibility(View.GONE);
		parentview.findViewById(2131755684).setVisibility(View.GONE);
	}

	private void setListener(){
		mImageView_Replace.setOnClickListener(onClickListener);
		mImageView_Filter.setOnClickListener(onClickListener);
	}

	public void setElement(FrameElement e){
		mFrameElement = e;
		// A null element, or one with no bitmap, hides the filter row.
		if(mFrameElement != null && mFrameElement.getBitmap() != null){
			mFilterLayout.setVisibility(View.VISIBLE);
		}else{
			mFilterLayout.setVisibility(View.GONE);
		}
	}

	public FrameElement getElement(){
		return mFrameElement;
	}

	private void showFilterPopupWindow() {
		if (filterOnClickListener != null) {
			filterOnClickListener.onFilterBtnClicked(mFrameElement);
		}
	}

	public void release() {
		this.mActivity = null;
		this.mContext = null;
		this.filterOnClickListener = null;
		// Clearing the shared instance makes the next getInstance build a new window; this does
		// not dismiss the current one.
		mFramePopupWindow = null;
	}

	public interface PopupListener{
		void onReplaceClicked(String path);
	}
}
