/*
 * Builds and edits a photo collage in one of two modes chosen by the template id, which packs
 * photo count × 100 plus a template index. A non-zero index is grid mode, where each photo fills a
 * block parsed from an asset template. Index 0 is free mode, where each photo becomes a draggable
 * floating view. setViews starts one SetupViewsTask per photo in parallel; each one decodes its
 * bitmap in the background, and the last to finish assembles the container, background, watermark
 * and edge controllers. A finished pass posts message 25786, which starts ApplyFilterTask when
 * draft filters are pending. The seek bars, the drag controllers and the ratio popup all rebuild
 * or resize the blocks through the shared arrays, and getScaledDrawingCache redraws an off-screen
 * copy for export.
 */
package com.teltario.collage.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltario.collage.R;
import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.data.MemoryMatrix;
import com.teltario.collage.draft.model.SaveDraft;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.popmenu.filter.PopMenuFilter;
import com.teltario.collage.popmenu.ui.PhotoEditingPopupWindow;
import com.teltario.collage.popmenu.ui.PopMenu;
import com.teltario.collage.ui.CollageImageLayout;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.ControllerRectInfo;
import com.teltario.collage.ui.FloatingImageView;
import com.teltario.collage.ui.GridControllerImageButton;
import com.teltario.collage.ui.GridTemplatesContainerLayout;
import com.teltario.collage.ui.InnerIDTable;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.AsyncTaskUtil;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.ViewController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Pattern;

