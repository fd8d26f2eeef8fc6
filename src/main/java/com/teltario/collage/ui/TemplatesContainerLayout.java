/*
 * Builds a horizontal strip with one inflated item per template, each holding an item layout, an
 * overlay view and an image, and routes taps on the images back to a template index. Each view's
 * id is a fixed base plus its position, so onClick can recover the index from the clicked view
 * alone. The selected index lives in the activity, and this strip only mirrors it as the images'
 * selected state. The mode passed as stuff decides the layout: COLOR_STATE shows the overlays and
 * never tracks selection. Subclasses supply the images and the name and id of each template.
 */
package com.teltario.collage.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.R;
import com.teltario.collage.util.Utils;

public abstract class TemplatesContainerLayout extends LinearLayout implements View.OnClickListener{
	public static final int NORMAL_STATE = 0;
	public static final int TEMPLATE_STATE = 1;
	public static final int COLOR_STATE = 2;
	public static final int TEXTCOLOR_STATE = 3;
	public static final int TEXTBACKGROUNDCOLOR_STATE = 4;
	public static final int TEXTSHADOWCOLOR_STATE = 5;
	public static final int OVERLAY_INITIAL_ID = 1000;
	public static final int IMAGE_INITIAL_ID = 10000;
	protected AbstractCollageActivity mActivity;
	protected int mTotalTemplateCount;
	protected int mCurrentState;
	protected RelativeLayout[] mItemLayout;
	protected View[] mOverlays;
	protected ImageView[] mImages;	
	protected OnClickTemplateListener mOnClickTemplateListener;
	
