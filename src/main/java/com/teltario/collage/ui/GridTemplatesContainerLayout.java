/*
 * Grid of colour swatches or template icons whose drawable list is chosen by category. Each image
 * gets its entry from that list as its background. In COLOR_STATE the currently selected swatch is
 * drawn at 80% size, both at construction and after each updateImages. A click on a different
 * swatch is passed to the listener, and other clicks go to the parent. Template ids combine
 * category and position, and no names are given.
 */
package com.teltario.collage.ui;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.collage.app.CollageActivity;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.R;

/**
 * Grid of color swatches or template icons for one category. COLOR_STATE is the background color
 * picker.
 */
public class GridTemplatesContainerLayout extends TemplatesContainerLayout {
	
	private TypedArray mItemsDrawableId;
	
	private int mTemplateCategory;
	
	public GridTemplatesContainerLayout(CollageActivity activity, int totalTemplateCount,
			int currentState, int templateCategory, OnClickTemplateListener listener) {
		super(activity, totalTemplateCount, currentState, listener);
		
		mTemplateCategory = templateCategory;
		
		// templateCategory indexes this array: 0 is colors, 1 to 9 are the template groups for
		// that many photos.
		int[] resIds = { R.array.ic_color_drawable,
				R.array.ic_template_drawable_100,
				R.array.ic_template_drawable_200,
				R.array.ic_template_drawable_300,
				R.array.ic_template_drawable_400,
				R.array.ic_template_drawable_500,
				R.array.ic_template_drawable_600,
				R.array.ic_template_drawable_700,
				R.array.ic_template_drawable_800,
				R.array.ic_template_drawable_900 };
		
		if (mItemsDrawableId != null) {
			mItemsDrawableId.recycle();
		}
		// templateCategory must be 0 to 9, since it indexes resIds directly.
		mItemsDrawableId = activity.getResources().obtainTypedArray(
				resIds[templateCategory]);
		
		if (mCurrentState == COLOR_STATE) {
			final int width = getResources().getDimensionPixelSize(R.dimen.collage_photo_selected_item_icon_width);
			final int height = getResources().getDimensionPixelSize(R.dimen.collage_photo_selected_item_icon_height);
			for (int i = 0; i < mTotalTemplateCount; i++) {
				// A view's id minus the container's base id gives its position, e.g. id 10003 is
				// swatch 3.
				int index = mImages[i].getId() - InnerIDTable.TEMPLATECONTAINER_IMAGE_INITIAL_ID;
				if (index == ((CollageActivity) mActivity).getCurrentColorIndex()) {
					// The selected swatch is shrunk to 80%, e.g. a 100x80 icon is shown at 80x64.
					setLayoutSize(mImages[i], (int) (width * 0.8f), (int) (height * 0.8f));
				} else {
					setLayoutSize(mImages[i], width, height);
				}
			}
		}
	}

	@Override
	public boolean needToNew2(int photoCount) {
		// Colour grids never need rebuilding; template grids are rebuilt when the photo count no
		// longer matches the category.
		return mCurrentState != COLOR_STATE && mTemplateCategory != photoCount;
	}

	@Override
	public int getChildPositionX() {
		if (mCurrentState == COLOR_STATE) {
			int index = ((CollageActivity) mActivity).getCurrentColorIndex();
			// Uses the colour index as a child index, so children must be in swatch order.
			return getChildAt(index).getLeft();
		}
		return super.getChildPositionX();
	}
	
	@Override
	public int getChildPositionY() {
		if (mCurrentState == COLOR_STATE) {
			int index = ((CollageActivity) mActivity).getCurrentColorIndex();
			return getChildAt(index).getTop();
		}
		return super.getChildPositionY();
	}
	
	@Override
	public void setTemplateImages() {
		for (int i = 0; i < mImages.length; i++) {
			// A missing array entry gives resource 0, which removes the background.
			mImages[i].setBackgroundResource(mItemsDrawableId.getResourceId(i, 0));
		}
	}

	@Override
	public int getClickedTemplateId(int imageViewIndex) {
		// Category times 100 plus the 1-based position, e.g. category 3 at index 4 gives 305.
		return mTemplateCategory * 100 + (imageViewIndex + 1);
	}

	@Override
	public String getClickedTemplateName(int imageViewIndex) {
		return null;
	}
	
	@Override
	public void updateImages() {
		super.updateImages();
		
		if (mCurrentState == COLOR_STATE) {
			final int width = getResources().getDimensionPixelSize(R.dimen.collage_photo_selected_item_icon_width);
			final int height = getResources().getDimensionPixelSize(R.dimen.collage_photo_selected_item_icon_height);

			for (int i = 0; i < mTotalTemplateCount; i++) {
				int index = mImages[i].getId() - InnerIDTable.TEMPLATECONTAINER_IMAGE_INITIAL_ID;
				if (index == ((CollageActivity) mActivity).getCurrentColorIndex()) {
					setLayoutSize(mImages[i], (int) (width * 0.8f), (int) (height * 0.8f));
				} else {
					setLayoutSize(mImages[i], width, height);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
    	// Every click is ignored while CollageActivity reports an async task running.
    	if(!CollageActivity.isAsyncTaskRunning()){
    		if (mCurrentState == COLOR_STATE) {
	    		AsusTracker.sendEvents(mActivity.getApplicationContext(), "Function Select", "Action Select", "Background Function",null);
	    		int index = v.getId() - InnerIDTable.TEMPLATECONTAINER_IMAGE_INITIAL_ID;
	    		if (index != ((CollageActivity) mActivity).getCurrentColorIndex() &&
						mOnClickTemplateListener != null) {
	    			// The swatch index is passed as both the template id and the image index.
	    			mOnClickTemplateListener.onClickTemplate(mCurrentState, index, index);
	    		}
	    	} else {
	    		super.onClick(v);
	    	}
	    }
	}
	
	private void setLayoutSize(View view, final int width, final int height) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = width;
		lp.height = height;
		// The params are set again so the view lays out with the new size.
		view.setLayoutParams(lp);
	}
}
