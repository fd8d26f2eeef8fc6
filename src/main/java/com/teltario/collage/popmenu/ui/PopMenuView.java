/*
 * Shows a horizontally scrolling row of filter previews for one photo and applies the chosen
 * filter to that photo's full-size bitmap. Construction copies the original pixels out of the
 * collage or floating image's drawable. setConfigure then builds a scaled-down copy and one menu
 * item per filter type. A one-millisecond animation on the last item fires once the row is drawn;
 * it scrolls to and highlights the current filter and starts the preview tasks, which run on a
 * fixed thread pool, with items outside the first visible window staggered through the view's
 * handler. A click runs one full-size filter task and swaps its result into the image view, and
 * detaching cancels every task, recycles bitmaps and empties the row.
 */
package com.teltario.collage.popmenu.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.R;
import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.popmenu.filter.PopMenuFilter;
import com.teltario.collage.popmenu.filter.PopMenuFilter.FILTERTYPE;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.FloatingImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PopMenuView extends HorizontalScrollView {

    private CollageImageView mCollageImageView;
    /**
     * Row container holding items and dividers alternately, so the item for filter ordinal k is
     * child 2k; each item is a vertical LinearLayout whose child 0 is a FrameLayout (image,
     * progress bar, frame at indices 0, 1, 2) and whose child 1 is the label.
     */
    private LinearLayout mMeunWrap;
    private int mMenuItemSize;
    private int mMenuItemDividerWidth;
    private int mMenuItemTextHeight;
    /**
     * Drawable captured at construction; its recent filter type records which filter is currently
     * shown and drives focus, initial scroll and the skip-if-same check on click.
     */
    private FaceDetectedBitmapDrawable mOriginDrawble;
    /**
     * True from a click until the full-size filter task finishes or is cancelled; while set,
     * further clicks are ignored.
     */
    private boolean mIsApplyFilter;
    private CollageApplyFilterTask mCollageApplyFilterTask;
    private Bitmap mSmallBitmap;
    private int mSmallW;
    private int mSmallH;
    private int mOriginW;
    private int mOriginH;
    /**
     * ARGB pixels of the original bitmap, row-major with stride mOriginW, e.g. 1200x800 gives
     * 960,000 ints; every full-size filter run starts from a clone of it.
     */
    private int[] mOriginPixels;
    /**
     * One preview task per filter type, indexed by ordinal; set to null when the small bitmap
     * could not be produced, which makes the animation callback skip starting previews.
     */
    private MenuItemApplyFilterTask[] menuItemApplyFilterTasks;
    /**
     * Milliseconds of extra delay per item of distance from the initially visible window.
     */
    private int DELAY_TIME_UNIT = 50;

    private ExecutorService mExecutorService;

    /**
     * Layout-inflation constructors; unlike the image-taking constructors they do not run init, so
     * no source pixels or thread pool are prepared.
     */
    public PopMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PopMenuView(Context context, CollageImageView collageImageView) {
        this(context, collageImageView, null);
    }

    /**
     * For a grid photo, or for a free photo when collageImageView is null.
     */
    public PopMenuView(Context context, CollageImageView collageImageView, FloatingImageView floatingImageView) {
        super(context);
        // Must be assigned before init, which reads this view's drawable when collageImageView is
        // null.
        mFloatingImageView = floatingImageView;
        init(collageImageView);
    }

    private FloatingImageView mFloatingImageView;

    private void init(CollageImageView collageImageView) {
        mCollageImageView = collageImageView;
        setHorizontalScrollBarEnabled(false);
        // Sized from the filter count so every filter ordinal has a slot.
        menuItemApplyFilterTasks = new MenuItemApplyFilterTask[FILTERTYPE.getFilterCount()];
        if (mExecutorService == null) {
            // One thread per filter type, so all previews started without delay can filter at the
            // same time.
            mExecutorService = Executors.newFixedThreadPool(FILTERTYPE.getFilterCount());
        }
        // A null collageImageView selects the floating image's drawable, which is cast to the
        // face-detected drawable type.
        mOriginDrawble = collageImageView != null ? collageImageView.getDrawable()
                : (FaceDetectedBitmapDrawable) mFloatingImageView.getDrawable();
        mOriginW = mOriginDrawble.getOriginBitmap().getWidth();
        mOriginH = mOriginDrawble.getOriginBitmap().getHeight();
        mOriginPixels = new int[mOriginW * mOriginH];
        // Copies the whole original bitmap once; later full-size runs clone this array rather than
        // re-reading the bitmap.
        mOriginDrawble.getOriginBitmap().getPixels(mOriginPixels, 0, mOriginW, 0, 0,
                mOriginW, mOriginH);
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag first lets the cancelled task's callbacks find no filter run in
        // progress.
        mIsApplyFilter = false;
        if (mCollageApplyFilterTask != null) {
            mCollageApplyFilterTask.cancel(true);
        }
        mCollageApplyFilterTask = null;
        // The delayed preview runnables were posted with this view as token, so this removes any
        // not yet run and keeps them from starting on a pool that is being shut down.
        getHandler().removeCallbacksAndMessages(this);
        if (menuItemApplyFilterTasks != null) {
            for (int i = 0; i < menuItemApplyFilterTasks.length; i++) {
                menuItemApplyFilterTasks[i].cancel(true);
                menuItemApplyFilterTasks[i] = null;
            }
        }
        menuItemApplyFilterTasks = null;
        // Calls blockFilter and then recycle on the shared filter singleton once no preview or
        // full-size task is still meant to use it.
        PopMenuFilter.getInstance().blockFilter();
        PopMenuFilter.getInstance().recycle();
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
        mOriginDrawble = null;
        mOriginPixels = null;
        if (mSmallBitmap != null) {
            mSmallBitmap.recycle();
            mSmallBitmap = null;
        }

        // Walks only even children, the menu items, since dividers sit between them; this relies
        // on setConfigure having built mMeunWrap.
        for (int i = 0; i < FILTERTYPE.getFilterCount(); i++) {
            ((LinearLayout) mMeunWrap.getChildAt(i * 2)).getChildAt(0).setOnClickListener(null);
            FrameLayout unUseFilterItemWrap =
                    (FrameLayout) ((LinearLayout) mMeunWrap.getChildAt(i * 2)).getChildAt(0);
            unUseFilterItemWrap.clearAnimation();
            ImageView unUseImage = (ImageView) unUseFilterItemWrap.getChildAt(0);
            // Preview images get their bitmap from a preview task's onPostExecute; items whose
            // task never finished have no drawable and are skipped.
            if (unUseImage.getDrawable() != null
                    && ((BitmapDrawable) unUseImage.getDrawable()).getBitmap() != null) {
                Log.d("PopMenuView", "Recycle bitmap in "
                        + ((FILTERTYPE) unUseImage.getTag()).name() + " menu item");
                ((BitmapDrawable) unUseImage.getDrawable()).getBitmap().recycle();
            }
            unUseImage.setImageBitmap(null);
        }
        mMeunWrap.removeAllViews();
        this.removeView(mMeunWrap);
        mMeunWrap = null;
        mCollageImageView = null;
        super.onDetachedFromWindow();
    }

    /**
     * Must be called after construction and before the view is attached, since the animation
     * callback, the focus helpers and onDetachedFromWindow all walk the row it builds.
     */
    public void setConfigure(int menuItemBasicSize, int menuItemDividerWidth, int menuItemTextHeight) {
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mMenuItemSize = menuItemBasicSize;
        mMenuItemDividerWidth = menuItemDividerWidth;
        mMenuItemTextHeight = menuItemTextHeight;
        mMeunWrap = new LinearLayout(getContext());
        FrameLayout.LayoutParams mMenuWrapParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        mMeunWrap.setLayoutParams(mMenuWrapParams);
        mMeunWrap.setOrientation(LinearLayout.HORIZONTAL);
        addView(mMeunWrap);
        // Fits the source into a square item of mMenuItemSize; see MeasureSmallSize for how a
        // 1200x800 source becomes 300x200.
        Point SmallBitmapSize = MeasureSmallSize(mMenuItemSize, mMenuItemSize, mOriginW, mOriginH);
        mSmallW = SmallBitmapSize.x;
        mSmallH = SmallBitmapSize.y;
        // ARGB_4444 keeps the temporary preview source small; it is rebuilt from the cached pixels
        // rather than taken from the drawable.
        Bitmap bitmap =
                Bitmap.createBitmap(mOriginPixels, mOriginW, mOriginH, Bitmap.Config.ARGB_4444);
        // A zero width or height leaves mSmallBitmap null, and constructFilterLayer then disables
        // previews.
        if (mSmallW > 0 && mSmallH > 0) {
            // A source no larger than the item keeps its size, so the unscaled bitmap is used
            // directly instead of copying it.
            if (mSmallW == mOriginW && mSmallH == mOriginH) {
                mSmallBitmap = bitmap;
            } else {
                Log.d("PopMenuView", "Scale from: (" + bitmap.getWidth() + ", " + bitmap.getHeight()
                        + ") to (" + mSmallW + ", " + mSmallH + ")");
                mSmallBitmap = Bitmap.createScaledBitmap(bitmap, mSmallW, mSmallH, false);
                bitmap.recycle();
            }
        }

        constructFilterLayer();
        Log.d("PopMenuView", "constructFilterLayer() finish");
    }

    private void constructFilterLayer() {
        mMeunWrap.removeAllViews();
        // Each pass adds one item and, except after the last, a divider, which keeps item i at
        // child index 2i.
        for (int i = 0; i < FILTERTYPE.getFilterCount(); i++) {
            LinearLayout filterItemBase = new LinearLayout(getContext());
            LinearLayout.LayoutParams filterItemBaseParams =
                    new LinearLayout.LayoutParams(mMenuItemSize, mMenuItemSize + mMenuItemTextHeight);
            filterItemBase.setLayoutParams(filterItemBaseParams);
            filterItemBase.setOrientation(LinearLayout.VERTICAL);

            FrameLayout filterItemWrap = new FrameLayout(getContext());
            LinearLayout.LayoutParams filterItemWrapParams =
                    new LinearLayout.LayoutParams(mMenuItemSize, mMenuItemSize);
            filterItemWrap.setLayoutParams(filterItemWrapParams);
            // The click handler reads the filter type from the ImageView tag at child 0 of the
            // clicked FrameLayout.
            filterItemWrap.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mIsApplyFilter) {
                        Log.d("PopMenuView", "The applying filter procedure is under going");
                    } else {
                        AsusTracker.sendEvents(getContext(), "Function Select",
                                "Action Select", "Filter Function", null);
                        FILTERTYPE type = (FILTERTYPE) ((ImageView) ((ViewGroup) v).getChildAt(0)).getTag();
                        // Compared by name against the drawable's recent type, so clicking the
                        // filter already shown does nothing.
                        if (mOriginDrawble.getRecentFilteType().name().equals(type.name())) {
                            Log.d("PopMenuView", "Filter has been used, no need to run again: " + type.name());
                        } else {
                            mIsApplyFilter = true;
                            // Item indices are ordinal times two because dividers are interleaved;
                            // the new item shows its spinner and takes focus while the old one
                            // loses it.
                            setProgressVisibilityOnMenuItem(type.ordinal() * 2, true);
                            setFocusThemeOnMenuItem(type.ordinal() * 2, true);
                            setFocusThemeOnMenuItem(mOriginDrawble.getRecentFilteType().ordinal() * 2, false);

                            if (mCollageApplyFilterTask != null) {
                                mCollageApplyFilterTask.cancel(true);
                            }
                            // Runs on AsyncTask's default executor, separate from the preview
                            // pool.
                            mCollageApplyFilterTask =
                                    (CollageApplyFilterTask) new CollageApplyFilterTask(type).execute();
                        }
                    }
                }
            });

            ImageView img = new ImageView(getContext());
            FrameLayout.LayoutParams imgParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
            img.setLayoutParams(imgParams);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setTag(FILTERTYPE.getFilterType(i));
            if (mSmallBitmap != null) {
                // Each preview task gets its own pixel array, so the shared small bitmap can be
                // recycled once the last item has copied from it.
                int[] pixels = new int[mSmallW * mSmallH];
                try {
                    mSmallBitmap.getPixels(pixels, 0, mSmallW, 0, 0, mSmallW, mSmallH);
                    if (i == FILTERTYPE.getFilterCount() - 1) {
                        mSmallBitmap.recycle();
                        mSmallBitmap = null;
                    }
                    menuItemApplyFilterTasks[i] = new MenuItemApplyFilterTask(img, pixels);
                } catch (IllegalStateException e) {
                    Log.d("PopMenuView", "Error on get small bitmap's pixel:" + e.toString());
                    // A failed read drops the whole task array, so the animation callback starts
                    // no previews.
                    menuItemApplyFilterTasks = null;
                }
            } else {
                Log.d("PopMenuView", "Error on small bitmap");
                menuItemApplyFilterTasks = null;
            }

            ProgressBar progressBar = new ProgressBar(getContext());
            FrameLayout.LayoutParams progressBarParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
            progressBar.setLayoutParams(progressBarParams);
            // The spinner stays in the layout but invisible until setProgressVisibilityOnMenuItem
            // raises its alpha.
            progressBar.setAlpha(0);

            View orangeFrame = new View(getContext()) {
                private Paint mPaint = new Paint();
                // Integer arithmetic: a divider width of 3 gives 9/2 = 4, so the stroke is 8 px
                // wide.
                private float mCenterOffset = mMenuItemDividerWidth * 3 / 2;

                @Override
                protected void onDraw(Canvas canvas) {
                    mPaint.setColor(getContext().getResources().getColor(R.color.asus_collage_theme_color));
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(mCenterOffset * 2);
                    // Each line is drawn along the offset so the stroke's outer edge meets the
                    // item's edge, forming a square border around the preview.
                    canvas.drawLine(0, mCenterOffset, mMenuItemSize, mCenterOffset, mPaint);
                    canvas.drawLine(mMenuItemSize - mCenterOffset, mCenterOffset,
                            mMenuItemSize - mCenterOffset, mMenuItemSize, mPaint);
                    canvas.drawLine(mMenuItemSize, mMenuItemSize - mCenterOffset,
                            mCenterOffset, mMenuItemSize - mCenterOffset, mPaint);
                    canvas.drawLine(mCenterOffset, mMenuItemSize, mCenterOffset, 0, mPaint);
                    super.onDraw(canvas);
                }

            };
            FrameLayout.LayoutParams orangeFrameParams =
                    new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
            orangeFrame.setLayoutParams(orangeFrameParams);
            // Hidden until setFocusThemeOnMenuItem marks this item as the focused one.
            orangeFrame.setAlpha(0);

            TextView filterItemName = new TextView(getContext());
            LinearLayout.LayoutParams filterItemNameParams =
                    new LinearLayout.LayoutParams(mMenuItemSize, mMenuItemTextHeight);
            filterItemName.setLayoutParams(filterItemNameParams);
            filterItemName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            filterItemName.setIncludeFontPadding(false);
            filterItemName.setText(getResources().getString(FILTERTYPE.getStringRes(i)));
            filterItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMenuItemTextHeight);
            filterItemName.setTextColor(getResources().getColor(R.color.gray));

            // Only the last item gets the animation; its end runs after the whole row has been
            // drawn, so scrolling and preview start happen once the items are laid out.
            if (i == FILTERTYPE.getFilterCount() - 1) {
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(1);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The drawable is cleared in onDetachedFromWindow, so an animation ending
                        // after detach does nothing.
                        if (mOriginDrawble == null) {
                            Log.d("PopMenuView", "FilterItemWrap's animation end with null drawable");
                        } else {
                            Log.d("PopMenuView", "FilterItemWrap's animation end with drawable");
                            // Scrolls so the current filter's item is at the left edge, e.g.
                            // ordinal 3 with 200 px items and 4 px dividers gives 3 * 204 = 612.
                            setScrollX(mOriginDrawble.getRecentFilteType().ordinal()
                                    * (mMenuItemSize + mMenuItemDividerWidth));
                            setFocusThemeOnMenuItem(mOriginDrawble.getRecentFilteType()
                                    .ordinal() * 2, true);
                            if (menuItemApplyFilterTasks != null) {
                                startApplyFilterTasks(mOriginDrawble.getRecentFilteType()
                                        .ordinal());
                            } else {
                                Log.d("PopMenuView", "No menuItemApplyFilterTasks!");
                            }
                        }
                    }
                });
                filterItemWrap.setAnimation(animation);
            }

            filterItemBase.addView(filterItemWrap);
            filterItemBase.addView(filterItemName);
            filterItemWrap.addView(img);
            filterItemWrap.addView(progressBar);
            filterItemWrap.addView(orangeFrame);
            mMeunWrap.addView(filterItemBase);

            if (i != FILTERTYPE.getFilterCount() - 1) {
                View divider = new View(getContext());
                LinearLayout.LayoutParams dividerParams =
                        new LinearLayout.LayoutParams(mMenuItemDividerWidth, mMenuItemSize + mMenuItemTextHeight);
                divider.setLayoutParams(dividerParams);
                divider.setBackgroundColor(getResources().getColor(R.color.pop_menu_divider_color));
                mMeunWrap.addView(divider);
            }
        }
    }

    /**
     * Starts every preview task, immediately for items in the visible window beginning at
     * startIndex and delayed for the rest; expects the task array to be filled and the view
     * attached so the handler exists.
     */
    public void startApplyFilterTasks(int startIndex) {
        for (int currentIndex = 0; currentIndex < FILTERTYPE.getFilterCount(); currentIndex++) {

            if (taskNeedDelay(startIndex, currentIndex)) {
                int finalDelayTime = calculateDalayTime(startIndex, currentIndex);
                // Posted with this view as token so onDetachedFromWindow can remove pending runs.
                getHandler().postAtTime(
                        new DelayApplyFilterTask(menuItemApplyFilterTasks[currentIndex]), this,
                        SystemClock.uptimeMillis() + finalDelayTime);
            } else {
                // The empty array is the unused varargs parameter; filtering uses the pixels
                // passed to the task's constructor.
                menuItemApplyFilterTasks[currentIndex].executeOnExecutor(mExecutorService,
                        new int[0][]);
            }

        }
    }

    // Items outside the initially visible range of menu items are filtered with a delay.
    private boolean taskNeedDelay(int startIndex, int currentIndex) {
        // With N filters and P visible items the window is [startIndex, startIndex+P), or [N-P, N)
        // when startIndex is at least N-P; e.g. N=10, P=4, start=2 runs 2 to 5 at once, start=8
        // runs 6 to 9 at once.
        return (startIndex < FILTERTYPE.getFilterCount() - PopMenu.POP_MENU_ITEM_COUNT && currentIndex < startIndex)
                || (currentIndex >= PopMenu.POP_MENU_ITEM_COUNT + startIndex)
                || (startIndex >= FILTERTYPE.getFilterCount() - PopMenu.POP_MENU_ITEM_COUNT
                    && currentIndex < FILTERTYPE.getFilterCount() - PopMenu.POP_MENU_ITEM_COUNT);
    }

    /**
     * Delay grows by DELAY_TIME_UNIT per item of distance from the window edge; with N=10, P=4,
     * start=2 item 0 waits 100 ms and item 9 waits (9-5)*50 = 200 ms, and with start=8 item 0
     * waits (6-0)*50 = 300 ms.
     */
    private int calculateDalayTime(int startIndex, int currentIndex) {
        return currentIndex < startIndex ? (startIndex > FILTERTYPE.getFilterCount() - PopMenu.POP_MENU_ITEM_COUNT
                ? ((FILTERTYPE.getFilterCount() - PopMenu.POP_MENU_ITEM_COUNT - currentIndex) * DELAY_TIME_UNIT) : (startIndex
                - currentIndex)
                * DELAY_TIME_UNIT) : (currentIndex - (PopMenu.POP_MENU_ITEM_COUNT + startIndex - 1)) * DELAY_TIME_UNIT;
    }

    /**
     * Scales by the height ratio when its integer part is at least 1, else by the width ratio,
     * else keeps the source; 1200x800 into 200x200 gives ratio 4 and 300x200, while 150x100 gives
     * ratios 0.5 and 0.75 and stays 150x100.
     */
    private Point MeasureSmallSize(float dstW, float dstH, float srcW, float srcH) {
        Log.d("PopMenuView", "Calculate the smaller size from (" + srcW + ", " + srcH + ") to (" + dstW
                + ", " + dstH + ")");
        float scaleHeight = srcH / dstH;
        float scaleWidth = srcW / dstW;
        float finalW = srcW;
        float finalH = srcH;
        if ((srcW / scaleHeight > 0.0) && ((int) scaleHeight > 0)) {
            finalW = (int) (srcW / scaleHeight);
            finalH = (int) (srcH / scaleHeight);
        } else if ((srcH / scaleWidth > 0.0) && ((int) scaleWidth > 0)) {
            finalW = (int) (srcW / scaleWidth);
            finalH = (int) (srcH / scaleWidth);
        }
        Log.d("PopMenuView", "Src H: " + srcH + ", Src W: " + srcW + ", Final H: " + finalH
                + ", Final W: " + finalW);
        return new Point((int) finalW, (int) finalH);
    }

    /**
     * Focus shows the item's frame at child index 2 and colours its label with the theme colour;
     * unfocus hides the frame and reverts the label colour.
     */
    private void setFocusThemeOnMenuItem(int menuItemIndex, boolean isFocus) {
        int alpha = 0;
        int color = getResources().getColor(R.color.gary);
        if (isFocus) {
            alpha = 1;
            color = getResources().getColor(R.color.asus_collage_theme_color);
        }
        ((ViewGroup) ((ViewGroup) mMeunWrap.getChildAt(menuItemIndex)).getChildAt(0)).getChildAt(2)
                .setAlpha(alpha);
        ((TextView) ((ViewGroup) mMeunWrap.getChildAt(menuItemIndex)).getChildAt(1))
                .setTextColor(color);
    }

    /**
     * Toggles alpha of the spinner at child index 1 instead of its visibility, matching how it was
     * hidden when built.
     */
    private void setProgressVisibilityOnMenuItem(int menuItemIndex, boolean isShow) {
        if (isShow) {
            ((ViewGroup) ((ViewGroup) mMeunWrap.getChildAt(menuItemIndex)).getChildAt(0)).getChildAt(1)
                    .setAlpha(1);
        } else {
            ((ViewGroup) ((ViewGroup) mMeunWrap.getChildAt(menuItemIndex)).getChildAt(0)).getChildAt(1)
                    .setAlpha(0);
        }
    }

    /**
     * Filters one item's private copy of the small pixels on the preview pool and puts the result
     * into that item's ImageView.
     */
    private class MenuItemApplyFilterTask extends AsyncTask<int[], Void, Bitmap> {

        private ImageView mTargetView;
        private int[] mSmallPixels;

        public MenuItemApplyFilterTask(ImageView targetView, int[] smallPixels) {
            mTargetView = targetView;
            mSmallPixels = smallPixels;
        }

        @Override
        protected Bitmap doInBackground(int[]... params) {
            Log.d("PopMenuView", "Filter process of "
                    + ((FILTERTYPE) mTargetView.getTag()).name()
                    + " on menu item has been started with pixels");
            // The filter type comes from the ImageView tag set in constructFilterLayer, and the
            // size from the shared small dimensions.
            return PopMenuFilter.getInstance().applyFilter(getResources(),
                    (FILTERTYPE) mTargetView.getTag(), mSmallPixels, mSmallW, mSmallH);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Log.d("PopMenuView", "Filter process of "
                    + ((FILTERTYPE) mTargetView.getTag()).name()
                    + " on menu item has been finished");
            mTargetView.setImageBitmap(bitmap);
            // References are dropped after use so the finished task does not keep the view or
            // pixel array alive.
            mTargetView = null;
            mSmallPixels = null;
        }

        @Override
        protected void onCancelled(Bitmap img) {
            if (img != null) {
                Log.d("PopMenuView", "Filter process of "
                        + ((FILTERTYPE) mTargetView.getTag()).name()
                        + " on menu item has been cancelled and bitmap should be recycle");
                // A result produced after cancellation is never shown, so it is recycled here.
                img.recycle();
            } else {
                Log.d("PopMenuView", "Filter process of "
                        + ((FILTERTYPE) mTargetView.getTag()).name()
                        + " on menu item has been cancelled and bitmap is null");
            }
            mTargetView = null;
            mSmallPixels = null;
        }
    }

    /**
     * Filters a clone of the full original pixels with the clicked type and installs the result in
     * whichever image view this menu serves.
     */
    private class CollageApplyFilterTask extends AsyncTask<Void, Void, Bitmap> {

        private FILTERTYPE mType;

        public CollageApplyFilterTask(FILTERTYPE type) {
            mType = type;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return PopMenuFilter.getInstance().applyFilter(getResources(), mType,
                    mOriginPixels.clone(), mOriginW, mOriginH);
        }

        @Override
        protected void onPostExecute(Bitmap filteredBitmap) {
            // Read fresh from the view because the drawable shown now may already hold an earlier
            // filtered bitmap.
            FaceDetectedBitmapDrawable shown = mCollageImageView != null ? mCollageImageView.getDrawable()
                    : (FaceDetectedBitmapDrawable) mFloatingImageView.getDrawable();
            // While the original bitmap is still shown it must not be recycled, since every later
            // filter starts from its pixels; only a previously filtered bitmap is freed.
            if (shown.getBitmap().equals(shown.getOriginBitmap())) {
                Log.d("PopMenuView", "Get filter first time, no need to recycle the old one");
            } else {
                Log.d("PopMenuView", "Recycle the old one: "
                        + mOriginDrawble.getRecentFilteType().name());
                shown.getBitmap().recycle();
            }
            // Recorded before installing the bitmap so the drawable carries the new type into the
            // image view.
            mOriginDrawble.setRecentFilteType(mType);
            if (mCollageImageView != null) {
                mCollageImageView.setImageBitmapWithOldFaceInfoNoSizeChange(filteredBitmap, mOriginDrawble);
            } else {
                mFloatingImageView.setImageBitmapWithOldFaceInfoNoSizeChange(filteredBitmap, mOriginDrawble);
            }
            // Focus was already moved at click time; only the spinner remains to be hidden.
            setProgressVisibilityOnMenuItem(mType.ordinal() * 2, false);
            mIsApplyFilter = false;
            Log.d("PopMenuView", "Filter process of "
                    + mOriginDrawble.getRecentFilteType().name()
                    + " on collage image view has been finished");
        }

        @Override
        protected void onCancelled(Bitmap result) {
            Log.d("PopMenuView", "Filter process of " + mType.name()
                    + " has been stopped: " + isCancelled() + ", result null: "
                    + (result == null));
            // Clears the flag so clicks work again after a cancelled run, and recycles any bitmap
            // that finished but was not shown.
            mIsApplyFilter = false;
            if ((result != null) && (!result.isRecycled())) {
                result.recycle();
            }
        }

    }

    /**
     * Runnable that starts one preview task on the pool when its handler delay elapses.
     */
    private class DelayApplyFilterTask implements Runnable {

        MenuItemApplyFilterTask mMenuItemApplyFilterTask;

        public DelayApplyFilterTask(MenuItemApplyFilterTask menuItemApplyFilterTask) {
            mMenuItemApplyFilterTask = menuItemApplyFilterTask;
        }

        @Override
        public void run() {
            mMenuItemApplyFilterTask.executeOnExecutor(mExecutorService, new int[0][]);
        }

    }

}