	public TemplatesContainerLayout(AbstractCollageActivity activity, int totalTemplateCount, int stuff, OnClickTemplateListener onClickTemplateListener){	
		super(activity);
		mActivity = activity;
		mTotalTemplateCount = totalTemplateCount;
		mCurrentState = stuff;
		mOnClickTemplateListener = onClickTemplateListener;
		
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		
		setLayoutParams(linearLayoutParams);
		setOrientation(LinearLayout.HORIZONTAL);
		
		mItemLayout = new RelativeLayout[mTotalTemplateCount];
		mOverlays = new View[mTotalTemplateCount];
		mImages = new ImageView[mTotalTemplateCount];
		
		LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(int i=0; i<mTotalTemplateCount; i++){
			// Attaching to this makes the newly inflated item child i, which getChildAt(i) here
			// and in getChildPositionX/Y rely on.
			layoutInflater.inflate(R.layout.asus_collage_template_item, this, true);
			mItemLayout[i] = (RelativeLayout) getChildAt(i).findViewById(R.id.item_layout);
			mOverlays[i] = getChildAt(i).findViewById(R.id.overlay);
			mImages[i] = (ImageView) getChildAt(i).findViewById(android.R.id.icon);
			
			// Offsetting from fixed bases lets onClick turn an id back into a position, e.g. image
			// 3 gets id 10003, and 10003 - IMAGE_INITIAL_ID gives 3.
			mOverlays[i].setId(OVERLAY_INITIAL_ID + i);
			mImages[i].setId(IMAGE_INITIAL_ID + i);
			
			mImages[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImages[i].setOnClickListener(this);
			
			// Only the text color and text shadow color modes get the 2dp start and end margin.
			if (stuff == TEXTCOLOR_STATE || stuff == TEXTSHADOWCOLOR_STATE) {
				setLayoutMargin(mItemLayout[i], 2);
			}
			
			if(stuff == COLOR_STATE){
				mOverlays[i].setVisibility(View.VISIBLE);
			}
			else{
				// If the activity's index is outside 0..count-1, no image is selected.
				if(i == mActivity.getCurrentSelectTemplateIndex())
					mImages[i].setSelected(true);
				else
					mImages[i].setSelected(false);
			}
		}
		// Posting runs setTemplateImages after the constructor returns, so a subclass override
		// sees its own fields initialised, which a direct call from this super constructor would
		// not.
		post(new Runnable() {
            @Override
            public void run() {                
            	setTemplateImages();
            }
        });
	}
	
	/**
	 * Subclasses map a strip position to its template; the id from getClickedTemplateId is what
	 * the listener receives.
	 */
	public abstract String getClickedTemplateName(int index);
	public abstract int getClickedTemplateId(int index);
	public abstract void setTemplateImages();
	
	/**
	 * Left edge of the selected item within this strip, as of the last layout pass.
	 */
	public int getChildPositionX(){
		return getChildAt(mActivity.getCurrentSelectTemplateIndex()).getLeft();
	}
	
	public int getChildPositionY(){
		return getChildAt(mActivity.getCurrentSelectTemplateIndex()).getTop();
	}
	
	/**
	 * Re-syncs the highlight with the activity's index after it changes elsewhere; a no-op in
	 * COLOR_STATE.
	 */
	public void updateImages(){
		if(mCurrentState != COLOR_STATE){
			for(int i=0; i<mTotalTemplateCount; i++){				
				if(i == mActivity.getCurrentSelectTemplateIndex())
					mImages[i].setSelected(true);
				else
					mImages[i].setSelected(false);
			}
		}
	}

	/**
	 * True when the requested count or mode differs, e.g. a strip built for 6 templates in
	 * TEMPLATE_STATE gives true for needToNew(6, COLOR_STATE).
	 */
	public boolean needToNew(int countIn, int stuffIn) {
		return (mTotalTemplateCount != countIn || mCurrentState != stuffIn);
	}
	
	/**
	 * Whether the strip was built for another number of photos.
	 */
	public boolean needToNew2(int photoCount) {
		return false;
	}

	/**
	 * Clears every highlight but leaves the activity's index unchanged.
	 */
	public void nonSelectedTemplate() {
		if(mCurrentState != COLOR_STATE){
			for(int i=0; i<mTotalTemplateCount; i++){				
				mImages[i].setSelected(false);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Taps that arrive while CollageImageView flags a long click are ignored entirely.
		if(!CollageImageView.isLongClick) {
			for(int i=0; i<mImages.length; i++){
				mImages[i].setSelected(false);
			}
			
			// In COLOR_STATE a tap only clears the highlights.
			if(mCurrentState != COLOR_STATE){
				AsusTracker.sendEvents(mActivity.getApplicationContext(), "Template Select", "Action Select", null, null);
				int newIndex = v.getId() - IMAGE_INITIAL_ID;		
				// The listener fires only on a change; tapping the current template just
				// re-highlights it.
				if(newIndex != mActivity.getCurrentSelectTemplateIndex()) {
					mActivity.setCurrentSelectTemplateIndex(newIndex);
					mImages[mActivity.getCurrentSelectTemplateIndex()].setSelected(true);
					if (mOnClickTemplateListener != null) {
						mOnClickTemplateListener.onClickTemplate(mCurrentState, newIndex, getClickedTemplateId(newIndex));
					}
				}else
					mImages[mActivity.getCurrentSelectTemplateIndex()].setSelected(true);
			}
		}
	}

	/**
	 * Expects the item to already carry margin-capable layout params, which it has from being
	 * inflated into this LinearLayout.
	 */
	private void setLayoutMargin(View view, int dpCount) {
		int marginSize = Utils.dpTopx(mActivity, dpCount);
		LinearLayout.MarginLayoutParams marginLayoutParams = 
				(LinearLayout.MarginLayoutParams) view.getLayoutParams();
		
		marginLayoutParams.setMarginStart(marginSize);
		marginLayoutParams.setMarginEnd(marginSize);
		view.setLayoutParams(marginLayoutParams);
	}
	
	/**
	 * Receives the strip's mode, the tapped position and that position's template id.
	 */
	public static interface OnClickTemplateListener {
		void onClickTemplate(int stuff, int index, int templateId);
	}
	
}
