/*
 * Wraps one TemplateCollageImageView in a FrameLayout cell and passes image, mask, touch, re-edit
 * and loading calls straight through to it. The inner view is created in the constructor but
 * attached only by addView(). setInnerFrame positions and sizes it inside the cell, and the inner
 * size getters read back the values that call stored.
 */
package com.teltario.collage.template;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TemplateCollageImageLayout extends FrameLayout {
	private TemplateCollageImageView mTemplateCollageImageView;

	/**
	 * The inner view starts with MATCH_PARENT params, so getInnerWidth and getInnerHeight return
	 * that constant (-1) until setInnerFrame runs.
	 */
	public TemplateCollageImageLayout(Context context, int id) {
		super(context);
		setId(id);
		mTemplateCollageImageView = new TemplateCollageImageView(context);
		mTemplateCollageImageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The parent check makes repeated calls do nothing; adding a view that already has a parent
	 * would throw.
	 */
	public void addView() {
		if (mTemplateCollageImageView.getParent() == null)
			this.addView(mTemplateCollageImageView);
	}

	/**
	 * The arguments run top, left, bottom, right. The margins and size are written into the inner
	 * view's params, and the view is measured and laid out at once with exact specs, so it takes
	 * the new frame without waiting for a layout pass.
	 */
	public void setInnerFrame(int top, int left, int bottom, int right) {
		LayoutParams frameLayoutParams = (LayoutParams) mTemplateCollageImageView.getLayoutParams();
		frameLayoutParams.leftMargin = left;
		frameLayoutParams.topMargin = top;
		frameLayoutParams.height = bottom - top;
		frameLayoutParams.width = right - left;
		mTemplateCollageImageView.measure(MeasureSpec.makeMeasureSpec(frameLayoutParams.width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(frameLayoutParams.height, MeasureSpec.EXACTLY));
		mTemplateCollageImageView.layout(frameLayoutParams.leftMargin, frameLayoutParams.topMargin,
				frameLayoutParams.leftMargin + frameLayoutParams.width, frameLayoutParams.topMargin
						+ frameLayoutParams.height);
	}

	public int getInnerHeight() {
		return mTemplateCollageImageView.getLayoutParams().height;
	}

	public int getInnerWidth() {
		return mTemplateCollageImageView.getLayoutParams().width;
	}

	public void setImageBitmap(Bitmap bm) {
		mTemplateCollageImageView.setImageBitmap(bm);
	}

	public void setMaskPath(String path, String resType, int reqWidth, int reqHeight) {
		mTemplateCollageImageView.setMaskPath(path, resType, reqWidth, reqHeight);
	}

	public void setMaskPathSync(String path, String resType, int reqWidth, int reqHeight) {
		mTemplateCollageImageView.setMaskPathSync(path, resType, reqWidth, reqHeight);
	}

	public void setImageViewOnTouchListener(OnTouchListener l) {
		mTemplateCollageImageView.setOnTouchListener(l);
	}

	public void setImageViewOnLongClickListener(OnLongClickListener l) {
		mTemplateCollageImageView.setOnLongClickListener(l);
	}

	public TemplateCollageImageView getImageView() {
		return mTemplateCollageImageView;
	}

	public void saveForReEdit(SharedPreferences sharedPref, int saveSlotCount, int editSlotOffset) {
		mTemplateCollageImageView.saveForReEdit(sharedPref, saveSlotCount, editSlotOffset);
	}

	public void reEdit(SharedPreferences sharedPref, int saveSlotCount, int editSlotOffset) {
		mTemplateCollageImageView.reEdit(sharedPref, saveSlotCount, editSlotOffset);
	}

	public void setImageViewId(int imageViewId) {
		mTemplateCollageImageView.setId(imageViewId);
	}

	public void getLoadBitmapTask() {
		mTemplateCollageImageView.getLoadBitmapTask();
	}

	public void cancelLoadBitmapTask() {
		mTemplateCollageImageView.cancelLoadBitmapTask();
	}
}
