/*
 * Base activity for collage editing screens; subclasses supply layouts, templates and photo
 * operations through the abstract methods. It keeps the text, background and shadow choices for
 * floating text views as indexes into mColorArray (and mPatternArray for backgrounds), and builds
 * or reuses one color-template container per pager state 3, 4 or 5. It also runs a long-press drag
 * that swaps two photos. The touch listener records the press point and source view, the
 * long-click listener shows a thumbnail in dragview, and moves track the finger and the image
 * beneath it. On release swapPhotos runs and message 1 goes through MyHandler back to this
 * activity. Both listeners share the fields declared after them and the static
 * CollageImageView.isLongClick flag.
 */
package com.teltario.collage;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.collage.GoogleAnalytics.AsusTracker;
import com.teltario.collage.floatingview.FloatingColorTemplatesContainerLayout;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.floatingview.HorizontalTextView;
import com.teltario.collage.popmenu.ui.PopMenu;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.DragView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.MessageHandler;
import java.lang.ref.WeakReference;

public abstract class AbstractCollageActivity extends FragmentActivity implements View.OnClickListener,TemplatesContainerLayout.OnClickTemplateListener,MessageHandler,FloatingViewBuilder{

	/**
	 * Must be assigned before a drag ends, because ACTION_UP sends message 1 through it after
	 * swapping photos; MyHandler passes each message to the MessageHandler it was built with.
	 */
	protected MyHandler mHandler;
	/**
	 * Shown by DownloadImageTask before its background work and dismissed when that work finishes.
	 */
	protected ProgressDialog mProgressDialog;

	protected abstract TemplatesContainerLayout getTemplatesContainerLayout(int pagerState);
	protected int mTotalTemplateCount;
	protected abstract int getMaxPhotoLimit();
	protected abstract boolean checkImageViewsOK();
	public abstract int getCurrentTemplateCount();
	protected abstract int getContentViewId();
	/**
	 * Values 3, 4 and 5 mean the text color, text background and text shadow panes; each index
	 * setter redraws its container only while its own pane is current.
	 */
	protected int mCurrentPagerState = 1;
	/**
	 * ActionBar height
	 */
	protected int actionBarHeight;
	/**
	 * Drag Image View
	 */
	protected DragView dragview;
	/**
	 * Color palette for text, text background and text shadow
	 */
	public int[] mColorArray = {-1, -16777216, -7829368, -9615854, -6651541, -1626556, -36352, -16736731, -15953771,
								-14786336, -8251184, -4632962, -301677, -4352, -9513122, -12982332, -16405033, -4765771, -2058298, -141608,
								-131680, -3868072, -5113135, -9963020, -1716737, -3829582, -593190};

	/**
	 * Indexes into mColorArray, except the background index, which uses the slot layout decoded in
	 * setTextBackgroundColor (0 means no background); shadow starts at 1, the others at 0.
	 */
	private int mCurrentFloatingTextSelectColorIndex     = 0;
	private int mCurrentFloatingTextBackgroundSelectColorIndex = 0;
	private int mCurrentFloatingTextShadowSelectColorIndex = 1;

	/**
	 * The stored index is picked up later by getTextStyleTemplatesContainerLayout, which calls
	 * updateImages on a reused container, so only the visible pane needs refreshing here.
	 */
	public void setCurrentTextColorIndex(int index){
		mCurrentFloatingTextSelectColorIndex = index;

		if( mCurrentPagerState == 3 && mTextColorsContainerLayout != null )
			mTextColorsContainerLayout.updateImages();
	}

	public int getCurrentTextBackgroundColorIndex(){
		return mCurrentFloatingTextBackgroundSelectColorIndex;
	}

	public void setCurrentTextBackgroundColorIndex(int index){
		mCurrentFloatingTextBackgroundSelectColorIndex = index;

		if( mCurrentPagerState == 4 && mTextBackgroundColorsContainerLayout != null )
			mTextBackgroundColorsContainerLayout.updateImages();
	}

	public int getCurrentTextShadowColorIndex(){
		return mCurrentFloatingTextShadowSelectColorIndex;
	}

