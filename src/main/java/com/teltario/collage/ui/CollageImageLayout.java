/*
 * FrameLayout for one collage block, holding a single CollageImageView and four edge strips used
 * to drag dividers. initLayout looks for the image by R.id.img and falls back to the first child
 * if that child is a CollageImageView. It then switches the image to matrix scaling, shows it and
 * resets its matrix.
 */
package com.teltario.collage.ui;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.teltario.collage.R;

public class CollageImageLayout extends FrameLayout{
	
	protected final Handler mHandler;
	
	public CollageImageLayout(Context context, Handler handler) {
		super(context);
		mHandler = handler;
	}
	
	public void initLayout(){
		CollageImageView img = (CollageImageView)findViewById(R.id.img);
		if(img == null && getChildCount() > 0){
			if(getChildAt(0) instanceof CollageImageView){
				img = (CollageImageView)getChildAt(0);
			}
		}
		if(img != null){
			img.setScaleType(ImageView.ScaleType.MATRIX);
			img.setVisibility(View.VISIBLE);
			img.resetMatrixValue();
		}
	}
	
	public void setCornerRadius(int cornerRadius) {
		// Needs a child with id img; unlike initLayout there is no first-child fallback, so a
		// missing child fails here.
		CollageImageView img = (CollageImageView)findViewById(R.id.img);
		img.setCornerRadius(cornerRadius);
		img.invalidate();
	}
	/**
	 * The strips along the block's inner edges, where a divider to a neighbour can be dragged:
	 * 0 left, 1 top, 2 right, 3 bottom. An outer edge keeps an empty rect.
	 */
	private final RectF[] mInsideRects = {new RectF(), new RectF(), new RectF(), new RectF()};

	public void setLeftRect(RectF rect) {
		// RectF.set copies the values, so the caller may reuse its rect afterwards.
		mInsideRects[0].set(rect);
	}

	public void setTopRect(RectF rect) {
		mInsideRects[1].set(rect);
	}

	public void setRightRect(RectF rect) {
		mInsideRects[2].set(rect);
	}

	public void setBottomRect(RectF rect) {
		mInsideRects[3].set(rect);
	}

	public RectF getInsideRect(int index) {
		// Returns the stored rect itself, indexed in the order given above, so changes made
		// through it alter this layout's strip.
		return mInsideRects[index];
	}
}
