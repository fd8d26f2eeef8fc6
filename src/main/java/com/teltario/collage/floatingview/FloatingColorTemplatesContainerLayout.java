/*
 * Lays out the picker cells of a template container for three states: text colour, text background
 * colour and text shadow colour. The constructor loads a typed array of swatch drawables for the
 * given template category, and setTemplateImages applies them to the images. updateImages sizes
 * the cells and images from the activity's current index for the active state. Taps are ignored
 * while an async task runs. Otherwise a tap is passed to the listener only when it picks an index
 * other than the current one. getChildPositionX and getChildPositionY report where the selected
 * cell sits.
 */
package com.teltario.collage.floatingview;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.app.CollageActivity;
import com.teltario.collage.R;
import com.teltario.collage.ui.TemplatesContainerLayout;

public class FloatingColorTemplatesContainerLayout extends
		TemplatesContainerLayout {

	private TypedArray mItemsDrawableId;
	/**
	 * Chooses the drawable array in the constructor and scales the ids from getClickedTemplateId.
	 */
	private int mTemplateCategory;

	public FloatingColorTemplatesContainerLayout(AbstractCollageActivity activity, int totalTemplates,
			int category, int templateCategory,
			TemplatesContainerLayout.OnClickTemplateListener onClickTemplateListener) {
		super(activity, totalTemplates, category, onClickTemplateListener);

		mTemplateCategory = templateCategory;

		// Set image drawables
		final int[] items = { R.array.ic_textcolor_drawable,
				R.array.ic_textbackgroundcolor_drawable, };
		if (mItemsDrawableId != null) {
			mItemsDrawableId.recycle();
		}
		// Category 0 picks the text colour drawables and 1 the text background colour ones; any
		// other value indexes past the array and throws.
		mItemsDrawableId = activity.getResources().obtainTypedArray(
				items[templateCategory]);

		updateImages();
	}
	
	@Override
	public void updateImages() {

		final int w = getResources().getDimensionPixelSize(
				R.dimen.collage_photo_selected_item_icon_width);
		final int h = getResources().getDimensionPixelSize(
				R.dimen.collage_photo_selected_item_icon_height);
		// A state other than these three leaves every size unchanged.
		switch (mCurrentState) {
		case TEXTCOLOR_STATE:
			for (int i = 0; i < mTotalTemplateCount; i++) {
				// In the text colour and shadow states each cell is half width. The selected image
				// shrinks to 0.7 of that width and 0.85 of the height. With w=100 and h=80, cells are 50x80 and the
				// selected image is 35x68, since casts truncate.
				setLayoutSize(mItemLayout[i], (int) (w * 0.5f), h);
				ImageView currentImage = mImages[i];
				// Image ids are the colour index plus IMAGE_INITIAL_ID.
				int index = currentImage.getId() - IMAGE_INITIAL_ID;
				if (index == mActivity.getCurrentTextColorIndex()) {
					setLayoutSize(currentImage, (int) (w * 0.7f * 0.5f),
							(int) (h * 0.85f));
				} else {
					setLayoutSize(currentImage, (int) (w * 0.5f), h);
				}
				mOverlays[i].setVisibility(View.VISIBLE);
			}
			break;
		case TEXTBACKGROUNDCOLOR_STATE:
			for (int i = 0; i < mTotalTemplateCount; i++) {
				ImageView currentImage = mImages[i];
				int index = currentImage.getId() - IMAGE_INITIAL_ID;
				if (index == mActivity.getCurrentTextBackgroundColorIndex()) {
					// In the text background state the cells are full size and the selected image is 80%. With w=100
					// and h=80 that is 80x64.
					setLayoutSize(currentImage, (int) (w * 0.8f),
							(int) (h * 0.8f));
				} else {
					// Unselected images fill the whole w by h cell.
					setLayoutSize(currentImage, w, h);
				}
				mOverlays[i].setVisibility(View.VISIBLE);
			}
			break;
		case TEXTSHADOWCOLOR_STATE:
			for (int i = 0; i < mTotalTemplateCount; i++) {
				setLayoutSize(mItemLayout[i], (int) (w * 0.5f), h);
				ImageView currentImage = mImages[i];
				int index = currentImage.getId() - IMAGE_INITIAL_ID;
				if (index == mActivity.getCurrentTextShadowColorIndex()) {
					setLayoutSize(currentImage, (int) (w * 0.7f * 0.5f),
							(int) (h * 0.85f));
				} else {
					setLayoutSize(currentImage, (int) (w * 0.5f), h);
				}
				mOverlays[i].setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public int getChildPositionX() {
		int x;
		switch (mCurrentState) {
		case TEXTCOLOR_STATE:
			// The current colour index is used directly as the child position, so children must be
			// in colour order.
			x = getChildAt(mActivity.getCurrentTextColorIndex()).getLeft();
			break;
		case TEXTBACKGROUNDCOLOR_STATE:
			x = getChildAt(mActivity.getCurrentTextBackgroundColorIndex()).getLeft();
			break;
		case TEXTSHADOWCOLOR_STATE:
			x = getChildAt(mActivity.getCurrentTextShadowColorIndex()).getLeft();
			break;
		default:
			x = super.getChildPositionX();
		}
		return x;
	}
	
	@Override
	public int getChildPositionY() {
		int y;
		switch (mCurrentState) {
		case TEXTCOLOR_STATE:
			y = getChildAt(mActivity.getCurrentTextColorIndex()).getTop();
			break;
		case TEXTBACKGROUNDCOLOR_STATE:
			y = getChildAt(mActivity.getCurrentTextBackgroundColorIndex()).getTop();
			break;
		case TEXTSHADOWCOLOR_STATE:
			y = getChildAt(mActivity.getCurrentTextShadowColorIndex()).getTop();
			break;
		default:
			y = super.getChildPositionY();
		}
		return y;
	}
	
	
	@Override
	public void setTemplateImages() {
		for (int i = 0; i < mImages.length; i++) {
			// Each image takes the resource at its own index, or 0 when the array has no resource
			// at that index.
			mImages[i].setBackgroundResource(mItemsDrawableId.getResourceId(i,
					0));
		}
	}
	
	@Override
	public void onClick(View v) {
		// If any AsyncTask excutes, cannot change category or state.
		if (!CollageActivity.isAsyncTaskRunning()) {
			
			//imageview ids start at IMAGE_INITIAL_ID
			final int templateId = v.getId() - IMAGE_INITIAL_ID;
			
			switch (mCurrentState) {
				case TEXTCOLOR_STATE:
					if(templateId != mActivity.getCurrentTextColorIndex()){
						if (mOnClickTemplateListener != null) {
							// The colour index is passed as both template values.
							mOnClickTemplateListener.onClickTemplate(
									mCurrentState, templateId,
									templateId);
						}
					}
					break;
				case TEXTBACKGROUNDCOLOR_STATE:
					if(templateId != mActivity.getCurrentTextBackgroundColorIndex()){
						if (mOnClickTemplateListener != null) {
							mOnClickTemplateListener.onClickTemplate(
									mCurrentState, templateId,
									templateId);
						}
					}
					break;
				case TEXTSHADOWCOLOR_STATE:
					if(templateId != mActivity.getCurrentTextShadowColorIndex()){
						if (mOnClickTemplateListener != null) {
							mOnClickTemplateListener.onClickTemplate(
									mCurrentState, templateId,
									templateId);
						}
					}
					break;
			}
		}
	}

	@Override
	public int getClickedTemplateId(int id) {
		// Combines category and one-based index in one number, e.g. category 1 with id 4 gives 1 *
		// 100 + 5 = 105.
		return mTemplateCategory * 100 + (id + 1);
	}

	@Override
	public String getClickedTemplateName(int id) {
		// Colour cells have no name, so callers always get null.
		String returnString = null;
		return returnString;
	}
	
	/**
	 * Writes into the view's existing params, so the view must already have layout params.
	 */
	private void setLayoutSize(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}
	
	public void addColor(int color){
		
	}
	public boolean isColorExist(int color){
		return false;
	}
	/**
	 * Searches the activity's colour array linearly and returns the first match. It returns 0 both
	 * for a colour at index 0 and for a colour that is not found.
	 */
	public int getIndexByColor(int color){
		int returnValue = 0;
		int[] array = mActivity.mColorArray;
		for(int i = 0; i < array.length; i++){
			if(color == array[i]){
				returnValue = i;
				break;
			}
		}
		return returnValue;
	}
}
