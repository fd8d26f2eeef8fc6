/*
 * Shows every filter as a thumbnail in a horizontally scrolling two-row grid and applies the
 * chosen filter to a frame element's full-size image. The constructor and init() copy the
 * element's original pixels, and setConfigure() must then be called to build the grid. A
 * one-millisecond fade on the last item marks the grid as drawn; its end scrolls to and highlights
 * the current filter, then starts one thumbnail task per filter on a fixed thread pool, some of
 * them delayed through the view's handler. A tap runs CollageApplyFilterTask on the full pixels
 * and hands the result back to the element, while mIsApplyFilter blocks further taps until it
 * ends. Detaching from the window cancels the tasks, stops the pool and recycles the bitmaps.
 */
package com.teltario.collage.vr.popup;

import static com.teltario.collage.popmenu.ui.PopMenu.POP_MENU_ITEM_COUNT;
import static com.teltario.collage.popmenu.ui.PopMenu.POP_MENU_TEXT_SIZE_ERROR_FIX;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.collage.R;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.popmenu.filter.PopMenuFilter;
import com.teltario.collage.popmenu.filter.PopMenuFilter.FILTERTYPE;
import com.teltario.collage.util.Utils;
import com.teltario.collage.vr.VrActivity;
import com.teltario.collage.vr.element.FrameElement;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VrFilterListItem extends HorizontalScrollView {
    private String TAG = "vrFilterPopMenuView";

    /**
     * Full-size ARGB pixels of the original bitmap, read once in init(); each full-image filter
     * run starts from a clone of this array, so earlier filters never build up.
     */
    private int[] mOriginPixels;
    private int mOriginW;
    private int mOriginH;
    /**
     * Thumbnail size from MeasureSmallSize(); the menu tasks pass it to the filter together with
     * their pixel copies.
     */
    private int mSmallW;
    private int mSmallH;
    private int mMenuItemSize;
    private int mMenuItemTextHeight;
    /**
     * Divider width in pixels; it also sets the focus border thickness and the scroll step per
     * column.
     */
    private int mMenuItemDividerWidth;
    private PopMenuFilter.FILTERTYPE mFilterType;
    /**
     * Two-row grid whose children alternate item, divider, item, and so on, so item i sits at
     * child index 2 * i; setFocusThemeOnMenuItem() and onDetachedFromWindow() depend on that
     * order.
     */
    private GridLayout mMeunWrap;
    /**
     * Source for every filter; init() reads its size and pixels, so it must be set before init()
     * runs.
     */
    private Bitmap mOrigBitmap;
    private Bitmap mBitmap;

    /**
     * Scaled copy used only while the grid is built; it is recycled after the last item has copied
     * its pixels.
     */
    private Bitmap mSmallBitmap;
    private ExecutorService mExecutorService;
    private CollageApplyFilterTask mCollageApplyFilterTask;
    /**
     * One thumbnail task per filter item after item 0, stored at index i - 1; set to null when the
     * small pixels can't be read, which stops thumbnail filtering.
     */
    private MenuItemApplyFilterTask[] menuItemApplyFilterTasks;
    /**
     * Milliseconds added for each step a thumbnail task lies outside the window that runs at once.
     */
    private int DELAY_TIME_UNIT = 50;
    /**
     * True from a tap that starts a full-image filter until that task finishes or is cancelled;
     * taps in between are ignored.
     */
    private boolean mIsApplyFilter;
    private FrameElement mFrameElement;

    private VrActivity.FilterOnItemClickListener mFilterClickListener;
    private Bitmap mBackBitmap;
    private Context mContext;

    /**
     * The element's images, current filter and the listener are taken only when an element is
     * given, but init() reads mOrigBitmap either way.
     */
    public VrFilterListItem(Context context, FrameElement frameElement , VrActivity.FilterOnItemClickListener mFilterClickListener){
        super(context);

        mContext = context;
        if(frameElement!=null) {
            mFrameElement = frameElement;
            mOrigBitmap = mFrameElement.getOrigBitmap();
            mBitmap = mFrameElement.getBitmap();
            mFilterType = mFrameElement.getFilterType();
            setFilterClickListener(mFilterClickListener);
        }

        init();

    }

    public void setFilterClickListener(VrActivity.FilterOnItemClickListener filterOnItemClickListener) {
        mFilterClickListener = filterOnItemClickListener;
    }

    private void init() {
        setHorizontalScrollBarEnabled(false);
        // One slot per filter counted from DEFAULT; the pool gets the same number of threads, so
        // every thumbnail can be filtered at the same time.
        menuItemApplyFilterTasks = new MenuItemApplyFilterTask[FILTERTYPE.getFilterCount() - FILTERTYPE.DEFAULT.ordinal()];
        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(menuItemApplyFilterTasks.length);
        }

        mOriginW = mOrigBitmap.getWidth();
        mOriginH = mOrigBitmap.getHeight();
        mOriginPixels = new int[mOriginW * mOriginH];
        // Reads the whole image row by row, with the stride equal to the width.
        mOrigBitmap.getPixels(mOriginPixels, 0, mOriginW, 0, 0, mOriginW, mOriginH);

        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Builds the visible menu and must run after construction; the sizes are in pixels, and the
     * item size is also the target box for thumbnail scaling.
     */
    public void setConfigure(int menuItemSize, int menuItemDividerWidth, int menuItemTextHeight) {
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mMenuItemSize = menuItemSize;
        mMenuItemDividerWidth = menuItemDividerWidth;
        mMenuItemTextHeight = menuItemTextHeight;

        //Set filter layer
        mMeunWrap = new GridLayout(getContext());
        FrameLayout.LayoutParams mMenuWrapParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mMeunWrap.setLayoutParams(mMenuWrapParams);
        mMeunWrap.setOrientation(GridLayout.HORIZONTAL);
        // Two rows; constructFilterLayer() places half of the filters in each row and derives the
        // columns from that.
        mMeunWrap.setRowCount(2);
        addView(mMeunWrap);

        // The target box is a square of the item size; MeasureSmallSize() keeps the source's
        // aspect ratio inside it.
        Point smallBitmapSize = MeasureSmallSize(mMenuItemSize, mMenuItemSize, mOriginW, mOriginH);
        mSmallW = smallBitmapSize.x;
        mSmallH = smallBitmapSize.y;
        // Rebuilt from the stored pixels in ARGB_4444, so the thumbnails carry four bits per
        // channel.
        Bitmap bitmap = Bitmap. createBitmap(mOriginPixels, mOriginW, mOriginH, Bitmap.Config.ARGB_4444);
        // A zero width or height leaves mSmallBitmap null, and constructFilterLayer() then drops
        // the thumbnail tasks.
        if (mSmallW > 0 && mSmallH > 0) {
            // When no scaling is needed, the unscaled bitmap itself becomes the thumbnail source
            // and is not recycled here.
            if(mSmallW == mOriginW && mSmallH == mOriginH) {
                mSmallBitmap = bitmap;
            } else {
                Log.d(TAG, "Scale from: (" + bitmap.getWidth() + ", " + bitmap.getHeight() + ") to (" + mSmallW + ", "+ mSmallH + ")");
                mSmallBitmap = Bitmap.createScaledBitmap(bitmap, mSmallW, mSmallH, false);
                // The full-size intermediate is only needed for scaling, so it is freed right
                // away.
                bitmap.recycle();
            }
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 2;

        // Set the back arrow button
        mBackBitmap = Utils.getBitmapFromVectorDrawable(getContext(), R.drawable.ic_arrow_back_24dp, mMenuItemSize, mMenuItemSize);


        // Must follow the setup above, since the items read mSmallBitmap, mSmallW, mSmallH and
        // mBackBitmap.
        constructFilterLayer();
        Log.d(TAG, "constructFilterLayer() finish");
    }

    /**
     * Scales the source so its height matches destH with the aspect ratio kept, truncating both
     * sides to whole pixels; the width may exceed destW and is cropped later by CENTER_CROP.
     * Example: 400x200 into 100x100 gives h = 2, so the result is 200x100. If the height ratio
     * truncates to zero, the width ratio fits the width instead: 150x50 gives 100x33. If both
     * truncate to zero, as for 50x50, the source size comes back unchanged, so small images are
     * never enlarged.
     */
    private Point MeasureSmallSize(float destW, float destH, float srcWidth, float srcHeight) {
        Log.d(TAG, "Calculate the smaller size from (" + srcWidth + ", " + srcHeight + ") to (" + destW + ", " + destH + ")");
        float h = srcHeight / destH;
        float w = srcWidth / destW;

        float scale = srcWidth;
        float tmp = srcHeight;
        if(srcWidth / h > 0 && (int)h > 0) {
            scale = (int)(srcWidth / h);
            tmp = (int)(srcHeight / h);
        } else if(srcHeight / w > 0 && (int)w > 0) {
            scale = (int)(srcWidth / w);
            tmp = (int)(srcHeight / w);
        }

        Log.d(TAG, "Src H: " + srcHeight + ", Src W: " + srcWidth + ", Final H: " + tmp + ", Final W: " + scale);
        return new Point((int) scale, (int) tmp);
    }

    /**
     * Creates one item per filter, plus a divider after every item but the last. Each item is a
     * vertical grid holding a frame above a name label; the frame holds the thumbnail, a hidden
     * progress bar and a hidden focus border, in that order.
     */
    private void constructFilterLayer() {

        mMeunWrap.removeAllViews();

        for (int i = 0; i < FILTERTYPE.getFilterCount(); i++) {

            //inner layer: include thumbnail and menu item name
            GridLayout filterItemBase = new GridLayout(getContext());
            GridLayout.LayoutParams filterItemBaseParams = new GridLayout.LayoutParams();
            // Total Grid is 2 lines x (FilterCount / 2) columns
            filterItemBaseParams.width = mMenuItemSize;
            // Puts the label height, enlarged by the shared text-size correction, beneath the
            // square thumbnail.
            filterItemBaseParams.height = mMenuItemSize + (int) (mMenuItemTextHeight * (1 + POP_MENU_TEXT_SIZE_ERROR_FIX));
            // Example: with ten filters there are five item columns; i = 7 goes to row 1 and grid
            // column 2 * (7 % 5) = 4, and its divider goes to column 5.
            filterItemBaseParams.columnSpec = GridLayout.spec(2 * (i % (FILTERTYPE.getFilterCount()/2)));//*2 to jump item cell
            filterItemBaseParams.rowSpec = GridLayout.spec(i/(FILTERTYPE.getFilterCount()/2));

            filterItemBase.setLayoutParams(filterItemBaseParams);
            filterItemBase.setOrientation(GridLayout.VERTICAL);

            //Frame for thumbnail and animation
            FrameLayout filterItemWrap = new FrameLayout(getContext());
            LinearLayout.LayoutParams filterItemWrapParams = new LinearLayout.LayoutParams(mMenuItemSize, mMenuItemSize);
            filterItemWrap.setLayoutParams(filterItemWrapParams);
            filterItemWrap.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(mIsApplyFilter) {
                        Log.d(TAG, "The applying filter procedure is under going");
                        return;
                    }

                    // The tapped frame's first child is the thumbnail, whose tag holds the filter
                    // it stands for.
                    FILTERTYPE type = (FILTERTYPE) ((ImageView)((ViewGroup) v).getChildAt(0)).getTag();
                    if (type == FILTERTYPE.BACK) {
                        VrFilterListView.dismissPopWindow();
                        if(mFilterClickListener!=null){
                            mFilterClickListener.onFilterBackClicked();
                        }
                    } else if(mFilterType.name().equals(type.name())) {
                        Log.d(TAG,"Filter has been used, no need to run again: " + type.name());
                    } else {
                        if(mFilterClickListener!=null){
                            mFilterClickListener.onFilterStarted();
                        }
                        mIsApplyFilter = true;
                        // Items sit at child index 2 * ordinal because dividers lie between them;
                        // this matches only while a filter's ordinal equals its loop index.
                        setFocusThemeOnMenuItem(type.ordinal() * 2, true);//Focus on current filterType
                        setFocusThemeOnMenuItem(mFilterType.ordinal() * 2, false);//Move off the theme on old filterType
                        // Cancelling affects only a task that is still running; its onCancelled()
                        // recycles any bitmap it produced.
                        if (mCollageApplyFilterTask != null) {
                            mCollageApplyFilterTask.cancel(true);
                        }
                        // Runs on AsyncTask's default executor, separate from the thumbnail pool.
                        mCollageApplyFilterTask = (CollageApplyFilterTask) new CollageApplyFilterTask(type).execute();
                    }
                }

            });

            // menu thumbnail
            ImageView img = new ImageView(getContext());
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            img.setLayoutParams(imgParams);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The tag links the image to its filter for clicks, the thumbnail task and cleanup.
            img.setTag(FILTERTYPE.getFilterType(i));
            // Item 0 shows the tinted back arrow, inset by a fifth of the item size on each side,
            // and gets no filtered thumbnail.
            if(i == 0) {
                int padding = mMenuItemSize / 5;
                img.setImageBitmap(mBackBitmap);
                img.setPadding(padding, padding,padding,padding);
                // The theme-aware getColorStateList overload exists from API 23 on; older releases
                // use the one without a theme.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    img.setImageTintList(
                            getResources().getColorStateList(R.color.pop_menu_text_click_color, getContext().getTheme()));
                } else {
                    img.setImageTintList(
                            getResources().getColorStateList(R.color.pop_menu_text_click_color));
                }
            } else {
                if (mSmallBitmap != null) {
                    // Each task gets its own array, so tasks running at the same time never share
                    // pixels.
                    int[] pixels = new int[mSmallW * mSmallH];
                    try {
                        mSmallBitmap.getPixels(pixels, 0, mSmallW, 0, 0, mSmallW, mSmallH);
                        // The last item is the final reader of the small bitmap, so it is freed
                        // here.
                        if(i == FILTERTYPE.getFilterCount() - 1) {
                            mSmallBitmap.recycle();
                            mSmallBitmap = null;
                        }
                        // The filter is applied later on the thread pool
                        menuItemApplyFilterTasks[i - 1] = new MenuItemApplyFilterTask(img, pixels);
                    } catch(IllegalStateException e) {
                        Log.d(TAG, "Error on get small bitmap's pixel:" + e.toString());
                        menuItemApplyFilterTasks = null;
                    }
                } else {
                    Log.d(TAG, "Error on small bitmap");
                    menuItemApplyFilterTasks = null;
                }
            }


            // Circle lay for animation
            ProgressBar progressBar = new ProgressBar(getContext());
            FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            progressBar.setLayoutParams(progressBarParams);
            progressBar.setAlpha(0);

            // Focus layer
            View orangeFrame = new View(getContext()) {
                private Paint mPaint = new Paint();
                // Integer arithmetic: a divider of 2 gives 3, a divider of 3 gives 4.
                private float mCenterOffset = mMenuItemDividerWidth * 3 / 2;

                @Override
                protected void onDraw(Canvas canvas) {
                    mPaint.setColor(getContext().getResources().getColor(R.color.pop_menu_text_focus_color));
                    mPaint.setStyle(Paint.Style.STROKE);
                    // Each line is drawn half the stroke width inside an edge, so the whole stroke
                    // stays within the item. Example: divider 2 gives offset 3 and a 6-pixel
                    // border.
                    mPaint.setStrokeWidth(mCenterOffset * 2);
                    canvas.drawLine(0, mCenterOffset, mMenuItemSize, mCenterOffset, mPaint);
                    canvas.drawLine(mMenuItemSize - mCenterOffset, mCenterOffset,
                            mMenuItemSize - mCenterOffset, mMenuItemSize, mPaint);
                    canvas.drawLine(mMenuItemSize, mMenuItemSize - mCenterOffset,
                            mCenterOffset, mMenuItemSize - mCenterOffset, mPaint);
                    canvas.drawLine(mCenterOffset, mMenuItemSize, mCenterOffset, 0, mPaint);
                    super.onDraw(canvas);
                }
            };
            FrameLayout.LayoutParams orangeFrameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            orangeFrame.setLayoutParams(orangeFrameParams);
            orangeFrame.setAlpha(0);

            //text for item name
            TextView filterItemName = new TextView(getContext());
            LinearLayout.LayoutParams filterItemNameParams = new LinearLayout.LayoutParams(
                    mMenuItemSize, (int)(mMenuItemTextHeight * (1 + POP_MENU_TEXT_SIZE_ERROR_FIX)));
            filterItemName.setLayoutParams(filterItemNameParams);
            filterItemName.setGravity(Gravity.CENTER);
            filterItemName.setIncludeFontPadding(false);
            filterItemName.setText(getResources().getString(FILTERTYPE.getStringRes(i)));
            // The text size equals the label height in pixels, while the row itself is taller by
            // the correction factor.
            filterItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMenuItemTextHeight);
            filterItemName.setTextColor(getResources().getColor(R.color.bright_foreground_material_dark));

            //register event
            if(i == FILTERTYPE.getFilterCount() - 1) {//final
                Animation alphaAnim = new AlphaAnimation(0, 1);
                // One millisecond: the fade itself is not visible, and only its end callback
                // matters.
                alphaAnim.setDuration(1);
                alphaAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // mOrigBitmap is only checked here, not used; a missing original skips the
                        // scrolling, focus and thumbnail tasks.
                        if (mOrigBitmap == null) {
                            Log.d(TAG, "FilterItemWrap's animation end with null mOrigBitmap");
                            return;
                        }
                        Log.d(TAG, "FilterItemWrap's animation end with mOrigBitmap");

                        if(mFilterType == FILTERTYPE.DEFAULT) {
                            VrFilterListItem.this.setScrollX(0);
                        } else {
                            // Scrolls so the current filter's item is at the left edge. Example:
                            // size 100, divider 2, column 3 gives 306.
                            VrFilterListItem.this.setScrollX((mFilterType.ordinal() % (FILTERTYPE.getFilterCount()/2)) * (mMenuItemSize + mMenuItemDividerWidth));
                        }
                        // Highlights the applied filter on first display, with the same 2 *
                        // ordinal indexing as the click handler.
                        setFocusThemeOnMenuItem(mFilterType.ordinal() * 2, true);

                        if (menuItemApplyFilterTasks != null) {
                            // Starts from task index 1; taskNeedDelay() decides which tasks run at
                            // once.
                            startApplyFilterTasks(1);
                        } else {
                            Log.d(TAG, "No menuItemApplyFilterTasks!");
                        }
                    }
                });
                filterItemWrap.setAnimation(alphaAnim);
            }


            //Add views
            filterItemBase.addView(filterItemWrap);
            filterItemBase.addView(filterItemName);
            filterItemWrap.addView(img);
            filterItemWrap.addView(progressBar);
            filterItemWrap.addView(orangeFrame);
            mMeunWrap.addView(filterItemBase);

            //divider line
            if(i != FILTERTYPE.getFilterCount() - 1) {
                View view = new View(getContext());
                GridLayout.LayoutParams wmParams = new GridLayout.LayoutParams();
                wmParams.width = mMenuItemDividerWidth;
                wmParams.height = mMenuItemSize + (int)(mMenuItemTextHeight * (1 + POP_MENU_TEXT_SIZE_ERROR_FIX));
                wmParams.columnSpec = GridLayout.spec(2 * (i % (FILTERTYPE.getFilterCount()/2)) + 1);//+1 for divider column
                wmParams.rowSpec = GridLayout.spec(i/(FILTERTYPE.getFilterCount()/2));
                view.setLayoutParams(wmParams);
                view.setBackgroundColor(getResources().getColor(R.color.pop_menu_text_seperate_background_color));
                mMeunWrap.addView(view);
            }

        }
    }

    /**
     * Submits each thumbnail task once. Tasks in the window from startTaskIndex go straight to the
     * pool; the rest are posted to the view's handler with this view as token, so
     * onDetachedFromWindow() can drop them. Needs a non-null task array and an attached view for
     * getHandler(). An AsyncTask runs only once, so a second call with the same tasks throws.
     */
    public void startApplyFilterTasks(int startTaskIndex) {
        for(int i = 0; i < menuItemApplyFilterTasks.length; i++) {
            if (taskNeedDelay(startTaskIndex, i)) {
                int delayTime = calculateDalayTime(startTaskIndex, i);
                getHandler().postAtTime(new DelayApplyFilterTask(
                        menuItemApplyFilterTasks[i]), this, SystemClock.uptimeMillis() + delayTime);
            } else {
                menuItemApplyFilterTasks[i].executeOnExecutor(mExecutorService);
            }
        }
    }

    /**
     * Returns false for the tasks that run at once. While startTaskIndex is below filterCount -
     * POP_MENU_ITEM_COUNT, those are startTaskIndex through startTaskIndex + POP_MENU_ITEM_COUNT -
     * 1. From that bound on, they run from the bound to startTaskIndex + POP_MENU_ITEM_COUNT - 1.
     * Example with 10 filters, a count of 4 and start 1: tasks 1 to 4 run at once, while 0 and 5
     * onward wait.
     */
    private boolean taskNeedDelay(int startTaskIndex, int currentTaskIndex) {
        boolean taskNeedDelay = false;
        if (startTaskIndex < FILTERTYPE.getFilterCount() - POP_MENU_ITEM_COUNT
                && currentTaskIndex < startTaskIndex) {
            taskNeedDelay = true;
        } else if (currentTaskIndex >= POP_MENU_ITEM_COUNT + startTaskIndex
                || (startTaskIndex >= FILTERTYPE.getFilterCount() - POP_MENU_ITEM_COUNT
                && currentTaskIndex < FILTERTYPE.getFilterCount() - POP_MENU_ITEM_COUNT)) {
            taskNeedDelay = true;
        }
        return taskNeedDelay;
    }

    /**
     * The delay grows by DELAY_TIME_UNIT per step away from the window that runs at once. With 10
     * filters, a count of 4 and start 1, task 0 waits (1 - 0) * 50 = 50 ms, task 5 waits (5 - 4) *
     * 50 = 50 ms and task 8 waits 200 ms. With start 7, tasks left of index 6 count from there
     * instead: task 5 waits 50 ms and task 0 waits 300 ms.
     */
    private int calculateDalayTime(int startTaskIndex, int currentTaskIndex) {
        int delayTime;
        if (currentTaskIndex < startTaskIndex) {
            if (startTaskIndex > FILTERTYPE.getFilterCount() - POP_MENU_ITEM_COUNT) {// start from right to left
                delayTime = (FILTERTYPE.getFilterCount() - POP_MENU_ITEM_COUNT - currentTaskIndex) * DELAY_TIME_UNIT;
            } else {// move from center to left
                delayTime = (startTaskIndex - currentTaskIndex) * DELAY_TIME_UNIT;
            }
        } else {
            delayTime = (currentTaskIndex - (POP_MENU_ITEM_COUNT + startTaskIndex - 1)) * DELAY_TIME_UNIT;
        }
        return delayTime;
    }

    /**
     * Releases everything this view started, stopping pending work before the data it reads is
     * dropped: first the full-image task and the listener, then the handler posts and thumbnail
     * tasks, the shared filter, the pool, the pixel arrays and bitmaps, and finally the grid
     * itself.
     */
    @Override
    protected void onDetachedFromWindow() {
        mIsApplyFilter = false;
        if (mCollageApplyFilterTask != null) {
            mCollageApplyFilterTask.cancel(true);
        }
        mCollageApplyFilterTask = null;
        if(mFilterClickListener!=null){
            // The listener hears the end here even when no filter was running.
            mFilterClickListener.onFilterend();
        }

        // General release for animation, asyn task and thread
        getHandler().removeCallbacksAndMessages(this);
        if(menuItemApplyFilterTasks != null) {
            for(int i = 0; i < menuItemApplyFilterTasks.length; i++) {
                menuItemApplyFilterTasks[i].cancel(true);
                menuItemApplyFilterTasks[i] = null;
            }
        }
        menuItemApplyFilterTasks = null;
        PopMenuFilter.getInstance().blockFilter();
        PopMenuFilter.getInstance().recycle();
        if (mExecutorService != null) {
            // shutdownNow() interrupts thumbnail work that is running, and queued tasks never
            // start.
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
        mOriginPixels = null;
        if(mSmallBitmap != null) {
            mSmallBitmap.recycle();
            mSmallBitmap = null;
        }
        if(mBackBitmap != null) {
            mBackBitmap.recycle();
            mBackBitmap = null;
        }

        // Unregister onclick listener and release src
        for(int i = 0 ; i < PopMenuFilter.FILTERTYPE.getFilterCount(); i++) {
            ((GridLayout)mMeunWrap.getChildAt(i*2)).getChildAt(0).setOnClickListener(null);
            FrameLayout unUseFilterItemWrap = (FrameLayout) ((GridLayout)mMeunWrap.getChildAt(i*2)).getChildAt(0);
            unUseFilterItemWrap.clearAnimation();
            ImageView unUseImage = (ImageView)unUseFilterItemWrap.getChildAt(0);
            if(unUseImage.getDrawable() != null &&
                    ((BitmapDrawable)unUseImage.getDrawable()).getBitmap() != null) {
                Log.d(TAG, "Recycle bitmap in " + ((FILTERTYPE)unUseImage.getTag()).name() + " menu item");
                ((BitmapDrawable)unUseImage.getDrawable()).getBitmap().recycle();
            }
            unUseImage.setImageBitmap(null);
        }
        mMeunWrap.removeAllViews();
        removeView(mMeunWrap);
        mMeunWrap = null;

        super.onDetachedFromWindow();
    }

    /**
     * itemIndex is a child index of mMeunWrap, that is twice the item number. The frame's border
     * is shown or hidden with alpha 1 or 0, and the label switches between the focus and normal
     * colours.
     */
    private void setFocusThemeOnMenuItem(int itemIndex, boolean onFocus) {
        int alphaForeg = 0;
        int color = getResources().getColor(R.color.pop_menu_text_normal_color);
        if(onFocus) {
            alphaForeg = 1;
            color = getResources().getColor(R.color.pop_menu_text_focus_color);
        }
        ((ViewGroup)(((ViewGroup)(mMeunWrap.getChildAt(itemIndex))).getChildAt(0))).getChildAt(2).setAlpha(alphaForeg);
        ((TextView)((ViewGroup)(mMeunWrap.getChildAt(itemIndex))).getChildAt(1)).setTextColor(color);
    }

    /**
     * Filters the full-size image for one tapped filter; on success it makes that filter the
     * element's current filter and stores the result as the element's bitmap.
     */
    public class CollageApplyFilterTask extends AsyncTask<Void, Void, Bitmap> {
        private FILTERTYPE mType;

        public CollageApplyFilterTask(FILTERTYPE type) {
            mType = type;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Works on a clone, so mOriginPixels stays the unfiltered source for later taps.
            return PopMenuFilter.getInstance().applyFilter(getResources(), mType, mOriginPixels.clone(),
                    mOriginW, mOriginH);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The filter state changes only here, on the main thread, after the bitmap is ready; a
            // cancelled run leaves the previous filter in place.
            mFilterType = mType;
            mFrameElement.setFilterType(mType);
            AsusTracker.sendEvents(getContext(), "PopMenuFilter Select",
                    "Action at 360 Collage", "Filter Function = " + mType.name(), null);
            Log.d(TAG, "RecentFilteType: " + mType);
            mFrameElement.setBitmap(result);
            mIsApplyFilter = false;
            if(mFilterClickListener!=null){
                mFilterClickListener.onFilterend();
            }
            Log.d(TAG, "Filter process of " + mFilterType.name() + " on collage image view has been finished");
        }

        @Override
        protected void onCancelled (Bitmap result) {
            Log.d(TAG, "Filter process of " + mType.name() + " has been stopped: " + this.isCancelled()
                    + ", result null: " + (result == null));
            // Clears the busy flag so taps work again and frees a bitmap that will never be shown;
            // unlike onPostExecute(), this does not notify the listener.
            mIsApplyFilter = false;
            if(result != null && !result.isRecycled()) {
                result.recycle();
            }
        }
    }

    /**
     * Filters one thumbnail on the pool and puts the result into its ImageView; the filter type
     * comes from the view's tag.
     */
    private class MenuItemApplyFilterTask extends AsyncTask<int[], Void, Bitmap> {
        private ImageView mTargetView;
        private int[] mSmallPixels;

        public MenuItemApplyFilterTask(ImageView img, int[] pixels) {
            mTargetView = img;
            mSmallPixels = pixels;
        }

        @Override
        protected Bitmap doInBackground(int[]... params) {
            Log.d(TAG, "Filter process of " + ((FILTERTYPE) mTargetView.getTag()).name() + " on menu item has been started with pixels");
            // Uses the task's own pixel copy at the small size.
            return PopMenuFilter.getInstance().applyFilter(getResources(), (FILTERTYPE) mTargetView.getTag(),
                    mSmallPixels, mSmallW, mSmallH);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Log.d(TAG, "Filter process of " + ((FILTERTYPE) mTargetView.getTag()).name() + " on menu item has been finished");
            mTargetView.setImageBitmap(result);
            // References are dropped after delivery, so the finished task doesn't keep the view or
            // the pixels alive.
            mTargetView = null;
            mSmallPixels = null;
        }

        @Override
        protected void onCancelled (Bitmap img) {
            if(img != null) {
                Log.d(TAG, "Filter process of " + ((FILTERTYPE) mTargetView.getTag()).name() + " on menu item has been cancelled and bitmap should be recycle");
                img.recycle();
            } else {
                Log.d(TAG, "Filter process of " + ((FILTERTYPE) mTargetView.getTag()).name() + " on menu item has been cancelled and bitmap is null");
            }
            mTargetView = null;
            mSmallPixels = null;
        }
    }

    /**
     * Runs on the view's handler when its post time comes, and only then hands the wrapped task to
     * the pool.
     */
    private class DelayApplyFilterTask implements Runnable {
        MenuItemApplyFilterTask mMenuItemApplyFilterTask;

        public DelayApplyFilterTask(MenuItemApplyFilterTask task) {
            mMenuItemApplyFilterTask = task;
        }

        @Override
        public void run() {
            mMenuItemApplyFilterTask.executeOnExecutor(mExecutorService);
        }
    }



}