	public void setCurrentTextShadowColorIndex(int index){
		mCurrentFloatingTextShadowSelectColorIndex = index;

		if( mCurrentPagerState == 5 && mTextShadowColorsContainerLayout != null )
			mTextShadowColorsContainerLayout.updateImages();
	}

	/**
	 * Reuses the cached container for the pane when needToNew(mTotalTemplateCount, pagerState) is
	 * false, refreshing its images first; otherwise builds a new one, which is only returned and
	 * not stored in the matching field here. Any pagerState other than 3, 4 or 5 returns null.
	 */
	public FloatingColorTemplatesContainerLayout getTextStyleTemplatesContainerLayout(int pagerState){
		FloatingColorTemplatesContainerLayout mTextTemplatesContainerLayout = null;
		switch (pagerState) {
		case 3: /** TextColor*/
			if( mTextColorsContainerLayout != null && mTextColorsContainerLayout.needToNew(mTotalTemplateCount, pagerState) == false ){
				mTextColorsContainerLayout.updateImages();
				mTextTemplatesContainerLayout = mTextColorsContainerLayout;
			}else {
				// One template per palette entry, 27 with the palette above, starting at color
				// index 0.
				int templatesCount = mColorArray.length;
				mTextTemplatesContainerLayout = new FloatingColorTemplatesContainerLayout(this, templatesCount, 3, 0, this);
			}
			break;
		case 4: /** TextBackground*/
			if( mTextBackgroundColorsContainerLayout != null && mTextBackgroundColorsContainerLayout.needToNew(mTotalTemplateCount, pagerState) == false ){
				mTextBackgroundColorsContainerLayout.updateImages();
				mTextTemplatesContainerLayout = mTextBackgroundColorsContainerLayout;
			}else {
				// Slot 0 is the no-background choice, so the colors are offset by one; patterns
				// fill further slots. With 27 colors, colorCount is 28 and templatesCount is
				// mPatternArray.length + 28.
				int colorDataStartIndex = 1;
				int colorCount = mColorArray.length + colorDataStartIndex;
				int templatesCount = mPatternArray.length + colorCount;
				mTextTemplatesContainerLayout = new FloatingColorTemplatesContainerLayout(this, templatesCount, 4, colorDataStartIndex, this);
			}
			break;
		case 5: /** TextShadow*/
			if( mTextShadowColorsContainerLayout != null && mTextShadowColorsContainerLayout.needToNew(mTotalTemplateCount, pagerState) == false ){
				mTextShadowColorsContainerLayout.updateImages();
				mTextTemplatesContainerLayout = mTextShadowColorsContainerLayout;
			}else {
				int colorDataStartIndex = 0;
				int templatesCount = mColorArray.length;
				mTextTemplatesContainerLayout = new FloatingColorTemplatesContainerLayout(this, templatesCount, 5, colorDataStartIndex, this);
			}
			break;
		}
		return mTextTemplatesContainerLayout;
	}

	/**
	 * Only floating views of type 55 are styled. The chosen color is applied to the text and to
	 * the color button, then the view's text info is written back into the info list at the entry
	 * matching its id.
	 */
	private void setTextColor(FloatingView fv, int intSelectColorIndex){
		if( fv == null || fv.getType() != 55 ){
			return;
		}
		AsusTracker.sendEvents(this.getApplicationContext(), "Function Select", "Action Select", "Text Color", null);

		TextView tv = (TextView)fv.getTextView();
		if( tv != null ){
			int color = mColorArray[intSelectColorIndex];
			tv.setTextColor(color);
			getColorBtn().setBackgroundColor(color);
			FloatingViewUtils.saveTextInfo(fv, getFloatingViewInfoList(), getFloatingViewInfoListIndexById(fv.getId()));
		}
	}