public class CollageActivity extends AbstractCollageActivity
       implements SeekBar.OnSeekBarChangeListener {

    /**
     * Static, so getCurrentTemplateId can read it without an instance and it is shared by every
     * instance of the activity. It holds count × 100 + index: four photos on template 7 give 407,
     * and 400 means free mode. All mode checks in this class are mCurrentTemplateId % 100.
     */
    protected static int mCurrentTemplateId = 0;
    /**
     * Drag state for GridControllerOnTouchListener. ACTION_DOWN sets controllerId and the current
     * button size, and the later MOVE and UP events of the same gesture reuse them. The lr_ and
     * od_ sizes come from the two controller drawables in showController, so showController must
     * run before any controller is touched.
     */
    int controllerId;
    int currentBtnW, currentBtnH;
    int lr_width , lr_height, od_width , od_height;
    

    /**
     * Starts at 0, the first plain color. onCreate may replace it with 2, the first pattern slot,
     * for custom or edit intents.
     */
    private int mCurrentSelectColorIndex = 0;
    //0 ~1 : background color
    //2 ~38 : pattern
    //39 and above : background color

	public int getCurrentColorIndex(){
		return mCurrentSelectColorIndex;
	}

	/**
	 * Stores the index and repaints the background at once. Patterns are tiled in both directions.
	 * Plain colors map 0→mColorArray[0], 1→mColorArray[1], 39→mColorArray[2] and
	 * 40→mColorArray[3]. So mColorArray holds the two leading colors followed by the ones placed
	 * after the 37 pattern slots. The pager refresh runs only while the color pager (COLOR_STATE) is
	 * current.
	 */
	public void setCurrentColorIndex(int ColorIndex){
		mCurrentSelectColorIndex = ColorIndex;
		if(mCurrentPagerState == TemplatesContainerLayout.COLOR_STATE && mColorsContainerLayout != null){
			mColorsContainerLayout.updateImages();
		}
		
		if(mCurrentSelectColorIndex >= 2 && mCurrentSelectColorIndex <= 38 ){
			Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(), mPatternArray[mCurrentSelectColorIndex -2]);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), backgroundImage);
			bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getImageBackgroundLayout().setBackground(bitmapDrawable);
		}else if(mCurrentSelectColorIndex <= 1){
			getImageBackgroundLayout().setBackgroundColor(mColorArray[mCurrentSelectColorIndex]);
		}else if(mCurrentSelectColorIndex >= 39){
			getImageBackgroundLayout().setBackgroundColor(mColorArray[mCurrentSelectColorIndex-37]);
		}
	}

    /**
     * Set in init and used by SetupViewsTask.onPreExecute and getScaledDrawingCache to inflate
     * image views, so init must run before the first setViews.
     */
    private LayoutInflater mInflater;

    /**
     * Reapplies draft filters to every grid image view off the UI thread once all setup tasks have
     * finished. onPreExecute shows the loading bar, dims the menu, save, template, corner, text
     * and sticker buttons to half alpha and makes them unclickable. onPostExecute always restores
     * them, even when the background work did nothing, and then reopens the template panel.
     */
    private class ApplyFilterTask extends AsyncTask<CollageImageView[], Void, Void> {
        private ProgressBar mProgressBar;
        private ImageButton mTemplateButton;
        private ImageButton mCornerButton;
        private ImageButton mTextButton;
        private ImageButton mStickerButton;

        @Override
        protected void onPreExecute() {
            // The buttons are looked up here and kept in fields so that onPostExecute can
            // re-enable the same instances it disabled.
            mProgressBar = (ProgressBar) findViewById(R.id.loading_bar);
            mProgressBar.setVisibility(View.VISIBLE);

            mMenu.setAlpha(0.5f);
            mMenu.setClickable(false);

            mSave.setAlpha(0.5f);
            mSave.setClickable(false);

            mTemplateButton = (ImageButton) findViewById(R.id.ib_template_menu_button);
            mTemplateButton.setAlpha(0.5f);
            mTemplateButton.setClickable(false);

            mCornerButton = (ImageButton) findViewById(R.id.corner_button);
            mCornerButton.setAlpha(0.5f);
            mCornerButton.setClickable(false);

            mTextButton = (ImageButton) findViewById(R.id.ib_text_menu_button);
            mTextButton.setAlpha(0.5f);
            mTextButton.setClickable(false);

            mStickerButton = (ImageButton) findViewById(R.id.ib_sticker_menu_button);
            mStickerButton.setAlpha(0.5f);
            mStickerButton.setClickable(false);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(CollageImageView[]... params) {
            // A cancelled task skips all work, but AsyncTask then calls onCancelled instead of
            // onPostExecute, so the buttons stay disabled until the activity is rebuilt.
            if(!isCancelled()){
                CollageImageView[] collageImageViews = params[0];
                // Without pending draft filters the array is left untouched. The mHaveDraftFilter
                // flag is cleared only in onPostExecute, so a second message in between would
                // start the same work again.
                if(mHaveDraftFilter) {
                    for (int i = 0; i < collageImageViews.length; i++) {
                        if (collageImageViews[i] != null) {
                            // Restores this view's saved state by its index first, so the filter
                            // type checked next is the one stored in the draft and not the default
                            // from setup.
                            if (mFromDraft && mSavedInstanceState != null) {
                                collageImageViews[i]
                                        .restoreSavedInstanceState(mSavedInstanceState, i);
                            }
                            // A view whose restored drawable still has the DEFAULT filter gets no
                            // filter work on the first draft pass; only a pending mirror is
                            // redone. Every other case reapplies the stored filter through
                            // appliFilterInDrawable.
                            if (collageImageViews[i].getDrawable() != null && collageImageViews[i]
                                    .getDrawable().getRecentFilteType() == PopMenuFilter.FILTERTYPE.DEFAULT
                                    && mFromDraftFirstTime) {
                                String imageId = (String) collageImageViews[i].getDrawable()
                                        .getImageId();
                                int flipDegree = getImageFlipDegree(collageImageViews[i].getDrawable());
                                // A flip degree of 180 marks a bitmap that is already mirrored.
                                // Mirroring only when the flag is set and the degree is 0 keeps
                                // the image from flipping twice: flag true and degree 0 give a
                                // mirrored copy and a stored degree of 180, and the next pass sees
                                // 180 and skips it.
                                if (collageImageViews[i].getFlipFlag() && flipDegree == 0) {
                                    Matrix matrix = new Matrix();
                                    matrix.preScale(-1.0f, 1.0f);
                                    Bitmap bm = collageImageViews[i].getDrawable().getBitmap();
                                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight()
                                            , matrix, false);
                                    // Checked again after the costly bitmap copy. The copy is
                                    // recycled before returning, because nothing else holds a
                                    // reference to it.
                                    if (isCancelled()) {
                                        bm.recycle();
                                        return null;
                                    }
                                    collageImageViews[i].setImageBitmap(bm, true);
                                    flipDegree = 180;
                                    putImageFlipDegree(collageImageViews[i].getDrawable(), flipDegree);
                                }
                            } else {
                                collageImageViews[i].appliFilterInDrawable(false, true);
                            }
                        }
                    }
                    // The saved bundle is consumed once here, so later setViews passes build fresh
                    // views instead of restoring the draft again.
                    if (mSavedInstanceState != null) {
                        mSavedInstanceState = null;
                    }
                    // Clearing this limits the mirror-only shortcut above to the first pass after
                    // opening a draft.
                    mFromDraftFirstTime = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Both flags are cleared on the UI thread after the work, so handleMessage will not
            // start another filter task for the same setViews pass.
            mHaveDraftFilter = false;
            mPlacePhoto = false;
            mProgressBar.setVisibility(View.GONE);

            mMenu.setAlpha(1.0f);
            mMenu.setClickable(true);

            mSave.setAlpha(1.0f);
            mSave.setClickable(true);

            mTemplateButton.setAlpha(1.0f);
            mTemplateButton.setClickable(true);

            mCornerButton.setAlpha(1.0f);
            mCornerButton.setClickable(true);

            mTextButton.setAlpha(1.0f);
            mTextButton.setClickable(true);

            mStickerButton.setAlpha(1.0f);
            mStickerButton.setClickable(true);
            // After filtering, the template button is selected and only the template panel is
            // shown, matching the state the panels were in before restoreSavedInstanceState hid
            // them.
            setSelectButton(true, false, false);
            setLayoutState(View.VISIBLE, View.GONE, View.GONE);
            findViewById(2131755331).invalidate();

            super.onPostExecute(aVoid);
        }
    }

    /**
     * One CollageBlockInfo per photo, filled by TemplateLoader in setViews; index i belongs to
     * photo i. Each position array has this layout: [0..1] template size after the ratio and outer
     * margin, [2..5] adjacency flags, [6..9] scaled x, y, width, height, and [10..15] the unscaled
     * originals that setIndicator rescales from.
     */
    private ArrayList<CollageBlockInfo> mBlockList = new ArrayList<CollageBlockInfo>();

    /**
     * The radius is progress × 0.75 truncated, so the default progress of 20 gives 15. Grid
     * progress 25 becomes a thickness ratio of 25 / 2000 = 0.0125.
     */
    private int mCornerRadius = 0;
    private int mCornerProgress = 20;
    private int mGridProgress = 25;
    /**
     * Ratio code used by every size calculation: 0 is square, 1 makes the height 0.75 of the
     * width, 2 makes the width 0.75 of the height, 3 makes the height 0.5625 of the width, and 4
     * makes the width 0.5625 of the height.
     */
    private int mRatioType = 0;
    private ApplyFilterTask mApplyFilterTask;

    private LinearLayout mBackgroundColorLayout;
    private LinearLayout mCornerLayout;
    private SeekBar mCornerSeekBar;
    private RelativeLayout mCornerSeekBarLayout;
    private SeekBar mGridSeekBar;
    private RelativeLayout mSeekBarGridLayout;
    private int mTotalColorCount;
    /**
     * Set by setViews when any saved or carried-over drawable has a non-DEFAULT filter. While
     * true, SetupViewsTask measures the new image view but skips its manual layout call.
     */
    private boolean mWithFilter = false;

    /**
     * Only 0 is ever assigned in this class. setViews reparses the template and reallocates the
     * size lists only for mode 0, and onPostExecute wires listeners only for mode 0.
     */
    private int mCurrentMode = 0;
    /**
     * Sized to the original photo list in onCreate and reLoad, then written to the bundle and the
     * draft under PREV_ORDERLIST_KEY.
     */
    protected int mImageOrder[] = null;
    /**
     * Size of the scroll layout last seen by getReAddFloatingViewScale. A value of 0 means no
     * earlier size, so the next call returns a scale of 1.
     */
    private int mPrevContainerWidth = 0;
    private int mPrevContainerHeight = 0;
    /**
     * Set by SetupViewsTask when a block has no shape path, and cleared by removeControllerData.
     * It gates getController and showController, so templates with shaped blocks get no drag
     * controllers.
     */
    private boolean mIsGridMoveable = false;
    private boolean mShowGridController = false;
    /**
     * Last template-panel visibility passed to setLayoutState. After a setup pass the controllers
     * are shown only if this is VISIBLE.
     */
    private int mIsviewPagerVisibility = View.GONE;
    /**
     * True once a controller drag has resized blocks. getScaledDrawingCache then scales the live
     * block margins instead of the template positions, and setClickedTemplate clears it for grid
     * templates.
     */
    private boolean mIsMoveController = false;
    /**
     * Four ints per block in index order: leftMargin, topMargin, width and height. Block 2
     * therefore sits at indexes 8 to 11. The list is refilled on each controller ACTION_UP and
     * overrides template positions only while a saved state is being restored.
     */
    private ArrayList<Integer> mImageLayoutData = new ArrayList<Integer>();

    /**
     * Watermark top-left corner computed in setViews, centered in the laid-out collage.
     */
    private int mWaterMarkPosX = 0;
    private int mWaterMarkPosY = 0;
    /**
     * Whether the last complete setup pass was in free mode. False means photos entering free mode
     * get random placement; true means they keep their old positions. It changes only when a pass
     * has finished for every view.
     */
    private boolean mLastIsFreeMode = false;
    /**
     * Counts onPostExecute calls since the last setViews reset it. The mode flag above flips only
     * when this equals the number of image views.
     */
    private int mLastSetupViewsTaskCount = 0;

    /**
     * OTL handles touches and OLCL long clicks on grid image views; both are attached in
     * SetupViewsTask.onPostExecute.
     */
    private View.OnTouchListener OTL = new MyOnTouchListener();
    private View.OnLongClickListener OLCL = new MyOnLongClickListener();

    /**
     * A move mode of 0 drags the controller horizontally with setX; any other value drags it
     * vertically with setY. mLast holds the last raw touch point that was applied.
     */
    int controllerMoveMode = -1;
    PointF mLast = new PointF();

    /**
     * Static, with one slot per photo, so that the static isAsyncTaskRunning can see them. A task
     * nulls its own slot in onPostExecute, and that is how the first and last finishers are found.
     * A status slot turns true when its task has finished.
     */
    private static SetupViewsTask sSetupViewsTasks[];
    private static boolean sSetupViewsTasksStatus[];

    @Override
    protected int getContentViewId() {
        return R.layout.collage_tab_layout_test;
    }

    @Override
    public FrameLayout getBlockContainer() {
        return (FrameLayout) findViewById(R.id.block_layout);
    }

    @Override
    protected FrameLayout getImageBackgroundLayout() {
        return (FrameLayout) findViewById(R.id.block_image_bg_layout);
    }

    /**
     * Sets up one photo. The constructor and onPreExecute run on the UI thread, doInBackground
     * computes the block geometry and decodes or reuses the bitmap, and onPostExecute attaches
     * listeners. Whichever task finishes last assembles the whole collage. The index selects the
     * block in mBlockList, the slot in the shared arrays and the view id.
     */
    private class SetupViewsTask extends AsyncTask<Void, Void, Void> {
        private CollageImageView mImgView;
        private String mId;
        private int mIndex;
        private boolean mEnd;
        private int mRadius = 0;
        private MemoryMatrix mOldMatrix = null;
        private FaceDetectedBitmapDrawable mOldDrawable;
        private FloatingView mOldFloatingView;

        public SetupViewsTask(String id, int index, int radius, FaceDetectedBitmapDrawable oldDrawable,
        		FloatingView oldFloatingView,boolean end) {
            this(id, index, radius, oldDrawable,oldFloatingView, end, null);
        }

        public SetupViewsTask(String id, int index, int radius, FaceDetectedBitmapDrawable oldDrawable,
        		FloatingView oldFloatingView, boolean end, MemoryMatrix oldMatrix) {
            mId = id;
            mEnd = end;
            mIndex = index;
            mRadius = radius;
            mOldDrawable = oldDrawable;
            // The matrix is copied so that later changes to the caller's matrix cannot alter the
            // one restored in onPostExecute.
            if (oldMatrix != null) {
                mOldMatrix = new MemoryMatrix();
                mOldMatrix.set(oldMatrix);
            }
            mOldFloatingView = oldFloatingView;
            // Only the task for index 0 manages the dialog. A dialog still showing from the
            // previous pass is dismissed first, and the tips check runs on that dismissal just
            // once because TipsCreate is cleared.
            if(index == 0){
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					if(TipsCreate) {
						check_tips();
						TipsCreate = false;
					}
				}

	            mProgressDialog = ProgressDialog.show(CollageActivity.this, "", getString(R.string.loading), true);
			}
        }

        @SuppressLint("InflateParams")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Inflated without a parent; doInBackground adds it to its CollageImageLayout, whose
            // layout params position it.
            mImgView = (CollageImageView) mInflater.inflate(R.layout.image_view, null);
        }

        /**
         * Fits the free-mode canvas to mRatioType inside the scroll layout minus 12 px on each
         * side. Each case derives one side from the other and, if that overflows, derives from the
         * other side instead. For a 1000 × 800 area, ratio 1 gives 1000 × 750, ratio 3 gives 1000
         * × 563, and ratio 0 gives 800 × 800.
         */
        private int[] getFreeModeWH()
        {
            View viewGroup = findViewById(R.id.scroll_layout);
            int containerWidth = 12 + 12;
            int width =  viewGroup.getWidth() - containerWidth;
            int height =  viewGroup.getHeight() - containerWidth;
            switch (mRatioType) {
                case 1:
                    int tmp_height = Math.round(width * 0.75f);
                    // check height
                    if( tmp_height > height)
                    {
                        // 1.3333334 is the inverse of 0.75. For a 1000 × 700 area the trial height
                        // of 750 overflows, so the width becomes round(700 × 1.3333334) = 933.
                        width = Math.round(height * 1.3333334f);
                    }
                    else
                    {
                        height = tmp_height;
                    }
                    break;
                case 2:
                    int tmp_width = Math.round(height * 0.75f);
                    // check width again
                    if(tmp_width > width)
                    {
                        height = Math.round(width * 1.3333334f);
                    }
                    else
                    {
                        width = tmp_width;
                    }
                    break;
                case 3:
                    tmp_height = Math.round(width * 0.5625f);
                    // check height
                    if( tmp_height > height)
                    {
                        width = Math.round(height * 1.7777778f);
                    }
                    else
                    {
                        height = tmp_height;
                    }
                    break;
                case 4:
                    tmp_width = Math.round(height * 0.5625f);
                    // check width again
                    if(tmp_width > width)
                    {
                        height = Math.round(width * 1.7777778f);
                    }
                    else
                    {
                        width = tmp_width;
                    }
                    break;
                case 0:
                default:
                    // Ratio 0 and any unknown code make a square on the shorter side.
                    height = Math.min(width, height);
                    width = height;
                    break;
            }

            int[] realFreeScreen = new int[2];
            realFreeScreen[0] = width;
            realFreeScreen[1] = height;

            return realFreeScreen;

        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isCancelled()) {
                try {
                    // Waits 100 ms before starting. Cancellation is checked again right after, so
                    // a task cancelled during the sleep does no work.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isCancelled()) {
                    return null;
                }
                String imageId = mId;

                // Grid branch; free-mode ids fall through to the floating-view branch.
                if (mCurrentTemplateId % 100 != 0) {
                    int containerWidth = 12 + 12;
                    CollageBlockInfo blockInfo = mBlockList.get(mIndex);
                    float left = blockInfo.getBlockPosition()[2];
                    float top = blockInfo.getBlockPosition()[3];
                    float right = blockInfo.getBlockPosition()[4];
                    float bottom = blockInfo.getBlockPosition()[5];
                    View viewGroup = findViewById(R.id.scroll_layout);

                    int gridThickness[] = new int[1];
                    // unit is pixels per template unit, and gridThickness[0] receives the gap
                    // thickness for the same area.
                    float unit = getInnerGridThickness(viewGroup.getWidth() - containerWidth, viewGroup.getHeight() - containerWidth , gridThickness);

                    // Start positions are floored and sizes are ceiled, so rounding can only make
                    // neighboring blocks overlap by up to a pixel, never leave a gap. With unit
                    // 10.13, x 9.9 becomes 100 and a width of 4.95 becomes 51.
                    int startX = (int) Math.floor(blockInfo.getBlockPosition()[6] * unit);
                    int startY = (int) Math.floor(blockInfo.getBlockPosition()[7] * unit);
                    int width = (int) Math.ceil(blockInfo.getBlockPosition()[8] * unit);
                    int height = (int) Math.ceil(blockInfo.getBlockPosition()[9] * unit);

                    // When a saved state is being restored, the dragged layout recorded by the
                    // controller listener replaces the template geometry for this block.
                    if(!mImageLayoutData.isEmpty() && mSavedInstanceState != null)
                    {
                        startX = mImageLayoutData.get((mIndex*4)+0);
                        startY = mImageLayoutData.get((mIndex*4)+1);
                        width  = mImageLayoutData.get((mIndex*4)+2);
                        height = mImageLayoutData.get((mIndex*4)+3);
                    }

                    // Records the block's outer size, which the free-mode code and setIndicator
                    // also rewrite.
                    mWidthList[mIndex] = width;
                    mHeightList[mIndex] = height;

                    CollageImageLayout blkLayout = new CollageImageLayout(CollageActivity.this, null);

                    FrameLayout.LayoutParams paramsIn = new FrameLayout.LayoutParams(width, height);
                    paramsIn.leftMargin = startX;
                    paramsIn.topMargin = startY;
                    blkLayout.setLayoutParams(paramsIn);

                    // Half the thickness of the strips handed to the block layout, so each strip
                    // is 8 px across, centered on its edge.
                    final int GridPaddings = 4;
                    if(blockInfo.getBlockShape() == null)
                    {
                        mIsGridMoveable = true;
                    }

                    // An adjacency flag of 0.5 marks an edge shared with another block. Only those
                    // edges get a hit strip, and getController later merges the strips into drag
                    // controllers.
                    if (left == 0.5) {
                        RectF leftRectf = new RectF(startX - GridPaddings , startY, startX + GridPaddings, startY + height);

                        blkLayout.setLeftRect(leftRectf);
                    }
                    if (top == 0.5) {
                        RectF topRectf = new RectF(startX , startY - GridPaddings  , startX + width, startY + GridPaddings);
                        blkLayout.setTopRect(topRectf);
                    }
                    if (right == 0.5) {
                        RectF rightRectf = new RectF(startX + width - GridPaddings  , startY,
                                startX + width + GridPaddings  , startY + height);
                        blkLayout.setRightRect(rightRectf);
                    }
                    if (bottom == 0.5) {
                        RectF bottomRectf = new RectF(startX , startY + height -  GridPaddings,
                                startX + width, startY + height + GridPaddings);
                        blkLayout.setBottomRect(bottomRectf);
                    }

                    // The image view is inset by the gap on every side: a 300 × 200 block with a
                    // thickness of 6 gives a 288 × 188 view.
                    FrameLayout.LayoutParams layoutParams =
                            new FrameLayout.LayoutParams(width - (gridThickness[0] << 1), height - (gridThickness[0] << 1));
                    mImgView.setLayoutParams(layoutParams);

                    // Measured with EXACTLY specs because the view is not yet attached. It gets
                    // explicit bounds, offset by the thickness, only when no filter is pending.
                    mImgView.measure(View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.EXACTLY));
                    if (!mWithFilter)
                        mImgView.layout(gridThickness[0] , gridThickness[0],
                                gridThickness[0] + layoutParams.width,
                                gridThickness[0] + layoutParams.height);

                    mImgView.setVisibility(View.VISIBLE);
                    mImgView.setTag(1);
                    mImgView.isInitial(true);
                    mImgView.setCornerRadius(mRadius);

                    /* Setting flip and lock status according to the data of CollageBlockInfo */
                    if(blockInfo != null){
                    	if(blockInfo.getIsFlip() == true){
                    		mImgView.setFlipFlag(true);
                    	}
                    	else{
                    		mImgView.setFlipFlag(false);
                    	}
                    	if(blockInfo.getIsLock() == true){
                    		mImgView.setLockTag(true);
                    	}
                    	else{
                    		mImgView.setLockTag(false);
                    	}
                    }
                    
                    Bitmap bm = null;
                    // A fresh decode is made at the block size when needToReload says so.
                    // Otherwise the old bitmap and its face info are reused without resizing and
                    // the old filter state is carried over.
                    if (Utils.needToReload(CollageActivity.this,mOldDrawable,imageId, width, height)) {
                        bm = Utils.decodeSampledBitmapFromResource(CollageActivity.this, imageId, width, height);
                        int flipDegree = 0;
                        // Mirrors a flipped photo horizontally with a -1 x scale and records a
                        // degree of 180 on the new drawable, so later passes do not mirror it
                        // again.
                        if (mImgView != null && mImgView.getFlipFlag()) {
                            Matrix matrix = new Matrix();
                            matrix.preScale(-1.0f, 1.0f);
                            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
                            flipDegree = 180;
                        }
                        mImgView.setImageBitmapWithOldFaceInfo(bm, mOldDrawable, false);
                        mImgView.appliFilterInDrawable(mHaveDraftFilter && mDraftFilter);

                        // The old drawable is recycled only after its face info has been copied
                        // into the new drawable, because its bitmap has been replaced.
                        if (mOldDrawable != null){
                        	mOldDrawable.recycle();
                        }
                        
                        putImageFlipDegree(mImgView.getDrawable(), flipDegree);
                    } else {
                    	int flipDegree = getImageFlipDegree(mOldDrawable);
                    	mImgView.setImageBitmapWithOldFaceInfoNoSizeChange(mOldDrawable.getBitmap(), mOldDrawable, true,
                                mHaveDraftFilter && mDraftFilter);
                        putImageFlipDegree(mImgView.getDrawable(), flipDegree);
                    }

                    FaceDetectedBitmapDrawable drawable = mImgView.getDrawable();
                    if (drawable != null) {
                        drawable.setImageId(imageId);
                    }


                    // Runs when a saved state exists and this is not a draft with pending filters;
                    // those are handled by ApplyFilterTask. The per-index state is restored, a
                    // pending mirror is applied, and the bitmap is reset with its filter off.
                    if (((!mFromDraft || !mHaveDraftFilter)) && mSavedInstanceState != null) {
                        mImgView.restoreSavedInstanceState(mSavedInstanceState, mIndex);
                        int flipDegree = getImageFlipDegree(mImgView.getDrawable());
                        if(mImgView.getFlipFlag() && flipDegree == 0){
                        	Matrix matrix = new Matrix();
                       	 	matrix.preScale(-1.0f, 1.0f);
                        	bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
                        	flipDegree = 180;
                        }
                        mImgView.setImageBitmap(bm);
                        mImgView.appliFilterInDrawable(false);
                        putImageFlipDegree(mImgView.getDrawable(), flipDegree);
                    }
                    // Publishing the view into the shared array lets onPostExecute, setIndicator
                    // and the controllers find it by index.
                    mImageViews[mIndex] = mImgView;

                    blkLayout.addView(mImgView);


                    // Shrinks the view and its shape path inside the block by the gap. No
                    // restore-matrix ratio is passed, because the view has no earlier size.
                    transformImageViewPathForGap(gridThickness[0], mImgView, width, height,blockInfo.getBlockShape(), unit, false ,blockInfo.mIsLeftStraight,
                            blockInfo.mIsRightStraight, blockInfo.mIsTopStraight, blockInfo.mIsBottomStraight);

                    blkLayout.initLayout();

                    // The view id equals the photo index.
                    mImgView.setId(mIndex);

                } else {
                    // Free-mode branch: every photo becomes a FloatingView whose position, scale
                    // and rotation are either generated, carried over or read from saved info.
                    FloatingImageView imageView = null;
                    FloatingView floatView = null;


                    int[] realFreeScreen = getFreeModeWH();
                    int screen_width = realFreeScreen[0];
                    int screen_height = realFreeScreen[1];

                    int photoWidth = 0;
                    int photoHeight = 0;
                    int photo_bmWidth = 0;
                    int photo_bmHeight = 0;
                    int positionX = 0;
                    int positionY = 0;
                    float photo_x = 0;
                    float photo_y = 0;
                    float photo_rotate = 0;

                    int photo_Id = -1;

                    // The saved floating info is looked up by this photo's order index, not by the
                    // view id.
                    ArrayList<CollageFloatingViewInfo> floatingViews =  getFloatingViewInfoList();
                    int infoIndex = getFloatingInfoByOrder(floatingViews, mIndex);
                    CollageFloatingViewInfo floatingViewInfo = floatingViews.get(infoIndex);

                    if(!(mSavedInstanceState != null)){
                        // Entering free mode from grid mode, or on first use: size, position and
                        // tilt are generated at random within the canvas.
                        if (mLastIsFreeMode == false )
                        {
                            /* Normal mode to free mode , we need to initialize photo setting */
                            photo_bmWidth = screen_width/2;
                            photo_bmHeight = screen_height/2;
                            // The target display size is random below half the canvas and raised
                            // to at least a quarter. On an 800-wide canvas a random 120 becomes
                            // 200.
                            photoWidth = (int) (Math.random() * 10001) % (screen_width / 2);
                            photoHeight = (int) (Math.random() * 10001) % (screen_height / 2);

                            int minWidth = (int) Math.ceil(screen_width / 4);
                            int minHeight = (int) Math.ceil(screen_height / 4);

                            if (photoWidth < minWidth)
                                photoWidth = minWidth;
                            if (photoHeight < minHeight)
                                photoHeight = minHeight;

                            // The tilt is a whole number of degrees from 0 to 34. Even values
                            // become 360 minus the value, so 12 turns into 348, a tilt to the
                            // other side, while odd values such as 7 stay as they are.
                            photo_rotate = (int) (Math.random() * 1000.0 % 35.0);
                            if ((int) photo_rotate % 2 == 0)
                                photo_rotate = 360 - photo_rotate;

                            // The horizontal point is random in the canvas and pushed away from
                            // the edges by an eighth of the width. With a width of 800, 50 becomes
                            // 150 and 700 becomes 600.
                            positionX = (int) (Math.random() * 1000000) % (screen_width);
                            positionY = (int) (Math.random() * 1000000) % (screen_height);

                            int PositionXPadding = (screen_width / 4 ) / 2;
                            int PositionYPadding = (screen_height / 4 );
                            if (positionX < PositionXPadding) {
                                positionX = positionX + PositionXPadding;
                            } else if (positionX > (screen_width / 4 *3)) {
                                positionX = positionX - PositionXPadding;
                            }
                            // spread the photos vertically by their index
                            if ((mIndex % 2) == 0) {
                                if ((mIndex % 4 == 0) && mIndex != 0) {
                                    positionY = (screen_height / 2);
                                } else {
                                    positionY =  0  + PositionYPadding;
                                }
                            } else if ((mIndex % 2) == 1) {
                                positionY = (screen_height) - PositionYPadding  ;
                            }
                        }
                        else
                        {
                            /* Free mode to free mode , we need to keep photo setting */
                            if (mOldFloatingView != null &&
                                    mOldFloatingView.getImageView() != null) {
                                photo_x =  mOldFloatingView.getX();
                                photo_y =  mOldFloatingView.getY();

                                if (mOldDrawable != null
                                        && mOldDrawable.getBitmap() != null) {
                                    photo_bmWidth =
                                            mOldDrawable.getBitmap().getWidth();
                                    photo_bmHeight=
                                            mOldDrawable.getBitmap().getHeight();
                                }

                                // Compares the shape class of the old view and the old bitmap (0
                                // square, 1 wider, 2 taller). A mismatch, such as a 400 × 300 view
                                // holding a 300 × 400 bitmap, resets the decode size to half the
                                // canvas.
                                if(mOldFloatingView != null) {
                                    int old_phototype = 0;
                                    if (mOldFloatingView.getWidth() > mOldFloatingView.getHeight()) {
                                        old_phototype = 1;
                                    } else if (mOldFloatingView.getWidth() < mOldFloatingView.getHeight()) {
                                        old_phototype = 2;
                                    }

                                    int new_phototype = 0;
                                    if (photo_bmWidth > photo_bmHeight) {
                                        new_phototype = 1;
                                    } else if (photo_bmWidth < photo_bmHeight) {
                                        new_phototype = 2;
                                    }
                                    if (new_phototype != old_phototype) {
                                        photo_bmWidth = screen_width/2;
                                        photo_bmHeight = screen_height/2;
                                    }
                                }

                                photo_rotate = mOldFloatingView.getRotation();
                                photo_Id = mOldFloatingView.getId();
                            }
                        }

                        // A zero size means no bitmap yet. onPostExecute attaches only floating
                        // views with a non-zero size.
                        mWidthList[mIndex] = 0;
                        mHeightList[mIndex] = 0;

                        Bitmap freebm = null;

                        // TYPE_PHOTO marks a photo view. getScaledDrawingCache rebuilds each type as
                        // text, sticker or photo.
                        floatView = new FloatingView(CollageActivity.this, FloatingView.TYPE_PHOTO, true,
                                true, false);

                        int ConstraintLayoutParams = FrameLayout.LayoutParams.WRAP_CONTENT;
                        FrameLayout.LayoutParams photoLayoutParams =
                                new FrameLayout.LayoutParams(ConstraintLayoutParams, ConstraintLayoutParams);
                        floatView.setLayoutParams(photoLayoutParams);

                        // A carried-over view keeps its old id, so floating info stored by id
                        // still matches it; new views take the next id from the shared counter.
                        if(photo_Id != -1){
                            floatView.setId(photo_Id);
                        }else {
                            floatView.setId(floatingViewIdStart.getAndIncrement());
                        }

                        imageView = floatView.getImageView();

                        CollageBlockInfo blockInfo = mBlockList.get(mIndex);
                        if(blockInfo != null){
                        	if(blockInfo.getIsFlip() == true){
                        		imageView.setFlipFlag(true);
                        	}
                        	if(blockInfo.getIsLock() == true){
                        		imageView.setlock(true);
                        	}
                        }
                        
                        // Same decode-or-reuse choice as in grid mode. After a fresh decode an old
                        // drawable is recycled and the filter is switched off.
                        if(Utils.needToReload(CollageActivity.this, mOldDrawable, imageId, photo_bmWidth, photo_bmHeight)) {
                            if(imageView != null){
                                freebm = Utils.decodeSampledBitmapFromResource(CollageActivity.this, imageId, photo_bmWidth, photo_bmHeight);
                                int flipDegree = 0;
                        	    if(imageView != null && imageView.getFlipFlag()){
                        		    Matrix matrix = new Matrix();
                        		    matrix.preScale(-1.0f, 1.0f);
                        		    freebm = Bitmap.createBitmap(freebm, 0, 0, freebm.getWidth(), freebm.getHeight(), matrix, false);  
                        		    flipDegree = 180;
                        	    }
                                imageView.setImageBitmapWithOldFaceInfo(freebm, mOldDrawable, false);
                                if(mOldDrawable != null){mOldDrawable.recycle();imageView.appliFilterInDrawable(false);}
                                putImageFlipDegree(imageView.getDrawable(),flipDegree);
                            }

                            if(freebm != null) {
                               mWidthList[mIndex] = freebm.getWidth();
                               mHeightList[mIndex] = freebm.getHeight();
                            }
                        }
                        else {
                            imageView.setImageBitmapWithOldFaceInfoNoSizeChange(mOldDrawable.getBitmap(), mOldDrawable, true);
                            if(mOldDrawable != null && mOldDrawable.getBitmap() != null){
                            mWidthList[mIndex] = mOldDrawable.getBitmap().getWidth();
                            mHeightList[mIndex] = mOldDrawable.getBitmap().getHeight();
                            }
                        }


                        // The wrap-content params are replaced with the bitmap's actual size once
                        // it is known.
                        photoLayoutParams = new FrameLayout.LayoutParams(mWidthList[mIndex], mHeightList[mIndex]);
                        floatView.setLayoutParams(photoLayoutParams);


                        FaceDetectedBitmapDrawable drawable = (FaceDetectedBitmapDrawable) imageView.getDrawable();
                        if (drawable != null) {
                            drawable.setImageId(imageId);
                        }


                        // First placement centers the bitmap on the chosen point, clamped to the
                        // canvas origin, and scales it to cover the target size with a floor of
                        // 0.25. A 400 × 300 bitmap with a 250 × 220 target gets max(0.625, 0.733)
                        // = 0.733.
                        if(mLastIsFreeMode == false) {
                            if (drawable != null && drawable.getBitmap() != null && drawable.getBitmap().getHeight() != 0 && drawable.getBitmap().getWidth() != 0) {
                                photo_x = (positionX - (drawable.getBitmap().getWidth() / 2));
                                if (photo_x < 0) photo_x = 0;
                                photo_y = positionY - (drawable.getBitmap().getHeight() / 2);
                                if (photo_y < 0) photo_y = 0;

                                float initscale = Math.max(((float) photoWidth / (drawable.getBitmap().getWidth())), ((float) photoHeight / (drawable.getBitmap().getHeight())));

                                if (initscale < 0.25f) initscale = 0.25f;
                                floatView.setScaleX(initscale);
                                floatView.setScaleY(initscale);
                            }
                            floatView.setTranslationX(photo_x);
                            floatView.setTranslationY(photo_y);

                            // The free ratio is the position divided by the canvas size. An x of
                            // 200 on an 800 canvas gives 0.25, and the carry-over path then places
                            // it at 250 on a 1000 canvas.
                            imageView.setFreeRatioX((photo_x / (float)(screen_width)));
                            imageView.setFreeRatioY((photo_y / (float)(screen_height)));
                        }else
                        {
                            if (mOldFloatingView != null && mOldFloatingView.getImageView() != null) {
                            	floatView.setScaleX(mOldFloatingView.getScaleX());
                            	floatView.setScaleY(mOldFloatingView.getScaleY());
                            	floatView.setTranslationX((screen_width * mOldFloatingView.getImageView().getFreeRatioX()));
                            	floatView.setTranslationY((screen_height * mOldFloatingView.getImageView().getFreeRatioY()));
                            	imageView.setFreeRatioX(mOldFloatingView.getImageView().getFreeRatioX());
                            	imageView.setFreeRatioY(mOldFloatingView.getImageView().getFreeRatioY());
                            }
                        }

                        floatView.setRotation(photo_rotate);


                        // Padding and FIT_XY are set only when a bitmap size is known, so empty
                        // views keep their defaults.
                        if (mWidthList[mIndex] != 0 && mHeightList[mIndex] != 0) {
                            imageView.setAdjustViewBounds(true);
                            imageView.setPadding(5,5,5,5);
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        }


                        RelativeLayout rl = floatView.getBackgroundView();
                        if (rl != null) {
                            rl.setBackgroundResource(R.drawable.add_photo_bg);
                        }

                        floatView.setType(FloatingView.TYPE_PHOTO);
                    }else
                    {

                        // Restoring a saved state: the size, translation ratios, scale, rotation
                        // and flip all come from the stored floating info, built at scale 1.
                        mWidthList[mIndex] = floatingViewInfo.getWidth();
                        mHeightList[mIndex] = floatingViewInfo.getHeight();
                        try {
                            floatView = newPhotoByInfo(floatingViewInfo, 1f, null, false);
                        } catch (IOException e){
                            e.printStackTrace();
                        }
                        if (floatView != null && floatView.getImageView() != null) {
                            imageView = floatView.getImageView();
                            floatView.setTranslationX((screen_width * floatingViewInfo.getXRatio()));
                            floatView.setTranslationY((screen_height * floatingViewInfo.getYRatio()));
                            floatView.setScaleX(floatingViewInfo.getScaleX());
                            floatView.setScaleY(floatingViewInfo.getScaleY());
                            imageView.setFreeRatioX(floatingViewInfo.getXRatio());
                            imageView.setFreeRatioY(floatingViewInfo.getYRatio());
                            floatView.setRotation(floatingViewInfo.getRotate());
                            imageView.setFlipFlag(floatingViewInfo.getIsFlip());
                        }
                        FaceDetectedBitmapDrawable drawable = (FaceDetectedBitmapDrawable) imageView.getDrawable();
                        if (drawable != null) {
                            drawable.setImageId(imageId);
                        }
                    }

                    // The view keeps its image path and the canvas size it was placed on.
                    if (imageView != null) {
                        imageView.setImagePath(imageId);
                        imageView.setLayoutWidth(screen_width);
                        imageView.setLayoutHeight(screen_height);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setTag(1);
                    }
                    if(floatView == null){
                        floatView = new FloatingView(CollageActivity.this,
                                FloatingView.TYPE_PHOTO,
                                true, true, false);
                    }

                    mFloatingViews[mIndex] = floatView;

                }
            }
            return null;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

			// Counts every finished task of this pass toward the full-pass check below.
			mLastSetupViewsTaskCount++;

			if (mCurrentMode == 0) {
				if (mCurrentTemplateId % 100 != 0) {
					// Long-click handling is attached only when there is more than one image view;
					// touch handling always is.
					if (mImageViews.length > 1) {
						mImageViews[mIndex].setOnLongClickListener(OLCL);
					}
					mImageViews[mIndex].setOnTouchListener(OTL);
					// Brings back the previous pan and zoom matrix if one was captured for this
					// view and the new view's matrix differs from it.
					if (mNeedReloadMatrix && mOldMatrix != null
							&& !mImageViews[mIndex].getImageMatrix().equals(mOldMatrix)) {
						mImageViews[mIndex].recoverImageMatrix(mOldMatrix);
					}
				} else {
					mFloatingViews[mIndex].setListener(CollageActivity.this);
					mFloatingViews[mIndex].setSelected(false);
				}
			}

			// While views come in, the shadow is cleared and a flat color is shown. The last
			// finisher then puts back the selected color or pattern.
			mBackgroundShadowLayout.setBackgroundResource(0);
			getImageBackgroundLayout().setBackgroundColor(getResources().getColor(R.color.collage_active_button_bg));

            // Works out whether this task finished first or last from the null slots. With three
            // tasks, the first finisher sees no null slot, so first is true and last is false. The
            // second sees one null slot and one remaining task, so both are false. The third sees
            // that no slot remains, so last is true. With a single task, both stay true.
            boolean firstDoneSetupViewsTask = true;
            boolean lastDoneSetupViewsTask = true;

            if (sSetupViewsTasks.length > 1) {

                for (SetupViewsTask setupViewsTask : sSetupViewsTasks) {
                    if (setupViewsTask == null) {
                        firstDoneSetupViewsTask = false;
                        break;
                    }
                }

                sSetupViewsTasks[mIndex] = null;

                if (!firstDoneSetupViewsTask) {
                    lastDoneSetupViewsTask = true;
                }else {
                    lastDoneSetupViewsTask = false;
                }

                if (lastDoneSetupViewsTask) {

                    for (SetupViewsTask setupViewsTask : sSetupViewsTasks) {
                        if (setupViewsTask != null) {
                            lastDoneSetupViewsTask = false;
                            break;
                        }
                    }
                }
            } else {
                sSetupViewsTasks[mIndex] = null;
            }

            FrameLayout blockContainer = getBlockContainer();

			// The first finisher clears the old block layouts before the last finisher adds the
			// new ones.
			if (firstDoneSetupViewsTask) {
				blockContainer.removeAllViews();
			}

            // Only the last task assembles the collage, so every image view exists by then.
            if(lastDoneSetupViewsTask) {

                View viewGroup = findViewById(R.id.scroll_layout);
                int containerWidth = 12 + 12;
                int gridThickness[] = new int[1];
                getInnerGridThickness(viewGroup.getWidth() - containerWidth, viewGroup.getHeight() - containerWidth, gridThickness);


                if (mCurrentTemplateId % 100 != 0) {
                    // Container padding is twice the thickness; with the per-block inset, each
                    // photo sits one gap from the block edge and two gaps from the outer edge.
                    blockContainer.setPadding(gridThickness[0] << 1, gridThickness[0] << 1,
                            gridThickness[0] << 1, gridThickness[0] << 1);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    blockContainer.setLayoutParams(params);

                    CollageImageView[] views = mImageViews;

                    // Block layouts are added in index order, so later blocks draw over earlier
                    // ones where they overlap.
                    for (CollageImageView collageImageView : views) {
                        blockContainer.addView((View) collageImageView.getParent());
                    }

                    ViewGroup.LayoutParams layoutParams = getImageBackgroundLayout().getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    // The mode flag is updated only if every task of this pass reached
                    // onPostExecute.
                    if(mLastSetupViewsTaskCount == mImageViews.length)
                    {
                        mLastIsFreeMode = false;
                    }


                } else {
                    // The free-mode container and background take the ratio-fitted canvas size
                    // exactly.
                    int []realFreeScreen = getFreeModeWH();
                    int screen_width = realFreeScreen[0];
                    int screen_height = realFreeScreen[1];

                    ViewGroup.LayoutParams layoutParams = blockContainer.getLayoutParams();
                    layoutParams.width = screen_width;
                    layoutParams.height = screen_height;

                    layoutParams = getImageBackgroundLayout().getLayoutParams();
                    layoutParams.width = screen_width;
                    layoutParams.height = screen_height;

                    ArrayList<CollageFloatingViewInfo> collageFloatingImages = getFloatingViewInfoList();
                    // A floating view is attached only if it has a bitmap size and is not already
                    // in the root. Its info is then saved at the index found by its id.
                    for (int i = 0; i < mFloatingViews.length; i++) {
                        if (mWidthList[i] != 0 && mHeightList[i] != 0 && getFloatingViewRootLayout().indexOfChild(mFloatingViews[i]) == -1) {
                            getFloatingViewRootLayout().addView(mFloatingViews[i]);
                            if (collageFloatingImages != null) {
                                FloatingViewUtils.savePhotoInfo(mFloatingViews[i], collageFloatingImages, getFloatingViewInfoListIndexById(mFloatingViews[i].getId()));
                            }
                        }
                    }

                    // The floating info list is reordered only on a fresh entry into free mode,
                    // not when restoring.
                    if(mLastIsFreeMode == false && mSavedInstanceState == null) {
                        reOrderFloatingInfoforSticker(collageFloatingImages);
                    }

                    if(mLastSetupViewsTaskCount ==  mImageViews.length)
                    {
                        mLastIsFreeMode = true;
                    }
                }

                setCurrentTouchMode(0);

                // Controllers are rebuilt from the block strips only when the template allowed
                // dragging.
                if(mIsGridMoveable == true) {
                    getController();
                }

                // hide/show corner and Grid
                if (mCurrentTemplateId % 100 == 0) {
                	mSeekBarGridLayout.setVisibility(View.GONE);
                	mCornerSeekBarLayout.setVisibility(View.GONE);
                    mCornerLayout.setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.lay_control)).setLayoutParams(
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    getResources().getInteger(R.integer.activity_collage_wight_templete_controller) - 5
                            ));

                    findViewById(R.id.showing_layer).setLayoutParams(
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    getResources().getInteger(R.integer.activity_collage_wight_template) + 5
                            ));
                } else {
                	mSeekBarGridLayout.setVisibility(View.VISIBLE);
                	mCornerSeekBarLayout.setVisibility(View.VISIBLE);
                    mCornerLayout.setVisibility(View.VISIBLE);
                    mGridSeekBar.setProgress(mGridProgress);
                    mCornerSeekBar.setProgress(mCornerProgress);
                    setIndicator(mCornerSeekBar, mCornerProgress);
                    ((LinearLayout) findViewById(R.id.lay_control)).setLayoutParams(
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    getResources().getInteger(R.integer.activity_collage_wight_corner_controller)
                            ));

                    findViewById(R.id.showing_layer).setLayoutParams(
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    getResources().getInteger(R.integer.activity_collage_wight_corner)
                            ));
                }

                mBackgroundShadowLayout.setBackground(getResources().getDrawable(R.drawable.add_photo_bg));


                isAllImageviewHasDrawable();

    			if (mProgressDialog != null && mProgressDialog.isShowing()) {
    				mProgressDialog.dismiss();
    				
    				if(TipsCreate) {
						check_tips();
						TipsCreate = false;
					}
    			}
                mHandler.sendEmptyMessage(1);

                // Same color mapping as setCurrentColorIndex, repeated here to replace the flat
                // color set while the views were loading.
                if(mCurrentSelectColorIndex >= 2 && mCurrentSelectColorIndex <= 38 ){
                	Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(), mPatternArray[mCurrentSelectColorIndex-2]);
                	BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), backgroundImage);
                	bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                	getImageBackgroundLayout().setBackground(bitmapDrawable);
                } else if(mCurrentSelectColorIndex <= 1){
                	getImageBackgroundLayout().setBackgroundColor(mColorArray[mCurrentSelectColorIndex]);
                } else if(mCurrentSelectColorIndex >= 39){
                	getImageBackgroundLayout().setBackgroundColor(mColorArray[mCurrentSelectColorIndex - 37]);
                }

				// The saved state is used only once, unless ApplyFilterTask still needs it for
				// pending draft filters.
				if (!mHaveDraftFilter && mSavedInstanceState != null) {
					mSavedInstanceState = null;
				}

				// The watermark was created hidden in setViews. Its parent is measured with
				// UNSPECIFIED specs before the watermark is shown.
				View watermarkView = getFloatingViewRootLayout().findViewById(InnerIDTable.WATERMARKVIEW_ID);
				if (watermarkView != null) {
					ViewGroup watermarkViewParent = (ViewGroup) watermarkView.getParent();
					int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					watermarkViewParent.measure(widthMeasureSpec, heightMeasureSpec);
					watermarkView.setVisibility(View.VISIBLE);
				}

                // Controllers appear only while the template panel is visible and the template
                // allows dragging.
                if(mIsviewPagerVisibility == View.VISIBLE && mIsGridMoveable == true) {
                    showController();
                    mShowGridController = true;
                }

                if(mNeedReloadMatrix) mNeedReloadMatrix = false;
            }
            // Each task re-applies its own index from the shared preferences. The flag is cleared
            // only by the last finisher, so every index gets its turn.
            if (mIsReEditing) {
                mImageViews[mIndex].reEdit(getSharedPreferences("SHARE_PREF",
                        MODE_PRIVATE), getIntent().getIntExtra("REEDIT", 0), mIndex);
                if (lastDoneSetupViewsTask) {
                    mIsReEditing = false;
                }
            }

            ImageButton next = (ImageButton) findViewById(R.id.next_button);
            next.setVisibility(View.VISIBLE);
            ImageButton imgResolution = (ImageButton)findViewById(R.id.saveto_button);
            imgResolution.setVisibility(View.VISIBLE);
            // Marks this slot done before posting 25786. arg1 is 1 only when every slot is done,
            // which is what lets handleMessage start ApplyFilterTask exactly after the full pass.
            sSetupViewsTasksStatus[mIndex] = true;

            if(mHandler != null) {
            	Message message = new Message();
                message.what = 25786;
                message.arg1 = checkIsAllSetupViewsTaskFinished()? 1 : 0;
                mHandler.sendMessage(message);
            }
        }
    }

    
    /**
     * Reads assets/collage_1_1/template_<id>.txt as whitespace-separated tokens. The header holds
     * two ints, one token, the block count, the template width and height and two floats. Each
     * block holds a skipped value, x, y, width, height, four adjacency flags and a shape token or
     * none. The sizes are shrunk for the outer margin and the ratio. mList grows with each parse,
     * so setViews makes a new loader every time.
     */
    private static class TemplateLoader {
        private InputStream inputStream = null;
        private ArrayList<CollageBlockInfo> mList = new ArrayList<CollageBlockInfo>();
        private int ratioType;
        public TemplateLoader(int ratioType )
        {
            this.ratioType = ratioType;
        }

        /**
         * A missing asset is logged and then turned into a RuntimeException carrying the template
         * id, so a bad id stops setViews instead of returning an empty list.
         */
        private Scanner createTemplateScanner(int id, Context context) {
            AssetManager assetManager = context.getAssets();
            inputStream = null;
            try {
                inputStream = assetManager.open(getTemplateFileName(id));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (inputStream == null)
                throw new RuntimeException("Can't open template id: " + id);
            return new Scanner(inputStream);
        }

        static Pattern getIntegerPattern() {
            return Pattern.compile("^\\d+$");
        }

        private ArrayList<CollageBlockInfo> parseTemplateFile(int id, Context context, float gridRatio) {
            float all_sizeX, all_sizeY;
            float posX, posY, sizeX, sizeY;
            float original_posX, original_posY, original_sizeX, original_sizeY;
            Scanner scanner = createTemplateScanner(id, context);
            float ratioX = 1, ratioY = 1;
            if (scanner != null) {
                Pattern intPattern = getIntegerPattern();
                int block_counts;
				String shapePointsRange;

                // header fields that are not used
                getNextInt(scanner, intPattern);
                getNextInt(scanner, intPattern);
                scanner.next();
                block_counts = getNextInt(scanner, intPattern);
                all_sizeX = getNextFloat(scanner, intPattern);
                all_sizeY = getNextFloat(scanner, intPattern);
				float original_all_sizeX = all_sizeX;
				float original_all_sizeY = all_sizeY;

				getNextFloat(scanner, intPattern);
				getNextFloat(scanner, intPattern);
				
				// set ratio before load
				switch (ratioType) {
                    case 0:
                        float outerGrid = all_sizeX * gridRatio*2;
                        all_sizeX -= outerGrid;
                        all_sizeY -= outerGrid;
                        break;
                    case 1:
                        outerGrid = all_sizeX * gridRatio*2;
                        all_sizeX -= outerGrid;
                        all_sizeY = (all_sizeY*0.75f) - outerGrid;
                        break;
                    case 2:
                        outerGrid = all_sizeY * gridRatio*2;
                        all_sizeY -= outerGrid;
                        all_sizeX = (all_sizeX*0.75f) - outerGrid;
                        break;
                    case 3:
                        outerGrid = all_sizeX * gridRatio*2;
                        all_sizeX -= outerGrid;
                        all_sizeY = (all_sizeY*0.5625f) - outerGrid;
                        break;
                    case 4:
                        outerGrid = all_sizeY * gridRatio*2;
                        all_sizeY -= outerGrid;
                        all_sizeX = (all_sizeX*0.5625f) - outerGrid;
                        break;
                }

				// These factors scale every block's position, size and shape path, so the blocks
				// fill the reduced template. 97.5 / 100 gives 0.975.
				ratioX = all_sizeX/original_all_sizeX;
				ratioY = all_sizeY/original_all_sizeY;

                for (int i = 0; i < block_counts; i++) {
					// Stops at the end of input, so a file with fewer blocks than its header count
					// yields a shorter list.
					if(!scanner.hasNext())
						break;
                    getNextFloat(scanner, intPattern);
                    posX = getNextFloat(scanner, intPattern);
                    posY = getNextFloat(scanner, intPattern);
                    sizeX = getNextFloat(scanner, intPattern);
                    sizeY = getNextFloat(scanner, intPattern);
					original_posX = posX;
					original_posY = posY;
					original_sizeX = sizeX;
					original_sizeY = sizeY;

					// tag for adjacent blocks
					float left = getNextFloat(scanner, intPattern);
					float top = getNextFloat(scanner, intPattern);
					float right = getNextFloat(scanner, intPattern);
					float bottom = getNextFloat(scanner, intPattern);
					// irregular shape path, or "none"
					shapePointsRange = scanner.next();

					posX = posX*ratioX;
					sizeX = sizeX*ratioX;
					posY = posY*ratioY;
					sizeY = sizeY*ratioY;

					float[] data = {all_sizeX, all_sizeY, left, top, right, bottom, posX, posY,
                            sizeX, sizeY, original_all_sizeX,original_all_sizeY,original_posX,original_posY,original_sizeX,original_sizeY};

                    CollageBlockInfo blockInfo = new CollageBlockInfo();
                    blockInfo.setBlockPosition(data);
                    // A literal none means a plain rectangle. Any other token is handed to
                    // setBlockShape with the same scale factors.
                    if (!shapePointsRange.matches("none")) {
                        blockInfo.setBlockShape(shapePointsRange, ratioX, ratioY);
                    }

                    mList.add(blockInfo);
				}
				scanner.close();
			}

			if(inputStream != null)
			{
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return mList;
		}

		private String getTemplateFileName(int id) {
			return "collage_1_1/template_" + id + ".txt";
		}

		static int getNextInt(Scanner scanner, Pattern intPattern) {
			// Parses the token directly, so a malformed one throws NumberFormatException out of
			// parseTemplateFile.
			return Integer.valueOf(scanner.next());
		}

		static float getNextFloat(Scanner scanner, Pattern intPattern) {
			return Float.valueOf(scanner.next());
		}
	}


    /**
     * In grid mode the thickness is round(side × ratio / 2), using the width for ratios 0, 1 and 3
     * and the height for 2 and 4, and unit = min((W − 4t) / sizeX, (H − 4t) / sizeY). For 1000 ×
     * 1000 at progress 25, t = round(6.25) = 6 and unit = 976 / 97.5 ≈ 10.01. Free mode leaves the
     * thickness unset and divides the full area. Requires a non-empty mBlockList.
     */
    private float getInnerGridThickness(int gridContainerWidth, int gridContainerHeight, int gridThickness[]) {

        float unit = 0;
        if (mCurrentTemplateId % 100 != 0) {

        	float Ratio =  getGridThicknessRatioFromProgress(mGridProgress);
        	
            switch (mRatioType) {
                case 0:
                case 1:
                case 3:
                    gridThickness[0] = Math.round(gridContainerWidth  * Ratio / 2.0f);
                    break;

                case 2:
                case 4:
                    gridThickness[0] = Math.round(gridContainerHeight  * Ratio / 2.0f);
                    break;
            }

            float gridSize[] = mBlockList.get(0).getBlockPosition();
            float unitX = (float) (gridContainerWidth - (gridThickness[0] << 2)) / gridSize[0];
            float unitY = (float) (gridContainerHeight - (gridThickness[0] << 2)) / gridSize[1];
            unit = Math.min(unitX, unitY);


        } else {
            float gridSize[] = mBlockList.get(0).getBlockPosition();
            float unitX = (float) gridContainerWidth / gridSize[0];
            float unitY = (float) gridContainerHeight / gridSize[1];
            unit = Math.min(unitX, unitY);
        }
        return unit;
    }

    /**
     * Progress 25 gives 0.0125, and progress 50 gives 0.025.
     */
    private float getGridThicknessRatioFromProgress(int progress) {
        return (float)progress / 2000.0f;

    }

    @Override
    public void reEdit(Intent in) {
        // Every setting is read from SHARE_PREF under its key with the re-edit index appended.
        int index = in.getIntExtra("REEDIT", 0);
        SharedPreferences sp = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
        mRatioType = sp.getInt("ratio_type" + index, 0);
        setCurrentColorIndex(sp.getInt("color_id" + index, 0));
        mCornerProgress = sp.getInt("corner" + index, 0);
        mGridProgress = sp.getInt("grid" + index, 0);
        int currentID = sp.getInt("TEMPLATE_INDEX" + index, 0);
        setCurrentSelectTemplateIndex(currentID);
        mReturnIds = new String[sp.getInt("MaxLimit" + index, 0)];
        // The stored template index is zero-based here, hence the + 1: index 2 with four photos
        // gives 403.
        mCurrentTemplateId = getCurrentSelectTemplateIndex() + 1 + (mReturnIds.length*100);
        for (int i = 0; i < mReturnIds.length; i++) {
            mReturnIds[i] = sp.getString("returnid" + index + "_" + i, null);
        }
    }


    /**
     * Shrinks an image view inside its block by the gap. Each side loses the thickness, or 1.5 ×
     * the thickness on a side that is not straight. The shape path is scaled by the shrink factor
     * times unit, and the block gets matching padding. A 300 × 200 block with t = 6 and a curved
     * left side gets a 285 × 188 view. The path is transformed in place.
     */
    private void transformImageViewPathForGap(int gridThickness, CollageImageView imgView, int currentW, int currentH,
                                              Path pathInfo, float realUnit, boolean setMatrixFlag, boolean isLeftStraight, boolean isRightStraight, boolean isTopStraight, boolean isBottomStraight)
	{
		ViewGroup.LayoutParams layoutParams = imgView.getLayoutParams();

        int originalWidth = layoutParams.width;
        int originalHeight = layoutParams.height;

        CollageImageLayout blkLayout = (CollageImageLayout) imgView.getParent();

		// Template 410 is handled on its own: the gap is doubled along the block's longer side. A
		// 300 × 200 block with t = 6 becomes 276 × 188 with padding 12, 6, 12, 6.
		if (mCurrentTemplateId != 410) {
            int gridThicknessLeft = gridThickness;
            int gridThicknessRight = gridThickness;
            int gridThicknessTop = gridThickness;
            int gridThicknessBottom = gridThickness;

            if(isLeftStraight == false) gridThicknessLeft = Math.round(gridThicknessLeft * 1.5f);
            if(isRightStraight == false) gridThicknessRight = Math.round(gridThicknessRight * 1.5f);
            if(isTopStraight == false) gridThicknessTop = Math.round(gridThicknessTop * 1.5f);
            if(isBottomStraight == false) gridThicknessBottom = Math.round(gridThicknessBottom * 1.5f);

            layoutParams.width = (currentW - gridThicknessLeft - gridThicknessRight);
			layoutParams.height = (currentH - gridThicknessTop - gridThicknessBottom);
            if (pathInfo != null) {
                Matrix matrix = new Matrix();
                matrix.setScale((((float) layoutParams.width) / currentW) * realUnit,
                        (((float) layoutParams.height) / currentH) * realUnit);
                pathInfo.transform(matrix);
                imgView.setPath(pathInfo);
            }

            if(blkLayout != null){
                blkLayout.setPadding(gridThicknessLeft, gridThicknessTop, gridThicknessRight, gridThicknessBottom);
                blkLayout.invalidate();
            }else{
                imgView.invalidate();
            }

		} else {
            layoutParams.width =  currentW > currentH ? currentW - (gridThickness << 2) : currentW - (gridThickness << 1);
			layoutParams.height = currentW > currentH ? currentH - (gridThickness << 1) : currentH - (gridThickness << 2);
            if (pathInfo != null) {
                Matrix matrix = new Matrix();
                matrix.setScale((((float) layoutParams.width) / currentW) * realUnit,
                        ((float) layoutParams.height / currentH) * realUnit);
                pathInfo.transform(matrix);
                imgView.setPath(pathInfo);
            }

            if(blkLayout != null){
                if (currentW > currentH) {
                    blkLayout.setPadding(gridThickness << 1, gridThickness,
                            gridThickness << 1, gridThickness);
                } else {
                    blkLayout.setPadding(gridThickness, gridThickness << 1,
                            gridThickness, gridThickness << 1);
                }
                blkLayout.invalidate();
            }else{
                imgView.invalidate();
            }
        }

        // With the flag set, the view gets the new-to-old size ratio so it can rescale its image
        // matrix. Going from 288 to 285 wide gives 0.9896.
        if(setMatrixFlag == true)
        {
            imgView.setRestoreMatrixFlag(((float) layoutParams.width) / originalWidth,
                    ((float) layoutParams.height / originalHeight));
        }
	}

    @Override
    protected void init() {
        super.init();

        // Listeners and views are cached once here, and everything in SetupViewsTask and
        // setIndicator assumes they exist.
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        findViewById(R.id.corner_button).setOnClickListener(this);
        mCornerLayout = (LinearLayout) findViewById(R.id.corner_seekbar_layout);

        mBackgroundColorLayout = (LinearLayout) findViewById(R.id.background_color_layout);

        mCornerSeekBarLayout = (RelativeLayout) findViewById(R.id.corner_row2);
        mCornerSeekBar = (SeekBar) findViewById(R.id.corner_seekbar);
        mCornerSeekBar.setOnSeekBarChangeListener(this);

        mColorHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.background_color_scroll_view);

        mGridSeekBar = (SeekBar) findViewById(R.id.grid_seekbar);
        mGridSeekBar.setOnSeekBarChangeListener(this);
        mSeekBarGridLayout = (RelativeLayout) findViewById(R.id.grid_size_layout);

        findViewById(2131755853).setOnClickListener(this);
        
        // The color pager shows one cell per plain color plus one per pattern, which matches the
        // index ranges used by setCurrentColorIndex.
        mTotalColorCount = mColorArray.length + mPatternArray.length;

        findViewById(2131755331).setOnTouchListener(new ViewController(this, true));

        findViewById(R.id.text_button).setOnTouchListener(controlListener);
        findViewById(R.id.lay_control).setOnTouchListener(controlListener);
    }

    

    @Override
    protected void reLoad() {
        super.reLoad();
        // Resets to template index 1 for the current photo count: three photos give 301.
        mCurrentTemplateId = mReturnIds.length*100 + 0 + 1;
        setCurrentColorIndex(0);
        mRatioType = 0;
        resetCurrentButtonState();
        setCurrentSelectTemplateIndex(mCurrentTemplateId-(mReturnIds.length * 100));

        // Removing the pager content makes the corner button build a fresh color pager the next
        // time it opens.
        mColorHorizontalScrollView.removeAllViews();
        
        mCornerProgress = 20;
        mGridProgress = 25;
        mBackgroundShadowLayout.setBackgroundResource(0);
        mImageOrder = new int[mOriginalReturnIds.size()];
    }


    @Override
    protected void clearData() {
        super.clearData();

        // Cancels running setup tasks but leaves their slots in place; setViews or onDestroy
        // replace the arrays later.
        mCurrentSelectColorIndex = 0;
        if (sSetupViewsTasks != null) {
            for (SetupViewsTask setupViewsTask : sSetupViewsTasks) {
                if (setupViewsTask != null) {
                    setupViewsTask.cancel(true);
                }
            }
        }
        PopMenu.dismissPopWindow();
        
        removeControllerData();
        getBlockContainer().removeAllViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match restoreSavedInstanceState and saveDraft; renaming one breaks
        // restoring from the other.
        outState.putInt("template_id", mCurrentTemplateId);
        outState.putInt("ratio_type", mRatioType);
        outState.putInt("color_id", getCurrentColorIndex());
        outState.putInt("corner", mCornerProgress);
        outState.putInt("grid", mGridProgress);
        outState.putBoolean("corner_visible",((ImageButton) findViewById(R.id.corner_button)).isSelected());
        outState.putInt("prev_container_width", mPrevContainerWidth);
        outState.putInt("prev_container_height", mPrevContainerHeight);
        outState.putIntArray("PREV_ORDERLIST_KEY", mImageOrder);
        outState.putIntegerArrayList("image_layout", mImageLayoutData);
    }

    /**
     * Writes the same keys as onSaveInstanceState, plus activity = 0 for this screen.
     */
    protected void saveDraft(SaveDraft saveDraft){
        saveDraft.saveDraft("template_id", mCurrentTemplateId);
        saveDraft.saveDraft("ratio_type", mRatioType);
        saveDraft.saveDraft("color_id", getCurrentColorIndex());
        saveDraft.saveDraft("corner", mCornerProgress);
        saveDraft.saveDraft("grid", mGridProgress);
        saveDraft.saveDraft("corner_visible", ((ImageButton) findViewById(R.id.corner_button)).isSelected());
        saveDraft.saveDraft("prev_container_width", mPrevContainerWidth);
        saveDraft.saveDraft("prev_container_height", mPrevContainerHeight);
        saveDraft.saveDraft("PREV_ORDERLIST_KEY", mImageOrder);
        saveDraft.saveDraft("image_layout", mImageLayoutData, 0);
        saveDraft.saveDraft("activity", 0);
    }

    @Override
    protected void restoreSavedInstanceState(Bundle savedInstanceState) {
        super.restoreSavedInstanceState(savedInstanceState);

        mCurrentTemplateId = savedInstanceState.getInt("template_id", 0);
        mRatioType = savedInstanceState.getInt("ratio_type", 0);
        setCurrentColorIndex(savedInstanceState.getInt("color_id", 0));
        mCornerProgress = savedInstanceState.getInt("corner", mCornerProgress);
        // The radius is rebuilt from the progress with the same 0.75 factor as the seek bar, so 40
        // gives 30.
        mCornerRadius = (int) (mCornerProgress * 0.75);
        mGridProgress = savedInstanceState.getInt("grid", mGridProgress);
        // If the corner panel was open, the corner button click is replayed through the handler 50
        // ms later rather than called directly.
        if (savedInstanceState.getBoolean("corner_visible", false)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onClick(findViewById(R.id.corner_button));
                }
            }, 50);
        }

        mPrevContainerWidth = savedInstanceState.getInt("prev_container_width", 0);
        mPrevContainerHeight = savedInstanceState.getInt("prev_container_height", 0);
        ArrayList<Integer> tempList = savedInstanceState.getIntegerArrayList("image_layout");
        if(tempList != null){
            mImageLayoutData = tempList;
        }
        // With draft filters pending every panel is hidden; ApplyFilterTask reopens the template
        // panel when it is done.
        if (mHaveDraftFilter) {
			setSelectButton(false, false, false, false, false);
			setLayoutState(View.GONE, View.GONE, View.GONE, View.GONE);
		}
    }

    /**
     * Matches the ratio button's icon and size to mRatioType. Ratios 0 to 2 use the 1:1 dimensions
     * and 3 to 4 the 16:9 ones. Above API 22 the tint is resolved with the theme.
     */
    private void resetCurrentButtonState() {
        AppCompatImageView ratioButton = (AppCompatImageView)findViewById(R.id.ratio_button);
        ViewGroup.LayoutParams layoutParams = ratioButton.getLayoutParams();
        Resources res =  getResources();
        switch (mRatioType) {
            case 0:
                ratioButton.setImageResource(R.drawable.menu_ic_home_1_1_white);
                layoutParams.width =  res.getDimensionPixelSize(R.dimen.collage_ratio_button_width_1_1);
                layoutParams.height =  res.getDimensionPixelSize(R.dimen.collage_ratio_button_height_1_1);
                break;
            case 1:
                ratioButton.setImageResource(R.drawable.menu_ic_home_port_white);
                layoutParams.width =  res.getDimensionPixelSize(R.dimen.collage_ratio_button_width_1_1);
                layoutParams.height =  res.getDimensionPixelSize(R.dimen.collage_ratio_button_height_1_1);
                break;
            case 2:
                ratioButton.setImageResource(R.drawable.menu_ic_home_land_white);
                layoutParams.width =  res.getDimensionPixelSize(R.dimen.collage_ratio_button_width_1_1);
                layoutParams.height =  res.getDimensionPixelSize(R.dimen.collage_ratio_button_height_1_1);
                break;
            case 3:
                ratioButton.setImageResource(R.drawable.menu_ic_home_9_16_port_white);
                layoutParams.width =  res.getDimensionPixelSize(R.dimen.collage_ratio_button_width_16_9);
                layoutParams.height =  res.getDimensionPixelSize(R.dimen.collage_ratio_button_height_16_9);
                break;
            case 4:
                ratioButton.setImageResource(R.drawable.menu_ic_home_9_16_land_white);
                layoutParams.width =  res.getDimensionPixelSize(R.dimen.collage_ratio_button_width_16_9);
                layoutParams.height =  res.getDimensionPixelSize(R.dimen.collage_ratio_button_height_16_9);
                break;
        }
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			ratioButton.setImageTintList(getResources().getColorStateList(R.color.caf_pager_text_bg_color, getTheme()));
		} else {
			ratioButton.setImageTintList(getResources().getColorStateList(R.color.caf_pager_text_bg_color));
		}

        ratioButton.invalidate();
    }
    
    protected HorizontalScrollView mColorHorizontalScrollView;
    private TemplatesContainerLayout mColorsContainerLayout;

    @Override
    protected TemplatesContainerLayout getTemplatesContainerLayout(int type) {
    	TemplatesContainerLayout templatesContainerLayout;
    	
    	// The template pager is rebuilt when missing, when the template count or type changes, or
    	// when the photo count changes; otherwise it is refreshed in place. The color pager is
    	// rebuilt only when missing or when its count changes.
    	if(type != TemplatesContainerLayout.COLOR_STATE){
    		if ( mTemplatesContainerLayout == null ||
    				mTemplatesContainerLayout.needToNew(getCurrentTemplateCount(), type) ||
    				mTemplatesContainerLayout.needToNew2(mReturnIds.length)) {
    			templatesContainerLayout = new GridTemplatesContainerLayout(CollageActivity.this, getCurrentTemplateCount(), type, mReturnIds.length, this);
    		} else {
    			mTemplatesContainerLayout.updateImages();
    			templatesContainerLayout = mTemplatesContainerLayout;
    		}
    	} else {
    		if(mColorsContainerLayout == null || mColorsContainerLayout.needToNew(mTotalColorCount, type)){
    			templatesContainerLayout = new GridTemplatesContainerLayout(CollageActivity.this, mTotalColorCount, TemplatesContainerLayout.COLOR_STATE, 0, this);
    		} else {
    			mColorsContainerLayout.updateImages();
    			templatesContainerLayout = mColorsContainerLayout;
    		}
    	}
    	
    	return templatesContainerLayout;
    }

    @Override
    protected int getMaxPhotoLimit() {
		// Nine is also the largest index the ten template-count arrays in getCurrentTemplateCount
		// can serve.
		return 9;
    }

    @Override
    protected void setButtonsLayoutParams() {
        super.setButtonsLayoutParams();

        View ratioButton = findViewById(R.id.ratio_button);
        ViewGroup.LayoutParams params = ratioButton.getLayoutParams();
        // Both buttons are sized to half of their dimension resources.
        params.width = (int) (getResources().getDimensionPixelSize(2131361948) * 0.5);
        params.height = (int) (getResources().getDimensionPixelSize(2131361947) * 0.5);
        ratioButton.setLayoutParams(params);

        ImageButton cornerButton = (ImageButton) findViewById(R.id.corner_button);
        params = cornerButton.getLayoutParams();
        params.width = (int) (getResources().getDimensionPixelSize(2131361943) * 0.5);
        params.height = (int) (getResources().getDimensionPixelSize(2131361941) * 0.5);
        cornerButton.setLayoutParams(params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Stops when the superclass has already decided to finish during its own onCreate.
		if (super.isFinishing()) {
			finish();
			return;
		}

		// For a draft, the bundle prepared by the superclass stands in for the system's saved
		// state.
		if (getIntent().hasExtra("draft")) {
			savedInstanceState = mSavedInstanceState;
		}

        if (isFromCustomEdit()) {
        	if (mActionBar != null){
        		mActionBar.setTitle(getString(R.string.add_photo_custom_edit_button));
        	}
        }
        
        TipsCreate = true;
        
        
        if (savedInstanceState != null) {
        	getImageBackgroundLayout().setBackgroundResource(0);
            mCurrentTemplateId = savedInstanceState.getInt("template_id");
            // A restored free-mode id selects template cell 0.
            if (mCurrentTemplateId % 100 == 0) {
                setCurrentSelectTemplateIndex(0);
            }
        } else {
           
            setCurrentSelectTemplateIndex(1);
            // A new session starts on template index 1, so three photos give 301. Custom and edit
            // intents start on index 2, the first pattern.
            mCurrentTemplateId = mReturnIds.length*100+0+1;
            
            if (isFromCustomEdit() || isFromEditIntent()){
                setCurrentColorIndex(2);}
            else{
                setCurrentColorIndex(0);}
        }
        if(mOriginalReturnIds == null)
        {
            mOriginalReturnIds = new ArrayList<String>(mReturnIds.length);
        }
        mImageOrder = new int[mOriginalReturnIds.size()];

        resetCurrentButtonState();
        reLoadTemplatesContainerLayout();

        // Custom and edit intents open straight into the color panel, with the pager scrolled to
        // the selected cell.
        if (isFromCustomEdit() || isFromEditIntent()) {
			setSelectButton(false, true, false, false, false);
			setLayoutState(View.GONE, View.VISIBLE, View.GONE, View.GONE);

			mCurrentPagerState = TemplatesContainerLayout.COLOR_STATE;

			mColorsContainerLayout = getTemplatesContainerLayout(mCurrentPagerState);
            if (mColorHorizontalScrollView.getChildCount() == 0) {
                mColorHorizontalScrollView.addView(mColorsContainerLayout);
            }
            setCurrentScrollPosition(
                    mColorsContainerLayout, mColorHorizontalScrollView);
		}
		
        // promotional statistics
        Intent i = getIntent();
        // Sends an analytics event for promotion launches. Notify ids 2, 5 and 8 get a label; any
        // other id sends a null label.
        if(i.hasExtra("PhotoCollagePromotion")){
        	String label = null;
        	switch (i.getIntExtra("PhotoCollageNotifyID", 0)) {
				case 2:
					label = "Promotion: Open Retrospect Promotion";
					break;
				case 5:
					label = "Promotion: Open Retrospect Week  Promotion";
					break;
				case 8:
					label = "Promotion: Open Continuous Promotion";
					break;
			}
        	AsusTracker.sendEvents(this, "Promotion", "Action Open from promotion", label, null);
        }
        
        TextView tv = (TextView) findViewById(R.id.collage_toast);
        // The toast is hidden unless the launch came from a promotion or from a draft with a
        // category. Notify id 2 or category 100 shows the retrospect text with the promotion's
        // date fields; 5 or 101 shows the week text.
        if((mFromPromotion == false) && (mFromDraft == false || mDraftCategory == -1)){
        	tv.setVisibility(View.GONE);
        } else {
        	if (mPromotionNotifyID == 2 
        			|| mDraftCategory == 100){
        		tv.setText(getResources().getString(R.string.toast_leap_year_retrospect) + " " + mPromotionYear +"/"+ mPromotionMonth +"/"+ mPromotionDay);
    		} else if (mPromotionNotifyID == 5 
    				|| mDraftCategory == 101){
    			tv.setText(getResources().getString(R.string.toast_leap_year_retrospect_week));
    		}
        	tv.setVisibility(View.VISIBLE);
        }
        
        
        mOldLocal = getResources().getConfiguration().locale.getCountry();
    }

    private String mOldLocal;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("CollageActivity", "onWindowFocusChanged");
        // Setup runs here instead of in onCreate, because setViews reads the scroll layout's width
        // and height, which stay 0 until the window has been laid out.
        if (mFirstTimeVisible && hasFocus &&
                mReturnIds != null && mReturnIds.length != 0 ) {
            mContentVendor.getList("sticker", this, false);

            setViews(mReturnIds, mCurrentTemplateId, mCornerRadius, mCurrentMode);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // 25786 comes from SetupViewsTask.onPostExecute, with arg1 = 1 once every task has
        // finished.
        switch (msg.what) {
            case 25786:
                findViewById(2131755331).invalidate();
                if (msg.arg1 == 1 && mHaveDraftFilter) {
                    mApplyFilterTask = new ApplyFilterTask();
                    mApplyFilterTask.execute(mImageViews);
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AsusTracker.sendView(getApplicationContext(), this.getLocalClassName());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Notification that the progress level has changed. Clients can use the fromUser parameter
     * to distinguish user-initiated changes from those that occurred programmatically.
     *
     * @param seekBar  The SeekBar whose progress has changed
     * @param progress The current progress level
     * @param fromUser True if the progress change was initiated by the user.
     */
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user re-lay the blocks. The programmatic setProgress calls in
        // onPostExecute and setClickedTemplate skip this.
        if (fromUser) {
            setIndicator(seekBar, progress);
        }
    }

    /**
     * Returns early until every photo has an image view. For the grid bar, the old unit is
     * computed, the template size is rebuilt from the originals with the new gap, and each block
     * is rescaled from its original bounds. Each block layout then moves by the difference between
     * its new and old template rect, so drag offsets survive: an old start of 500 and a new one of
     * 507 move a dragged margin of 520 to 527.
     */
    private void setIndicator(SeekBar seekBar, int progress) {
        if ((mImageViews == null) || (mImageViews.length != mReturnIds.length)) {
            return;
        }
		if (seekBar == mGridSeekBar) {

			View viewGroup = findViewById(R.id.scroll_layout);
			int containerPadding = 24;
			int containerWidth = viewGroup.getWidth() - containerPadding;
			int containerHeight = viewGroup.getHeight() - containerPadding;
			// The old unit must be read before mGridProgress changes, because
			// getInnerGridThickness reads that field and the totals of block 0.
			float oldUnit = getInnerGridThickness(containerWidth, containerHeight, new int[1]);
			mGridProgress = progress;

			if (mReturnIds.length > 0) {
				float gridThicknessRatio2 = getGridThicknessRatioFromProgress(mGridProgress);
				CollageBlockInfo blockInfo = mBlockList.get(0);
				float gridSize[] = blockInfo.getBlockPosition();
				switch (mRatioType) {
				case 0:
					// Rewrites block 0's totals in place, using the same formula as
					// TemplateLoader. A 100 × 100 original at ratio 1 with progress 50 gives a
					// margin of 5, so the totals become 95 × 70.
					float all_size = gridSize[10] * gridThicknessRatio2 * 2;
					gridSize[0] = (gridSize[10]) - all_size;
					gridSize[1] = (gridSize[11]) - all_size;
					break;

				case 1:
					all_size = gridSize[10] * gridThicknessRatio2 * 2;
					gridSize[0] = (gridSize[10]) - all_size;
					gridSize[1] = ((gridSize[11]) * 0.75f) - all_size;
					break;

				case 2:
					all_size = gridSize[11] * gridThicknessRatio2 * 2;
					gridSize[1] = (gridSize[11]) - all_size;
					gridSize[0] = ((gridSize[10]) * 0.75f) - all_size;
					break;

				case 3:
					all_size = gridSize[10] * gridThicknessRatio2 * 2;
					gridSize[0] = (gridSize[10]) - all_size;
					gridSize[1] = ((gridSize[11]) * 0.5625f) - all_size;
					break;

				case 4:
					all_size = gridSize[11] * gridThicknessRatio2 * 2;
					gridSize[1] = (gridSize[11]) - all_size;
					gridSize[0] = ((gridSize[10]) * 0.5625f) - all_size;
					break;
				}

				float all_sizeX = gridSize[0];
				float all_sizeY = gridSize[1];
				// Scale from original to new totals, such as 95 / 100 = 0.95, applied to every
				// block's [12..15] originals.
				float RatioX = gridSize[0] / gridSize[10];
				float RatioY = gridSize[1] / gridSize[11];

				int gridThickness[] = new int[1];
				// The new unit is computed only after block 0's totals hold the new size.
				float unit = getInnerGridThickness(containerWidth, containerHeight, gridThickness);

				for (int i = 0; i < mReturnIds.length; i++) {
					CollageBlockInfo blockInfo1 = mBlockList.get(i);
					float bounds[] = blockInfo1.getBlockPosition();

					int oldStartX = (int) Math.floor(bounds[6] * oldUnit);
					int oldStartY = (int) Math.floor(bounds[7] * oldUnit);
					int oldWidth = (int) Math.ceil(bounds[8] * oldUnit);
					int oldHeight = (int) Math.ceil(bounds[9] * oldUnit);

					bounds[0] = all_sizeX;
					bounds[1] = all_sizeY;
					/* bounds[2]~bounds[5] Used for adjacent grid, no need to modify */
					bounds[6] = bounds[12] * RatioX;
					bounds[8] = bounds[14] * RatioX;
					bounds[7] = bounds[13] * RatioY;
					bounds[9] = bounds[15] * RatioY;
					blockInfo1.setBlockShape(RatioX, RatioY);

					int startX = (int) Math.floor(bounds[6] * unit);
					int startY = (int) Math.floor(bounds[7] * unit);
					int width = (int) Math.ceil(bounds[8] * unit);
					int height = (int) Math.ceil(bounds[9] * unit);

					if (mImageViews[i] != null) {

						View blkImgLayout = (View) mImageViews[i].getParent();

						if (blkImgLayout != null) {
							FrameLayout.LayoutParams paramsIn = (FrameLayout.LayoutParams) blkImgLayout.getLayoutParams();

							// Adding the template delta instead of replacing the params keeps any
							// size or offset left by a controller drag.
							paramsIn.width = paramsIn.width - oldWidth + width;
							paramsIn.height = paramsIn.height - oldHeight + height;
							paramsIn.leftMargin = paramsIn.leftMargin - oldStartX + startX;
							paramsIn.topMargin = paramsIn.topMargin - oldStartY + startY;

							// The restore-matrix flag is set so each image matrix follows the
							// view's new size.
							transformImageViewPathForGap(gridThickness[0], mImageViews[i],
									paramsIn.width, paramsIn.height, blockInfo1.getBlockShape(), unit,
									true, blockInfo1.mIsLeftStraight, blockInfo1.mIsRightStraight,
									blockInfo1.mIsTopStraight, blockInfo1.mIsBottomStraight);
							mWidthList[i] = paramsIn.width;
							mHeightList[i] = paramsIn.height;
							blkImgLayout.invalidate();
						}
					}
				}
				FrameLayout blockContainer = getBlockContainer();
				blockContainer.setPadding(gridThickness[0] << 1, gridThickness[0] << 1,
						gridThickness[0] << 1, gridThickness[0] << 1);
				blockContainer.invalidate();
			}
		} else if (seekBar == mCornerSeekBar) {
            // Corner radius is progress × 0.75 truncated, so 33 gives 24, and it is applied to
            // every existing image view.
            int PERCENTAGE_TO_ROUND = (int) (progress * 0.75);

            mCornerProgress = progress;
            mCornerRadius = PERCENTAGE_TO_ROUND;

            for(int i = 0; i < mReturnIds.length; i++)
            {
                if (mImageViews[i] != null) {
                    mImageViews[i].setCornerRadius(PERCENTAGE_TO_ROUND);
                }
            }
        }
    }


    /**
     * Notification that the user has started a touch gesture.
     *
     * @param seekBar The SeekBar in which the touch gesture began
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Notification that the user has finished a touch gesture.
     *
     * @param seekBar The SeekBar in which the touch gesture began
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends one analytics event when a drag ends, labeled by which bar was moved.
        AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action Progress Change",
				seekBar == mCornerSeekBar ? "Edit_Page: Corner Function" : "Edit_Page: Grid Function", null);
    }

    @Override
    protected void setSelectButton(boolean templateState, boolean textState, boolean stickerState) {
       // The three-flag form always clears the corner button's selection.
       setSelectButton(templateState, false, textState, stickerState, false);
    }

    protected void setSelectButton(boolean templateState, boolean cornerState ,boolean textState, boolean stickerState, boolean freeState) {
        super.setSelectButton(templateState, textState, stickerState);
        findViewById(R.id.corner_button).setSelected(cornerState);
    }

    @Override
    protected void setLayoutState(int state, int textState, int stickerState){
        setLayoutState(state, View.GONE, textState, stickerState);
    }

    protected void setLayoutState(int state, int colorState, int textState, int stickerState){
        super.setLayoutState(state, textState, stickerState);
        // The color layout is separate from the template layout, so the corner panel and the
        // template panel can be switched independently.
        mTemplateLayout.setVisibility(state);
        mBackgroundColorLayout.setVisibility((colorState));
        mIsviewPagerVisibility = state;
        // Controllers are shown when the template panel opens, if they exist and are not already
        // on screen. They are hidden only for GONE; INVISIBLE leaves them as they are.
        if(state == View.VISIBLE && !mShowGridController && mIsGridMoveable) {
        	visibleControllerButton();
        } else if (state == View.GONE) {
            invisibleControllerButton();
        }
    }

    public int getCurrentTemplateCount() {
        Resources res =  getResources();
        // Ten arrays, one per photo count from 0 to 9. The result is the number of templates for
        // the current count.
        int type[] = {
        	R.array.collage_edit_template_0_count,
        	R.array.collage_edit_template_1_count,
        	R.array.collage_edit_template_2_count,
        	R.array.collage_edit_template_3_count,
        	R.array.collage_edit_template_4_count,
        	R.array.collage_edit_template_5_count,
        	R.array.collage_edit_template_6_count,
        	R.array.collage_edit_template_7_count,
        	R.array.collage_edit_template_8_count,
        	R.array.collage_edit_template_9_count        	
        };
        int idx = mReturnIds.length;
        TypedArray mResourceIdArray = res.obtainTypedArray(type[idx]);
        int returnNum =  mResourceIdArray.length();
        mResourceIdArray.recycle();
        return returnNum;
    }
    
    /**
     * Detaches every listed floating view from the root before a rebuild; the info list itself is
     * left intact. Control buttons are removed even when the list is empty.
     */
    public void temporaryRemoveFloatingView(ArrayList<CollageFloatingViewInfo> list,FrameLayout rootLayout){
    	if(list != null && !list.isEmpty() && rootLayout != null){
    		for( int i = 0 ; i < list.size() ; i++){
    			View v = rootLayout.findViewById(list.get(i).getId());
    			if(v != null && rootLayout.indexOfChild(v) != -1){
    				rootLayout.removeView(v);
    			}
    		}
    	}

        FloatingView.removeControlBtns(rootLayout);
    }
    
    /**
     * Synchronized with itself only. A null status array counts as finished.
     */
    private synchronized boolean checkIsAllSetupViewsTaskFinished(){
    	if(sSetupViewsTasksStatus != null){
    		for(boolean b : sSetupViewsTasksStatus){
    			if(!b) return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Rebuilds every photo view. It cancels unfinished tasks, detaches floating views and
     * controllers, and allocates new per-photo arrays while keeping the old ones so their
     * drawables can be reused. Mode 0 reparses the template. Grid or free mode then starts a task
     * per photo, either fresh or carrying over the old drawables, and the watermark is placed when
     * the template changed, on first show, or for a recommended draft.
     */
    private void setViews(String[] ids, int id, int radius, int mode) {
        mWithFilter = false;
		if (sSetupViewsTasks != null) {
			for (SetupViewsTask setupViewsTask : sSetupViewsTasks) {
				if (setupViewsTask != null
						&& setupViewsTask.getStatus() != AsyncTask.Status.FINISHED) {
					setupViewsTask.cancel(true);
				}
			}
			sSetupViewsTasks = null;
		}
    	
    	sSetupViewsTasksStatus = null;

    	temporaryRemoveFloatingView(getFloatingViewInfoList(),getFloatingViewRootLayout());
    	removeControllerData();

        int setupViewTasksCount = ids.length;
		sSetupViewsTasks = new SetupViewsTask[setupViewTasksCount];
		sSetupViewsTasksStatus = new boolean[setupViewTasksCount];
        CollageImageView[] mOldImageViews = mImageViews;
        mImageViews = new CollageImageView[setupViewTasksCount];
        FloatingView[] mOldFloatingViews = mFloatingViews;
        mFloatingViews = new FloatingView[setupViewTasksCount];
        mLastSetupViewsTaskCount = 0;
        
        boolean templateSwitched = false;
        if (mode == 0) {
            mWidthList = new int[setupViewTasksCount];
            mHeightList = new int[setupViewTasksCount];
            // An id of 0 means template 1 for this count: five photos give 501.
            if (id == 0) {
                id = setupViewTasksCount*100+0+1;
            }
            // templateSwitched later decides whether the watermark is placed again.
            if(mCurrentTemplateId != id) {
            	templateSwitched = true;
            	mCurrentTemplateId = id;
            }
            int loadTemplateId;
            // A free-mode id such as 500 loads template 1 of the same count, so mBlockList still
            // has the totals that unit and the flip and lock flags need.
            if(id % 100 == 0) {
                loadTemplateId = setupViewTasksCount*100+0+1;
            } else {
                loadTemplateId = id;
            }
            
            TemplateLoader mTemplateLoader = new TemplateLoader(mRatioType);
            mBlockList = mTemplateLoader.parseTemplateFile(loadTemplateId, this, getGridThicknessRatioFromProgress(mGridProgress));

        }

        if (mCurrentTemplateId % 100 != 0) {
            removeFreePhotoInfo(getFloatingViewInfoList());
			// First setup with no earlier views: a non-DEFAULT filter saved for any index sets
			// mWithFilter before the tasks start. Filter types are stored as ordinals.
			if (mOldImageViews == null && mOldFloatingViews == null) {
				if (mSavedInstanceState != null) {
					for (int i = 0; i < setupViewTasksCount; i++) {
						int FilterTypeIndex = mSavedInstanceState.getInt("FILTER_TYPE" + i, PopMenuFilter.FILTERTYPE.DEFAULT.ordinal());
						PopMenuFilter.FILTERTYPE filter_data_type = PopMenuFilter.FILTERTYPE.values()[FilterTypeIndex];
						if (filter_data_type.name().equals(PopMenuFilter.FILTERTYPE.DEFAULT.name()) == false) {
							mWithFilter = true;
							break;
						}
					}
				}
				for (int i = 0; i < setupViewTasksCount; i++) {
					sSetupViewsTasks[i] = new SetupViewsTask(ids[i], i, radius, null, null, i == setupViewTasksCount - 1);

					AsyncTaskUtil.executeInParallel(sSetupViewsTasks[i]);
				}
			} else {
				PopMenu.dismissPopWindow();

                MemoryMatrix oldMatrix = null;
                FaceDetectedBitmapDrawable drawable;
				for (int i = 0; i < setupViewTasksCount; i++) {
					drawable = null;
					if (mOldImageViews[i] != null) {
						// When matrices are to be reloaded, every image except the tapped one
						// keeps its current matrix. The tapped one gets null, so its new matrix is
						// not overwritten.
						if (mNeedReloadMatrix && i != mTapImageIndex) {
							oldMatrix = new MemoryMatrix();
							oldMatrix.set(mOldImageViews[i].retrieveCurrentMatrix());
						} else {
                            oldMatrix = null;
                        }
                        drawable = mOldImageViews[i].getDrawable();
                        // The drawable is taken off the old view and handed to the new task, which
                        // either reuses its bitmap or recycles it after a fresh decode.
                        mOldImageViews[i].setImageDrawable(null);
						if (!mWithFilter) {
							if (drawable.getRecentFilteType().name().equals(PopMenuFilter.FILTERTYPE.DEFAULT.name()) == false)
								mWithFilter = true;
						}
					} else if(mOldFloatingViews[i] != null && mOldFloatingViews[i].getImageView() != null){
                        drawable = (FaceDetectedBitmapDrawable) mOldFloatingViews[i].getImageView().getDrawable();
						mOldFloatingViews[i].getImageView().setImageDrawable(null);
					}
                    /* Saving data of flip and lock to CollageBlockInfo */
					if(mOldImageViews[i] != null){
						CollageBlockInfo blockInfo = mBlockList.get(i);
						if(mOldImageViews[i].getFlipFlag() == true){
							blockInfo.setIsFlip(true);
						}
						else{
							blockInfo.setIsFlip(false);
						}
						
						if(mOldImageViews[i].getLockTag() == true){
							blockInfo.setIsLock(true);
						}
						else{
							blockInfo.setIsLock(false);
						}
						
					} else {
						CollageBlockInfo blockInfo = mBlockList.get(i);
						if(mOldFloatingViews[i].getImageView().getFlipFlag() == true){
							blockInfo.setIsFlip(true);
						}
						else{
							blockInfo.setIsFlip(false);
						}
						
						if(mOldFloatingViews[i].getImageView().getlock() == true){
							blockInfo.setIsLock(true);
						}
						else{
							blockInfo.setIsLock(false);
						}
					}
					sSetupViewsTasks[i] = new SetupViewsTask(ids[i], i, radius, drawable,null, i == setupViewTasksCount - 1, oldMatrix);
					AsyncTaskUtil.executeInParallel(sSetupViewsTasks[i]);
				}
			}
        } else {
            if (mOldImageViews == null && mOldFloatingViews == null) {
				for (int i = 0; i < setupViewTasksCount; i++) {
					sSetupViewsTasks[i] = new SetupViewsTask(ids[i], i, radius, null,null, i == setupViewTasksCount - 1);
					AsyncTaskUtil.executeInParallel(sSetupViewsTasks[i]);
				}
			} else {
				PopMenu.dismissPopWindow();
				for (int i = 0; i < setupViewTasksCount; i++) {
					FaceDetectedBitmapDrawable drawable = null;
					FloatingView oldfloatingview = null;
					// For free mode, an old floating view is preferred because its position
					// carries over; otherwise the drawable of the old grid view is reused.
					if (mOldFloatingViews[i] != null && mOldFloatingViews[i].getImageView() != null) {
						drawable = (FaceDetectedBitmapDrawable) mOldFloatingViews[i].getImageView().getDrawable();
						oldfloatingview = mOldFloatingViews[i];
						mOldFloatingViews[i].getImageView().setImageDrawable(null);
					} else if (mOldImageViews[i] != null) {
						drawable = mOldImageViews[i].getDrawable();
						mOldImageViews[i].setImageDrawable(null);
					}
                    /* Saving data of flip and lock to CollageBlockInfo */
					if(mOldImageViews[i] != null){
						CollageBlockInfo blockInfo = mBlockList.get(i);
						if(mOldImageViews[i].getFlipFlag() == true){
							blockInfo.setIsFlip(true);
						}
						else{
							blockInfo.setIsFlip(false);
						}
						
						if(mOldImageViews[i].getLockTag() == true){
							blockInfo.setIsLock(true);
						}
						else{
							blockInfo.setIsLock(false);
						}
						
					} else {
						CollageBlockInfo blockInfo = mBlockList.get(i);
						if(mOldFloatingViews[i].getImageView().getFlipFlag() == true){
							blockInfo.setIsFlip(true);
						}
						else{
							blockInfo.setIsFlip(false);
						}
						
						if(mOldFloatingViews[i].getImageView().getlock() == true){
							blockInfo.setIsLock(true);
						}
						else{
							blockInfo.setIsLock(false);
						}
					}
					sSetupViewsTasks[i] = new SetupViewsTask(ids[i], i, radius, drawable,oldfloatingview, i == setupViewTasksCount - 1);
					AsyncTaskUtil.executeInParallel(sSetupViewsTasks[i]);
				}
			}
		}


       String draftBundle = null;
		if (getIntent().hasExtra("draft_bundle")) {
			draftBundle = getIntent().getStringExtra("draft_bundle");
    	}
		// Centers the watermark in the collage. With unit = min((side − 24) × (1 − 2r) / size), a
		// 1024 square at r = 0.0125 and size 97.5 gives unit 10 and a 975 × 975 layout. Ratio 0
		// then gives a height of 75 and a width of 310, at 332, 450.
		if (templateSwitched
				|| (mFirstTimeVisible && mSavedInstanceState == null)
				|| (!TextUtils.isEmpty(draftBundle) && draftBundle.equalsIgnoreCase("recommend"))) {
			CollageBlockInfo blockInfo = mBlockList.get(0);
			float gridBlockSize[] = blockInfo.getBlockPosition();
			float all_sizeX = gridBlockSize[0];
			float all_sizeY = gridBlockSize[1];
			View scroll_layout = findViewById(R.id.scroll_layout);
			float gridThicknessRatio = getGridThicknessRatioFromProgress(mGridProgress);
			float unit = Math.min(((scroll_layout.getWidth() - 24) * (1 - 2 * gridThicknessRatio) / all_sizeX), ((scroll_layout.getHeight() - 24) * (1 - 2 * gridThicknessRatio) / all_sizeY));
			int layoutWidth = (int) (unit * all_sizeX);
			int layoutHeight = (int) (unit * all_sizeY);
			// watermark setting
			int watermarkHeight;
			switch (mRatioType) {
			case 0:
				watermarkHeight = layoutHeight / 13;
				break;
			case 1:
				watermarkHeight = layoutHeight / 10;
				break;
			case 2:
				watermarkHeight = layoutHeight / 16;
				break;
			case 3:
				watermarkHeight = layoutHeight / 8;
				break;
			case 4:
				watermarkHeight = layoutHeight / 16;
				break;
			default:
				watermarkHeight = layoutHeight / 13;
				break;
			}

			// The width is always 4.14 times the height chosen for the ratio.
			int watermarkWidth = (int) (watermarkHeight * 4.14f);
			mWaterMarkPosX = (layoutWidth >> 1) - (watermarkWidth >> 1);
			mWaterMarkPosY = (layoutHeight >> 1) - (watermarkHeight >> 1);

			FloatingView watermarkView = addWatermarkFloatingView(watermarkWidth, watermarkHeight, mWaterMarkPosX, mWaterMarkPosY);
			// Kept hidden until the last setup task of this pass shows it.
			watermarkView.setVisibility(View.GONE);
		}
    }

    /**
     * COLOR_STATE is the color pager; index is then a color index. For templates the id is count × 100
     * + index, and index 0 (free mode) turns off grid dragging.
     */
    @Override
    protected void setClickedTemplate(int state, int index) {
    	// Set Photo Grid
        if (state != TemplatesContainerLayout.COLOR_STATE) {
        	int idx = (mReturnIds.length*100)+index;
            // Picking a template always resets the mode to 0.
            mCurrentMode = 0;
            
            // Free mode turns off grid dragging. A grid template clears mIsMoveController, so
            // export uses template positions again until the next drag.
            if(idx % 100 == 0 ) {
            	mIsGridMoveable = false;
            } else {
                mIsMoveController = false;	
            }
            
            setViews(mReturnIds, idx, mCornerRadius, mCurrentMode);
            // setProgress here is not from the user, so it only moves the corner thumb to the
            // stored value.
            mCornerSeekBar.setProgress(mCornerProgress);

        } else {
        //Set Color
          setCurrentColorIndex(index);
        }
    }
    

    /**
     * Only RUNNING counts; tasks still PENDING or FINISHED do not. The ratio popup uses this to
     * refuse changes during setup.
     */
    public static boolean isAsyncTaskRunning(){
    	
    	if(sSetupViewsTasks != null){
	    	for(SetupViewsTask task : sSetupViewsTasks){
	    		if( task != null && task.getStatus() == AsyncTask.Status.RUNNING ) {
	                return true;
	            } 
	    	}   
    	}
        return false;
    }

    @Override
    public void setCurrentScrollPosition(final TemplatesContainerLayout layout, final HorizontalScrollView horizontalScrollView) {
        if (layout == mColorsContainerLayout) {
            // The color pager centers the selected cell: scrollX = cell x − half the screen width
            // + half a cell. A cell at 900 on a 1080 screen with a half width of 60 scrolls to
            // 420. The lookup is delayed 50 ms, and any exception is ignored.
            final int halfTemplateWidth = getResources().getDimensionPixelSize(2131361948) / 2;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDisplayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getRealMetrics(mDisplayMetrics);
                    int left = layout.getChildPositionX();
                    try {
                        int scrollX = left - mDisplayMetrics.widthPixels / 2 + halfTemplateWidth;
                        if (horizontalScrollView != null && horizontalScrollView.getScrollX() != scrollX) {
                            horizontalScrollView.scrollTo(scrollX, 0);
                        }
                    } catch (Exception e) {
                    }
                }
            }, 50);
        } else {
            super.setCurrentScrollPosition(layout, horizontalScrollView);
        }
    }

    @Override
    public void onClickTemplateStateTemplate(int state, int index, int id) {
        // A color pick only changes the color. A template pick clears the controllers and the
        // saved drag layout, so the new template starts from its own positions.
        if (state == TemplatesContainerLayout.COLOR_STATE) {
            mCurrentPagerState = state;
            setClickedTemplate(state, index);
        } else {
            removeControllerData();
            if (!mImageLayoutData.isEmpty()) {
                mImageLayoutData.clear();
            }
            FrameLayout blockContainer = getBlockContainer();
            blockContainer.setVisibility(View.VISIBLE);
            setSelectButton(true, false, false, false, false);
            mCurrentTemplateId = id;
            super.onClickTemplateStateTemplate(state, index, id);
        }
    }

    @Override
    protected boolean checkImageViewsOK() {
       // Not ready while any setup task is unfinished.
       if(sSetupViewsTasks != null){
    	   for(SetupViewsTask task : sSetupViewsTasks){
    		   if(task != null && task.getStatus() != AsyncTask.Status.FINISHED){
    			   return false;
    		   }
    	   }
    	   
       }

		if (mImageViews == null && mFloatingViews == null) {
			return false;
		}
        boolean allImagesOK = true;
        boolean floatingViewOk = true;
        for (CollageImageView img : mImageViews) {
            if (img == null) {
                allImagesOK = false;
            }
        }
        
        for(FloatingView img : mFloatingViews){
        	if (img == null) {
        		floatingViewOk = false;
            }
        }

		// Ready if either array is fully populated, because grid mode fills the image views and
		// free mode fills the floating views.
		if (allImagesOK || floatingViewOk) {
			return true;
		}
        return false;
    }

    @Override
    protected void onDestroy() {
    	// Cancels and drops the shared task arrays so the static fields do not hold tasks for a
    	// destroyed activity, and closes the loading dialog.
    	if(sSetupViewsTasks != null){
    		for(SetupViewsTask task : sSetupViewsTasks){
        		if(task != null) {
        			task.cancel(true);
        		}
        	}
    		
    		sSetupViewsTasks = null;
    		if (mProgressDialog != null && mProgressDialog.isShowing()) {
    			mProgressDialog.dismiss();
    		}
     	}

		sSetupViewsTasksStatus = null;
        
        if (mApplyFilterTask != null) {
            mApplyFilterTask.cancel(true);
        }
        mApplyFilterTask = null;
        PhotoEditingPopupWindow.dismissPopWindow();
        Log.d("CollageActivity", "onDestroy");
        super.onDestroy();
    }
    
    /**
     * Built on first use in onClick and kept for reuse; only its position changes.
     */
    private PopupWindow mRatioPopupWindow;

    /**
     * Drags a grid edge. ACTION_DOWN stores the controller, its neighbors and their sizes.
     * ACTION_MOVE snaps the button to the edge, repositions the other buttons, checks every
     * neighbor's minimum size and then grows or shrinks the neighbors by the finger delta.
     * ACTION_UP snaps the button and records all block layouts. It always returns false.
     */
    @SuppressLint("ClickableViewAccessibility")
    public class GridControllerOnTouchListener implements View.OnTouchListener {

		@Override
        public boolean onTouch(View v, MotionEvent event) {

            boolean isMoveable = true;
            int action = event.getAction();
            PointF curr = new PointF(event.getRawX(), event.getRawY());

            float centerX = 0 , centerY = 0;

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN : {
                    // The container's screen position is cached here because MOVE converts screen
                    // coordinates to container coordinates.
                    getBlockContainer().getLocationOnScreen(mBlockContainerOnScreen);
                    controllerId = ((GridControllerImageButton) v).getMappingRectId();
                    if (controllerId != -1) {
                        controllerMoveMode = mControllerList.get(controllerId).getMoveMode();
                        neighborImg = mControllerList.get(controllerId).neighborImageIdList;

                        // Sides 0 and 2 use the left-right button size; sides 1 and 3 use the
                        // up-down size.
                        if(mControllerBtnList.get(controllerId).getSide() == 0 || mControllerBtnList.get(controllerId).getSide() == 2 ) {
                            currentBtnW = lr_width;
                            currentBtnH = lr_height;
                        } else {
                            currentBtnW = od_width;
                            currentBtnH = od_height;
                        }

                        for(int i =0; i < neighborImg.size(); i++) {
                            ViewGroup.LayoutParams imgLayoutParams = mImageViews[neighborImg.get(i)].getLayoutParams();
                            int oriImgW = imgLayoutParams.width;
                            int oriImgH = imgLayoutParams.height;
                            mImageViews[neighborImg.get(i)].setCurrentW(oriImgW);
                            mImageViews[neighborImg.get(i)].setCurrentH(oriImgH);
                        }
                    }
                    mLast.set(event.getRawX(), event.getRawY());
                    // Clearing the saved layout here means ACTION_UP always rewrites it in full.
                    mImageLayoutData.clear();
                    break;
                }
                case MotionEvent.ACTION_UP : {
                    // Relies on controllerId from the ACTION_DOWN of the same gesture.
                    CollageImageLayout blkLayout = (CollageImageLayout) mImageViews[mControllerList.get(controllerId).getFirstNeighborImageId()].getParent();
                    int side = mControllerList.get(controllerId).getMoveSide();
                    if(side == 0) {
                        centerX = blkLayout.getLeft();
                        centerY = blkLayout.getTop() + (blkLayout.getHeight()/2);
                    } else if(side == 1) {
                        centerX = blkLayout.getLeft() + blkLayout.getWidth()/2;
                        centerY = blkLayout.getTop();
                    } else if(side == 2) {
                        centerX = blkLayout.getLeft() + blkLayout.getWidth();
                        centerY = blkLayout.getTop() + (blkLayout.getHeight()/2);
                    } else if(side == 3) {
                        centerX = blkLayout.getLeft() + blkLayout.getWidth()/2;
                        centerY = blkLayout.getTop() + blkLayout.getHeight();
                    }

                    if(controllerMoveMode == 0) {
                        v.setX(centerX - currentBtnW/2);
                    } else {
                        v.setY(centerY - currentBtnH/2);
                    }
                    mControllerBtnList.get(controllerId).setCurrentCenter(centerX-currentBtnW/2, centerY-currentBtnH/2);
                    v.invalidate();

                    // Saves every block's margins and size, four values per block in index order,
                    // for restoring after a rebuild.
                    for(int k=0; k < mReturnIds.length; k++) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((CollageImageLayout) mImageViews[k].getParent()).getLayoutParams();
                        int startX = params.leftMargin;
                        int startY = params.topMargin;
                        int layoutWidth = params.width;
                        int layoutHeight = params.height;

                        mImageLayoutData.add(startX);
                        mImageLayoutData.add(startY);
                        mImageLayoutData.add(layoutWidth);
                        mImageLayoutData.add(layoutHeight);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float deltaX = curr.x - mLast.x;
                    float deltaY = curr.y - mLast.y;
                    // Ignores events with no movement or with no mapped controller.
                    if(controllerId != -1 && (deltaX != 0.0f || deltaY != 0.0f)) {
                        // Get current image block position and decide to move controller or not
                        CollageImageLayout blkLayout = (CollageImageLayout) mImageViews[mControllerList.get(controllerId).getFirstNeighborImageId()].getParent();
                        int side = mControllerList.get(controllerId).getMoveSide();
                        if (side == 0) {
                            centerX = blkLayout.getLeft();
                            centerY = blkLayout.getTop() + (blkLayout.getHeight() / 2);
                        } else if (side == 1) {
                            centerX = blkLayout.getLeft() + blkLayout.getWidth() / 2;
                            centerY = blkLayout.getTop();
                        } else if (side == 2) {
                            centerX = blkLayout.getLeft() + blkLayout.getWidth();
                            centerY = blkLayout.getTop() + (blkLayout.getHeight() / 2);
                        } else if (side == 3) {
                            centerX = blkLayout.getLeft() + blkLayout.getWidth() / 2;
                            centerY = blkLayout.getTop() + blkLayout.getHeight();
                        }

                        // Snaps the button to the edge's current center before the move is
                        // applied.
                        if (controllerMoveMode == 0) {
                            v.setX(centerX - currentBtnW / 2);
                            mControllerBtnList.get(controllerId).setCurrentCenter(centerX - currentBtnW / 2, centerY - currentBtnH / 2);
                        } else {
                            v.setY(centerY - currentBtnH / 2);
                            mControllerBtnList.get(controllerId).setCurrentCenter(centerX - currentBtnW / 2, centerY - currentBtnH / 2);
                        }


                        //Check another controller with same image need to move or not
                        for(int i =0; i < mControllerBtnList.size(); i++) {
                            // Every other button is re-centered on its own block's edge, because
                            // resizing the neighbors can move those edges.
                            if(i != controllerId) {
                                int button_w, button_h;
                                if(mControllerBtnList.get(i).getSide() == 0 || mControllerBtnList.get(i).getSide() == 2 ) {
                                    button_w = lr_width;
                                    button_h = lr_height;
                                } else {
                                    button_w = od_width;
                                    button_h = od_height;
                                }
                                PointF centerXY = mesureCenterXY(mControllerBtnList.get(i).getSide(), mControllerBtnList.get(i).getFatherImageView());
                                mControllerBtnList.get(i).setX(centerXY.x - button_w/2);
                                mControllerBtnList.get(i).setY(centerXY.y - button_h /2);
                                mControllerBtnList.get(i).setCurrentCenter(centerXY.x - button_w/2, centerXY.y - button_h /2);
                            }
                        }
                        
                        // the grid has been resized by a controller
                        mIsMoveController = true;
                        
                        //make sure every neighbor images can be moved
                        int controllerOnScreen[] = {0, 0};
                        v.getLocationOnScreen(controllerOnScreen);
                        float original_btnX = controllerOnScreen[0] - mBlockContainerOnScreen[0] - getBlockContainer().getPaddingLeft();
                        float original_btnY = controllerOnScreen[1] - mBlockContainerOnScreen[1] - getBlockContainer().getPaddingTop();
                        // Each neighbor must keep at least lr_height pixels in the dragged
                        // direction. Neighbors before the button grow by the delta, and those
                        // after it shrink. A neighbor 100 wide that shrinks by 30 fails if
                        // lr_height is 80, and one failure cancels the whole step.
                        for (int imgNum = 0; imgNum < neighborImg.size(); imgNum++) {
                            CollageImageLayout parentLayout = (CollageImageLayout) mImageViews[neighborImg.get(imgNum)].getParent();
                            int parentOnScreen[] = {0, 0};
                            parentLayout.getLocationOnScreen(parentOnScreen);
                            parentOnScreen[0] = parentOnScreen[0] - mBlockContainerOnScreen[0] - getBlockContainer().getPaddingLeft();
                            parentOnScreen[1] = parentOnScreen[1] - mBlockContainerOnScreen[1] - getBlockContainer().getPaddingTop();

                            if (controllerMoveMode == 0) {
                                // The side is found by comparing the neighbor's left edge, in
                                // container coordinates, with the button's.
                                if (parentOnScreen[0] < original_btnX) {
                                    if (mImageViews[neighborImg.get(imgNum)].getWidth() + (int)deltaX >= lr_height) {
                                        isMoveable = true;
                                    } else {
                                        isMoveable = false;
                                        break;
                                    }
                                } else {
                                    if (mImageViews[neighborImg.get(imgNum)].getWidth() - (int)deltaX >= lr_height) {
                                        isMoveable = true;
                                    } else {
                                        isMoveable = false;
                                        break;
                                    }

                                }
                            } else {
                                if (parentOnScreen[1] < original_btnY) {
                                    if (mImageViews[neighborImg.get(imgNum)].getHeight() + (int)deltaY >= lr_height) {
                                        isMoveable = true;
                                    } else {
                                        isMoveable = false;
                                        break;
                                    }
                                } else {
                                    if (mImageViews[neighborImg.get(imgNum)].getHeight() - (int)deltaY >= lr_height) {
                                        isMoveable = true;
                                    } else {
                                        isMoveable = false;
                                        break;
                                    }

                                }
                            }
                        }
                        // A refused step returns before mLast is updated, so the next delta is
                        // measured from the last applied point.
                        if(!isMoveable) return false;
                        if (side == 0) {
                            centerX = blkLayout.getLeft() + deltaX;
                            centerY = blkLayout.getTop() + (blkLayout.getHeight() / 2);
                        } else if (side == 1) {
                            centerX = blkLayout.getLeft() + blkLayout.getWidth() / 2;
                            centerY = blkLayout.getTop() + deltaY;
                        } else if (side == 2) {
                            centerX = blkLayout.getLeft() + blkLayout.getWidth() + deltaX;
                            centerY = blkLayout.getTop() + (blkLayout.getHeight() / 2);
                        } else if (side == 3) {
                            centerX = blkLayout.getLeft() + blkLayout.getWidth() / 2;
                            centerY = blkLayout.getTop() + blkLayout.getHeight() + deltaY;
                        }

                        if (controllerMoveMode == 0) {
                            v.setX(centerX - currentBtnW / 2);
                        } else {
                            v.setY(centerY - currentBtnH / 2);
                        }
                        mControllerBtnList.get(controllerId).setCurrentCenter(centerX - currentBtnW / 2, centerY - currentBtnH / 2);

                        for (int i = 0; i < neighborImg.size(); i++) {
                            CollageImageLayout parentLayout = (CollageImageLayout) mImageViews[neighborImg.get(i)].getParent();
                            int parentOnScreen[] = {0, 0};
                            parentLayout.getLocationOnScreen(parentOnScreen);
                            parentOnScreen[0] = parentOnScreen[0] - mBlockContainerOnScreen[0] - getBlockContainer().getPaddingLeft();
                            parentOnScreen[1] = parentOnScreen[1] - mBlockContainerOnScreen[1] - getBlockContainer().getPaddingTop();

                            ViewGroup.LayoutParams imgLayoutParams = mImageViews[neighborImg.get(i)].getLayoutParams();
                            
                            //keep the current width and height so the resize ratio can be computed
                            int oriImageViewWidth = mImageViews[neighborImg.get(i)].getWidth();
                            int oriImageViewHeight = mImageViews[neighborImg.get(i)].getHeight();

                            if (controllerMoveMode == 0) {
                                if (parentOnScreen[0] < original_btnX) {
                                    // A left neighbor keeps its origin and widens; a right
                                    // neighbor moves right and narrows by the same amount. With
                                    // deltaX 10, a left block 300 wide becomes 310, and a right
                                    // block at 310, 290 wide, moves to 320 and becomes 280 wide.
                                    FrameLayout.LayoutParams paramsLeftImage = new FrameLayout.LayoutParams( parentLayout.getWidth() + (int) deltaX, parentLayout.getHeight());
                                    paramsLeftImage.leftMargin = parentOnScreen[0];
                                    paramsLeftImage.topMargin = parentOnScreen[1];
                                    parentLayout.setLayoutParams(paramsLeftImage);
                                    imgLayoutParams.width = mImageViews[neighborImg.get(i)].getWidth() + (int) deltaX;
                                    imgLayoutParams.height = mImageViews[neighborImg.get(i)].getHeight();
                                    mImageViews[neighborImg.get(i)].setLayoutParams(imgLayoutParams);
                                    
                                    //first param is for width, second param is for height
                                    mImageViews[neighborImg.get(i)].setRestoreMatrixFlag(((float) imgLayoutParams.width / oriImageViewWidth), 
                                    		                                             ((float) imgLayoutParams.height / oriImageViewHeight));
                                } else {
                                    FrameLayout.LayoutParams paramsRightImage = new FrameLayout.LayoutParams( parentLayout.getWidth() - (int) deltaX, parentLayout.getHeight());
                                    paramsRightImage.leftMargin = parentOnScreen[0] + (int) deltaX;
                                    paramsRightImage.topMargin = parentOnScreen[1];
                                    parentLayout.setLayoutParams(paramsRightImage);
                                    imgLayoutParams.width = mImageViews[neighborImg.get(i)].getWidth() - (int) deltaX;
                                    imgLayoutParams.height = mImageViews[neighborImg.get(i)].getHeight();
                                    mImageViews[neighborImg.get(i)].setLayoutParams(imgLayoutParams);
                                    
                                    mImageViews[neighborImg.get(i)].setRestoreMatrixFlag(((float) imgLayoutParams.width / oriImageViewWidth), 
                                    		                                             ((float) imgLayoutParams.height / oriImageViewHeight));
                                }
                            } else {
                                if (parentOnScreen[1] < original_btnY) {
                                    FrameLayout.LayoutParams paramsTopImageLayout = new FrameLayout.LayoutParams( parentLayout.getWidth(), parentLayout.getHeight() + (int) deltaY);
                                    paramsTopImageLayout.leftMargin = parentOnScreen[0];
                                    paramsTopImageLayout.topMargin = parentOnScreen[1];
                                    parentLayout.setLayoutParams(paramsTopImageLayout);
                                    imgLayoutParams.width = mImageViews[neighborImg.get(i)].getWidth();
                                    imgLayoutParams.height = mImageViews[neighborImg.get(i)].getHeight() + (int) deltaY;
                                    mImageViews[neighborImg.get(i)].setLayoutParams(imgLayoutParams);
                                    
                                    mImageViews[neighborImg.get(i)].setRestoreMatrixFlag(((float) imgLayoutParams.width / oriImageViewWidth), 
                                    		                                             ((float) imgLayoutParams.height / oriImageViewHeight));
                                } else{
                                    FrameLayout.LayoutParams paramsBottomImageLayout = new FrameLayout.LayoutParams( parentLayout.getWidth(), parentLayout.getHeight() - (int) deltaY);
                                    paramsBottomImageLayout.leftMargin = parentOnScreen[0];
                                    paramsBottomImageLayout.topMargin = parentOnScreen[1] + (int) deltaY;
                                    parentLayout.setLayoutParams(paramsBottomImageLayout);
                                    imgLayoutParams.width = mImageViews[neighborImg.get(i)].getWidth();
                                    imgLayoutParams.height = mImageViews[neighborImg.get(i)].getHeight() - (int) deltaY;
                                    mImageViews[neighborImg.get(i)].setLayoutParams(imgLayoutParams);
                                    
                                    mImageViews[neighborImg.get(i)].setRestoreMatrixFlag(((float) imgLayoutParams.width / oriImageViewWidth), 
                                    		                                             ((float) imgLayoutParams.height / oriImageViewHeight));
                                }
                            }
                        }
                    }
                    // Updated only after the step was applied.
                    mLast.set(curr.x, curr.y);
                    break;
                }
            }

            return false;
        }
    }

    @Override
    public int getCorrespondingSide(int value) {
        // Ratios 1 and 2 return 0.75 of the value and ratios 3 and 4 return 0.5625, each rounded
        // to the nearest ten. 2048 gives 1540 or 1150; ratio 0 returns it unchanged.
        switch (mRatioType) {
            case 0:     //1:1

                break;
            case 1:
            case 2:
                value = (Math.round(((float) value * 0.75f) / 10)) * 10;
                break;
            case 3:
            case 4:
                value = (Math.round(((float) value * 0.5625f) / 10)) * 10;
                break;
        }

        return value;
    }

    /**
     * Builds a detached copy of the collage with its longer side equal to scaledTo and draws it
     * into a new ARGB_8888 bitmap. Grid blocks are rebuilt with bitmaps decoded at the export size
     * and receive the live views' saved state. Text, sticker and photo floating views are rebuilt
     * scaled. Returns null if an image view is missing.
     */
    @Override
    protected Bitmap getScaledDrawingCache(int scaledTo) throws OutOfMemoryError {
        float scaleRatio;
        CollageImageView[] mImageViewsTemp;

        ViewGroup container = new FrameLayout(this);
        FrameLayout backgroundLayout = new FrameLayout(this);
        FrameLayout blockContainer = new FrameLayout(this);
        blockContainer.setId(R.id.block_layout);
        FrameLayout fbackgroundLayout = (FrameLayout) findViewById(R.id.block_image_bg_layout);
        int w = fbackgroundLayout.getWidth();
        int h = fbackgroundLayout.getHeight();
        ViewGroup.LayoutParams params;
        // scaleRatio maps screen pixels to export pixels: a 900 × 675 background with scaledTo
        // 2048 gives 2.2756 and export params of 2048 × 1540. A square background takes the height
        // branch.
        if (w > h) {
            scaleRatio = (float)scaledTo / w;
            params = new ViewGroup.LayoutParams(scaledTo, getCorrespondingSide(scaledTo));
            backgroundLayout.setLayoutParams(params);
        } else {
            scaleRatio = (float)scaledTo / h;
            params = new ViewGroup.LayoutParams(getCorrespondingSide(scaledTo), scaledTo);
            backgroundLayout.setLayoutParams(params);
        }

        if(mCurrentTemplateId % 100 != 0) {
            backgroundLayout.addView(blockContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else { //Free mode
            backgroundLayout.addView(blockContainer, params.width, params.height);
        }
        container.addView(backgroundLayout);

        int gridThickness[] = new int[1];
        // Uses the export size without the 24 px padding, so the block geometry is computed for
        // the export canvas.
        float unit = getInnerGridThickness(params.width, params.height, gridThickness);
        if(mCurrentTemplateId % 100 != 0) {
            blockContainer.setPadding(gridThickness[0] << 1, gridThickness[0] << 1,
                    gridThickness[0] << 1, gridThickness[0] << 1);
        } else {
            blockContainer.setPadding(0, 0, 0, 0);
        }

        int length = mReturnIds.length;
        mImageViewsTemp = new CollageImageView[length];
        CollageImageView tempImageView;

        if(mCurrentTemplateId % 100 != 0)
        {
            for(int i = 0; i < length; i++) {

                CollageBlockInfo blockInfo = mBlockList.get(i);
                int startX = (int) Math.floor(blockInfo.getBlockPosition()[6] * unit);
                int startY = (int) Math.floor(blockInfo.getBlockPosition()[7] * unit);
                int width = (int) Math.ceil(blockInfo.getBlockPosition()[8] * unit);
                int height = (int) Math.ceil(blockInfo.getBlockPosition()[9] * unit);

                if (mImageViews == null || mImageViews[i] == null)
                    return null;
                View wview = (View) mImageViews[i].getParent();

                View scroll_layout = findViewById(R.id.scroll_layout);
                int containerPadding = 12+12;
                // oldunit is the on-screen unit, used only to scale dragged layouts.
                float oldunit = getInnerGridThickness(scroll_layout.getWidth() - containerPadding, scroll_layout.getHeight() - containerPadding, new int[1]);

                FrameLayout.LayoutParams paramsIn = (FrameLayout.LayoutParams) wview.getLayoutParams();

                int i_oldleft = paramsIn.leftMargin;
                int i_oldtop = paramsIn.topMargin;
                int i_oldright = paramsIn.width;
                int i_oldbottom = paramsIn.height;

                int i_right = width;
                int i_bottom = height;


                // After a drag, template positions no longer match the screen, so the live margins
                // and sizes are scaled by unit / oldunit instead. An oldunit of 10 and a unit of
                // 20 double them.
                if (mIsMoveController == true) {

                    float RatioX = unit / oldunit;
                    float RatioY = unit / oldunit;

                    startX = (int) (i_oldleft * RatioX);
                    startY = (int) (i_oldtop * RatioY);
                    i_right = (int) (i_oldright * RatioX);
                    i_bottom = (int) (i_oldbottom * RatioY);
                }

                CollageImageLayout layout = new CollageImageLayout(CollageActivity.this, null);

                FrameLayout.LayoutParams paramsIn2 = new FrameLayout.LayoutParams(
                        i_right, i_bottom);
                paramsIn2.leftMargin = startX;
                paramsIn2.topMargin = startY;
                layout.setLayoutParams(paramsIn2);

				tempImageView = (CollageImageView) mInflater.inflate(R.layout.image_view, layout, false);
				mImageViewsTemp[i] = tempImageView;

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(i_right
                        - (gridThickness[0] << 1), i_bottom - (gridThickness[0] << 1));
				mImageViewsTemp[i].setLayoutParams(layoutParams);

				mImageViewsTemp[i].measure(
						View.MeasureSpec.makeMeasureSpec(layoutParams.width, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.EXACTLY));
				mImageViewsTemp[i].layout(gridThickness[0], gridThickness[0],
                        gridThickness[0] + layoutParams.width,
                        gridThickness[0] + layoutParams.height);

				mImageViewsTemp[i].setTag(1);
				mImageViewsTemp[i].isInitial(true);
				// The corner radius is scaled too, so 15 becomes 34 at a ratio of 2.2756.
				mImageViewsTemp[i].setCornerRadius(Math.round(mCornerRadius * scaleRatio));

				if(mReturnIds == null)
					return null;
				String imageId = mReturnIds[i];
				if (imageId != null && imageId.length() > 0) {
                    FaceDetectedBitmapDrawable oldDrawable = null;
                    if(mImageViews[i] != null) {
                        oldDrawable = mImageViews[i].getDrawable();
                    }
					Bitmap bm = Utils.decodeSampledBitmapFromResource(this, imageId, i_right, i_bottom);
					int flipDegree = 0;
					// A flipped photo is mirrored here as well, because this bitmap is decoded
					// fresh and not copied from the screen.
					if (mImageViews[i] != null && mImageViews[i].getFlipFlag()){	
                		if(bm != null){
                			Matrix matrix = new Matrix();
                			matrix.preScale(-1.0f, 1.0f);
                			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                			flipDegree = 180;
                		}
                	}
                    mImageViewsTemp[i].setImageBitmapWithOldFaceInfo(bm, oldDrawable, false);
                    FaceDetectedBitmapDrawable drawable = mImageViewsTemp[i].getDrawable();
                    if (drawable != null) {
                        drawable.setImageId(imageId);
                    }
                    putImageFlipDegree(drawable, flipDegree);
				}

				layout.addView(mImageViewsTemp[i]);

				transformImageViewPathForGap(gridThickness[0], mImageViewsTemp[i],
                     i_right, i_bottom, blockInfo.getBlockShape(), unit, false ,blockInfo.mIsLeftStraight,
                     blockInfo.mIsRightStraight, blockInfo.mIsTopStraight, blockInfo.mIsBottomStraight);

				layout.initLayout();

				mImageViewsTemp[i].setId(i);

				blockContainer.addView(layout);
			}
		}

        if(mCurrentSelectColorIndex >= 2 && mCurrentSelectColorIndex <= 38 ){
        	Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(), mPatternArray[mCurrentSelectColorIndex-2]);
        	// The pattern tile is scaled by the same ratio, so the export repeats it at the size
        	// seen on screen.
        	Bitmap scaledBackgroundImage = Bitmap.createScaledBitmap(backgroundImage, Math.round(backgroundImage.getWidth() * scaleRatio), Math.round(backgroundImage.getHeight() * scaleRatio), false);
        	BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), scaledBackgroundImage);
        	bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        	backgroundLayout.setBackground(bitmapDrawable);
        }else if(mCurrentSelectColorIndex <= 1){
        	backgroundLayout.setBackgroundColor(mColorArray[mCurrentSelectColorIndex]);
        }else if(mCurrentSelectColorIndex >= 39){
        	backgroundLayout.setBackgroundColor(mColorArray[mCurrentSelectColorIndex-37]);
        }

        setRatioType(mRatioType);


        ArrayList<CollageFloatingViewInfo> infoList = getFloatingViewInfoList();
        if(infoList != null && !infoList.isEmpty()){
        	FloatingView fv = null;
        	for(int i = 0 ; i < infoList.size() ; i++ ){
        		CollageFloatingViewInfo info = infoList.get(i);
        		if(info == null) continue;
        		
        		if(info.getType() == FloatingView.TYPE_TEXT){
        			fv = newTextByInfo(info,scaleRatio );
        			
        		} else if(info.getType() == FloatingView.TYPE_STICKER){
					try {
						fv = newStickerByInfo(info, scaleRatio);

					} catch (IOException e) {
						e.printStackTrace();
						continue;
					}
        		} else if(info.getType() == FloatingView.TYPE_PHOTO){
        			// A photo's info is matched to the live floating view by id, and the export
        			// copy is built from that view's image.
        			for(int j = 0 ; j < length ; j++){
        				try {
        					
        					if(mFloatingViews[j].getId() == info.getId()){
        						fv = newPhotoByInfo(info, scaleRatio,mFloatingViews[j].getImageView(), true);
        					}
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
        			}
        			
        		}
        		
        		backgroundLayout.addView(fv);
        		
        		// The text reflections of each item are added right after it, so they draw above
        		// it.
        		CollageFloatingViewInfo[] infos = info.getReflections();
        		if(infos != null){
        			for(CollageFloatingViewInfo f : infos){
        				backgroundLayout.addView(newTextByInfo(f,scaleRatio ));
        			}
        		}
        	}
        }

        // Measured with UNSPECIFIED specs so the container takes the background's explicit size,
        // which becomes the bitmap size.
        container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());

        // The live state is copied only after measure and layout: each view's state goes through a
        // bundle and is restored into the temp view at the same index.
        if (mCurrentTemplateId % 100 != 0) {
            for(int i = 0 ; i < length ; i++) {
                if(mImageViews == null) return null;
                if (mImageViews[i] != null) {
                    Bundle bundle = new Bundle();
                    mImageViews[i].onSaveInstanceState(bundle, i);
                    mImageViewsTemp[i].restoreSavedInstanceState(bundle, i, true, false);
                }
            }
        }

        Bitmap b;

        b = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas copyCanvas = new Canvas(b);
        container.draw(copyCanvas);

        // The canvas drops its bitmap before the temp views are torn down.
        copyCanvas.setBitmap(null);

		container.removeAllViews();
		backgroundLayout.removeAllViews();
		blockContainer.removeAllViews();
        // The temp bitmaps are recycled after drawing; the returned bitmap belongs to the caller.
        for (CollageImageView cv : mImageViewsTemp) {
            Utils.recycleBitmapFromImageView(cv);
        }
        return b;
    }

    public static int getCurrentTemplateId() {
        return mCurrentTemplateId;
    }

    @Override
    public float getReAddFloatingViewScale(){
    	// Returns the new unit over the unit of the last seen size, and stores the current size
    	// each time. The first call returns 1. A unit of 10 after 8 gives 1.25, and a second call
    	// with no resize returns 1.
    	float scale = 1f;
        float unit = 1f, prevUnit = 1f;
        View viewGroup = findViewById(R.id.scroll_layout);
        if(mPrevContainerWidth != 0 && mPrevContainerHeight != 0){
            if(mCurrentTemplateId % 100 != 0) {
                int containerPadding = 12+12;
            	unit = getInnerGridThickness(viewGroup.getWidth() - containerPadding, viewGroup.getHeight() - containerPadding, new int[1]);
            	prevUnit = getInnerGridThickness(mPrevContainerWidth - containerPadding, mPrevContainerHeight - containerPadding, new int[1]);
            } else {
            	unit = getInnerGridThickness(viewGroup.getWidth(), viewGroup.getHeight(), new int[1]);
            	prevUnit = getInnerGridThickness(mPrevContainerWidth, mPrevContainerHeight, new int[1]);
            }
            mPrevContainerWidth = viewGroup.getWidth();
            mPrevContainerHeight = viewGroup.getHeight();
            scale = unit/prevUnit;
        }else{
            mPrevContainerWidth = viewGroup.getWidth();
            mPrevContainerHeight = viewGroup.getHeight();
        }
        return scale;
    }

    @Override
    protected FloatingView addWatermarkFloatingView(int watermarkWidth,int WatermarkHeight, int posX, int posY) {
        // Reuses a watermark already in the root, found by its fixed id, so repeated setViews
        // calls never add a second one.
        FloatingView watermarkView = (FloatingView) getFloatingViewRootLayout().findViewById(InnerIDTable.WATERMARKVIEW_ID);

        if(watermarkView != null){
            watermarkView = (FloatingView) watermarkView;
        }else{
            watermarkView = super.addWatermarkFloatingView(watermarkWidth,WatermarkHeight,  posX, posY);
        }

        return watermarkView;
    }

    @Override
    public int[] getFloatingViewRootLayoutSize() {
        // Same sizing as the watermark math in setViews: a 1000 × 1000 area at ratio 0.0125 with
        // size 97.5 gives 975 × 975.
        int containerPadding = 12+12;
        View viewGroup = findViewById(R.id.scroll_layout);
        int containerWidth = viewGroup.getWidth() - containerPadding;
        int containerHeight = viewGroup.getHeight() - containerPadding;
        float GridPadding = getGridThicknessRatioFromProgress(mGridProgress);

        float tempRatioX = mBlockList.get(0).getBlockPosition()[0];
        float tempRatioY = mBlockList.get(0).getBlockPosition()[1];
        float RatiounitX = containerWidth*(1-2*GridPadding)/tempRatioX;
        float RatiounitY = containerHeight*(1-2*GridPadding)/tempRatioY;
        float RatiounitXY = Math.min(RatiounitX, RatiounitY);
        int SetContarinerWidth = (int)(RatiounitXY * tempRatioX);
        int SetContarinerHeight = (int)(RatiounitXY * tempRatioY);

        return new int[]{SetContarinerWidth, SetContarinerHeight};

    }
    
	@Override   
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Results are ignored while message 2 is queued on the handler.
        if(mHandler.hasMessages(2) == false){
            // Request 6 with data picks a template. Note that no +1 is added here, so index 3 with
            // four photos gives 403. Request 6 with result 2 is reached only when there is no
            // data, and it reopens the picker.
            if(requestCode == 6 && data!=null && mReturnIds != null){
                int newlySelectedTemplateIndex = data.getIntExtra("INTENT_EXTRA_NEWLY_SELECTED_TEMPLATE_INDEX", -1);
                if(newlySelectedTemplateIndex >= 0){
                    reLoad();
                    setCurrentSelectTemplateIndex(newlySelectedTemplateIndex);
                    mCurrentTemplateId = (mReturnIds.length*100)+newlySelectedTemplateIndex;
                }
            }else if(requestCode == 6 && resultCode == 2)
            {
                startPicker();
            } else if (requestCode == 100 && resultCode == Activity.RESULT_CANCELED
                && (mFromPromotion || mFromDraft)) {
                Intent intentToStickerMain = new Intent();
                intentToStickerMain.setClass(this, CollageMainTabActivity.class);
                intentToStickerMain.putExtra(mFromPromotion ? "BackFromPhotoCollagePromotion" : "BackFromPhotoCollageDraft", true);
                intentToStickerMain.putExtra("INTENT_FROM_DRAFT_PAGE", mDraftFromPage);
                startActivity(intentToStickerMain);

            } else if(requestCode == 51){
            	if(resultCode == Activity.RESULT_OK){
            		String path[] = data.getStringArrayExtra("FilePath");
            		int picIndex = getFloatingViewIndexByImageId(mTapImageIndex);

            		mOriginalReturnIds.set(picIndex, path[0]);
					// a replacing GIF starts with the default filter
					if (path[0] != null && path[0].endsWith(".gif")) {
						FaceDetectedBitmapDrawable drawable = (FaceDetectedBitmapDrawable) mFloatingViews[picIndex].getImageView().getDrawable();
						if (drawable != null) {
							drawable.setRecentFilteType(PopMenuFilter.FILTERTYPE.DEFAULT);
						}
					}
            		boolean result = replacePhoto(picIndex, path[0], true);
            		FloatingImageView fiv = mFloatingViews[picIndex].getImageView();
            		if(result){
            		    if(fiv!=null) {
                            fiv.setFlipFlag(false);
                        }

                        CollageFloatingViewInfo fv = getFloatingViewInfoById(mFloatingViews[picIndex].getId());
                        if(fv != null){
                            fv.setImagePath(path[0]);
                            fv.setFilteType(PopMenuFilter.FILTERTYPE.DEFAULT.ordinal());
                            fv.setIsFlip(false);
                        }
            			setViews(mReturnIds, mCurrentTemplateId, mCornerRadius, mCurrentMode);
            	        PhotoEditingPopupWindow.dismissPopWindow();
            		}
            		            						
            	}            	
            } else if (requestCode == 50) {
                if (resultCode == Activity.RESULT_OK) {
                    // Matrices are kept through the rebuild, and the pending-filter flag makes
                    // ApplyFilterTask run once every setup task has finished.
                    mNeedReloadMatrix = true;
                    mHaveDraftFilter = true;
                    setViews(mReturnIds, mCurrentTemplateId, mCornerRadius,
                            mCurrentMode);
                    PhotoEditingPopupWindow.dismissPopWindow();
                }
            } else if(requestCode == 291){
            	if (resultCode == Activity.RESULT_OK) {
                    mNeedReloadMatrix = true;
                    mHaveDraftFilter = true;
                    setViews(mReturnIds, mCurrentTemplateId, mCornerRadius,
                            mCurrentMode);
                }
            	PhotoEditingPopupWindow.dismissPopWindow();
            }
        }
    }
    
    public boolean closeAllPicker(){
    	boolean isChange = false;
    	
    	// Hides all four panels if any is visible and reports whether anything changed.
    	if(mTemplateLayout.getVisibility() == View.VISIBLE || mTextLayout.getVisibility() == View.VISIBLE
				|| mStickerLayout.getVisibility() == View.VISIBLE
						|| mBackgroundColorLayout.getVisibility() == View.VISIBLE){
            isChange = true;
    		setLayoutState(View.GONE, View.GONE, View.GONE, View.GONE);
            setSelectButton(false, false, false);
    	}
    	
    	return isChange;
    }

	@Override
	public void onBackPressed() {
		// Back is ignored while draft filters are still being applied.
		if (!mHaveDraftFilter) {
			super.onBackPressed();
			if (mRatioPopupWindow != null && mRatioPopupWindow.isShowing()) {
				mRatioPopupWindow.dismiss();
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.corner_button:
			// Ignored while draft filters are pending. The corner button toggles the color panel
			// and builds the color pager on its first opening.
			if (!mHaveDraftFilter) {
				AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action Select",
						"Edit_Page: Grid Corner Function", null);
				PopMenu.dismissPopWindow();
				if (v.isSelected()) {
					setSelectButton(false, false, false, false, false);
					setLayoutState(View.GONE, View.GONE, View.GONE, View.GONE);
				} else {
					setSelectButton(false, true, false, false, false);
					setLayoutState(View.GONE, View.VISIBLE, View.GONE, View.GONE);
				}
				// Set even when the panel closes, so a later color pick still takes the color
				// branch.
				mCurrentPagerState = TemplatesContainerLayout.COLOR_STATE; // flag to control color picker

				if (mColorHorizontalScrollView.getChildCount() == 0) {
					mColorsContainerLayout = getTemplatesContainerLayout(mCurrentPagerState);
					mColorHorizontalScrollView.addView(mColorsContainerLayout);
					setCurrentScrollPosition(mColorsContainerLayout, mColorHorizontalScrollView);
				} else {
					mColorsContainerLayout = getTemplatesContainerLayout(mCurrentPagerState);
					setCurrentScrollPosition(mColorsContainerLayout, mColorHorizontalScrollView);
				}
			}
			break;

		case 2131755853:

			// The ratio popup opens only when no setup task is running, no long click is active
			// and it is not already showing.
			if (!isAsyncTaskRunning() && !CollageImageView.isLongClick && (mRatioPopupWindow == null || !mRatioPopupWindow.isShowing())) {
				if (mRatioPopupWindow == null) {
					mRatioPopupWindow = new PopupWindow(this);
					Resources res = getResources();
					LinearLayout popUpButtonsContainer = new LinearLayout(this);
					popUpButtonsContainer.setOrientation(LinearLayout.HORIZONTAL);
					popUpButtonsContainer.setBackgroundColor(res.getColor(2131689684));

					AppCompatImageView button1_1 = new AppCompatImageView(CollageActivity.this);
					int ButtonW = res.getDimensionPixelSize(R.dimen.collage_ratio_popup_button_width);
					int ButtonH = res.getDimensionPixelSize(R.dimen.collage_ratio_popup_button_height);
					button1_1.setScaleType(ImageView.ScaleType.CENTER_CROP);
					button1_1.setImageResource(R.drawable.menu_ic_home_1_1_white);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
						button1_1.setImageTintList(getResources().getColorStateList(R.color.caf_pager_text_bg_color, getTheme()));
					} else {
						button1_1.setImageTintList(getResources().getColorStateList(R.color.caf_pager_text_bg_color));
					}
					// Each ratio button sets its code, updates the ratio button, drops the saved
					// drag layout and rebuilds the views, then closes the popup.
					button1_1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mRatioType = 0;
							resetCurrentButtonState();
							clearImagelayoutSavingData();
							setViews(mReturnIds, mCurrentTemplateId, mCornerRadius, mCurrentMode);
							if (mRatioPopupWindow != null && mRatioPopupWindow.isShowing()) {
								mRatioPopupWindow.dismiss();
							}
						}
					});
					popUpButtonsContainer.addView(button1_1, new LinearLayout.LayoutParams(ButtonW, ButtonH));

					AppCompatImageView buttonPort = new AppCompatImageView(CollageActivity.this);
					buttonPort.setScaleType(ImageView.ScaleType.CENTER_CROP);
					buttonPort.setImageResource(R.drawable.menu_ic_home_port_white);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
						buttonPort.setImageTintList(getResources().getColorStateList(R.color.caf_pager_text_bg_color, getTheme()));
					} else {
						buttonPort.setImageTintList(getResources().getColorStateList(R.color.caf_pager_text_bg_color));
					}
					buttonPort.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mRatioType = 1;
							resetCurrentButtonState();
							clearImagelayoutSavingData();
							setViews(mReturnIds, mCurrentTemplateId, mCornerRadius, mCurrentMode);
							if (mRatioPopupWindow != null && mRatioPopupWindow.isShowing()) {
								mRatioPopupWindow.dismiss();
							}
						}
					});
					popUpButtonsContainer.addView(buttonPort, new LinearLayout.LayoutParams(ButtonW, ButtonH));

					AppCompatImageView buttonLand = new AppCompatImageView(CollageActivity.this);
					buttonLand.setScaleType(ImageView.ScaleType.CENTER_CROP);
					buttonLand.setImageResource(R.drawable.menu_ic_home_land_white);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
						buttonLand.setImageTintList(getResources().getColorStateList(R.color.caf_pager_text_bg_color, getTheme()));
					} else {
						buttonLand.setImageTintList(getResources().getColorStateList(R.color.caf_pager_text_bg_color));
					}
					buttonLand.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mRatioType = 2;
							resetCurrentButtonState();
							clearImagelayoutSavingData();
							setViews(mReturnIds, mCurrentTemplateId, mCornerRadius, mCurrentMode);
							if (mRatioPopupWindow != null && mRatioPopupWindow.isShowing()) {
								mRatioPopupWindow.dismiss();
							}
						}
					});
					popUpButtonsContainer.addView(buttonLand, new LinearLayout.LayoutParams(ButtonW, ButtonH));

					AppCompatImageView buttonPort9_16 = new AppCompatImageView(CollageActivity.this);
					buttonPort9_16.setScaleType(ImageView.ScaleType.CENTER_CROP);
					buttonPort9_16.setImageResource(R.drawable.menu_ic_home_9_16_port_white);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
						buttonPort9_16.setImageTintList(getResources().getColorStateList(R.color.caf_pager_text_bg_color, getTheme()));
					} else {
						buttonPort9_16.setImageTintList(getResources().getColorStateList(R.color.caf_pager_text_bg_color));
					}
					buttonPort9_16.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mRatioType = 3;
							resetCurrentButtonState();
							clearImagelayoutSavingData();
							setViews(mReturnIds, mCurrentTemplateId, mCornerRadius, mCurrentMode);
							if (mRatioPopupWindow != null && mRatioPopupWindow.isShowing()) {
								mRatioPopupWindow.dismiss();
							}
						}
					});
					popUpButtonsContainer.addView(buttonPort9_16, new LinearLayout.LayoutParams(ButtonW, ButtonH));

					AppCompatImageView buttonLand16_9 = new AppCompatImageView(CollageActivity.this);
					buttonLand16_9.setScaleType(ImageView.ScaleType.CENTER_CROP);
					buttonLand16_9.setImageResource(R.drawable.menu_ic_home_9_16_land_white);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
						buttonLand16_9.setImageTintList(getResources().getColorStateList(R.color.caf_pager_text_bg_color, getTheme()));
					} else {
						buttonLand16_9.setImageTintList(getResources().getColorStateList(R.color.caf_pager_text_bg_color));
					}
					buttonLand16_9.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mRatioType = 4;
							resetCurrentButtonState();
							clearImagelayoutSavingData();
							setViews(mReturnIds, mCurrentTemplateId, mCornerRadius, mCurrentMode);
							if (mRatioPopupWindow != null && mRatioPopupWindow.isShowing()) {
								mRatioPopupWindow.dismiss();
							}
						}
					});
					popUpButtonsContainer.addView(buttonLand16_9, new LinearLayout.LayoutParams(ButtonW, ButtonH));

					mRatioPopupWindow.setContentView(popUpButtonsContainer);
					mRatioPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
					mRatioPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					mRatioPopupWindow.setOutsideTouchable(true);
					mRatioPopupWindow.setBackgroundDrawable(new BitmapDrawable(res, (Bitmap) null));
				}
				AsusTracker.sendEvents(getApplicationContext(), "Function Select", "Action Select",
						"Function Select: Ratio Function", null);
				// Places the popup one button-height above the text button, with its x at the
				// ratio button's right edge; the gravity side follows the layout direction.
				int yOffset = getResources().getDimensionPixelSize(R.dimen.collage_ratio_popup_button_height);
				int location[] = new int[2];
				View controller = findViewById(R.id.text_button);
				controller.getLocationInWindow(location);
				yOffset = location[1] - yOffset;

				View button = findViewById(R.id.ratio_button);
				button.getLocationInWindow(location);
				int xOffset = location[0] + button.getWidth();
				if (getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
					mRatioPopupWindow.showAtLocation(mRatioPopupWindow.getContentView(), Gravity.START | Gravity.TOP, xOffset, yOffset);
				} else {
					mRatioPopupWindow.showAtLocation(mRatioPopupWindow.getContentView(), Gravity.END | Gravity.TOP, xOffset, yOffset);
				}
			}
			break;
		}
	}

    private void clearImagelayoutSavingData() {
        if(!mImageLayoutData.isEmpty())
        {
            mImageLayoutData.clear();
        }
    }

    ArrayList<Integer> neighborImg = new ArrayList<>();
    int mBlockContainerOnScreen[] = {0, 0};

    /**
     * Buttons are removed only when controller entries exist; both flags are cleared either way.
     */
    public void removeControllerData() {
        mShowGridController = false;
        mIsGridMoveable = false;
        if(!mControllerList.isEmpty()) {
            if(!mControllerBtnList.isEmpty()) {
                for (int i = 0; i < mControllerBtnList.size(); i++) {
                    getBlockContainer().removeView(mControllerBtnList.get(i));
                }
                mControllerBtnList.clear();
            }
            mControllerList.clear();
        }
    }

    public void invisibleControllerButton() {
        if(!mControllerBtnList.isEmpty()) {
            for (int i = 0; i < mControllerBtnList.size(); i++) {
                mControllerBtnList.get(i).setVisibility(View.INVISIBLE);
            }
            // The shown flag is cleared only when there were buttons to hide.
            mShowGridController = false;
        }
    }

    public void visibleControllerButton() {
        if(!mControllerBtnList.isEmpty()) {
            for (int i = 0; i < mControllerBtnList.size(); i++) {
                mControllerBtnList.get(i).setVisibility(View.VISIBLE);
                // Each button goes back to the position stored at its last snap.
                PointF center = mControllerBtnList.get(i).getCurrentCenter();
                mControllerBtnList.get(i).setX(center.x);
                mControllerBtnList.get(i).setY(center.y);

            }
        }
    }

    /**
     * Side 0 is the middle of the left edge, 1 the middle of the top, 2 the middle of the right
     * edge and 3 the middle of the bottom, all taken from the image's parent block. Any other side
     * gives 0, 0. A block at 100, 50, 200 × 100 gives 300, 100 for side 2.
     */
    public PointF mesureCenterXY(int side , CollageImageView fatherImageView) {
        float centerX = 0 , centerY = 0;
        CollageImageLayout testParentLayout = (CollageImageLayout) fatherImageView.getParent();
        PointF centerXY = new PointF();
        if(side == 0) {
            centerX = testParentLayout.getLeft();
            centerY = testParentLayout.getTop() + (testParentLayout.getHeight()/2);
            centerXY.set(centerX, centerY);
        } else if(side == 1) {
            centerX = testParentLayout.getLeft() + testParentLayout.getWidth()/2;
            centerY = testParentLayout.getTop();
            centerXY.set(centerX, centerY);
        } else if(side == 2) {
            centerX = testParentLayout.getLeft() + testParentLayout.getWidth();
            centerY = testParentLayout.getTop() + (testParentLayout.getHeight()/2);
            centerXY.set(centerX, centerY);
        } else if(side == 3) {
            centerX = testParentLayout.getLeft() + testParentLayout.getWidth()/2;
            centerY = testParentLayout.getTop() + testParentLayout.getHeight();
            centerXY.set(centerX, centerY);
        } else {
            centerXY.set(centerX, centerY);
        }
        return centerXY;
    }

    /**
     * Needs mControllerList to be filled by getController first. One button per entry is centered
     * on the edge of the entry's first neighbor, and the button's index is its mapping id. The
     * drawable sizes read here are the ones the touch listener uses.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showController() {
        getBlockContainer().getLocationOnScreen(new int[]{0, 0});
        BitmapDrawable lr_bd= (BitmapDrawable) getResources().getDrawable(R.drawable.controller_bg_left_right);
        lr_width= lr_bd.getBitmap().getWidth();
        lr_height= lr_bd.getBitmap().getHeight();

        BitmapDrawable od_bd= (BitmapDrawable) getResources().getDrawable(R.drawable.controller_bg_down_up);
        od_width= od_bd.getBitmap().getWidth();
        od_height= od_bd.getBitmap().getHeight();

        for(int i = 0 ; i < mControllerList.size(); i++) {
            GridControllerImageButton controllerBtn = new GridControllerImageButton(this);
            int buttonMode = mControllerList.get(i).getMoveMode();
            int buttonMoveSide = mControllerList.get(i).getMoveSide();
            int mFirstImageId = mControllerList.get(i).getFirstNeighborImageId();

            controllerBtn.setMappingRectId(i);

            controllerBtn.setFatherImageView(mImageViews[mFirstImageId]);
            controllerBtn.setSide(buttonMoveSide);

            int btnW, btnH;
            ViewGroup.LayoutParams lp;

            if(buttonMoveSide == 0 || buttonMoveSide == 2 ){
                btnW = lr_width;
                btnH = lr_height;
                controllerBtn.setImageResource(R.drawable.controller_bg_left_right);
            } else {
                btnW = od_width;
                btnH = od_height;
                controllerBtn.setImageResource(R.drawable.controller_bg_down_up);
            }
            PointF centerXY = mesureCenterXY(buttonMoveSide,mImageViews[mFirstImageId]);
            controllerBtn.setX(centerXY.x-btnW/2);
            controllerBtn.setY(centerXY.y-btnH/2);
            controllerBtn.setCurrentCenter(centerXY.x-btnW/2, centerXY.y-btnH/2);
            controllerBtn.setImgWidth(btnW);
            controllerBtn.setImgHeight(btnH);


            if(buttonMode == ControllerRectInfo.LEFT_RIGHT_MODE) {
                lp = new ViewGroup.LayoutParams(lr_width, lr_height);
            } else {
                lp = new ViewGroup.LayoutParams(od_width, od_height);
            }
            controllerBtn.setOnTouchListener(new GridControllerOnTouchListener());
            getBlockContainer().addView(controllerBtn, lp);
            mControllerBtnList.add(controllerBtn);
        }
    }

    /**
     * The two lists share indexes: button i belongs to controller entry i.
     */
    private ArrayList<ControllerRectInfo> mControllerList = new ArrayList<ControllerRectInfo>();
    private ArrayList<GridControllerImageButton> mControllerBtnList = new ArrayList<GridControllerImageButton>();


    /**
     * Two strips count as one edge when one contains the other, when they overlap with equal or 1
     * px apart sides, or when they sit end to end in the same column or row with a gap of at most
     * 1 px. Strips at 10, 0, 18, 100 and 10, 100.5, 18, 200 do not intersect, but the 0.5 gap
     * makes them match.
     */
    private boolean isContain(RectF rectA, RectF rectB) {
        boolean contained = false;

        if(rectA.contains(rectB) || rectB.contains(rectA)) {
            contained = true;
        } else if(RectF.intersects(rectA, rectB) && rectA.left == rectB.left && rectA.right == rectB.right) {
            contained = true;
        } else if(RectF.intersects(rectA, rectB) && rectA.top == rectB.top && rectA.bottom == rectB.bottom) {
            contained = true;
        } else if(RectF.intersects(rectA, rectB) && Math.abs(rectA.left - rectB.left) == 1 && Math.abs(rectA.right - rectB.right) == 1) {
            contained = true;
        } else if(RectF.intersects(rectA, rectB) && Math.abs(rectA.top - rectB.top) == 1 && Math.abs(rectA.bottom - rectB.bottom) == 1) {
            contained = true;
        } else if(!RectF.intersects(rectA, rectB) && rectA.left == rectB.left && rectA.right == rectB.right && (Math.abs(rectA.bottom - rectB.top) <= 1 || Math.abs(rectA.top - rectB.bottom) <= 1) ){
            contained = true;
        } else if(!RectF.intersects(rectA, rectB) && rectA.top == rectB.top && rectA.bottom == rectB.bottom && (Math.abs(rectA.right - rectB.left) <= 1 || Math.abs(rectA.left - rectB.right) <= 1)) {
            contained = true;
        }
        return contained;
    }

    /**
     * Merges controller entries that describe the same edge. When entry j matches entry i, j is
     * marked merged and its neighbor images go to i, or to i's merge parent when i is itself
     * merged. Only unmerged entries remain, and the new list replaces the old one.
     */
    private void checkOverlapping() {
        ArrayList<ControllerRectInfo> mControllerListTemp = new ArrayList<ControllerRectInfo>();
        for(int i = 0 ; i < mControllerList.size(); i++) {
            for(int j = 0; j < mControllerList.size(); j++) {
                int parentId = -1;
                if(mControllerList.get(i).getMerged() == true) parentId = mControllerList.get(i).getMergedParentId();
                if(j != i && parentId != j && mControllerList.get(j).getMerged() == false && isContain(mControllerList.get(i).getOverlapBigRect(), mControllerList.get(j).getOverlapBigRect())) {
                    //those which are in contain list will not include in another contain list
                    mControllerList.get(j).setMerged(true);
                    mControllerList.get(j).setMergedParentId(i);
                    ArrayList<Integer> mImageList = mControllerList.get(j).neighborImageIdList;
                    for(int imageID = 0 ; imageID < mImageList.size(); imageID++) {
                        if(parentId != -1) {
                            if(mControllerList.get(parentId).getMergedParentId() != -1)
                                parentId = mControllerList.get(parentId).getMergedParentId();
                            mControllerList.get(parentId).setImageId(mImageList.get(imageID));
                        } else {
                            mControllerList.get(i).setImageId(mImageList.get(imageID));
                        }
                    }
                }
            }
            if(mControllerList.get(i).getMerged() != true) {
                mControllerListTemp.add(mControllerList.get(i));
            }
        }
        mControllerList.clear();
        mControllerList = mControllerListTemp;
    }

    /**
     * For each block, every non-empty strip either joins the existing entries that contain it or
     * starts a new entry whose move mode is the strip index. The touch listener treats mode 0 as
     * horizontal and any other mode as vertical. The entries are then merged, and every image view
     * must already be attached to its block layout.
     */
    private void getController() {
        for(int i =0; i < mReturnIds.length; i++) {
            CollageImageLayout imgLayout = (CollageImageLayout) mImageViews[i].getParent();
            for(int rectNum = 0; rectNum < 4 ; rectNum ++) {
                boolean isContains = false;
                if(!imgLayout.getInsideRect(rectNum).isEmpty() ){
                    if(mControllerList.isEmpty()) {
                        ControllerRectInfo controllerInfo = new ControllerRectInfo();
                        controllerInfo.setControllerRect(imgLayout.getInsideRect(rectNum));
                        controllerInfo.setImageId(i);
                        controllerInfo.setMoveMode(rectNum);
                        mControllerList.add(controllerInfo);
                    } else {
                        //check those mControllerRect have already included in mControllerList
                        for(int j =0; j < mControllerList.size(); j++) {
                            if(mControllerList.get(j).isContains(imgLayout.getInsideRect(rectNum))){
                                mControllerList.get(j).setImageId(i);
                                isContains = true;
                            }
                        }
                        if(isContains == false) {
                            ControllerRectInfo controllerInfo = new ControllerRectInfo();
                            controllerInfo.setControllerRect(imgLayout.getInsideRect(rectNum));
                            controllerInfo.setImageId(i);
                            controllerInfo.setMoveMode(rectNum);
                            mControllerList.add(controllerInfo);
                        }
                    }
                }
            }
        }
        checkOverlapping();
    }

}
