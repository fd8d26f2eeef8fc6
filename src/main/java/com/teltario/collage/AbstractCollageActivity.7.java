/*
 * Abstract base activity for a collage editor that keeps a set of CollageImageView photo slots and
 * a list of CollageFloatingViewInfo records, and builds floating text, sticker and watermark views
 * from those records. Each builder creates a FloatingView, configures its inner text or image
 * view, registers the info in mFloatingViewInfoList without duplicates, and then calls
 * moveScaleRotate to place it. The swap and replace paths keep mReturnIds matched to what each
 * image view shows, and either reload bitmaps or reuse the current ones. Template taps arrive
 * through onClickTemplate and go either to the text color handlers or to template switching.
 * saveForReEdit writes the slot ids and template index to shared preferences, keyed by a running
 * save counter.
 */
package com.teltario.collage;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.floatingview.FontAdapter;
import com.teltario.collage.floatingview.HorizontalTextView;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.DragView;
import com.teltario.collage.ui.FloatingImageView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.MessageHandler;
import com.teltario.collage.util.Utils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractCollageActivity extends FragmentActivity implements View.OnClickListener,
		TemplatesContainerLayout.OnClickTemplateListener, MessageHandler, FloatingViewBuilder {

	/**
	 * Shared by all instances; the scroll runnable in setCurrentScrollPosition refills it with the
	 * real display metrics on each run.
	 */
	protected static DisplayMetrics sDisplayMetrics;
	protected DragView dragview;

	/**
	 * Indexed in parallel with mReturnIds, mWidthList and mHeightList; setCurrentTouchMode walks
	 * mReturnIds.length over this array, so it must be at least that long.
	 */
	protected CollageImageView[] mImageViews = null;
	private String mRatioType = "collage_1_1";
	protected HorizontalScrollView mHorizontalScrollView;
	private FrameLayout mImageBackgroundLayout;

	public LinearLayout mTextLayout;
	protected View mTemplateLayout;

	protected int mCurrentPagerState = 1;
	protected int mViewPagerVisibility;
	/**
	 * Starts at 8, the value of View.GONE, which restoreLayoutState applies if it runs before any
	 * saveLayoutState.
	 */
	protected int mTextVisibility = 8;

	public LinearLayout mFunctionMenuLayout;
	public RelativeLayout mFunctionDetailLayout;

	/**
	 * Only 2 is treated specially: setCurrentTouchMode re-shows the menus for every other value.
	 */
	protected int mTouchMode = 0;
	public Menu mMenu;

	/**
	 * One image id or path per photo slot; swapPhotos exchanges entries and replacePhoto
	 * overwrites them with the new path.
	 */
	protected String[] mReturnIds = null;

	protected int[] mWidthList = null;
	protected int[] mHeightList = null;
	protected int mTapImageIndex;
	/**
	 * newSticker takes ids with getAndIncrement, so new stickers get 256105, 256106 and so on,
	 * above the fixed watermark id 256104 used below.
	 */
	protected AtomicInteger floatingViewIdStart = new AtomicInteger(256105);

	/**
	 * Holds the records of the floating views; the builders check contains before adding, so the
	 * same info is not listed twice.
	 */
	private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList = new ArrayList<CollageFloatingViewInfo>();

	/**
	 * Both rects are emptied, not nulled, by hideDragView.
	 */
	Rect thumbnailRect = null;
	Rect frameRect = null;

	@Override
	public FloatingView newTextByInfo(CollageFloatingViewInfo floatingViewInfo, float scale) {

		// The text view is sized and positioned from the stored info, and scale multiplies every
		// size so the view can be rebuilt at a different canvas size.
		FloatingView fv = new FloatingView(this, 55,
				floatingViewInfo.getIsMovable(),
				floatingViewInfo.getIsEditable());

		fv.setId(floatingViewInfo.getId());
		
		fv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		HorizontalTextView tv = fv.getTextView();
		if (tv != null) {
			// The font name is stored on the view even when a Typeface object is supplied.
			fv.setTypefaceName(floatingViewInfo.getFontName());
			
			Typeface typeface = null;
			// A supplied Typeface wins; only when it is null is the font looked up by name through
			// FontAdapter.
			if(floatingViewInfo.getFont() == null){
				typeface = FontAdapter.getInstance().getTypeface(floatingViewInfo.getFontName());
			}else {
				typeface = floatingViewInfo.getFont();
			}

			setTextParameters(fv, floatingViewInfo.getContent(), floatingViewInfo.getTextGravity(),
							floatingViewInfo.getTextSize(), floatingViewInfo.getTextColor(), 
							floatingViewInfo.getTextStrokeWidth(), floatingViewInfo.getTextStrokeColor(), 
							typeface, floatingViewInfo.getTextItalic(), floatingViewInfo.getTextBold(),
							floatingViewInfo.getTextLineSpacingExtra(), floatingViewInfo.getTextLineSpacingMultiplier(),
							floatingViewInfo.getAlphas(), floatingViewInfo.getTextBackgroundColorIndex(), 
							floatingViewInfo.getShadowInfo(), scale
			);
			// Reflection infos are never registered here, and an info already in the list is not
			// added again.
			if(mFloatingViewInfoList != null && !mFloatingViewInfoList.contains(floatingViewInfo) && !floatingViewInfo.getIsReflection())
				mFloatingViewInfoList.add(floatingViewInfo);
			
			// Default text keeps wrap_content; otherwise the view is limited to the background
			// layout minus padding on both sides and one button width, e.g. 1080 - 2*20 - 60 = 980
			// px wide.
			if(floatingViewInfo.isDefault()){
				ViewGroup.LayoutParams layoutParams = tv.getLayoutParams();
				layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}else {
				int outsidePadding  = getResources().getDimensionPixelSize(R.dimen.collage_padding_outside_size);
				int btnsize = getResources().getDimensionPixelSize(R.dimen.floating_btn_width);
				// Resize to make sure the view does not go beyond the image view.
				setCorrectViewSize(fv, mImageBackgroundLayout.getWidth() - outsidePadding*2 - btnsize, mImageBackgroundLayout.getHeight() - outsidePadding*2 - btnsize, scale);
			}
		}
		// Runs even when the text view is null, so the view is always placed from the info.
		moveScaleRotate(fv, floatingViewInfo, scale);
		return fv;
	}
	
	/**
	 * Keeps a single watermark view under id 256104: it reuses an attached one, rebuilds it from a
	 * stored info, or creates a new one, and then records its size and offsets.
	 */
	protected FloatingView addWatermarkFloatingView(int width, int height, int dx, int dy){
		FloatingView watermarkView = (FloatingView) getFloatingViewRootLayout().findViewById(256104);
		
		ArrayList<CollageFloatingViewInfo> list = getFloatingViewInfoList();
		if(watermarkView == null){
			if(list!=null){
				int size = list.size();
				for(int i = 0; i < size; i++){
					CollageFloatingViewInfo info = list.get(i);
					if(info!=null && 256104 == info.getId()){
						// should recover previous FloatingView
                        try {
                            // When a stored record exists, the watermark is rebuilt and returned
                            // at once, without applying the width, height and offsets passed in.
                            watermarkView = newStickerByInfo(info);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        getFloatingViewRootLayout().addView(watermarkView);
						return watermarkView;
					}
				}
			}
			// The flags are passed in the same order newStickerByInfo uses for the movable and
			// editable values from an info.
			watermarkView = new FloatingView(this, 66, true, false);
			watermarkView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			watermarkView.setId(256104);
		}
		FloatingImageView imageView =  watermarkView.getImageView();
		if(imageView!=null){
			imageView.setImageResource(R.drawable.watermark);
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			imageView.setLayoutParams(lp);
		}
		
		// With Gravity.CENTER layout params, these translations offset the watermark from the
		// center of the root layout.
		watermarkView.setTranslationX(dx);
        watermarkView.setTranslationY(dy);
        // A view that is already attached is only resized and moved, so repeated calls never add a
        // second watermark.
        if(watermarkView.getParent() == null){
        	getFloatingViewRootLayout().addView(watermarkView);
        }
		
        // Find or create the watermark record, then store the size and offsets, which
        // newStickerByInfo reads back for id 256104 when it rebuilds.
        if(list!=null){
        	CollageFloatingViewInfo floatingViewInfo = null;
        	int size = list.size();
        	for(int i = 0; i < size; i++){
				CollageFloatingViewInfo info = list.get(i);
				if(info!=null && 256104 == info.getId()){
					floatingViewInfo = info;
					break;
				}
        	}
        	if(floatingViewInfo==null){
    			floatingViewInfo = FloatingViewUtils.saveStickerInfo(watermarkView);
    			list.add(floatingViewInfo);
    		}
            
        	floatingViewInfo.setWidth(width);
        	floatingViewInfo.setHeight(height);
        	
			floatingViewInfo.setDx(dx);
			floatingViewInfo.setDy(dy);
        }
        return watermarkView;
	}
	
    /**
     * Every length is multiplied by scale (text size, stroke width, line spacing extra, shadow
     * values 1 and 2); e.g. text size 40 at scale 0.5 becomes 20 px.
     */
    private void setTextParameters(FloatingView fv, String text, int gravity, float textsize, int textcolor, 
    		float outlinesize, Integer outlinecolor, Typeface typeface, boolean isItalic, boolean isBold, float lineSpacingExtra, 
    		float lineSpacingMultiplier, float[] alpha, int textBackgroundColorIndex, float[] shadowInfo, float scale){
    	if (fv != null) {
            HorizontalTextView textview = fv
                    .getTextView();
            if (textview != null) {
            	
                textview.setText(text);
                textview.setGravity(gravity);
                // COMPLEX_UNIT_PX makes the scaled value raw pixels, so no further density scaling
                // is applied.
                textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize * scale);
                textview.setTextColor(textcolor);
                textview.setStroke(outlinesize * scale, outlinecolor);
                // The style flags are OR-ed, so italic and bold together give ITALIC|BOLD, which
                // is BOLD_ITALIC.
                textview.setTypeface(
                        typeface,
                        (isItalic ? Typeface.ITALIC : 0)
                                | (isBold ? Typeface.BOLD
                                : 0));
                textview.getPaint().setAntiAlias(true);
                
                textview.setTextAlignment(HorizontalTextView.TEXT_ALIGNMENT_CENTER);	
                
                
                textview.setLineSpacing(lineSpacingExtra * scale, lineSpacingMultiplier);

				setTextBackgroundColor(fv, textBackgroundColorIndex, scale);

				setFloatingViewAlpha(fv, alpha);

				// Scale shadow information
				shadowInfo[1] = shadowInfo[1] * scale;
				// The passed array is scaled in place, so it must have at least three entries, and
				// the caller's array holds the scaled values afterwards.
				shadowInfo[2] = shadowInfo[2] * scale;
                textview.setShadow(shadowInfo);
            }
        }
	}

	/**
	 * A new sticker gets a fresh id from floatingViewIdStart, and its width is the screen width
	 * divided by the truncated FloatingView.maxScale; the height follows the image's aspect ratio.
	 */
	@Override
	public FloatingView newSticker(String path, int pathType) throws IOException {

		FloatingView stickerView = new FloatingView(this, 66, true, true);
		stickerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		stickerView.setId(floatingViewIdStart.getAndIncrement());

		FloatingImageView imageView = stickerView.getImageView();

		if (imageView != null) {
			// Type 1 loads from an asset path and type 2 from a download path; any other type
			// leaves the image unset.
			switch (pathType) {
			case 1:
				imageView.setImageAssetPath(path);
				break;
			case 2:
				imageView.setImageDownloadPath(path);
				break;
			default:
				break;
			}
			// The cast truncates maxScale before the division, so a maxScale of 2.5 divides by 2.
			int w = getWindowManager().getDefaultDisplay().getWidth() / (int) FloatingView.maxScale;
			int h = Utils.getHeightByWidth(this, path, pathType, w);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			imageView.setLayoutParams(lp);
		}

		// When the list exists, the empty info is replaced by one captured from the finished view,
		// so the stored record includes its id and image.
		CollageFloatingViewInfo floatingViewInfo = new CollageFloatingViewInfo();
		
		if(mFloatingViewInfoList != null){
			floatingViewInfo = FloatingViewUtils.saveStickerInfo(stickerView);
			mFloatingViewInfoList.add(floatingViewInfo);
		}
		return stickerView;
	}

	@Override
	public FloatingView newStickerByInfo(CollageFloatingViewInfo floatingViewInfo) throws IOException {
		// Rebuilds at scale 1.0, which leaves all stored sizes unchanged.
		return newStickerByInfo(floatingViewInfo, 1.0f);
	}

	@Override
	public FloatingView newStickerByInfo(CollageFloatingViewInfo floatingViewInfo, float scale) throws IOException {

		FloatingView stickerView = new FloatingView(this, 66,
				floatingViewInfo.getIsMovable(),
				floatingViewInfo.getIsEditable());

		stickerView.setId(floatingViewInfo.getId());
		
		stickerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		FloatingImageView imageView = stickerView.getImageView();
		if (imageView != null) {
			RelativeLayout.LayoutParams lp = null;
			
			int w;
			int h;
			// The watermark keeps its stored size and fixed drawable; other stickers get their
			// size recomputed from the screen width and image ratio, as in newSticker.
			if(256104 == floatingViewInfo.getId()){
				// {w, h} of WaterMark
				w = floatingViewInfo.getWidth();
				h = floatingViewInfo.getHeight();
				imageView.setImageResource(R.drawable.watermark);
			}else {
				w = getWindowManager().getDefaultDisplay().getWidth() / (int) FloatingView.maxScale;
				h = Utils.getHeightByWidth(this, floatingViewInfo.getImagePath(), floatingViewInfo.getImagePathType(), w);
				switch (floatingViewInfo.getImagePathType()) {
				case 1:
					imageView.setImageAssetPath(floatingViewInfo.getImagePath());
					break;
				case 2:
					imageView.setImageDownloadPath(floatingViewInfo.getImagePath());
					break;
				default:
					break;
				}
			}
			
			lp = new RelativeLayout.LayoutParams(w, h);
			
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			imageView.setLayoutParams(lp);
			
			// Watermark changes size with image.
			if(floatingViewInfo.isDefault()){
				lp.width = Math.round(floatingViewInfo.getWidth() * scale);
				lp.height = Math.round(floatingViewInfo.getHeight() * scale);
			}else {
				if(scale != 1.0f){
					lp.width = (int)(lp.width * scale);
					lp.height = (int)(lp.height * scale);
				}
			}
			// Resets the image to fully opaque whatever alpha it had.
			imageView.setAlpha(1f);
		}

		// Add watermark in there, too.
		if(mFloatingViewInfoList != null && !mFloatingViewInfoList.contains(floatingViewInfo)){
			mFloatingViewInfoList.add(floatingViewInfo);
		}
		
		// Placement comes from the info's stored offsets and transform, scaled by the same factor
		// as the size.
		moveScaleRotate(stickerView, floatingViewInfo, scale);

		return stickerView;
	}


	/**
	 * Marks exactly the chosen tool buttons as selected and clears the others.
	 */
	protected void setSelectButton(boolean isTemplate, boolean isText, boolean isSticker) {
		((Button) findViewById(R.id.templateButton)).setSelected(isTemplate);
		((Button) findViewById(R.id.textButton)).setSelected(isText);
		((Button) findViewById(R.id.stickerButton)).setSelected(isSticker);
	}
	/**
	 * Pairs with restoreLayoutState to bring back both panels' visibility after they are hidden
	 * temporarily.
	 */
	protected void saveLayoutState() {
		mViewPagerVisibility = mTemplateLayout.getVisibility();
		mTextVisibility = mTextLayout.getVisibility();
	}

	protected void restoreLayoutState() {
		mTemplateLayout.setVisibility(mViewPagerVisibility);
		mTextLayout.setVisibility(mTextVisibility);
	}

	/**
	 * Only the template and text panels change; stickerState is not applied.
	 */
	protected void setLayoutState(int templateState, int textState, int stickerState) {
		mTemplateLayout.setVisibility(templateState);
		mTextLayout.setVisibility(textState);
	}

	/**
	 * Scrolls the template strip so the selected item ends up centered on screen: target = itemX -
	 * screenWidth/2 + half item width, e.g. 900 - 540 + 60 = 420.
	 */
	public void setCurrentScrollPosition(final TemplatesContainerLayout layout) {

		final int halfTemplateWidth = getResources().getDimensionPixelSize(
				R.dimen.collage_photo_selected_item_icon_width)
				/ 2;

		// Scroll so that the selected template is centered; retry until the layout is ready
		new Handler().postDelayed(new Runnable() {
			public void run() {

                // The metrics are refreshed on every run, so a rotation between retries is picked
                // up.
                sDisplayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getRealMetrics(sDisplayMetrics);

				int itemPosition = layout.getChildPositionX();
				int itemCenterPosition = (sDisplayMetrics.widthPixels / 2);

				final int itemMoveX = (itemPosition - itemCenterPosition) + halfTemplateWidth;

				try {
					// A width of 0 means the scroll view has not been laid out yet, so the same
					// runnable is posted again after 50 ms until it has.
					if (mHorizontalScrollView.getWidth() == 0) {
						new Handler().postDelayed(this, 50);
					} else if (mHorizontalScrollView.getScrollX() != itemMoveX) {
						mHorizontalScrollView.scrollTo(itemMoveX, 0);
						
					}

				} catch (Exception e) {

				}
			}

		}, 50);
	}

	/**
	 * Applies a color choice from pagers 3, 4 and 5 to the selected floating view; mode 4 also
	 * needs a selected view, because it reads its id.
	 */
	private void setClickedTemplate(int pagerMode, int index, int id) {

        FloatingView fv = getCurrentSelectedFloatingView();

        switch (pagerMode) {
        
		case 3:
			setCurrentTextColorIndex(index);
	    	setTextColor(fv, index);
			break;

		case 4:
			setCurrentTextBackgroundColorIndex(index);
			setTextBackgroundColor(fv, index, 1.0f);
			// The background change is written back into the info list at the record whose id
			// matches the view, so a rebuild keeps it.
			FloatingViewUtils.saveTextInfo(fv, getFloatingViewInfoList(), getFloatingViewInfoListIndexById(fv.getId()));
			setNobackgroundButtonState(false);
			break;
		case 5:
			setCurrentTextShadowColorIndex(index);
			
			setTextShadowColor(fv, index);
		default:
			break;
		
		}
	}

	/**
	 * Pager modes 3 to 5 only restyle the selected text. Any other mode is a template change: the
	 * control buttons are removed first, then the new template index is stored and applied.
	 */
	@Override
	public void onClickTemplate(int pagerMode, int index, int imageViewIndex) {
		switch (pagerMode) {
		case 3:
		case 4:
		case 5:
			mCurrentPagerState = pagerMode;
			setClickedTemplate(pagerMode, index, 0);
			break;
		default:
			mCurrentPagerState = pagerMode;
			FloatingView.removeControlBtns(getFloatingViewRootLayout());
			setCurrentSelectTemplateIndex(index);
			setClickedTemplate(pagerMode, index);
			break;
		}

	}

	/**
	 * -1 is the "no slot" result of getImageViewIndex; equal indices would be a no-op swap, so
	 * both return early.
	 */
	public void swapPhotos(int bViewId, int aViewId) {
		if (bViewId == -1 || aViewId == -1 || bViewId == aViewId) {
			return;
		}
		String afterImageId = mReturnIds[bViewId];
		String beforeImageId = mReturnIds[aViewId];

		mReturnIds[bViewId] = beforeImageId;
		mReturnIds[aViewId] = afterImageId;
		updatePhotoView(true, bViewId, aViewId, beforeImageId, afterImageId);
	}
	
	/**
	 * In swap mode each slot gets the other slot's image id and drawable: with ids [X, Y],
	 * swapPhotos(0, 1) leaves [Y, X], and view 0 receives Y with view 1's drawable.
	 */
	public void updatePhotoView(boolean isSwap, int bViewId, int aViewId, String aImageId, String bImageId) {
		int[] viewId;
		FaceDetectedBitmapDrawable[] imageDrawable;
		String[] imageId;
		
		if(isSwap){
			viewId = new int[2];
			imageId = new String[2];
			imageDrawable = new FaceDetectedBitmapDrawable[2];
			
			viewId[0] = bViewId;
			viewId[1] = aViewId;
			imageId[0] = aImageId;
			imageId[1] = bImageId;
			
			imageDrawable[0] = mImageViews[aViewId].getDrawable();
			imageDrawable[1] = mImageViews[bViewId].getDrawable();
		} else {
			viewId = new int[1];
			imageId = new String[1];
			imageDrawable = new FaceDetectedBitmapDrawable[1];
			
			viewId[0] = bViewId;
			imageId[0] = aImageId;

			imageDrawable[0] = mImageViews[bViewId].getDrawable();
		}
		
		for (int i = 0; i < imageId.length; i++) {
			int vId = viewId[i];
			FaceDetectedBitmapDrawable drawable = imageDrawable[i];
			int requiredWidth = mImageViews[vId].getWidth();
			int requiredHeight = mImageViews[vId].getHeight();
			// A reload decodes at the slot's stored size, carries over the old drawable's face
			// info, reapplies the filter, and only then recycles the old drawable; recycling
			// earlier would lose the face info being copied.
			boolean needToReload = Utils.needToReload(this, drawable, imageId[i], requiredWidth, requiredHeight);
			if (needToReload) {
				if (imageId[i] != null) {
					Bitmap bm = Utils.decodeSampledBitmapFromResource(this,
							imageId[i], mWidthList[vId], mHeightList[vId]);
					mImageViews[vId].setImageBitmapWithOldFaceInfo(bm, drawable, false);
					mImageViews[vId].appliFilterInDrawable();
				} else {
					mImageViews[vId].setImageBitmap(null);
				}
				if (drawable != null) {
					drawable.recycle();
				}
			} else {
				// Without a reload, the existing bitmap is reused at its current size, so drawable
				// must be non-null on this path.
				mImageViews[vId].setImageBitmapWithOldFaceInfoNoSizeChange(drawable.getBitmap(), drawable);
				
			}
			// Each updated slot gets a fresh matrix, is made visible, and the touch mode returns
			// to 0.
			mImageViews[vId].resetMatrix(true);
			mImageViews[vId].setScaleType(ImageView.ScaleType.MATRIX);
			mImageViews[vId].setVisibility(View.VISIBLE);

			mImageViews[vId].resetMatrixValue();
			setCurrentTouchMode(0);
		}
		
	}

	public void setTapImageIndex(int index) {
		mTapImageIndex = index;
	}
	

	/**
	 * Any mode other than 2 brings back both function panels, the OK menu item, and full opacity
	 * on every photo slot; mode 2 only records the value.
	 */
	public void setCurrentTouchMode(int mode) {
		mTouchMode = mode;
		if (mTouchMode != 2) {
			mFunctionMenuLayout.setVisibility(View.VISIBLE);
			mFunctionDetailLayout.setVisibility(View.VISIBLE);
			if (mMenu != null) {
				mMenu.findItem(R.id.menu_OK).setVisible(true);
			}
			if (mReturnIds != null) {
				if (mImageViews != null) {
					for (int i = 0; i < mReturnIds.length; i++) {
						if (mImageViews[i] != null) {
							mImageViews[i].setAlpha(1.0f);
						}
					}
				}
			}
		}
	}

	public int getCurrentTouchMode() {
		return mTouchMode;
	}

	/**
	 * Matches by identity, returning -1 for null or an unknown view, which swapPhotos treats as no
	 * slot.
	 */
	public int getImageViewIndex(View v) {
		if (null == v) {
			return -1;
		}
		if (null != mImageViews) {
			int length = mImageViews.length;
			for (int i = 0; i < length; i++) {
				if (v == mImageViews[i]) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the first slot whose region contains the event, so the array order decides between
	 * overlapping slots; every entry must be non-null.
	 */
	public int getImageViewIndex(MotionEvent e) {

		if (null != mImageViews) {
			int length = mImageViews.length;
			for (int i = 0; i < length; i++) {
				if (mImageViews[i].isInRegion(e)) {
					return i;
				}
			}
		}
		return -1;
	}
	/**
	 * Destroying the cache first forces a fresh capture of the current content; the returned
	 * bitmap is the view's own drawing cache, not a separate copy.
	 */
	protected Bitmap getThumbnailBitmap(View view) {

		if (null == view) {
			return null;
		}

		view.destroyDrawingCache();
		view.buildDrawingCache();

		return view.getDrawingCache();
	}

	/**
	 * Hides the drag view and clears both rects, leaving the objects in place for reuse.
	 */
	private void hideDragView(){
		if(dragview != null){
			dragview.setVisibility(View.INVISIBLE);
		}
		if(thumbnailRect != null){
			thumbnailRect.setEmpty();
		}
		
		if(frameRect != null){
			frameRect.setEmpty();
		}
	}

	/**
	 * Each save uses the current SAVE_COUNT as a key suffix and then increments it; e.g. count 2
	 * with three slots writes returnid2_0 to returnid2_2 and TEMPLATE_INDEX2, then sets SAVE_COUNT
	 * to 3.
	 */
	public void saveForReEdit() {

		SharedPreferences sharedPreferences = this.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
		int totalSaveCount = sharedPreferences.getInt("SAVE_COUNT", 0);

		saveForReEdit(sharedPreferences, totalSaveCount);

		SharedPreferences.Editor editor = sharedPreferences.edit();

		int length = mReturnIds.length;
		for (int i = 0; i < length; i++) {
			editor.putString("returnid" + totalSaveCount + "_" + i, mReturnIds[i]);
		}
		
		editor.putInt("TEMPLATE_INDEX" + totalSaveCount, getCurrentSelectTemplateIndex());
		totalSaveCount++;
        editor.putInt("SAVE_COUNT", totalSaveCount);
        // apply writes to storage in the background, so the counter and keys are committed
        // together without blocking the UI thread.
        editor.apply();
	}

	@Override
	public AtomicInteger getFloatingViewIdStart() {
		return this.floatingViewIdStart;
	}

	
	public void setRatioType(String ratioType) {
		this.mRatioType = ratioType;
	}
	

	/**
	 * Resolves the media item's path and delegates; the success result is dropped.
	 */
	public void replacePhoto(int index, long id) {
		String path = Utils.getMediaItemPathFromProvider(this, id);
		replacePhoto(index, path);
	}

	/**
	 * Decodes at the view's current size; on failure it returns false and leaves the slot and
	 * mReturnIds untouched. Face info is not carried over, because null is passed as the old
	 * drawable.
	 */
	public boolean replacePhoto(int index, String path) {
		if (index < 0 || index >= mReturnIds.length || path == null || path.length() == 0) {
			return false;
		}
		
		CollageImageView imageView = mImageViews[index];
		Bitmap bitmap = Utils.decodeSampledBitmapFromResource(this, path, imageView.getWidth(),
				imageView.getHeight());
		if (bitmap != null) {
			FaceDetectedBitmapDrawable drawable = imageView.getDrawable();
			imageView.setImageBitmapWithOldFaceInfo(bitmap, null, true);
			if (drawable != null) {
				// The previous filter type is copied to the new drawable before the old one is
				// recycled.
				imageView.getDrawable().setRecentFilteType(drawable.getRecentFilteType());
				drawable.recycle();
			}
			imageView.resetMatrix(true);
			imageView.resetMatrixValue();
			imageView.getDrawable().setImageId(path);
			mReturnIds[index] = path;
			return true;
		}
		return false;

	}

	/**
	 * The filter is reapplied only after a successful replace, so a failed decode keeps the old
	 * filtered image.
	 */
	public void replacePhotoAndApplyFilter(int index, String path) {
		if (replacePhoto(index, path)) {
			mImageViews[index].appliFilterInDrawable();
		}
	}

	/**
	 * Starts at 0 and is read back through getCurrentTextColorIndex.
	 */
	private int mCurrentFloatingTextSelectColorIndex = 0;

	public int getCurrentTextColorIndex() {
		return mCurrentFloatingTextSelectColorIndex;
	}

}
