/*
 * CollageImageView used as a background layer that never takes input: it is neither focusable nor
 * clickable, isInRegion always reports false, and onTouchEvent declines every event. init replaces
 * the parent's setup with matrix scaling and a nine-float buffer sized for a 3x3 Matrix.
 */
package com.teltario.collage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.teltario.collage.app.AbstractCollageActivity;

public class BackgroundCollageImageView extends CollageImageView {
	 
	public BackgroundCollageImageView(Context context) {
		super(context);
	}

	public BackgroundCollageImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackgroundCollageImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void init(Context c) {
		mActivity = (AbstractCollageActivity) c;
		setFocusable(false);
		setClickable(false);
		mTempArray = new float[9];
		setScaleType(ImageView.ScaleType.MATRIX);

	}
	
	@Override
	public boolean isInRegion(MotionEvent event) {
		return false;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

}