	/**
	 * Applies a background slot to a type-55 floating view, then reapplies the stored background
	 * alpha, records the slot in both the activity and the view, and refreshes the control
	 * buttons.
	 */
	public void setTextBackgroundColor(FloatingView fv, int intSelectColorIndex, float intSelectPatternRatio){
		if( fv == null || fv.getType() != 55 ){
			return;
		}

		RelativeLayout mBackgroundView = (RelativeLayout)fv.getBackgroundView();
		// Both specs of 0 mean UNSPECIFIED with size 0, so the measured height is the view's
		// natural wrap height, used below to cap the pattern height.
		fv.measure(0, 0);
		fv.getMeasuredWidth();
		int viewHeight = fv.getMeasuredHeight();
		if( mBackgroundView != null ){
			// Slot layout: 0 none, 1 and 2 map to mColorArray[0..1], 3 to 12 map to
			// mPatternArray[0..9], and 13 upward map to mColorArray[2..]. Slot 13 reads
			// mColorArray[2], and slot 37 reads mColorArray[26].
			if (intSelectColorIndex == 0) {
				/*No background*/
				mBackgroundView.setBackgroundColor(Color.TRANSPARENT);
			}
			else if (intSelectColorIndex >= 3 && intSelectColorIndex <= 12) {
				/*Pattern*/
				Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(), mPatternArray[intSelectColorIndex - 3]);
				// The pattern bitmap is first scaled by the caller's ratio. A 200x100 pattern at
				// ratio 1.5 becomes 300x150.
				int backgroundImageW = (int) (backgroundImage.getWidth()*intSelectPatternRatio);
				int backgroundImageH = (int) (backgroundImage.getHeight()*intSelectPatternRatio);
				Bitmap backgroundImageScaled = null;
				// A pattern taller than the text view is shrunk to the view height, keeping its
				// aspect ratio. With viewHeight 60, 300x150 becomes ratio 0.4, giving 120x60.
				if( backgroundImageH > viewHeight ){
					float ratio = (float)viewHeight/(float)backgroundImageH;
					backgroundImageW = Math.round(ratio*backgroundImageW);
					backgroundImageH = viewHeight;
					backgroundImageScaled = Bitmap.createScaledBitmap(backgroundImage, Math.round(backgroundImageW), Math.round(backgroundImageH),false);
				}else {
					backgroundImageScaled = Bitmap.createScaledBitmap(backgroundImage, Math.round(backgroundImageW), Math.round(backgroundImageH),false);
				}
				BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), backgroundImageScaled);
				// Tiling in both directions repeats the scaled pattern across the whole
				// background, whatever the text size.
				bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				mBackgroundView.setBackground(bitmapDrawable);
			}
			else if (intSelectColorIndex <= 2) {
				/*Solid color*/
				mBackgroundView.setBackgroundColor(mColorArray[intSelectColorIndex - 1]);
			}
			else if (intSelectColorIndex >= 13) {
				/*Solid color*/
				mBackgroundView.setBackgroundColor(mColorArray[intSelectColorIndex - 11]);
			}
		}

		// alphas[1] is a 0–255 drawable alpha. It is reapplied because setting a new background
		// replaces the drawable that carried the old alpha.
		mBackgroundView.getBackground().setAlpha((int)fv.getAlphas()[1]);
		setCurrentTextBackgroundColorIndex(intSelectColorIndex);
		fv.setTextBackgroundColorIndex(intSelectColorIndex);
		updateControlBtns(fv);
	}

	/**
	 * Layout of alphas: [0] is the text view alpha (0–1), [1] the background drawable alpha
	 * (0–255), and [2] the background view alpha (0–1). The same array is then applied recursively
	 * to every reflection view found by id, which keeps the copies in step.
	 */
	public void setFloatingViewAlpha(FloatingView fv, float[] alphas){
		if( fv != null && alphas != null ){
			fv.setAlphas(alphas);

			HorizontalTextView tv = fv.getTextView();
			if( tv != null ){
				tv.setAlpha(alphas[0]);
			}

			RelativeLayout rl = fv.getBackgroundView();
			if( rl != null ){
				Drawable d = rl.getBackground();
				if( d != null ){
					d.setAlpha((int)alphas[1]);
				}
				rl.setAlpha(alphas[2]);
			}
		}

		CollageFloatingViewInfo info = getFloatingViewInfoById(fv.getId());
		if( info != null ){
			CollageFloatingViewInfo[] reflections=info.getReflections();
			if( reflections != null ){
				for( CollageFloatingViewInfo reflection:reflections ){
					FloatingView reflectionView = (FloatingView)findViewById(reflection.getId());
					if( reflectionView != null )
						setFloatingViewAlpha(reflectionView, alphas);
				}
			}
		}
	}

	/**
	 * Same as setTextColor, but it sets the shadow color and does not touch the color button or
	 * send an analytics event.
	 */
	private void setTextShadowColor(FloatingView fv, int intSelectColorIndex){
		if( fv == null || fv.getType() != 55 ){
			return;
		}

		HorizontalTextView tv = (HorizontalTextView)fv.getTextView();
		if( tv != null ){
			int shadowColor = mColorArray[intSelectColorIndex];
			tv.setShadowColor(shadowColor);
			FloatingViewUtils.saveTextInfo(fv, getFloatingViewInfoList(), getFloatingViewInfoListIndexById(fv.getId()));
		}
	}

	public void setNobackgroundButtonState(boolean selected){
		findViewById(R.id.nobackgroundButton).setSelected(selected);
	}

	/**
	 * Types 1, 2 and 3 align left, center and right, always centered vertically, and mark the
	 * matching button. Any other value changes neither gravity nor buttons, but the text info is
	 * still saved.
	 */
	private void setTextAlign(int viewType){
		FloatingView fv = (FloatingView)getCurrentSelectedFloatingView();
		if( fv == null || fv.getType() != 55 ){
			return;
		}
		HorizontalTextView tv = (HorizontalTextView)fv.getTextView();
		if( tv != null ){
			switch (viewType) {
			case 1:
				tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				setAlignBtnState(true, false, false);
				break;

			case 2:
				tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
				setAlignBtnState(false, true, false);
				break;

			case 3:
				tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				setAlignBtnState(false, false, true);
				break;

			}
			FloatingViewUtils.saveTextInfo(fv, getFloatingViewInfoList(), getFloatingViewInfoListIndexById(fv.getId()));
		}
	}
	public void setAlignBtnState(boolean LeftIsSel, boolean MiddleIsSel, boolean RightIsSel) {
		findViewById(R.id.align_lft).setSelected(LeftIsSel);
		findViewById(R.id.align_mid).setSelected(MiddleIsSel);
		findViewById(R.id.align_rit).setSelected(RightIsSel);
	}

	protected FloatingColorTemplatesContainerLayout mTextColorsContainerLayout;
	protected FloatingColorTemplatesContainerLayout mTextBackgroundColorsContainerLayout;
	protected FloatingColorTemplatesContainerLayout mTextShadowColorsContainerLayout;
	/**
	 * resolution stays 0 until an item is picked, then holds the entry of the
	 * picture_resolution_list array at the chosen position. A cleared selection keeps the last
	 * value.
	 */
	protected class OnPictureResolutionCheckedListener implements AdapterView.OnItemSelectedListener{
		public int resolution = 0;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			int [] list = getResources().getIntArray(R.array.picture_resolution_list);
			resolution = list[position];
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	/**
	 * Starts a photo drag only if no move past the threshold and no second finger occurred since
	 * ACTION_DOWN; otherwise it returns false and the long click is not consumed.
	 */
	public class MyOnLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			PopMenu.dismissPopWindow();

			// A drag and a floating-view selection are not kept together, so any selected floating
			// view is deselected first.
			if( getCurrentSelectedFloatingViewId(getFloatingViewInfoList()) != -1 ){
				getFloatingViewUtils().clearAllSelected();
			}

			boolean touched = (isMove || isScale);

			if (!touched) {
				if (thumbnailRect == null) {
					thumbnailRect = new Rect();
				}
				if (frameRect == null) {
					frameRect = new Rect();
				}
				//get the frame rect
				v.getGlobalVisibleRect(frameRect);
				frameRect.top = frameRect.top-actionBarHeight;
				frameRect.bottom = frameRect.bottom-actionBarHeight;

				// The thumbnail is two thirds of the pressed view's size, centered on the raw
				// press point. For a 300x240 view pressed at (500,800) with actionBarHeight 100,
				// it becomes (400,620)-(600,780).
				thumbnailRect.set(
						dragImageCenterXY[0]	- (v.getWidth()/3),
						dragImageCenterXY[1]	- (v.getHeight()/3),
						dragImageCenterXY[0]	+ (v.getWidth()/3),
						dragImageCenterXY[1]	+ (v.getHeight()/3) );
				//offset by the action bar height
				thumbnailRect.top = thumbnailRect.top-actionBarHeight;
				thumbnailRect.bottom = thumbnailRect.bottom-actionBarHeight;
				// The thumbnail is shown only when a dragview exists and ACTION_DOWN recorded a
				// source index.
				if((dragview!=null)&&(preViewId!=-1)){
					Bitmap thumbnailpic = getThumbnailBitmap(v);
					dragview.setThumbnailRect(thumbnailRect);
					dragview.setFrameRect(frameRect);
					dragview.setThumbnail(thumbnailpic);
					dragview.setVisibility(View.VISIBLE);
					dragview.postInvalidate();
				}
				// This static flag is what switches the touch listener's ACTION_MOVE and ACTION_UP
				// into drag handling.
				CollageImageView.isLongClick = true;
				return true;
			}
			return false;
		}

	}

	/**
	 * onTouch always returns false, so the view's own touch handling still runs and can fire the
	 * long click that starts a drag.
	 */
	public class MyOnTouchListener implements View.OnTouchListener {
		float preXY[] = new float[2];
		float predx=0, predy=0, dx=0, dy=0;
		int tempId = -1;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				if(v instanceof CollageImageView){
					// A press outside the image's region is ignored, and state from the previous
					// gesture is left unchanged.
					if(!((CollageImageView)v).isInRegion(event)){
						break;
					}
				}
				dragImageCenterXY[0]	= (int)(event.getRawX());
				dragImageCenterXY[1]	= (int)(event.getRawY());
				preViewId = getImageViewIndex(v);
				preXY[0] = event.getRawX();
				preXY[1] = event.getRawY();
				predx=0; predy=0; dx=0; dy=0;
				tempId = -1;

				isMove = false;
				isScale = false;
				break;
			}
			case MotionEvent.ACTION_UP: {
				// A swap happens only after a long click: the target index comes from the release
				// point, the drag overlay is hidden and its bitmap recycled, then the photos are
				// swapped and message 1 is sent.
				if (CollageImageView.isLongClick) {
					postViewId = getImageViewIndex(event);

					if (thumbnailRect != null) {
						thumbnailRect.setEmpty();
					}
					if (frameRect != null) {
						frameRect.setEmpty();
					}

					if (dragview != null) {
						dragview.postInvalidate();
						dragview.setVisibility(View.GONE);
						dragview.recycleBitmap();
					}
					swapPhotos(preViewId, postViewId);
					mHandler.sendEmptyMessage(1);
				}
				// Reset on every release, drag or not; isScale stays set until the next
				// ACTION_DOWN.
				preViewId = -1;
				postViewId = -1;

				isMove = false;
				CollageImageView.isLongClick = false;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				int zoom = 10; //move threshold in pixels
				// Before a long press isMove stays set once the threshold is passed. During a drag
				// it is recomputed against preXY, which follows the finger, so only the last step
				// is compared.
				if ((Math.abs(preXY[0]-event.getRawX())) > zoom || (Math.abs(preXY[1]-event.getRawY())) > zoom) {
					isMove = true;
				} else if (CollageImageView.isLongClick) {
					isMove = false;
				}
				// dx and dy add up the per-event steps, so the thumbnail keeps its offset from the
				// original press point. Pressed at (500,800) and moved to (530,790), dx becomes 30
				// and dy becomes -10.
				if (CollageImageView.isLongClick) {
					predx = event.getRawX() - preXY[0];
					predy = event.getRawY() - preXY[1];
					dx += predx;
					dy += predy;
					preXY[0] = event.getRawX();
					preXY[1] = event.getRawY();
					if (thumbnailRect == null) {
						thumbnailRect = new Rect();
					}
					thumbnailRect.set(
							dragImageCenterXY[0]	- (v.getWidth()/3) 	+ (int)dx,
							dragImageCenterXY[1]	- (v.getHeight()/3) - actionBarHeight 	+ (int)dy,
							dragImageCenterXY[0]	+ (v.getWidth()/3) 	+ (int)dx,
							dragImageCenterXY[1]	+ (v.getHeight()/3) - actionBarHeight 	+ (int)dy);
					dragview.setThumbnailRect(thumbnailRect);
					tempId = getImageViewIndex(event);
					// While the finger is over no image view, frameRect keeps the last image it
					// passed over.
					if (tempId != -1) {
						//get the global visible rect by the id
						mImageViews[tempId].getGlobalVisibleRect(frameRect);
						frameRect.top = frameRect.top-actionBarHeight;
						frameRect.bottom = frameRect.bottom-actionBarHeight;
					}
					dragview.setFrameRect(frameRect);
					dragview.postInvalidate();
				}
				break;
			}
			// A cancelled gesture clears the ids and the long-click flag but performs no swap.
			case MotionEvent.ACTION_CANCEL: {
				preViewId = -1;
				postViewId = -1;

				isMove = false;
				CollageImageView.isLongClick = false;
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				// A second finger marks the gesture as a scale, so the long-click listener will
				// not start a drag.
				isScale = true;
				break;
			}
			}
			return false;
		}
	}

	/**
	 * State shared by MyOnLongClickListener and MyOnTouchListener; -1 in preViewId or postViewId
	 * means no image index.
	 */
	boolean isMove = false;
	boolean isScale = false;
	int preViewId = -1, postViewId = -1;
	int dragImageCenterXY [] = new int [2];
	Rect thumbnailRect = null;
	Rect frameRect = null;

	/**
	 * download task AsyncTask
	 */
	private class DownloadImageTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			// The dialog is indeterminate and is created with the activity as its context.
			mProgressDialog = ProgressDialog.show(AbstractCollageActivity.this, "", getString(R.string.loading),true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object...params)
		{
			// The parameter order must be a Boolean, two Integers and two Strings; another order
			// or count throws while casting or indexing. updatePhotoView runs on the background
			// thread.
			boolean isSwap = (Boolean)params[0];
			int position_01 = (Integer)params[1];
			int position_02 = (Integer)params[2];
			String imgUri = (String)params[3];
			String imgDelUri = (String)params[4];
			updatePhotoView(isSwap,position_01,position_02,imgUri,imgDelUri);
			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();

			super.onPostExecute(result);
		}
	}

	/**
	 * Holds its MessageHandler only weakly, so a queued message does not keep the handler alive;
	 * once it has been collected, messages are dropped.
	 */
	public static final class MyHandler extends Handler {
		private final WeakReference<MessageHandler> mMessageHandler;

		public MyHandler(MessageHandler photoHandler) {
			mMessageHandler = new WeakReference<MessageHandler>(photoHandler);
		}

		@Override
		public void handleMessage(Message msg) {
			final MessageHandler photoHandler = mMessageHandler.get();
			if (photoHandler != null) {
				photoHandler.handleMessage(msg);
			}
		}
	}

	public abstract FrameLayout getBlockContainer();
	/**
	 * Indexed by the values getImageViewIndex returns during a drag.
	 */
	protected CollageImageView[] mImageViews = null;

	public abstract int getCorrespondingSide(int side);

	public abstract String getFxName();

	public abstract float getReAddFloatingViewScale();

	public abstract void reEdit(Intent intent);

	public abstract void saveForReEdit(SharedPreferences preferences, int index);

	protected abstract void setClickedTemplate(int templatePosition, int templateId);

	protected abstract FrameLayout getImageBackgroundLayout();

	protected abstract Bitmap getScaledDrawingCache(int i);

	/**
	 * A selected close button is drawn at 70 percent of the grid ratio button size, so a 100x60
	 * dimension gives 70x42. The new params replace any the button had and center it in its
	 * parent.
	 */
	public void updateCloseShdowButtonState(){
		View closeBtn = findViewById(R.id.closeShadowButton);
		if( closeBtn != null ){
			int w = getResources().getDimensionPixelSize(R.dimen.grid_ration_button_width);
			int h = getResources().getDimensionPixelSize(R.dimen.grid_ration_button_height);
			float radio = (closeBtn.isSelected())?0.7f:1;
			RelativeLayout.LayoutParams relParam = new RelativeLayout.LayoutParams((int)(w*radio), (int)(h*radio));
			relParam.addRule(RelativeLayout.CENTER_IN_PARENT);
			closeBtn.setLayoutParams(relParam);
		}
	}

}
