/*
 * Runs the collage editor screen. It loads a block template for the chosen photo count and aspect
 * ratio, builds one image view per photo on parallel background tasks, and lets two sliders change
 * the corner radius and the gap between blocks. A template id is the photo count times 100 plus a
 * template index, and index 0 selects free mode, where photos are scattered, rotated and stacked
 * instead of fitted into blocks. The last setup task to finish attaches every view and restores
 * the panels and background. getScaledDrawingCache rebuilds the same layout off screen to render
 * the final bitmap, and saveForReEdit and reEdit keep settings in shared preferences.
 */
package com.teltario.collage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.teltario.collage.GoogleAnalytics.AsusTracker;
import com.teltario.collage.MultiTouch.FreeMultiTouchListener;
import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.popmenu.ui.PopMenu;
import com.teltario.collage.ui.CollageImageLayout;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.GridTemplatesContainerLayout;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.AsyncTaskUtil;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.ViewController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Extends the shared collage base activity and receives the callbacks of both the corner slider
 * and the grid slider through the one OnSeekBarChangeListener implementation.
 */
public class CollageActivity extends AbstractCollageActivity
        implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "CollageActivity";
    private static final boolean DEBUG = false;
    /**
     * Reported to the base through getMaxPhotoLimit; it also matches the last entry of the
     * per-count template arrays in getCurrentTemplateCount, whose indexes run from 0 to 7.
     */
    public static final int MAX_PHOTO_LIMIT = 7;
    /**
     * Message code handled in handleMessage to redraw the main collage layout; each setup task
     * sends it at the end of onPostExecute.
     */
    public static final int MSG_WHAT_INVALIDATE = 25786;
    // For template ids
    private static SetupViewsTask[] mSetupViewsTasks;
    /**
     * Static so getCurrentTemplateId can read it without an instance. Holds photo count * 100 +
     * template index, so three photos with the first template give 301; a remainder of 0 (such as
     * 300) marks the free layout everywhere in this class.
     */
    protected static int mCurrentTemplateId = 0;
    //For color row
    private LinearLayout mBackgroundColorLayout;
    /**
     * Built lazily the first time the corner button opens the color row, and reused by
     * getTemplatesContainerLayout(2) while needToNew reports no change.
     */
    private TemplatesContainerLayout mColorsContainerLayout;
    protected HorizontalScrollView mColorHorizontalScrollView;
    /**
     * Colors plus patterns, set in init; it sizes the color strip built by
     * getTemplatesContainerLayout(2).
     */
    private int mTotalColorCount;
    /**
     * One index covers three ranges: 0–1 pick mColorArray directly, 2–11 pick mPatternArray[index
     * - 2], and 12 or more pick mColorArray[index - 10]. For example 5 selects pattern 3 and 13
     * selects color 3.
     */
    private int mCurrentSelectColorIndex = 0;
    // For the images in blocks
    private ArrayList<CollageBlockInfo> mBlockList = new ArrayList<CollageBlockInfo>();
    // For the round corner on images
    private int mCornerRadius = 0;
    /**
     * Corner slider value; the radius in pixels is progress * 0.75 truncated, so the default 20
     * gives 15 and 41 gives 30.
     */
    private int mCornerProgress = 20;
    /**
     * Grid slider value; getGridThicknessRatioFromProgress divides it by 2000, so the default 25
     * reserves a ratio of 0.0125 for gaps.
     */
    private int mGridProgress = 25;
    /**
     * Compared by reference (==) in onCreate and onClick, so it must hold one of the three
     * constant strings; restoreSavedInstanceState assigns the constants themselves and reEdit
     * interns the stored value for this reason.
     */
    private String mRatioType = "collage_1_1";
    /**
     * Passed to every SetupViewsTask as firstSetViews, which picks isInitial(true) and whether the
     * block layout runs initLayout. It becomes false after a rotation or for re-editing.
     */
    private boolean mFirstTimeSetViews = true;
    private FrameLayout mFreeContainer;

    // Parameters for padding size of image background
    private static final int BACKGROUND_PADDING_SIZE = 12;
    // For the default smallest gap between blocks
    private static final int DEFAULT_GRID_PROGRESS = 25;
    // For the seek bar on the upper layer
    private SeekBar mCornerSeekBar, mGridSeekBar;
    // For the layout of seek bar
    private RelativeLayout mCornerSeekBarLayout, mSeekBarGridLayout;
    // For the buttons on the upper layer
    private LinearLayout mCornerLayout;

    // Variables for layout state save/restore
    protected int mCornerLayoutVisibility;
    /**
     * Captured by saveLayoutState and reapplied by restoreLayoutState so the color row keeps its
     * visibility.
     */
    protected int mColorLayoutVisibility;

    /**
     * Template index added to count * 100 when no template was chosen, so four photos start on
     * template 401.
     */
    private static final int INITIAL_ID = 1;
    /**
     * Set in init; onPreExecute and getScaledDrawingCache inflate image views with it, so init has
     * to run before any views are built.
     */
    private LayoutInflater mInflater;
    // Keys for saved state
    public static final String TEMPLATES_VISIBLE_KEY = "templates_visible";
    /**
     * Bundle keys shared by onSaveInstanceState and restoreSavedInstanceState; PREV_ORDERLIST_KEY
     * is read back inside the free-mode setup task.
     */
    public static final String COLOR_VISIBLE_KEY = "color_visible";
    public static final String CORNER_VISIBL_KEY = "corner_visible";
    public static final String RATIO_TYPE_KEY = "ratio_type";
    public static final String CURRENT_COLORID_KEY = "color_id";
    public static final String CURRENT_CORNER_KEY = "corner";
    public static final String CURRENT_GRID_KEY = "grid";
    public static final String SQUARE_RATIO_TYPE = "collage_1_1";
    public static final String WIDE_RATIO_TYPE = "collage_4_3";
    public static final String TALL_RATIO_TYPE = "collage_3_4";
    public static final String PREV_CONTAINER_WIDTH_KEY = "prev_container_width";
    public static final String PREV_CONTAINER_HEIGHT_KEY = "prev_container_height";
    public static final String SQUARE_HEIGHT_KEY = "square_height";
    public static final String PREV_ORDERLIST_KEY = "PREV_ORDERLIST_KEY";
    /**
     * Free-mode stacking order: the container's child i is mImageViews[mImageOrder[i]]. Setup
     * tasks fill it when free mode is first entered, and it is saved under PREV_ORDERLIST_KEY.
     */
    protected int[] mImageOrder = null;

    //mode
    private static final int GRID_MODE = 0, FREE_MODE = 1;
    /**
     * setViews parses a template only in GRID_MODE, and onPostExecute attaches touch listeners
     * only in that mode.
     */
    private int mCurrentMode = GRID_MODE;
    /**
     * Last known size of the grid bound layout, used by getReAddFloatingViewScale; 0 means no size
     * has been recorded yet.
     */
    private int mPrevContainerWidth = 0;
    private int mPrevContainerHeight = 0;
    /**
     * Next slot of mImageOrder while free-mode tasks run in parallel, so it is changed under the
     * activity lock; it is reset to 0 once all tasks finish.
     */
    private int oIndex = 0;
    /**
     * Set true when a free layout finishes attaching and false after a grid layout. When true, the
     * next free setup reuses each old view's size, position ratios and rotation instead of placing
     * photos at random.
     */
    private boolean mLastIsFreeMode = false;

    /**
     * Replaced with a new FreeMultiTouchListener for each free-mode view in onPostExecute, so each
     * view ends up with its own listener.
     */
    private View.OnTouchListener FreeTouchListener;
    /**
     * One touch listener and one long-click listener instance are shared by all grid-mode image
     * views.
     */
    private View.OnTouchListener OTL = new AbstractCollageActivity.MyOnTouchListener();
    private View.OnLongClickListener OLCL = new AbstractCollageActivity.MyOnLongClickListener();

    public int getCurrentColorIndex() {
        return mCurrentSelectColorIndex;
    }

    // Restore color index for usage
    public void setCurrentColorIndex(int index) {
        mCurrentSelectColorIndex = index;
        // Pager state 2 is the color row, so the strip's highlight is refreshed only while that
        // row is the one being shown.
        if (mCurrentPagerState == 2 && mColorsContainerLayout != null)
            mColorsContainerLayout.updateImages();
        // Patterns are tiled with REPEAT on both axes so a small resource covers any background
        // size; the two color branches use the offsets described at the field, so index 1 maps to
        // color 1 and index 12 to color 2.
        if (index >= 2 && index <= 11) {
            // Update background for pattern
            Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(),
                    mPatternArray[index - 2]);
            BitmapDrawable bitmapDrawable = new
                    BitmapDrawable(getResources(), backgroundImage);
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            getImageBackgroundLayout().setBackground(bitmapDrawable);
        } else if (index <= 1)
            getImageBackgroundLayout().setBackgroundColor(mColorArray[index]);
        else if(index >= 12)
            getImageBackgroundLayout().setBackgroundColor(mColorArray[index - 10]);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.asus_collage_activity;
    }

    @Override
    public FrameLayout getBlockContainer() {
        return (FrameLayout) findViewById(R.id.grid_image_block_container);
    }

    public FrameLayout getFreeBlockContainer() {
        return (FrameLayout) findViewById(R.id.free_image_block_container);
    }

    @Override
    protected FrameLayout getImageBackgroundLayout() {
        return (FrameLayout) findViewById(R.id.grid_image_background);
    }

    @Override
    protected void setButtonsLayoutParams() {
        // Shrinks the ratio button to half the selected-item icon size and the corner button to
        // half the regular icon size; the int cast truncates, so 75 px becomes 37.
        super.setButtonsLayoutParams();
        // Create Button
        View Button0 = findViewById(R.id.square_ratio_button);
        ViewGroup.LayoutParams Par0 = Button0.getLayoutParams();
        Par0.width = (int) (getResources().getDimensionPixelSize(
                R.dimen.collage_photo_selected_item_icon_width) * 0.5);
        Par0.height = (int) (getResources().getDimensionPixelSize(
                R.dimen.collage_photo_selected_item_icon_height) * 0.5);
        Button0.setLayoutParams(Par0);

        Button mCornerButton = (Button) findViewById(R.id.cornerButton);
        ViewGroup.LayoutParams Par1 = mCornerButton.getLayoutParams();
        Par1.width = (int) (getResources().getDimensionPixelSize(
                R.dimen.collage_icon_width) * 0.5);
        Par1.height = (int) (getResources().getDimensionPixelSize(
                R.dimen.collage_icon_height) * 0.5);
        mCornerButton.setLayoutParams(Par1);
    }

    // Restore information from saved instance
    @Override
    protected void restoreSavedInstanceState(Bundle savedState) {
        super.restoreSavedInstanceState(savedState);
        // Defaults to 0 when the key is missing, which setViews later treats as "not assigned" and
        // replaces with the default template.
        mCurrentTemplateId = savedState.getInt("template_id",0);
        // Only the three known strings replace mRatioType; anything else keeps the current value.
        // Assigning the constant, not the bundle string, keeps the == comparisons elsewhere
        // working.
        String mUIRatioType = savedState.getString(RATIO_TYPE_KEY, SQUARE_RATIO_TYPE);
        if(SQUARE_RATIO_TYPE.equals(mUIRatioType)) {
            mRatioType = SQUARE_RATIO_TYPE;
        } else if (WIDE_RATIO_TYPE.equals(mUIRatioType)) {
            mRatioType = WIDE_RATIO_TYPE;
        } else if (TALL_RATIO_TYPE.equals(mUIRatioType)) {
            mRatioType = TALL_RATIO_TYPE;
        }
        // Goes through setCurrentColorIndex so the background color or pattern is applied
        // immediately, not only stored.
        setCurrentColorIndex(savedState.getInt(CURRENT_COLORID_KEY, 0));
        mCornerProgress = savedState.getInt(CURRENT_CORNER_KEY, mCornerProgress);
        // Same formula as the corner slider, so a saved progress of 20 restores a radius of 15.
        mCornerRadius = (int) (mCornerProgress * 0.75);
        mGridProgress = savedState.getInt(CURRENT_GRID_KEY, mGridProgress);
        final boolean cornerVisible = savedState.getBoolean(CORNER_VISIBL_KEY, false);
        // The color panel is reopened by simulating a corner-button click, posted 50 ms later
        // instead of called directly so it runs after the current restore pass.
        if (cornerVisible) {
            // Reopen the corner panel after a short delay
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onClick(findViewById(R.id.cornerButton));
                }
            }, 50);
        }
        // Restored so getReAddFloatingViewScale can compare the old container with the new one
        // after a rotation.
        mPrevContainerWidth = savedState.getInt(PREV_CONTAINER_WIDTH_KEY, 0);
        mPrevContainerHeight = savedState.getInt(PREV_CONTAINER_HEIGHT_KEY, 0);
    }

    // Get the container layout for templates or colors
    @Override
    protected TemplatesContainerLayout getTemplatesContainerLayout(int type) {
        // Type 2 is the color row; every other type is a template row. An existing layout is
        // refreshed and reused when needToNew reports the same count and type; otherwise a new one
        // is built with the photo count for templates or 0 for colors.
        if (type != 2) {
            if (mTemplatesContainerLayout != null && !mTemplatesContainerLayout
                    .needToNew(mTotalTemplateCount, type)) {
                mTemplatesContainerLayout.updateImages();
                return mTemplatesContainerLayout;
            } else {
                return new GridTemplatesContainerLayout(this,
                        mTotalTemplateCount, type, mReturnIds.length, this);
            }
        } else {
            if (mColorsContainerLayout != null && !mColorsContainerLayout
                    .needToNew(mTotalColorCount, type)) {
                mColorsContainerLayout.updateImages();
                return mColorsContainerLayout;
            } else {
                return new GridTemplatesContainerLayout(this,
                        mTotalColorCount, 2, 0, this);
            }
        }
    }

    @Override
    protected int getMaxPhotoLimit() {
        return MAX_PHOTO_LIMIT;
    }

    /////////////////// Activity life cycle methods ////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Index 1 matches INITIAL_ID, the template setViews uses by default.
        setCurrentSelectTemplateIndex(1);

        // A non-null bundle means the activity is being recreated, for example after rotation, so
        // views are rebuilt from saved state rather than initialized fresh.
        if (savedInstanceState != null) {
            //not first time setviews, this is for screen orientation changed
            mFirstTimeSetViews = false;
            // Clear background until the views are set up again
            getImageBackgroundLayout().setBackgroundResource(0);
            // Read again here because onCreate runs before views are set; a remainder of 0 means
            // the free layout, whose strip entry is index 0.
            mCurrentTemplateId = savedInstanceState.getInt("template_id");
            if (mCurrentTemplateId % 100 == 0) {
                // Free layout
                setCurrentSelectTemplateIndex(0);
            }
        } else if (mIsReEditing) {
            mFirstTimeSetViews = false;
        } else {
            // Default template for the number of selected photos
            mCurrentTemplateId = (mReturnIds.length * 100) + INITIAL_ID;
            // New sessions start on the default template for the photo count and the first
            // background color.
            setCurrentColorIndex(0);
        }

        // Create related array to get ordering of imageviews
        mImageOrder = new int[mOriginalReturnIds.size()];

        // These identity comparisons rely on mRatioType holding a constant; the matching ratio
        // button shows its icon and the base ratio is set. The order array was just sized to the
        // original photo list.
        if (mRatioType == SQUARE_RATIO_TYPE)
            setButtonState(true, false, false);
        else if (mRatioType == WIDE_RATIO_TYPE)
            setButtonState(false, true, false);
        else if (mRatioType == TALL_RATIO_TYPE)
            setButtonState(false, false, true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Views are built here and not in onCreate because setViews and the tasks read the width
        // and height of grid_bound_layout, which are zero until the window has been laid out.
        Log.d("zxc", "onWindowFocusChanged");
        if (mFirstTimeVisible && hasFocus &&
                mReturnIds != null && mReturnIds.length != 0) {
            setViews(mReturnIds, mCurrentTemplateId, mCornerRadius,
                    mFirstTimeSetViews, mCurrentMode);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void handleMessage(Message msg) {
        // The base handler runs first so its own message codes keep working; only the invalidate
        // code is added here.
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_WHAT_INVALIDATE:
                findViewById(R.id.main_collage_layout).invalidate();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports a screen view to the analytics tracker under the activity's class name each time
        // it starts.
        AsusTracker.sendView(getApplicationContext(), getLocalClassName());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Create view once the images are selected
    @Override
    protected void init() {
        super.init();
        // Kept for later inflation of CollageImageView instances on the UI thread.
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Button corner_button = (Button) findViewById(R.id.cornerButton);
        corner_button.setOnClickListener(this);
        mCornerLayout = (LinearLayout) findViewById(R.id.corner_layout);
        mBackgroundColorLayout = (LinearLayout) findViewById(R.id.backgroundcolor_layout);
        mCornerSeekBarLayout = (RelativeLayout) findViewById(R.id.seekBar_layout);
        mCornerSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mCornerSeekBar.setOnSeekBarChangeListener(this);
        mColorHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.color_horizontal_scrollview);
        mGridSeekBar = (SeekBar) findViewById(R.id.seekBar_grid);
        mGridSeekBar.setOnSeekBarChangeListener(this);
        mSeekBarGridLayout = (RelativeLayout) findViewById(R.id.seekBar_layout_grid);
        Button ratio_button = (Button) findViewById(R.id.square_ratio_button);
        ratio_button.setOnClickListener(this);
        // Sum of plain colors and patterns, matching the index ranges of setCurrentColorIndex.
        mTotalColorCount = mColorArray.length + mPatternArray.length;
        // The main layout and both bottom panels get touch handlers; controlListener comes from
        // the base class.
        findViewById(R.id.main_collage_layout).setOnTouchListener(new ViewController(this, true));
        findViewById(R.id.templateLayout).setOnTouchListener(controlListener);
        findViewById(R.id.backgroundcolorLayout).setOnTouchListener(controlListener);
    }

    @Override
    protected void reLoad() {
        super.reLoad();

        //this is for re-click button state
        mFirstTimeSetViews = true;
        // Returns to the same defaults a new session gets in onCreate, with mFirstTimeSetViews
        // true so the next build initializes views.
        mCurrentTemplateId = (mReturnIds.length * 100) + INITIAL_ID;
        setCurrentColorIndex(0);
        mRatioType = SQUARE_RATIO_TYPE;
        setButtonState(true, false, false);
        setCurrentSelectTemplateIndex(1);
        // Emptying the scroll view makes the next corner-button click rebuild the color strip.
        mColorHorizontalScrollView.removeAllViews();
        // Mirror the field initializers, so a reload behaves like a fresh start.
        mCornerProgress = 20;
        mGridProgress = 25;
        mBackgroundShadowLayout.setBackgroundResource(0);
        mImageOrder = new int[mOriginalReturnIds.size()];
    }

    // Free resources and recycle bitmaps
    @Override
    protected void clearData() {
        super.clearData();
        mCurrentSelectColorIndex = 0;
        // Cancels every setup task still present in the static array; cancel(true) interrupts the
        // worker, and a cancelled task skips onPostExecute.
        if (mSetupViewsTasks != null) {
            for (SetupViewsTask setupViewsTask : mSetupViewsTasks) {
                if (setupViewsTask != null) {
                    setupViewsTask.cancel(true);
                }
            }
        }
        PopMenu.dismissPopWindow();
        // Only the grid container is cleared here; its children are rebuilt by the next setViews.
        getBlockContainer().removeAllViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("template_id", mCurrentTemplateId);
        outState.putString(RATIO_TYPE_KEY, mRatioType);
        outState.putInt(CURRENT_COLORID_KEY,getCurrentColorIndex());
        outState.putInt(CURRENT_CORNER_KEY, mCornerProgress);
        outState.putInt(CURRENT_GRID_KEY, mGridProgress);
        // The corner button's selected state is saved, and restoreSavedInstanceState reopens the
        // panel by simulating a click when it was set.
        outState.putBoolean(CORNER_VISIBL_KEY, findViewById(R.id.cornerButton)
                .isSelected());
        outState.putInt(PREV_CONTAINER_WIDTH_KEY, mPrevContainerWidth);
        outState.putInt(PREV_CONTAINER_HEIGHT_KEY, mPrevContainerHeight);
        // Free-mode stacking order, read back by the free branch of SetupViewsTask on recreation.
        outState.putIntArray(PREV_ORDERLIST_KEY,mImageOrder);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch(view.getId()) {
            // Toggles the background color panel: when the corner button is already selected
            // everything is hidden, otherwise the corner button is selected and only the color row
            // shown.
            case R.id.cornerButton:
                PopMenu.dismissPopWindow();
                if (view.isSelected()) {
                    setSelectButton(false, false, false, false, false);
                    setLayoutState(View.GONE, View.GONE, View.GONE, View.GONE);
                } else {
                    setSelectButton(false, true, false, false, false);
                    setLayoutState(View.GONE, View.VISIBLE, View.GONE, View.GONE);
                }
                // Marks the color row as current so setCurrentColorIndex refreshes its highlight.
                mCurrentPagerState = 2;
                // The color strip is created on first use only; reLoad empties the scroll view to
                // force a rebuild.
                if (mColorHorizontalScrollView.getChildCount() == 0) {
                    mColorsContainerLayout =
                            (TemplatesContainerLayout) getTemplatesContainerLayout(2);
                    mColorHorizontalScrollView.addView(mColorsContainerLayout);
                    setCurrentScrollPosition(mColorsContainerLayout);
                }
                break;
            case R.id.square_ratio_button:
                // Ignored while any setup task is running or an image is being long-click dragged,
                // so a rebuild never starts mid-build or mid-drag.
                if(isAsyncTaskRunning() || CollageImageView.isLongClick)
                    break;

                AsusTracker.sendEvents(getApplicationContext(),
                        "Function Select", "Action Select", "Ratio Function", null);
                // Handle UI and internal variable
                if (mRatioType == SQUARE_RATIO_TYPE) {
                    // Cycles square → wide → tall → square, updating the button icon through
                    // setButtonState.
                    mRatioType = WIDE_RATIO_TYPE;
                    setButtonState(false, true, false);
                } else if (mRatioType == WIDE_RATIO_TYPE) {
                    mRatioType = TALL_RATIO_TYPE;
                    setButtonState(false, false, true);
                } else if (mRatioType == TALL_RATIO_TYPE) {
                    mRatioType = SQUARE_RATIO_TYPE;
                    setButtonState(true, false, false);
                }
                // A ratio change needs a new template parse and new block sizes, so all views are
                // rebuilt with firstSetViews true.
                setViews(mReturnIds, mCurrentTemplateId, mCornerRadius, true, mCurrentMode);
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only user drags are handled here; programmatic setProgress calls in onPostExecute do not
        // reach setIndicator this way, which is why the corner value is reapplied there directly.
        if (fromUser) {
            AsusTracker.sendEvents(getApplicationContext(),
                    "Progress Change", "Action Select",
                    seekBar == mCornerSeekBar ? "Corner Function" : "Grid Function",
                    null);
            setIndicator(seekBar, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Returns the pixel size of one template unit and writes the gap thickness into thicknesses[0]
     * (x) and thicknesses[1] (y); the caller passes an array of at least two. mBlockList must hold
     * at least one block.
     */
    private float getInnerGridThickness(int containerWidth, int containerHeight,
                                        int[] thicknesses) {
        // Set grid thickness
        float ratio = getGridThicknessRatioFromProgress(mGridProgress);
        // Every block carries the template's overall width and height in positions 0 and 1, so
        // block 0 is enough.
        float widthXCount = mBlockList.get(0).getBlockPosition()[0];
        float heightYCount = mBlockList.get(0).getBlockPosition()[1];
        // A gap of ratio is reserved on each side, and the axis that yields the smaller unit
        // decides. For 1000×1000, progress 25 and a square template of 100×100: both cases give
        // 1000 * 0.975 / 100 = 9.75.
        float widthMatchCase = containerWidth * (1 - 2 * ratio) / widthXCount;
        float heightMatchCase = containerHeight * (1 - 2 * ratio) / heightYCount;
        float unit = Math.min(widthMatchCase, heightMatchCase);
        int xThickness = 0;
        int yThickness = 0;
        // Ties go to the width branch. Continuing the example, x = round(1000 * 0.0125 / 2) = 6.
        if (unit == widthMatchCase) {
            // Match most left/most right sides of the container
            xThickness = Math.round((containerWidth * ratio) / 2);
            // The other axis follows the aspect: for the wide ratio y = round(6 * 0.75) =
            // round(4.5) = 5, for the tall ratio y = round(6 * 1.333) = 8.
            if (mRatioType.matches(WIDE_RATIO_TYPE)) {
                // 4:3 case
                yThickness = Math.round(xThickness * 0.75f);
            } else if (mRatioType.matches(TALL_RATIO_TYPE)) {
                // 3:4 case
                yThickness = Math.round(xThickness * 1.333f);
            } else {
                yThickness = xThickness;
            }
        } else {
            // Match most top/most bottom sides of the container
            yThickness = Math.round((containerHeight * ratio) / 2);
            // Mirror of the width branch when height limits the unit, with the aspect factors
            // swapped.
            if (mRatioType.matches(WIDE_RATIO_TYPE)) {
                // 4:3 case
                xThickness = Math.round(yThickness * 1.333f);
            } else if (mRatioType.matches(TALL_RATIO_TYPE)) {
                // 3:4 case
                xThickness = Math.round(yThickness * 0.75f);
            } else {
                xThickness = yThickness;
            }
        }
        thicknesses[0] = xThickness;
        thicknesses[1] = yThickness;
        return unit;
    }

    /**
     * Maps slider progress to a fraction of the container; 25 gives 0.0125 and 100 gives 0.05.
     */
    private float getGridThicknessRatioFromProgress(int progress) {
        return progress / 2000f;
    }

    private void setIndicator(SeekBar seekBar, int progress) {
        if (seekBar == mGridSeekBar) {
            // The previous progress is kept so the old unit can be recomputed and only the
            // difference applied to each block.
            int prevProgress = mGridProgress;
            mGridProgress = progress;
            // Skipped with no photos, which also keeps mBlockList.get(0) from being read on an
            // empty template.
            if (mReturnIds.length > 0) {
                int paddingSize = BACKGROUND_PADDING_SIZE;
                // The background padding is removed on both sides, matching the sizes used in
                // setViews and SetupViewsTask.
                int toPlusSize = paddingSize *2;
                View groupViews = findViewById(R.id.grid_bound_layout);
                int newInnerThicknesses[] = new int[2];
                // unit is new
                float unit = getInnerGridThickness(groupViews.getWidth() - toPlusSize,
                        groupViews.getHeight() - toPlusSize, newInnerThicknesses);
                // Old unit uses the same formula as getInnerGridThickness with the previous ratio;
                // going from progress 25 to 50 on a 1000 px square moves the unit from 9.75 to
                // 9.5.
                CollageBlockInfo defaultBlock = mBlockList.get(0);
                float[] defaultBlockPos = defaultBlock.getBlockPosition();
                // (unit * border) / pos
                float oldUnit = Math.min(
                        (((groupViews.getWidth() - toPlusSize) *
                                (float)(1 - getGridThicknessRatioFromProgress(prevProgress)*2)) /
                                defaultBlockPos[0]),
                        (((groupViews.getHeight() - toPlusSize) *
                                (float)(1 - getGridThicknessRatioFromProgress(prevProgress)*2)) /
                                defaultBlockPos[1]));
                // Positions 6–9 are each block's x, y, width and height in template units; origins
                // use floor and sizes ceil so a block never ends short of where its neighbour
                // starts.
                for (int i = 0; i < mReturnIds.length; ++i) {
                    CollageBlockInfo blockInfo = mBlockList.get(i);
                    float[] pos = blockInfo.getBlockPosition();
                    // pos * new unit
                    int xx = (int) Math.floor(pos[6] * unit);
                    // Layout params are shifted by new minus old, so any offset already present in
                    // the params is preserved. A width of 50 units goes from ceil(487.5) = 488 to
                    // 475, shrinking by 13.
                    int yy = (int) Math.floor(pos[7] * unit);
                    int ww = (int) Math.ceil(pos[8] * unit);
                    int hh = (int) Math.ceil(pos[9] * unit);
                    // Views still being built by a setup task are null or unattached and are
                    // skipped.
                    if (mImageViews[i] != null) {
                        View layout = (View)mImageViews[i].getParent();
                        if (layout != null) {
                            FrameLayout.LayoutParams layoutParams =
                                    (FrameLayout.LayoutParams) layout.getLayoutParams();
                            // layoutparams change = new - old
                            layoutParams.width += ww - (int) Math.ceil(pos[8] * oldUnit);
                            // After resizing, the image path and padding are recomputed with
                            // backup true so the image's matrix is told how much it shrank or
                            // grew.
                            layoutParams.height += hh - (int) Math.ceil(pos[9] * oldUnit);
                            layoutParams.leftMargin += xx - (int) Math.floor(pos[6] * oldUnit);
                            layoutParams.topMargin += yy - (int) Math.floor(pos[7] * oldUnit);

                            // Rearrange image view path
                            transformImageViewPathForGap(newInnerThicknesses[0],
                                    newInnerThicknesses[1], mImageViews[i], layoutParams.width,
                                    layoutParams.height, blockInfo.getBlockShape(), unit, true,
                                    blockInfo.mIsLeftStraight,
                                    blockInfo.mIsRightStraight,
                                    blockInfo.mIsTopStraight,
                                    blockInfo.mIsBottomStraight);
                            // Keeps the size lists in step with the resized blocks for later
                            // readers.
                            mWidthList[i] = layoutParams.width;
                            mHeightList[i] = layoutParams.height;
                            layout.invalidate();
                        }
                    }
                }
                FrameLayout blockContainer = getBlockContainer();
                // Outer padding is twice the inner thickness, the same value onPostExecute applies
                // after a rebuild.
                blockContainer.setPadding(newInnerThicknesses[0]*2,
                        newInnerThicknesses[1]*2,
                        newInnerThicknesses[0]*2,
                        newInnerThicknesses[1]*2);
                blockContainer.invalidate();
            }
        } else if (seekBar == mCornerSeekBar) {
            // Radius is progress * 0.75 truncated, for example 41 gives 30; the values are stored
            // so saves and rebuilds reuse them.
            int cornerRadius = (int) (progress * 0.75);
            mCornerProgress = progress;
            mCornerRadius = cornerRadius;
            // Every existing image view takes the new radius at once; views still being built get
            // mCornerRadius from setViews.
            for (int i = 0; i < mReturnIds.length; ++i) {
                if (mImageViews[i] != null)
                    mImageViews[i].setCornerRadius(cornerRadius);
            }
        }
    }

    // For upper layer
    @Override
    protected void setSelectButton(boolean isTemplateSelect,
                                   boolean isTextSelect,
                                   boolean isStickerSelect) {
        // The three-flag form from the base always clears the corner and free selections.
        setSelectButton(isTemplateSelect, false, isTextSelect, isStickerSelect, false);
    }

    // For upper layer
    protected void setSelectButton(boolean isTemplateSelect, boolean isCornerSelect,
                                   boolean isTextSelect, boolean isStickerSelect,
                                   boolean isFreeSelect) {
        // The base handles its three buttons; this class adds the corner button's selected state,
        // which onSaveInstanceState later saves.
        super.setSelectButton(isTemplateSelect, isTextSelect, isStickerSelect);
        Button cornerButton = (Button) findViewById(R.id.cornerButton);
        cornerButton.setSelected(isCornerSelect);
    }

    // Layout implementation for upper layer buttons
    @Override
    protected void saveLayoutState() {
        super.saveLayoutState();
        // Captures the color row's visibility next to what the base saves.
        mColorLayoutVisibility = mBackgroundColorLayout.getVisibility();
    }

    @Override
    protected void restoreLayoutState() {
        super.restoreLayoutState();
        // The template row uses the visibility the base saved in mViewPagerVisibility.
        mTemplateLayout.setVisibility(mViewPagerVisibility);
        mBackgroundColorLayout.setVisibility(mColorLayoutVisibility);
    }

    @Override
    protected void setLayoutState(int viewPagerVisibility,
                                  int textLayoutVisibility, int stickerLayoutVisibility) {
        // The base's three-value form always hides the color row.
        setLayoutState(viewPagerVisibility, View.GONE, textLayoutVisibility, stickerLayoutVisibility);
    }

    protected void setLayoutState(int viewPagerVisibility,
                                  int colorLayoutVisibility,
                                  int textLayoutVisibility, int stickerLayoutVisibility) {
        // The base applies its three visibilities first, then the template row and color row are
        // set here.
        super.setLayoutState(viewPagerVisibility, textLayoutVisibility, stickerLayoutVisibility);
        mTemplateLayout.setVisibility(viewPagerVisibility);
        mBackgroundColorLayout.setVisibility(colorLayoutVisibility);
    }

    /**
     * The first true flag wins; the button icon and the base ratio setter change, but mRatioType
     * itself is set by the callers.
     */
    private void setButtonState(boolean PortionState11, boolean PortionState43,
                                boolean PortionState34) {
        // Change ratio button state
        if (PortionState11) {
            Button button = (Button) findViewById(R.id.square_ratio_button);
            button.setBackgroundResource(R.drawable.asus_collage_portion_11);
            setRatioType(SQUARE_RATIO_TYPE);
        } else if (PortionState43) {
            Button button = (Button) findViewById(R.id.square_ratio_button);
            button.setBackgroundResource(R.drawable.asus_collage_portion_43);
            setRatioType(WIDE_RATIO_TYPE);
        } else if (PortionState34) {
            Button button = (Button) findViewById(R.id.square_ratio_button);
            button.setBackgroundResource(R.drawable.asus_collage_portion_34);
            setRatioType(TALL_RATIO_TYPE);
        }
    }

    // Function implementation in activity to set number of templates
    @Override
    public int getCurrentTemplateCount() {
        Resources res = getResources();
        int numberOfImages = mReturnIds.length;
        // The photo count is the index, since entry 0 holds the color drawables; three photos read
        // ic_template_drawable_300. The TypedArray is recycled once its length is read.
        int typedArrayIndex = numberOfImages;
        int typedArrayList[] = {R.array.ic_color_drawable,
                R.array.ic_template_drawable_100,
                R.array.ic_template_drawable_200,
                R.array.ic_template_drawable_300,
                R.array.ic_template_drawable_400,
                R.array.ic_template_drawable_500,
                R.array.ic_template_drawable_600,
                R.array.ic_template_drawable_700};
        TypedArray mResourceIdArray;
        mResourceIdArray = res.obtainTypedArray(typedArrayList[typedArrayIndex]);
        int numberOfTemplates = mResourceIdArray.length();
        mResourceIdArray.recycle();
        return numberOfTemplates;
    }

    // Add imageviews into framelayout
    private void setViews(String [] returnIds, int currentTemplateID,
                          int corner_radius, boolean firstSetViews, int type) {
        // Template id used for parsing; it differs from currentTemplateID only for free layouts.
        int index = 0;
        // Sanity check
        if (mSetupViewsTasks != null) {
            // Unfinished tasks from a previous build are cancelled before the array is replaced; a
            // cancelled AsyncTask skips onPostExecute, so it cannot attach views into the new
            // build.
            for (SetupViewsTask setupViewsTask : mSetupViewsTasks) {
                if (setupViewsTask != null &&
                        setupViewsTask.getStatus() != AsyncTask.Status.FINISHED) {
                    setupViewsTask.cancel(true);
                }
            }
            mSetupViewsTasks = null;
        }
        //remove reflection view for second reeditfinish
        temporaryRemoveFloatingView(getFloatingViewInfoList(), getFloatingViewRootLayout());

        final int numberOfImages = returnIds.length;
        // One task per photo. onPostExecute nulls its own slot, and a task that finds every slot
        // null knows it finished last.
        mSetupViewsTasks = new SetupViewsTask[numberOfImages];
        // Reset array size
        CollageImageView[] oldImageViews = mImageViews;
        // The old views are kept so each new task can take over their drawables and free-mode
        // placement.
        mImageViews = new CollageImageView[numberOfImages];
        // Only grid mode resets the size lists and parses a template.
        if (type == GRID_MODE) {
            mWidthList = new int[numberOfImages];
            mHeightList = new int[numberOfImages];
            // 0 means no template chosen, so three photos fall back to 301.
            if (currentTemplateID == 0) {
                // If template id is not assigned by the user
                currentTemplateID = (numberOfImages * 100) + INITIAL_ID;
            }
            mCurrentTemplateId = currentTemplateID;
            index = currentTemplateID;
            // A free layout has no template file of its own, so the count's first template
            // supplies the overall size: free id 300 parses template 301.
            if (currentTemplateID % 100 == 0) {
                // Free layout uses the first template of the image count for block info
                index = (numberOfImages * 100) + INITIAL_ID;
            }
            // A new loader per build, since its block list accumulates across parses.
            TemplateLoader templateloader = new TemplateLoader(mRatioType);
            mBlockList = templateloader.parseTemplateFile(index, this);
        }
        if (oldImageViews == null) {
            // First build: no old drawables to reuse.
            for (int i = 0; i < numberOfImages; ++i) {
                mSetupViewsTasks[i] = new SetupViewsTask(returnIds[i], i, corner_radius,
                        firstSetViews, null, null);
                // Tasks run in parallel, which is why free-mode bookkeeping in doInBackground uses
                // a lock.
                AsyncTaskUtil.executeInParallel(mSetupViewsTasks[i], new Void[0]);
            }
        } else {
            // Template/ratio changing
            PopMenu.dismissPopWindow();
            for (int i = 0; i < numberOfImages; ++i) {
                FaceDetectedBitmapDrawable oldDrawable = null;
                CollageImageView oldCImage = null;
                // The drawable is detached from the old view while the task reuses or recycles its
                // bitmap, so the old view stops drawing it.
                if (oldImageViews[i] != null) {
                    oldDrawable = oldImageViews[i].getDrawable();
                    oldCImage = oldImageViews[i];
                    oldImageViews[i].setImageDrawable(null);
                }
                mSetupViewsTasks[i] = new SetupViewsTask(returnIds[i], i, corner_radius,
                        firstSetViews, oldDrawable, oldCImage);
                AsyncTaskUtil.executeInParallel(mSetupViewsTasks[i], new Void[0]);
            }
        }
        //for watermark
        int paddingSize = BACKGROUND_PADDING_SIZE, toPlusSize = paddingSize *2;
        // The watermark is sized from the same unit as the blocks, using the 12 px background
        // padding on each side.
        CollageBlockInfo defaultBlock = mBlockList.get(0);
        float[] defaultBlockPos = defaultBlock.getBlockPosition();
        float blockPositionXCount = defaultBlockPos[0];
        float blockPositionYCount = defaultBlockPos[1];
        View groupViews = findViewById(R.id.grid_bound_layout);
        float ratio = getGridThicknessRatioFromProgress(mGridProgress);
        float widthMatchCase = (float)((groupViews.getWidth()-toPlusSize) *
                (1 - 2 * ratio)) /blockPositionXCount;
        float heightMatchCase = (float)((groupViews.getHeight()-toPlusSize) *
                (1 - 2 * ratio)) /blockPositionYCount;
        float unit = Math.min(widthMatchCase, heightMatchCase);
        int containerWidth = (int)(blockPositionXCount * unit);
        int containerHeight = (int)(blockPositionYCount * unit);
        // Height is a share of the collage height by ratio: wide /10, square /13, tall /16.
        int lockViewHeight;
        if (mRatioType.matches(WIDE_RATIO_TYPE)) {
            lockViewHeight = containerHeight / 10;
        } else if (mRatioType.matches(SQUARE_RATIO_TYPE)) {
            lockViewHeight = containerHeight / 13;
        } else {
            lockViewHeight = containerHeight / 16;
        }
        // Width is 4.14 times the height. For a 975 px square collage: height 75, width 310, left
        // 487 - 155 = 332, top 487 - 37 = 450.
        int lockViewWidth = (int) (lockViewHeight * 4.14f);
        int originalMarginLeft = containerWidth/2;
        originalMarginLeft -= (lockViewWidth/2);
        int originalMarginTop = containerHeight/2;
        originalMarginTop -= (lockViewHeight/2);
        // Created or reused, then hidden; onPostExecute shows it once every view is attached.
        FloatingView locksymbolView = addWatermarkFloatingView(lockViewWidth,
                lockViewHeight,
                originalMarginLeft,
                originalMarginTop);

        //hide
        locksymbolView.setVisibility(View.GONE);
    }

    // Apply the clicked template or color
    @Override
    protected void setClickedTemplate(int type, int group) {
        if (type != 2) {
            // A template tap sends only the index, which is combined with the photo count: group 2
            // with three photos becomes 302.
            group = mReturnIds.length * 100 + group;
            mCurrentMode = GRID_MODE;
            setViews(mReturnIds, group, mCornerRadius, true, mCurrentMode);
            // Reapplies the stored corner progress to the slider after the rebuild starts.
            mCornerSeekBar.setProgress(mCornerProgress);
        } else {
            // Color type
            setCurrentColorIndex(group);
        }
    }

    // Whether any view setup task is still running
    public static boolean isAsyncTaskRunning() {
        // Only RUNNING tasks count; a task still PENDING or already finished does not block ratio
        // changes.
        if (mSetupViewsTasks != null) {
            for (SetupViewsTask setupViewsTask : mSetupViewsTasks) {
                if (setupViewsTask != null &&
                        setupViewsTask.getStatus() == AsyncTask.Status.RUNNING) {
                    return true;
                }
            }
        }
        return false;
    }

    // innerGridThicknessLR : padding size from LEFT/RIGHT
    // innerGridThicknessTB : padding size from TOP/BOTTOM
    // viewGroup's size is difficult to get, so use padding instead.
    private void transformImageViewPathForGap(int innerGridThicknessLR,
                                              int innerGridThicknessTB, CollageImageView image,
                                              int width, int height, Path path,
                                              float scale, boolean backup,
                                              boolean mIsLeftStraight,
                                              boolean mIsRightStraight,
                                              boolean mIsTopStraight,
                                              boolean mIsBottomStraight) {
        // Shrinks an image inside its block by the gap thickness and scales the block's shape path
        // to match. The old layout size is read before it is changed, for the restore ratio at the
        // end.
        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        int oldWidth = layoutParams.width;
        int oldHeight = layoutParams.height;
        CollageImageLayout imageLayout =  (CollageImageLayout) image.getParent();
        int paddingLeft = innerGridThicknessLR;
        int paddingRight = innerGridThicknessLR;
        int paddingTop = innerGridThicknessTB;
        int paddingBottom = innerGridThicknessTB;
        int argvWidth;
        int argvHeight;
        // Template 410 has its own padding rule; all other templates use per-edge padding.
        if (mCurrentTemplateId != 410)
        {
            // Non-straight edges get 1.5 times the gap: with thickness 6 a curved left edge uses
            // 9, so a 488 px block with both sides curved is 488 - 18 = 470 px wide.
            if (!mIsLeftStraight)
                paddingLeft = Math.round(paddingLeft * 1.5f);
            if (!mIsRightStraight)
                paddingRight = Math.round(paddingRight * 1.5f);
            if (!mIsTopStraight)
                paddingTop = Math.round(paddingTop * 1.5f);
            if (!mIsBottomStraight)
                paddingBottom = Math.round(paddingBottom * 1.5f);
            layoutParams.width = width - paddingLeft - paddingRight;
            layoutParams.height = height - paddingTop - paddingBottom;
            if (path != null) {
                Matrix matrix = new Matrix();
                // The path is in template units; scaling by unit converts it to pixels and the
                // size ratio shrinks it to the inner image size.
                matrix.setScale(layoutParams.width / (float)width*scale,
                        layoutParams.height / (float)height*scale);
                // Path.transform changes the Path passed in, a copy that getBlockShape made, so
                // each call starts from the template shape.
                path.transform(matrix);
                image.setPath(path);
            }
            // The padding is set on the enclosing CollageImageLayout when there is one; otherwise
            // only the image is redrawn.
            if (imageLayout != null) {
                imageLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                imageLayout.invalidate();
            } else
                image.invalidate();
        }
        else
        {
            // For template 410 the long axis loses four thicknesses and the short axis two: a wide
            // block becomes width - 4 * LR by height - 2 * TB.
            argvWidth = (width > height) ? (width - (innerGridThicknessLR * 4)) : width - innerGridThicknessLR-innerGridThicknessLR;
            argvHeight = (width > height) ? (height - (innerGridThicknessTB) - (innerGridThicknessTB)) : height - (innerGridThicknessTB * 4);
            layoutParams.width = argvWidth;
            layoutParams.height = argvHeight;
            if (path != null) {
                Matrix matrix = new Matrix();
                matrix.setScale(layoutParams.width / (float)width*scale,
                        layoutParams.height / (float)height*scale);
                path.transform(matrix);
                image.setPath(path);
            }
            if (imageLayout != null) {
            	// Padding doubles on the long axis to match the four thicknesses removed there.
            	if(width > height)
            		imageLayout.setPadding(innerGridThicknessLR *2, innerGridThicknessTB, innerGridThicknessLR *2, innerGridThicknessTB);
            	else
            		imageLayout.setPadding(innerGridThicknessLR, innerGridThicknessTB*2, innerGridThicknessLR,innerGridThicknessTB*2);
            	imageLayout.invalidate();
            } else
                image.invalidate();
        }
        if (backup) {
            // Only the slider path passes backup true; the image receives new size / old size per
            // axis to adjust its content.
            image.setRestoreMatrixFlag((float)layoutParams.width / oldWidth,
                    (float)layoutParams.height / oldHeight);
        }
    }

    @Override
    public void reEdit(Intent intent) {
        int intentId = intent.getIntExtra("REEDIT", 0);
        SharedPreferences pref = getSharedPreferences("SHARE_PREF",
                Context.MODE_PRIVATE);

        // Every key carries the REEDIT id as a suffix. intern() makes the stored string identical
        // to the constants, which the == comparisons need.
        mRatioType = pref.getString("ratio_type" + intentId,
                SQUARE_RATIO_TYPE).intern();
        setCurrentColorIndex(pref.getInt("color_id" + intentId, 0));
        mCornerProgress = pref.getInt("corner" + intentId, 0);
        mGridProgress = pref.getInt("grid" + intentId, 0);
        setCurrentSelectTemplateIndex(
                pref.getInt("TEMPLATE_INDEX" + intentId, 0));
        mReturnIds = new String[pref.getInt("MaxLimit" + intentId, 0)];
        // Rebuilds the id from the saved strip index: index 0 with three photos gives 301.
        mCurrentTemplateId = getCurrentSelectTemplateIndex() + 1 + (mReturnIds.length * 100);
        // Set returnIds
        for (int i = 0; i < mReturnIds.length; ++i) {
            // One image id per slot, under "returnid" + id + "_" + slot.
            mReturnIds[i] = pref.getString("returnid" + intentId + "_" + i, null);
        }
    }

    @Override
    public void saveForReEdit(SharedPreferences pref, int saveTotalCount) {
        SharedPreferences.Editor editor = pref.edit();
        // Keys are suffixed with saveTotalCount, which reEdit later reads back through the REEDIT
        // extra.
        editor.putString("ratio_type" + saveTotalCount, mRatioType);
        editor.putInt("color_id" + saveTotalCount, getCurrentColorIndex());
        editor.putInt("corner" + saveTotalCount, mCornerProgress);
        editor.putInt("grid" + saveTotalCount, mGridProgress);
        // The photo count is taken from the view array, and each view writes its own settings
        // under the same suffix and its index.
        editor.putInt("MaxLimit" + saveTotalCount, mImageViews.length);
        for (int i = 0, n = mImageViews.length; i < n; ++i) {
            mImageViews[i].saveForReEdit(pref, saveTotalCount, i);
        }
        editor.putInt("STYLE" + saveTotalCount, 0);
        // apply() writes asynchronously.
        editor.apply();
    }

    // Set current scroll position for pager
    @Override
    public void setCurrentScrollPosition(final TemplatesContainerLayout layout) {
        // Only the color strip is handled here; other strips go to the base.
        if (layout == mColorsContainerLayout) {
            final int halfTemplateWidth = getResources().
                    getDimensionPixelSize(R.dimen.collage_photo_selected_item_icon_width) / 2;
            // Scroll after the layout has been positioned
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sDisplayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getRealMetrics(sDisplayMetrics);
                    int childPostion = layout.getChildPositionX();
                    // Centres the selected color on screen: a child at x 900, a 1080 px display
                    // and a half-icon of 60 give 900 - 540 + 60 = 420.
                    int childFinalPostion = childPostion - (sDisplayMetrics.widthPixels / 2);
                    try {
                        childFinalPostion = childFinalPostion + halfTemplateWidth;
                        if (mColorHorizontalScrollView.getScrollX() != childFinalPostion)
                            mColorHorizontalScrollView.scrollTo(childFinalPostion, 0);
                    } catch (Exception e) {
                        // Ignore scrolling failures
                        return;
                    }
                }
            }, 50);
        } else {
            super.setCurrentScrollPosition(layout);
        }
    }

    @Override
    public void onClickTemplate(int type, int group, int id) {
        // Type 2 is the color row, and types 3, 4 and 5 go straight to the base. Any other type is
        // a template tap: the grid container is shown, the template button selected and the id
        // recorded before the base applies it.
        if (type == 2) {
            mCurrentPagerState = type;
            setClickedTemplate(type, group);
        } else if (type == 3
                || type == 4
                || type == 5) {
            super.onClickTemplate(type, group, id);
        } else {
            FrameLayout blockContainer = getBlockContainer();
            blockContainer.setVisibility(View.VISIBLE);
            setSelectButton(true, false, false, false, false);
            mCurrentTemplateId = id;
            super.onClickTemplate(type, group, id);
        }
    }

    @Override
    protected boolean checkImageViewsOK() {
        boolean isOK = false;
        // Any unfinished task means views are not ready yet.
        if (mSetupViewsTasks != null) {
            for (SetupViewsTask task : mSetupViewsTasks) {
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    return false;
                }
            }
        }
        // Ready only when the array exists and every slot holds a view; a null array returns
        // false.
        if (mImageViews != null) {
            for (CollageImageView view : mImageViews)
                if (view == null)
                    return false;
            isOK = true;
        }
        return isOK;
    }

    @Override
    protected void onDestroy() {
        // Cancels every pending task and clears the static array so isAsyncTaskRunning reports
        // false afterwards. The loading dialog is closed only when the array existed.
        if (mSetupViewsTasks != null) {
            for (SetupViewsTask mSetupViewsTask : mSetupViewsTasks) {
                if (mSetupViewsTask != null)
                    mSetupViewsTask.cancel(true);
            }
            mSetupViewsTasks = null;
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        Log.d("onDestroy","onDestroy");
        super.onDestroy();
    }

    @Override
    public String getFxName() {
        return null;
    }

    @Override
    public int getCorrespondingSide(int assignedSize) {
        // Square keeps the side; other ratios take three quarters rounded to tens: 1000 gives 750,
        // 1234 gives round(92.55) * 10 = 930.
        return "collage_1_1".equals(mRatioType) ? assignedSize : Math.round(assignedSize * 0.75f / 10) * 10;
    }

    // Get whole collage bitmap by scale
    @Override
    protected Bitmap getScaledDrawingCache(int assignedSize) {
        //////////////////////////////////////////////////////////////////////////////////
        // Create the required temporary views
        //////////////////////////////////////////////////////////////////////////////////
        // Create whole view
        FrameLayout tmpCollageLayout = new FrameLayout(this);
        // Create blocks container
        FrameLayout tmpbackground = new FrameLayout(this);
        // Off-screen copy of the on-screen hierarchy: collage layout, then background, then block
        // container.
        FrameLayout tmpBlockContainer = new FrameLayout(this);
        tmpBlockContainer.setId(com.teltario.collage.R.id.grid_image_block_container);
        int ww;
        int hh;
        // Grid layouts let the container wrap its blocks; free layouts need an explicit size.
        if (mCurrentTemplateId % 100 != 0) {
            tmpbackground.addView(tmpBlockContainer,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
        } else {
            CollageBlockInfo defaultBlock = mBlockList.get(0);
            float[] posInfo = defaultBlock.getBlockPosition();
            float w = posInfo[0];
            float h = posInfo[1];
            // The template's overall width and height pick the shape; integer division comes
            // first, so 1000 gives 750 for a wide collage and 999 gives 1332 for a tall one.
            if (w == h) {
                ww = assignedSize;
                hh = assignedSize;
            } else if (w > h) {
                ww = assignedSize;
                hh = (assignedSize / 4) * 3;
            } else {
                hh = (assignedSize / 3) * 4;
                ww = assignedSize;
            }
            tmpbackground.addView(tmpBlockContainer,
                    ww, hh);
        }
        // Size of the on-screen background layout
        FrameLayout backgroundLayout = getImageBackgroundLayout();
        int ow, oh;
        ow = backgroundLayout.getWidth();
        oh = backgroundLayout.getHeight();
        float scale;
        ViewGroup.LayoutParams layoutParams;
        // The longer on-screen side is mapped to assignedSize, and scale is the factor used for
        // every on-screen value: a 1000 px width exported at 2000 gives 2.0.
        if (ow > oh) {
            // W > H
            scale = ((float) assignedSize / ow);
            hh = getCorrespondingSide(assignedSize);
            layoutParams = new ViewGroup.LayoutParams(assignedSize, hh);
        } else {
            // H >= W
            scale = ((float) assignedSize / oh);
            ww = getCorrespondingSide(assignedSize);
            layoutParams = new ViewGroup.LayoutParams(ww, assignedSize);
        }
        tmpbackground.setLayoutParams(layoutParams);
        tmpCollageLayout.addView(tmpbackground);
        //////////////////////////////////////////////////////////////////////////////////
        // Begin calculating the scaled sizes and positions
        //////////////////////////////////////////////////////////////////////////////////
        int innerThicknesses[] = new int[2];
        int w = layoutParams.width;
        int h = layoutParams.height;
        // The unit is computed on the full export size, without the background padding the screen
        // subtracts.
        float unit = getInnerGridThickness(w, h, innerThicknesses);
        // Padding size calculation
        if (mCurrentTemplateId % 100 != 0) {
            // Same doubled padding as on screen; free layouts use none.
            tmpBlockContainer.setPadding(innerThicknesses[0] * 2,
                    innerThicknesses[1] * 2,
                    innerThicknesses[0] * 2,
                    innerThicknesses[1] *2);
        } else {
            tmpBlockContainer.setPadding(0,0,0,0);
        }
        // Fill image views
        CollageImageView[] images = new CollageImageView[mReturnIds.length];
        for (int i = 0, n = mReturnIds.length; i < n; i++) {
            // Create the target imageview
            CollageImageLayout tmpImageViewLayout = null;
            CollageImageView image = (CollageImageView) mInflater.inflate(
                    R.layout.asus_collage_image_layout, null);
            images[i] = image;

            // The grid branch repeats SetupViewsTask's geometry at the export unit.
            if (mCurrentTemplateId % 100 != 0) {
                // fill in content for grid mode
                CollageBlockInfo blockInfo = mBlockList.get(i);
                float[] pos = blockInfo.getBlockPosition();
                int xx = (int) Math.floor(pos[6] * unit);
                int yy = (int) Math.floor(pos[7] * unit);
                ww = (int) Math.ceil(pos[8] * unit);
                hh = (int) Math.ceil(pos[9] * unit);
                tmpImageViewLayout = new CollageImageLayout(this, null);
                FrameLayout.LayoutParams paramsIn = new FrameLayout.LayoutParams(ww, hh);
                paramsIn.leftMargin = xx;
                paramsIn.topMargin = yy;
                tmpImageViewLayout.setLayoutParams(paramsIn);
                // Calculate inner imageview sizes
                FrameLayout.LayoutParams layoutParamsImage =
                        new FrameLayout.LayoutParams(ww - innerThicknesses[0] -
                                innerThicknesses[0], hh - innerThicknesses[1] -
                                innerThicknesses[1]);
                // Prepare the view and display
                image.setLayoutParams(layoutParamsImage);
                image.measure(View.MeasureSpec.makeMeasureSpec(layoutParamsImage.width,
                        View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
                        layoutParamsImage.height, View.MeasureSpec.EXACTLY));
                // Measured and laid out by hand so the view has its final size before the path and
                // bitmap are applied.
                image.layout(innerThicknesses[0], innerThicknesses[1],
                        innerThicknesses[0] + layoutParamsImage.width,
                        innerThicknesses[1] + layoutParamsImage.height);
                image.setTag(Integer.valueOf(1));
                // Note: Set initial for CollageActivity only!!!
                image.isInitial(true);
                // The corner radius grows with the export scale.
                image.setCornerRadius(Math.round(mCornerRadius * scale));
                String imageId = mReturnIds[i];
                if (imageId != null && imageId.length() > 0) {
                    FaceDetectedBitmapDrawable oldDrawable = null;
                    if (mImageViews[i] != null) {
                        oldDrawable = mImageViews[i].getDrawable();
                    }
                    // Decoded at the export block size, with face info taken from the on-screen
                    // drawable when there is one.
                    Bitmap bm = Utils.decodeSampledBitmapFromResource(this,
                            imageId, ww, hh);
                    image.setImageBitmapWithOldFaceInfo(bm, oldDrawable, false);
                    FaceDetectedBitmapDrawable fdDrawable = image.getDrawable();
                    if (fdDrawable != null) {
                        fdDrawable.setImageId(imageId);
                    }
                }

                tmpImageViewLayout.addView(image);
                // ImageViews transformation, if Path available
                transformImageViewPathForGap(innerThicknesses[0], innerThicknesses[1], image,
                        ww, hh, blockInfo.getBlockShape(), unit, false,
                        blockInfo.mIsLeftStraight,
                        blockInfo.mIsRightStraight,
                        blockInfo.mIsTopStraight,
                        blockInfo.mIsBottomStraight);
                // Initialised before being added to the container.
                tmpImageViewLayout.initLayout();
                image.setId(i);
                tmpBlockContainer.addView(tmpImageViewLayout);
            } else {
                // fill in content for free mode
                int width = mWidthList[i];
                // Free-mode sizes recorded by the setup tasks.
                int height = mHeightList[i];

                Bitmap bm = null;
                String imageId = mReturnIds[i];
                FaceDetectedBitmapDrawable oldDrawable = null;

                if (imageId != null && imageId.length() > 0) {
                    if (mImageViews[i] != null) {
                        oldDrawable = mImageViews[i].getDrawable();
                    }
                    bm = Utils.decodeSampledBitmapFromResource(this, imageId, width, height);
                    image.setImageBitmapWithOldFaceInfo(bm, oldDrawable, false);
                    FaceDetectedBitmapDrawable iDrawable = image.getDrawable();
                    if (iDrawable != null) {
                        iDrawable.setImageId(imageId);
                    }
                }
                ViewGroup.LayoutParams freeLayoutParamsImage;
                // Size comes from the decoded bitmap times scale, then the old bitmap, then 0×0.
                if (bm != null) {
                    freeLayoutParamsImage = new ViewGroup.LayoutParams(Math.round(bm.getWidth()*scale),
                            Math.round(bm.getHeight()*scale));
                } else if (oldDrawable.getBitmap() != null) {
                    freeLayoutParamsImage = new ViewGroup.LayoutParams(oldDrawable.getBitmap().getWidth(),
                            oldDrawable.getBitmap().getHeight());
                } else {
                    freeLayoutParamsImage = new ViewGroup.LayoutParams(0,0);
                }
                image.setLayoutParams(freeLayoutParamsImage);
                image.setAdjustViewBounds(true);
                image.setPadding(5, 5, 5, 5);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                // Position and translation are multiplied by scale; scale factors and rotation are
                // copied as they are.
                image.setX(mImageViews[i].getX()*scale);
                image.setY(mImageViews[i].getY()*scale);

                float deltaVector[] = {mImageViews[i].getDeltaX()*scale, mImageViews[i].getDeltaY()*scale};
                image.getMatrix().mapVectors(deltaVector);
                image.setTranslationX(mImageViews[i].getTranslationX()*scale);
                image.setTranslationY(mImageViews[i].getTranslationY()*scale);

                //Scale and rotate
                image.setScaleX(mImageViews[i].getScaleX());
                image.setScaleY(mImageViews[i].getScaleY());
                image.setRotation(mImageViews[i].getRotation());

                image.setVisibility(View.VISIBLE);
                image.setTag(Integer.valueOf(1));
                image.setId(i);
                images[i] = image;
            }
        }

        if (mCurrentTemplateId % 100 == 0) {
            // FrameLayout draws children in the order they are added, so adding in mImageOrder
            // keeps the on-screen stacking.
            for (int i=0; i<images.length; i++)
                tmpBlockContainer.addView(images[mImageOrder[i]]);
        }

        // Fill color
        if (mCurrentSelectColorIndex >= 2 && mCurrentSelectColorIndex <= 11)
        {
            Bitmap backgroundImageP = BitmapFactory.decodeResource(getResources(),
                            mPatternArray[mCurrentSelectColorIndex - 2]);
            // The pattern tile is scaled with the export so its density matches the screen.
            Bitmap backgroundImage = Bitmap.createScaledBitmap(backgroundImageP,
					Math.round(backgroundImageP.getWidth() * scale),
					Math.round(backgroundImageP.getHeight() * scale), false);
            BitmapDrawable bitmapDrawable = new
                    BitmapDrawable(getResources(), backgroundImage);
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            tmpbackground.setBackground(bitmapDrawable);
        } else if (mCurrentSelectColorIndex <= 1)
            tmpbackground.setBackgroundColor(mColorArray[mCurrentSelectColorIndex]);
        else if (mCurrentSelectColorIndex >= 12)
            tmpbackground.setBackgroundColor(mColorArray[mCurrentSelectColorIndex - 10]);

        // Add on-screen floatingviews (text and sticker)
        ArrayList<CollageFloatingViewInfo> infoList = getFloatingViewInfoList();
        // Text and stickers are rebuilt at export scale. Type 55 becomes text and other types
        // stickers; a sticker that fails to load is skipped; reflections are always rebuilt as
        // text.
        if (infoList != null && !infoList.isEmpty()) {
            FloatingView fv = null;
            for (int i = 0; i < infoList.size(); ++i) {
                CollageFloatingViewInfo info = infoList.get(i);
                if (info != null) {
                    if (info.getType() == 55) {
                        fv = newTextByInfo(info, scale);
                    } else {
                        try {
                            fv = newStickerByInfo(info, scale);
                        } catch (IOException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    tmpbackground.addView(fv);
                    FloatingView reflection;
                    CollageFloatingViewInfo[] reflectionInfos = info.getReflections();
                    if (reflectionInfos != null) {
                        for (CollageFloatingViewInfo infoItem : reflectionInfos) {
                            reflection = newTextByInfo(infoItem, scale);
                            tmpbackground.addView(reflection);
                        }
                    }
                }
            }
        }

		// Measure and do layout to the whole layout regarding all views were added
		tmpCollageLayout.measure(View.MeasureSpec.makeMeasureSpec(0, 0),
				View.MeasureSpec.makeMeasureSpec(0, 0));
		// Measured with unspecified specs, so the layout takes its children's sizes, then laid out
		// at origin.
		tmpCollageLayout.layout(0, 0, tmpCollageLayout.getMeasuredWidth(),
				tmpCollageLayout.getMeasuredHeight());

        // Reset original image views and apply to the temporary iv[]
        if (mCurrentTemplateId % 100 != 0) {
            // Grid views copy the full saved state of the matching on-screen view through a
            // bundle; free views copy only the filter type.
            for (int i = 0; i < images.length; ++i) {
                if (mImageViews[i] != null) {
                    Bundle savedState = new Bundle();
                    mImageViews[i].onSaveInstanceState(savedState, i);
                    images[i].restoreSavedInstanceState(savedState, i);
                }
            }
        } else {
            for (int i = 0; i < images.length; ++i) {
                if (mImageViews[i] != null) {
                    Bundle savedState = new Bundle();
                    mImageViews[i].onSaveFilterType(savedState, i);
                    images[i].restoreFilterType(savedState, i);
                }
            }
		}

		// Draw the layout and convert it into a bitmap
        Bitmap b = Bitmap.createBitmap(tmpCollageLayout.getWidth(),
                tmpCollageLayout.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws into a new ARGB_8888 bitmap of the laid-out size; setBitmap(null) releases the
        // canvas from it.
        Canvas canvas = new Canvas(b);
        tmpCollageLayout.draw(canvas);
        canvas.setBitmap(null);

        // Recycle
        tmpCollageLayout.removeAllViews();
        // Temporary views are emptied and their bitmaps recycled; only the returned bitmap
        // survives.
        tmpbackground.removeAllViews();
        tmpBlockContainer.removeAllViews();
        for (CollageImageView image : images) {
            Utils.recycleBitmapFromImageView(image);
        }
        return b;
    }

    // Background task for setting views asynchronously
    private class SetupViewsTask extends AsyncTask<Void, Void, Void>
    {
    	/**
    	 * Photo id to decode for this slot.
    	 */
    	private String mId;
    	/**
    	 * Slot in mImageViews, mBlockList and the size lists that this task writes.
    	 */
    	private int mIndex;
    	private CollageImageView mImgView;
    	/**
    	 * Drawable of the previous view in this slot, reused or recycled; null on a first build.
    	 */
    	private FaceDetectedBitmapDrawable mOldDrawable;
        private CollageImageView mOldCollageImageView;
    	private int mRadius = 0;
    	private boolean mFirstTime;

        /**
         * Runs on the thread that calls setViews. The task for slot 0 replaces any showing dialog
         * with a new loading dialog, which the last task to finish closes.
         */
        public SetupViewsTask(String id, int index, int corner_radius,
                              boolean firstSetViews, FaceDetectedBitmapDrawable oldDrawable,
                              CollageImageView oldCollageImageView) {
            mFirstTime = firstSetViews;
            mId = id;
            mIndex = index;
            mRadius = corner_radius;
            mOldDrawable = oldDrawable;
            mOldCollageImageView = oldCollageImageView;

            if (index == 0) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = ProgressDialog.show(CollageActivity.this, "",
                        getString(R.string.loading), true);
            }
        }

        @Override
    	protected void onPreExecute()
    	{
    		super.onPreExecute();
    		// Inflation happens here on the UI thread, before the background work uses the view.
    		mImgView = (CollageImageView) mInflater.inflate(R.layout.asus_collage_image_layout, null);
    	}

        @Override
        protected Void doInBackground(Void... args) {
            // A task cancelled before starting does nothing and returns null.
            if ( !isCancelled() ) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                String imageId = mId;
                // Grid layouts get a block-sized CollageImageLayout with the image inside it.
                if (mCurrentTemplateId % 100 != 0) {
                    int paddingSize = BACKGROUND_PADDING_SIZE, toPlusSize = paddingSize *2;
                    CollageBlockInfo blockInfo = mBlockList.get(mIndex);
                    View groupViews = findViewById(R.id.grid_bound_layout);
                    // Make thicknesses a mutable parameters
                    int[] thicknesses = new int[2];

                    // Uses the same padded container size as setViews, so each task's unit matches
                    // the watermark and slider math.
                    float unit = getInnerGridThickness(groupViews.getWidth()-toPlusSize,
                            groupViews.getHeight()-toPlusSize, thicknesses);
                    // grid math
                    int xx = (int) Math.floor(blockInfo.getBlockPosition()[6] * unit);
                    // Origins use floor and sizes ceil, as in setIndicator: with unit 9.75, x 50
                    // gives 487 and width 50 gives 488.
                    int yy = (int) Math.floor(blockInfo.getBlockPosition()[7] * unit);
                    int ww = (int) Math.ceil(blockInfo.getBlockPosition()[8] * unit);
                    int hh = (int) Math.ceil(blockInfo.getBlockPosition()[9] * unit);
                    // Records the block size for the slider code and for export.
                    mWidthList[mIndex] = ww;
                    mHeightList[mIndex] = hh;
                    CollageImageLayout blkLayout = new CollageImageLayout(CollageActivity.this, null);
                    // Set margins for layout
                    FrameLayout.LayoutParams paramsIn =
                            new FrameLayout.LayoutParams(ww, hh);
                    paramsIn.leftMargin = xx;
                    paramsIn.topMargin = yy;
                    // Add layout into parent view
                    blkLayout.setLayoutParams(paramsIn);

                    // Calculate inner imageview sizes
                    FrameLayout.LayoutParams layoutParamsImage =
                            new FrameLayout.LayoutParams(ww - thicknesses[0] - thicknesses[0],
                                    hh - thicknesses[1] - thicknesses[1]);
                    // The image is the block minus the gap on both sides: 488 - 12 = 476 px.
                    mImgView.setLayoutParams(layoutParamsImage);
                    mImgView.measure(View.MeasureSpec.makeMeasureSpec(layoutParamsImage.width,
                                    View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(layoutParamsImage.height,
                                    View.MeasureSpec.EXACTLY));
                    mImgView.layout(thicknesses[0], thicknesses[1],
                            thicknesses[0] + layoutParamsImage.width,
                            thicknesses[1] + layoutParamsImage.height);
                    mImgView.setVisibility(View.VISIBLE);
                    mImgView.setTag(Integer.valueOf(1));
                    // Initial setup
                    if (mFirstTime) {
                        // First builds mark the view initial; rebuilds after rotation or re-edit
                        // do not.
                        mImgView.isInitial(true);
                    } else {
                        mImgView.isInitial(false);
                    }
                    mImgView.setCornerRadius(mRadius);
                    // needToReload decides whether to decode at the new size. After a decode the
                    // old bitmap is recycled once its face info has been copied; otherwise the old
                    // bitmap is reused unchanged.
                    if (Utils.needToReload(CollageActivity.this, mOldDrawable, imageId, ww, hh)) {

                        Bitmap bm = Utils.decodeSampledBitmapFromResource(CollageActivity.this,
                                imageId, ww, hh);
                        mImgView.setImageBitmapWithOldFaceInfo(bm, mOldDrawable, false);
                        mImgView.appliFilterInDrawable();
                        if (mOldDrawable != null) // Recycle existed bitmap in case cache too much
                            mOldDrawable.recycle();
                    } else {
                        mImgView.setImageBitmapWithOldFaceInfoNoSizeChange(
                                (mOldDrawable.getBitmap()), mOldDrawable,true);
                    }
                    FaceDetectedBitmapDrawable fdDrawable = mImgView.getDrawable();
                    if (fdDrawable != null) {
                        fdDrawable.setImageId(imageId);
                    }
                    // On recreation each view restores its own indexed state and re-applies its
                    // filter.
                    if (mSavedInstanceState != null) {
                        mImgView.restoreSavedInstanceState(mSavedInstanceState, mIndex);
                        mImgView.appliFilterInDrawable();
                    }
                    // Each task writes only its own slot.
                    mImageViews[mIndex] = mImgView;

                    blkLayout.addView(mImgView);

                    // Re-arrange image views region
                    transformImageViewPathForGap(thicknesses[0], thicknesses[1], mImgView,
                            ww, hh, blockInfo.getBlockShape(), unit, false,
                            blockInfo.mIsLeftStraight,
                            blockInfo.mIsRightStraight,
                            blockInfo.mIsTopStraight,
                            blockInfo.mIsBottomStraight);
                    // initLayout runs only for first builds or re-editing, so rebuilds keep the
                    // earlier content placement.
                    if (mFirstTime || mIsReEditing) {
                        blkLayout.initLayout();
                    }
                    mImgView.setId(mIndex);
                } else {
                   // Free layouts size the whole area from the template's overall size and place
                   // each photo individually.
                   View groupViews = findViewById(R.id.grid_bound_layout);
                   CollageBlockInfo defaultBlock = mBlockList.get(mIndex);

                   float[] defaultBlockPos = defaultBlock.getBlockPosition();
                   float blockPositionXCount = defaultBlockPos[0];
                   float blockPositionYCount = defaultBlockPos[1];
                   // The unit here uses the unpadded container size and discards the thicknesses;
                   // a unit of 10 with a 100×100 template gives a 1000×1000 area.
                   float unit = getInnerGridThickness(groupViews.getWidth(),
                           groupViews.getHeight(), new int[]{0, 0});

                   int totalWidth = Math.round(blockPositionXCount * unit);
                   int totalHeight = Math.round(blockPositionYCount * unit);
                   int ranWidth = 0;
                   int ranHeight = 0;
                   int randomX = 0;
                   int randomY = 0;
                    float ranMarginLeft = 0;
                    float ranMarginTop = 0;
                    float ranRotation = 0;

                    // Random placement is used unless the previous layout was free.
                    if(!mLastIsFreeMode)
                    {
                       //random create way
                       ranWidth = (int)(Math.random() * 10001) % (totalWidth/4);
                       // Sizes fall below a quarter of the area; with 1000 px that is 0–249.
                       ranHeight = (int)(Math.random() * 10001) % (totalHeight/4);

                       // Assign a minimum size
                       if (ranWidth / 100 <= 1) {
                           // Values under 200 get 100 added: 50 becomes 150, 199 becomes 299.
                           ranWidth += 100;
                       }
                       
                       if (ranHeight / 100 <= 1) {
                           ranHeight += 100;
                       }

                       // Rotation is 0–34 degrees; even values become 360 minus the value, so 10
                       // becomes 350 while 7 stays 7, tilting photos both ways.
                       ranRotation = (int)(Math.random() * 1000 % 35);
                       if ((int)ranRotation % 2 == 0) {
                           ranRotation = 360-ranRotation;
                       }

                       // Random point inside the area, pulled in by an eighth of the width: with
                       // 1000 px, x below 125 gains 125 and x above 750 loses 125.
                       randomX = (int)(Math.random() * 1000000) % totalWidth;
                       randomY = (int)(Math.random() * 1000000) % totalHeight;

                       //for moving center padding
                       int XPadding = totalWidth/4/2;
                       int YPadding = totalHeight/4;

                       if (randomX < XPadding) randomX += XPadding;
                       else if (randomX > totalWidth/4*3) randomX -= XPadding;

                       // Rows depend on the slot: odd slots sit at three quarters height (750 of
                       // 1000), slots 4, 8 and so on in the middle (500), and slots 0, 2, 6 and so
                       // on at a quarter (250).
                       if (mIndex%2 == 0) {
                           if (mIndex%4 == 0 && mIndex != 0) {// prevent mIndex=0 situation
                               randomY = 0+totalHeight/2;
                           } else {
                               randomY = 0+YPadding;
                           }
                       } else if (mIndex%2 == 1) {
                           randomY = totalHeight-YPadding;
                       }
                    }
                    else
                    {
                         //using last free mode's layout
                         if (mOldDrawable.getBitmap() != null) {
                             // Reuses the old bitmap size and, below, the old view's position and
                             // rotation.
                             ranWidth = mOldDrawable.getBitmap().getWidth();
                             ranHeight = mOldDrawable.getBitmap().getHeight();
                         }
                         if(mOldCollageImageView != null) {
                             ranMarginLeft = mOldCollageImageView.getX();
                             ranMarginTop = mOldCollageImageView.getY();
                             ranRotation = mOldCollageImageView.getRotation();
                         }
                    }

                   if (mSavedInstanceState != null) {
                       // A saved bundle overrides the size with the stored per-slot values.
                       ranWidth = mSavedInstanceState.getInt("PREV_WIDTH_KEY"+mIndex,0);
                       ranHeight = mSavedInstanceState.getInt("PREV_HEIGHT_KEY"+mIndex,0);
                   }

                   // Records the free-mode size, which getScaledDrawingCache reads for export.
                   mWidthList[mIndex] = ranWidth;
                   mHeightList[mIndex] = ranHeight;

                   Bitmap bm = null;

                   // Same reuse-or-decode decision as in the grid branch, at the free-mode size.
                   if (Utils.needToReload(CollageActivity.this, mOldDrawable, imageId, ranWidth, ranHeight)) {

                       bm = Utils.decodeSampledBitmapFromResource(CollageActivity.this, imageId, ranWidth, ranHeight);
                       mImgView.setImageBitmapWithOldFaceInfo(bm, mOldDrawable, false);
                       mImgView.appliFilterInDrawable();
                       if (mOldDrawable != null) // Recycle existed bitmap in case cache too much
                          mOldDrawable.recycle();
                   } else {
                       mImgView.setImageBitmapWithOldFaceInfoNoSizeChange(
                               (mOldDrawable.getBitmap()), mOldDrawable,true);
                   }

                   FaceDetectedBitmapDrawable fdDrawable = mImgView.getDrawable();
                   if (fdDrawable != null) {
                       fdDrawable.setImageId(imageId);
                   }

                   ViewGroup.LayoutParams freeLayoutParamsImage;
                   // Size comes from the new bitmap, then the old one, then 0×0.
                   if (bm != null) {
                       freeLayoutParamsImage = new ViewGroup.LayoutParams(bm.getWidth(),
                               bm.getHeight());
                   } else if (mOldDrawable.getBitmap() != null) {
                       freeLayoutParamsImage = new ViewGroup.LayoutParams(mOldDrawable.getBitmap().getWidth(),
                                   mOldDrawable.getBitmap().getHeight());
                   } else {
                       freeLayoutParamsImage = new ViewGroup.LayoutParams(0,0);
                   }
                   mImgView.setLayoutParams(freeLayoutParamsImage);

                   // The random point becomes the image centre, clamped to the top-left: x 300
                   // with width 200 gives a left of 200.
                   if(!mLastIsFreeMode)
                   {
                       // Center the image on the random point
                       ranMarginLeft = randomX - (freeLayoutParamsImage.width/2);
                       if(ranMarginLeft < 0)
                           ranMarginLeft = 0;

                       ranMarginTop = randomY - (freeLayoutParamsImage.height/2);
                       if(ranMarginTop < 0)
                           ranMarginTop = 0;
                   }

                   // The previous free layout stored positions as fractions of the area, so they
                   // are multiplied by the new area size.
                   if(mLastIsFreeMode)
                   {
                       if(mOldCollageImageView != null) {
                           mImgView.setTranslationX(totalWidth*mOldCollageImageView.getFreeRatioX());
                           mImgView.setTranslationY(totalHeight * mOldCollageImageView.getFreeRatioY());
                           mImgView.setFreeRatioX(mOldCollageImageView.getFreeRatioX());
                           mImgView.setFreeRatioY(mOldCollageImageView.getFreeRatioY());
                       }
                   }
                   else
                   {
                       // Absolute position plus fractions: a left of 200 in a 1000 px area stores
                       // 0.2.
                       mImgView.setX(ranMarginLeft);
                       mImgView.setY(ranMarginTop);
                       mImgView.setFreeRatioX(ranMarginLeft/totalWidth);
                       mImgView.setFreeRatioY(ranMarginTop/totalHeight);
                   }

                   // The view keeps the area size along with the fractions.
                   mImgView.setTotalWidth(totalWidth);
                   mImgView.setTotalHeight(totalHeight);

                   //Scale and rotate
                   if(mOldCollageImageView != null) {
                        // An old view larger than the area is shrunk to 85% of the fit: 1200 px
                        // tall in a 1000 px area gives 0.85 * 0.833 ≈ 0.71.
                        if (mOldCollageImageView.getHeight() > totalHeight || mOldCollageImageView.getWidth() > totalWidth)
                        {
                            float reScale = Math.min((float) totalHeight / mOldCollageImageView.getHeight(),
                                                     (float) totalWidth / mOldCollageImageView.getWidth());
                            mImgView.setScaleX(0.85f * reScale);
                            mImgView.setScaleY(0.85f * reScale);
                        }
                        else
                        {
                            mImgView.setScaleX(mOldCollageImageView.getScaleX());
                            mImgView.setScaleY(mOldCollageImageView.getScaleY());
                        }
                   }

                   //random rotate
                   mImgView.setRotation(ranRotation);

                   mImgView.setVisibility(View.VISIBLE);
                   mImgView.setTag(Integer.valueOf(1));

                   // Padding and FIT_XY apply only to views with a real size.
                   if (freeLayoutParamsImage.width != 0 && freeLayoutParamsImage.height != 0) {
                       mImgView.setAdjustViewBounds(true);
                       mImgView.setPadding(5, 5, 5, 5);
                       mImgView.setScaleType(ImageView.ScaleType.FIT_XY);
                   }

                   // Same initial flag as in the grid branch.
                   if (mFirstTime) {
                       mImgView.isInitial(true);
                   } else {
                       mImgView.isInitial(false);
                   }

                   if (mSavedInstanceState != null) {
                       mImgView.restoreSavedInstanceState(mSavedInstanceState, mIndex);
                       mImgView.appliFilterInDrawable();
                   }

                   mImageViews[mIndex] = mImgView;

                   // A saved bundle brings back the recorded order. Otherwise, on first entry to
                   // free mode, each task fills one slot under the activity lock; since each slot
                   // gets its own index, the result is identity order whatever the finishing
                   // order.
                   if(mSavedInstanceState != null) {
                       //free order total done
                       mImageOrder = mSavedInstanceState.getIntArray(PREV_ORDERLIST_KEY);
                   }
                   else
                       if(!mLastIsFreeMode)
                   {
                       //when enter free mode, record ordering of imageviews
                       synchronized (CollageActivity.this) {
                           mImageOrder[oIndex] = oIndex;
                           oIndex++;
                       }
                   }

                   mImgView.setId(mIndex);
               }
            }
            // All view attachment happens in onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {
            super.onPostExecute(arg0);
            // Set onClicks on image views
            if (mCurrentMode == GRID_MODE) {
                // Grid views share the long-click and touch listeners; free views each get a
                // multi-touch listener bound to their activity.
                if (mCurrentTemplateId % 100 != 0) {
                    mImageViews[mIndex].setOnLongClickListener(OLCL);
                    mImageViews[mIndex].setOnTouchListener(OTL);
                }
                else
                {
                    FreeTouchListener = new FreeMultiTouchListener();
                    ((FreeMultiTouchListener)FreeTouchListener).init(mImageViews[mIndex].getActivity(),mImageViews[mIndex]);
                    mImageViews[mIndex].setOnTouchListener(FreeTouchListener);
                }
            }
            // Update background resource
            mBackgroundShadowLayout.setBackgroundResource(0);
            // The shadow frame is cleared and the background set to the plain edit colour until
            // all views are attached.
            getImageBackgroundLayout().setBackgroundColor(getResources().getColor(R.color.edit_page_background));

            // Finishing is detected from the null slots. For three tasks: the first sees no null
            // slot, so isTaskDone is true and it clears the container; the second sees one null
            // and a non-null slot; the third finds all others null and attaches everything. With
            // one photo both flags stay true.
            boolean isTaskDone = true, isAllDone = true;
            if (mSetupViewsTasks.length > 1) {
                for (SetupViewsTask task : mSetupViewsTasks) {
                    if (task == null) {
                        isTaskDone = false;
                        break;
                    }
                }
                // This task's slot is cleared only after checking for nulls, so the first finisher
                // still sees a full array.
                mSetupViewsTasks[mIndex] = null;
                isAllDone = isTaskDone ? false : true;
                if (isAllDone) {
                    for (SetupViewsTask setupViewsTask : mSetupViewsTasks) {
                        if (setupViewsTask != null) {
                            isAllDone = false;
                            break;
                        }
                    }
                }
            } else {
                //clear setup views task
                mSetupViewsTasks[mIndex] = null;
            }
            FrameLayout blockContainer = getBlockContainer();
            getFreeBlockContainer();

            // The first finisher clears the container so a rebuild never stacks new views on old
            // ones.
            if (isTaskDone) {
                // Re-draw the layout of the block container
                blockContainer.removeAllViews();
            }
            // Only the last task attaches all views, applies padding and restores the panels.
            if (isAllDone) {
                // Create scale change on temporary collage layout
                int paddingSize = Math.round(BACKGROUND_PADDING_SIZE);
                int toPlusSize = paddingSize * 2;
                View intermediateLayout = findViewById(R.id.grid_bound_layout);
                int[] thicknesses = new int[2];
                getInnerGridThickness(intermediateLayout.getWidth()-toPlusSize,
                        intermediateLayout.getHeight()-toPlusSize, thicknesses);

                //if draw grid template
                if (mCurrentTemplateId % 100 != 0) {
                    // Grid containers wrap content with doubled gap padding, and each image's
                    // parent block layout is added.
                    blockContainer.setPadding(thicknesses[0]*2,
                            thicknesses[1]*2,
                            thicknesses[0]*2,
                            thicknesses[1]*2);
                    // Update block container layout
                    FrameLayout.LayoutParams containerParams =
                            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                    blockContainer.setLayoutParams(containerParams);
                    for (CollageImageView imageView : mImageViews) {
                        // Here imageView.getParent() works because completely same as layout
                        blockContainer.addView((View) imageView.getParent());
                    }
                    mLastIsFreeMode = false;

                } else {
                    //clear padding
                    blockContainer.setPadding(0,0,0,0);
                    // Every block of a template carries the same overall size, so this task's slot
                    // gives the same totals as block 0.
                    CollageBlockInfo defaultBlock = mBlockList.get(mIndex);
                    float[] defaultBlockPos = defaultBlock.getBlockPosition();
                    float blockPositionXCount = defaultBlockPos[0];
                    float blockPositionYCount = defaultBlockPos[1];

                    int[] tempThickness = {0, 0};
                    float unit = getInnerGridThickness(intermediateLayout.getWidth(),
                            intermediateLayout.getHeight(), tempThickness);
                    int totalWidth = Math.round(blockPositionXCount * unit);
                    int totalHeight = Math.round(blockPositionYCount * unit);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(totalWidth, totalHeight);
                    // The free container gets the exact area size, and views are added in
                    // mImageOrder so stacking is kept.
                    blockContainer.setLayoutParams(layoutParams);
                    for (int i=0; i<mImageViews.length; i++)
                    {
                        blockContainer.addView(mImageViews[mImageOrder[i]]);
                    }
                    mLastIsFreeMode = true;
                }

                // Ready for the next time free mode is entered.
                oIndex = 0;

                // Initialize imageviews
                setCurrentTouchMode(0);
                // Hide grid seek bar in case of no reference to template layout
                if (mCurrentTemplateId % 100 == 0) {
                    // Free layouts hide the slider panels and shift five weight units from the
                    // lower part to the color row.
                    mSeekBarGridLayout.setVisibility(View.GONE);
                    mCornerSeekBarLayout.setVisibility(View.GONE);
                    mCornerLayout.setVisibility(View.GONE);
                    LinearLayout backgroundColor = (LinearLayout) findViewById(R.id.backgroundcolorLayout);
                    LinearLayout.LayoutParams colorLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
                            getResources().getInteger(
                                    R.integer.function_detail_one_layer_upper_part_ratio) -
                                    (int) 5);
                    backgroundColor.setLayoutParams(colorLayoutParams);

                    View colorTitle = findViewById(R.id.backgroundcolorView);
                    LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
                            getResources().getInteger(
                                    R.integer.function_detail_one_layer_lower_part_ratio) +
                                    (int) 5);
                    colorTitle.setLayoutParams(titleLayoutParams);
                } else {
                    // Grid layouts show the sliders and reapply stored progress; the corner radius
                    // goes through setIndicator because programmatic setProgress is not handled as
                    // user input.
                    mSeekBarGridLayout.setVisibility(View.VISIBLE);
                    mCornerSeekBarLayout.setVisibility(View.VISIBLE);
                    mCornerLayout.setVisibility(View.VISIBLE);
                    mGridSeekBar.setProgress(mGridProgress);
                    mCornerSeekBar.setProgress(mCornerProgress);
                    setIndicator(mCornerSeekBar, mCornerProgress);
                    LinearLayout backgroundColorTmp = (LinearLayout) findViewById(R.id.backgroundcolorLayout);
                    LinearLayout.LayoutParams backgroundColorlayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
                            getResources().getInteger(
                                    R.integer.function_detail_two_layer_upper_part_ratio));
                    backgroundColorTmp.setLayoutParams(backgroundColorlayoutParams);

                    View backgroundView = findViewById(R.id.backgroundcolorView);
                    LinearLayout.LayoutParams backgroundViewlayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
                            getResources().getInteger(
                                    R.integer.function_detail_two_layer_lower_part_ratio));
                    backgroundView.setLayoutParams(backgroundViewlayoutParams);
                }
                mBackgroundShadowLayout.setBackground(
                        getResources().getDrawable(
                                R.drawable.asus_collage_grid_frame_defaultbg));
                // Closes the loading dialog the slot-0 task opened.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mHandler.sendEmptyMessage(1);

                // Apply the selected color or pattern to the background
                if (mCurrentSelectColorIndex >= 2 && mCurrentSelectColorIndex <= 11) {
                    // Update background for pattern
                    Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(),
                            mPatternArray[mCurrentSelectColorIndex - 2]);
                    // Same color and pattern rules as setCurrentColorIndex, applied over the plain
                    // background set earlier.
                    BitmapDrawable bitmapDrawable = new
                            BitmapDrawable(getResources(), backgroundImage);
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    getImageBackgroundLayout().setBackground(bitmapDrawable);
                } else if (mCurrentSelectColorIndex <= 1)
                    getImageBackgroundLayout().setBackgroundColor(mColorArray[mCurrentSelectColorIndex]);
                else if (mCurrentSelectColorIndex >= 12)
                    getImageBackgroundLayout().setBackgroundColor(mColorArray[mCurrentSelectColorIndex-10]);

                // The saved bundle is used once; later rebuilds do not restore from it.
                if (mSavedInstanceState != null) {
                    mSavedInstanceState = null;
                }
                View locksymbolView = null;
                // The watermark setViews added hidden is found by the id addWatermarkFloatingView
                // checks, measured with its parent, and shown.
                if ((locksymbolView = getFloatingViewRootLayout()
                        .findViewById(256104)) != null) {
                    ViewGroup parent = (ViewGroup) locksymbolView.getParent();
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    parent.measure(widthSpec, heightSpec);
                    locksymbolView.setVisibility(View.VISIBLE);
                }
            }
            if (mIsReEditing) {
                // Each view loads its own re-edit settings under the REEDIT id; the flag is
                // cleared only when the last task finishes.
                mImageViews[mIndex].reEdit(getSharedPreferences(
                                "SHARE_PREF", Context.MODE_PRIVATE),
                        getIntent().getIntExtra("REEDIT", 0),
                        mIndex);
                if (isAllDone) {
                    mIsReEditing = false;
                }
            }
            // Asks for a redraw of the main layout after every task.
            if (mHandler != null)
                mHandler.sendEmptyMessage(MSG_WHAT_INVALIDATE);
        }
    }

    public static int getCurrentTemplateId() {
        return mCurrentTemplateId;
    }

    @Override
    public float getReAddFloatingViewScale() {
        View groupViews = findViewById(R.id.grid_bound_layout);
        float afterUnit;
        float beforeUnit;
        // The first call only records the size and returns 1.
        if(mPrevContainerWidth == 0 || mPrevContainerHeight == 0) {
            mPrevContainerWidth = groupViews.getWidth();
            mPrevContainerHeight = groupViews.getHeight();
            return 1.0f;
        } else {
            // Grid layouts subtract the background padding, free layouts do not. Each result is
            // the unit ratio: a 1000×1000 square becoming 800×1200 in free mode gives 7.8 / 9.75 =
            // 0.8.
            if (mCurrentTemplateId % 100 != 0) {
                int paddingSize = BACKGROUND_PADDING_SIZE, toPlusSize = paddingSize * 2;
                int thicknesses[] = new int[2];
                afterUnit = getInnerGridThickness(groupViews.getWidth() - toPlusSize,
                        groupViews.getHeight() - toPlusSize, thicknesses);

                beforeUnit = getInnerGridThickness(mPrevContainerWidth - toPlusSize,
                        mPrevContainerHeight - toPlusSize, thicknesses);
            } else {
                int thicknesses[] = new int[2];
                afterUnit = getInnerGridThickness(groupViews.getWidth(),
                        groupViews.getHeight(), thicknesses);

                beforeUnit = getInnerGridThickness(mPrevContainerWidth,
                        mPrevContainerHeight, thicknesses);

            }
            // The current size becomes the base for the next call.
            mPrevContainerWidth = groupViews.getWidth();
            mPrevContainerHeight = groupViews.getHeight();
            return afterUnit / beforeUnit;
        }
    }

    @Override
    protected FloatingView addWatermarkFloatingView(int lockViewWidth,
                                                    int lockViewHeight, int originalMarginLeft,
                                                    int originalMarginTop) {
        FloatingView locksymbolView = null;
        // Reuses a watermark view already present under that id, so repeated setViews never adds a
        // second one.
        if ((locksymbolView = (FloatingView) getFloatingViewRootLayout()
                .findViewById(256104)) != null) {
            locksymbolView = (FloatingView) locksymbolView;
        } else {
            locksymbolView = super.addWatermarkFloatingView(lockViewWidth,
                    lockViewHeight, originalMarginLeft, originalMarginTop);
        }
        return locksymbolView;
    }

    public int[] getViewOrder() {
        return mImageOrder;
    }

    // Template importer, templates are stored for ratio 1:1
    private static class TemplateLoader {
        private static final String TAG = "TemplateLoader";
        private InputStream inputStream;
        /**
         * Accumulates blocks across parses, so each loader is used for one parse.
         */
        private ArrayList<CollageBlockInfo> mList = new ArrayList<CollageBlockInfo>();
        private String mRatioType;

        public TemplateLoader(String ratioType) {
            inputStream = null;
            mRatioType= ratioType;
        }

        /**
         * Failure to open the asset is printed and then turned into a RuntimeException naming the
         * template id.
         */
        private Scanner createTemplateScanner(int templateIndex, Context c) {
            AssetManager assetManager = c.getAssets();
            inputStream = null;
            try {
                inputStream = assetManager.open(getTemplateFileName(templateIndex));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (inputStream == null) {
                throw new RuntimeException("Can't open template id: " + templateIndex);
            }
            return new Scanner(inputStream);
        }

        static Pattern getIntegerPattern() {
            return Pattern.compile("^\\d+$");
        }

        private ArrayList<CollageBlockInfo> parseTemplateFile(int templateIndex, Context c) {
            Scanner scanner = createTemplateScanner(templateIndex, c);
            if (scanner != null) {
                Pattern integerPattern = getIntegerPattern();
                // Header tokens are block type, rotate, mask name, block count, overall x, overall
                // y, border x and border y; only the count and overall size are kept.
                getNextInt(scanner, integerPattern); //block_type unused
                getNextInt(scanner, integerPattern); // rotate
                scanner.next(); //mask_image
                final int block_counts = getNextInt(scanner, integerPattern);
                float all_sizeX = getNextFloat(scanner, integerPattern);
                float all_sizeY = getNextFloat(scanner, integerPattern);
                getNextFloat(scanner, integerPattern); //border_x unused
                getNextFloat(scanner, integerPattern); //border_y unused
                
                // Templates are stored for 1:1: the tall ratio shrinks overall width by 0.75, the
                // wide ratio overall height, so 100×100 becomes 100×75 for wide.
                if(mRatioType.matches(TALL_RATIO_TYPE)) {
                	all_sizeX *= 0.75f;
                } else if(mRatioType.matches(WIDE_RATIO_TYPE)) {
                	all_sizeY *= 0.75f;
                }

                for (int i = 0; i < block_counts; i++) {
                    // Stops early when the file has fewer blocks than the header claims.
                    if (!scanner.hasNext())
                        break;
                    // Each block has rotate, x, y, width, height, four paddings and a mask name.
                    getNextFloat(scanner, integerPattern); //rotate unused
                    float position_x = getNextFloat(scanner, integerPattern);
                    float position_y = getNextFloat(scanner, integerPattern);
                    float size_x = getNextFloat(scanner, integerPattern);
                    float size_y = getNextFloat(scanner, integerPattern);
                    float padding_left = getNextFloat(scanner, integerPattern);
                    float padding_top = getNextFloat(scanner, integerPattern);
                    float padding_right = getNextFloat(scanner, integerPattern);
                    float padding_bottom = getNextFloat(scanner, integerPattern);
                    String mask_image = scanner.next();

                    // Same axis scaling as the header: a block at y 50, 50 tall, becomes y 37.5,
                    // 37.5 tall for the wide ratio.
                    if(mRatioType.matches(WIDE_RATIO_TYPE)) {
                        position_y *= 0.75f;
                        size_y *= 0.75f;
                    } else if(mRatioType.matches(TALL_RATIO_TYPE)) {
                    	position_x *= 0.75f;
                    	size_x *= 0.75f;
                    }
                    
                    // Index 0–1 overall size, 2–5 paddings, 6–9 position and size, the layout
                    // every caller reads.
                    float blockPosition[] = {all_sizeX, all_sizeY, padding_left, padding_top, padding_right, padding_bottom,
                            position_x, position_y, size_x, size_y};
                    CollageBlockInfo blockInfo = new CollageBlockInfo();
                    blockInfo.setBlockPosition(blockPosition);
                    // "none" keeps a rectangular block; any other mask name gives the block a
                    // shape for the current ratio.
                    if (!mask_image.matches("none")) {
                        // Set block shape for irregular block
                        blockInfo.setBlockShape(mask_image,mRatioType);
                    }
                    mList.add(blockInfo);
                }
                scanner.close();
            }
            // Closes the asset stream even though the scanner is also closed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return mList;
        }

        private String getTemplateFileName(int templateIndex) {
            // The 1:1 folder is always read and other ratios are derived by scaling: template 302
            // is collage_1_1/template_302.txt.
            String res = "collage_1_1/template_" + String.valueOf(templateIndex) + ".txt";
            return res;
        }

        static int getNextInt(Scanner scanner, Pattern p) {
            // A non-numeric token throws NumberFormatException and a missing token
            // NoSuchElementException.
            return Integer.valueOf(scanner.next());
        }

        static float getNextFloat(Scanner scanner, Pattern p) {
            // Same as getNextInt but parses a float, so tokens such as 37.5 are accepted.
            return Float.valueOf(scanner.next());
        }

    }
}
