/*
 * Lays out adapter items as a multi-column waterfall: each ordinary item goes into the column
 * whose bottom is currently highest, and a title item spans all columns and starts below the
 * lowest column. updateChildInfo computes each position's column and top in content coordinates
 * into mChildInfoList and caches measured sizes in mChildSizeList. onLayout then moves the current
 * views into the Recycler, and fillListDown lays out only the positions near the viewport, shifted
 * by mOffset. Dragging changes mOffset directly, while a fling runs a Scroller on FlingThread,
 * which writes mOffset under the view's monitor and posts requestLayout. reset, setSelection,
 * touch-down and fling interrupt any running fling before changing the scroll state.
 */
package com.teltario.collage.template;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.teltario.collage.R;

import java.util.ArrayList;

public class WaterfallView extends AdapterView<ListAdapter> {

    /**
     * Touch states: RESET means no gesture, START means a down was seen but movement is still
     * within the touch slop, and SCROLL means the finger is dragging the content.
     */
    private static final int TOUCH_STATE_RESET = 0;
    private static final int TOUCH_STATE_START = 1;
    private static final int TOUCH_STATE_SCROLL = 2;

    /**
     * Maps a child's index in this view group to its adapter position; layoutChild fills it and
     * onLayout clears it each pass, and clickChildAt reads it.
     */
    private SparseIntArray mChildViewMapping;

    /**
     * Measured width and height per adapter position, indexed by position; entries are only
     * appended and are dropped only by reset, so an item is measured once per reset.
     */
    private ArrayList<Point> mChildSizeList;
    /**
     * Column (-1 for a title) and top offset in content coordinates for a prefix of adapter
     * positions; updateChildInfo truncates and regrows it.
     */
    private ArrayList<ChildInfo> mChildInfoList;
    /**
     * Read from the layout attribute in initAttrs, which runs before init sizes mColumnEnd from
     * this value.
     */
    private int mNumOfColumns = 1;
    /**
     * Content-space bottom of the lowest item in each column, rebuilt by updateColumnEnd; 0 marks
     * a column with no item yet.
     */
    private int[] mColumnEnd;
    private Recycler mRecycler;
    private ListAdapter mAdapter;
    /**
     * Added to each child's content top to get its on-screen top; checkOffset keeps it at or below
     * 0, so -250 means the content is moved up by 250 px.
     */
    private float mOffset;
    private Scroller mScroller;

    /**
     * Adapter position whose view onLayout sends to the scrap pool instead of reusing it; -1 means
     * none.
     */
    private int mChangedChildIndex = -1;

    /**
     * Set by reset so the next onLayout discards every recycled view before laying out the new
     * data.
     */
    private boolean mClearRecyclerFlag;
    /**
     * Reused by getChildIndex for hit testing so no Rect is allocated per child.
     */
    private Rect mHitRect;


    // for touch handling
    protected int mMaximumVelocity;
    protected int mMinimumVelocity;
    protected int mTouchSlop;
    protected int mTouchState;
    protected float mTouchStartX;
    protected float mTouchStartY;

    private VelocityTracker mVelocityTracker;
    /**
     * Background thread that advances a fling; touch-down, setSelection, reset and a new fling
     * interrupt it.
     */
    private Thread mFlingThread;
    /**
     * Y of the previous touch event; a drag moves mOffset by the difference from it.
     */
    private float mOldY;
    private Context mContext;

    /**
     * Handed to a WaterfallViewAdapter in setAdapter and cleared when that adapter is replaced.
     */
    private WaterfallViewNotifier mNotifier = new WaterfallViewNotifier() {
    };

    public WaterfallView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public WaterfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // initAttrs must come before init, because init allocates mColumnEnd from mNumOfColumns.
        initAttrs(attrs);
        init();
    }

    public WaterfallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initAttrs(attrs);
        init();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is detached before reset so its observer can no longer trigger a refresh
        // while the new state is built.
        if (mAdapter != null && mObserver != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        if (mAdapter instanceof WaterfallViewAdapter)
            ((WaterfallViewAdapter) mAdapter).setNotifier(null);
        reset();

        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
            if (mAdapter instanceof WaterfallViewAdapter) {
                ((WaterfallViewAdapter) mAdapter).setNotifier(mNotifier);
            }
            // With a null adapter no layout is requested; onLayout also returns early in that
            // case.
            requestLayout();
        }
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Calling updateChildInfo with an explicit target places every position up to the target
        // regardless of the viewport. The offset then puts that item's top at the view top, and
        // the next call extends placement only to cover the new viewport.
        if (mAdapter != null) {
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            if (mFlingThread != null && mFlingThread.isAlive()) {
                mFlingThread.interrupt();
            }

            // make children fill upto target
            updateChildInfo(mChildInfoList.size(), position);

            // adjust mOffset to target position
            setOffset(-mChildInfoList.get(position).offset);

            // make all children fill in viewport
            updateChildInfo(mChildInfoList.size());

            // check offset so that it will be in range
            checkOffset();

            requestLayout();
        }
    }

    private void initAttrs(AttributeSet attrs) {
        // The first attribute of the Waterfall styleable gives the column count, default 1; the
        // TypedArray is recycled even if reading fails.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Waterfall, 0, 0);
        try {
            mNumOfColumns = typedArray.getInteger(0, 1);
        } finally {
            typedArray.recycle();
        }
    }

    private void init() {
        // Touch slop and fling velocity limits are scaled to the screen density by
        // ViewConfiguration.
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mRecycler = new Recycler();
        mScroller = new Scroller(getContext());
        mHitRect = new Rect();
        mChildSizeList = new ArrayList<Point>();
        mChildInfoList = new ArrayList<ChildInfo>();
        mChildViewMapping = new SparseIntArray();
        mColumnEnd = new int[mNumOfColumns];
        setOffset(0);
    }

    private void reset() {
        // Any fling is stopped first so FlingThread does not keep writing an offset for data that
        // is being cleared.
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        if (mFlingThread != null && mFlingThread.isAlive()) {
            mFlingThread.interrupt();
        }
        // The lists are cleared under the view's monitor, matching FlingThread's lock, and
        // updateColumnEnd on an empty list sets every column end to 0.
        synchronized (this) {
            mChildInfoList.clear();
            mChildSizeList.clear();
            updateColumnEnd();
            setOffset(0);
        }
        mClearRecyclerFlag = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (mFlingThread != null && mFlingThread.isAlive()) {
                    // if flinging thread including compute scroll offset is not finished,
                    // it must intercept event
                    return true;
                }
                mTouchStartX = (int) ev.getX();
                mTouchStartY = (int) ev.getY();
                mTouchState = TOUCH_STATE_START;
                obtainVelocityTracker(ev);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_START) {
                    if (startScrollIfNeeded(ev)) {
                        // have to intercept and drag child
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            default: {
                if (mVelocityTracker != null) {
                    mVelocityTracker.clear();
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mTouchState = TOUCH_STATE_RESET;
                break;
            }
        }
        // store previous event offset
        mOldY = (int) ev.getY();
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }

        obtainVelocityTracker(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mTouchStartX = (int) ev.getX();
                mTouchStartY = (int) ev.getY();
                mTouchState = TOUCH_STATE_START;
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                if (mFlingThread != null && mFlingThread.isAlive()) {
                    mFlingThread.interrupt();
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_START) {
                    startScrollIfNeeded(ev);
                }
                if (mTouchState == TOUCH_STATE_SCROLL) {
                    // The content follows the finger: moving down 20 px raises mOffset by 20, then
                    // checkOffset clamps it to the valid range.
                    setOffset(mOffset + ev.getY() - mOldY);
                    checkOffset();
                    requestLayout();
                }
                break;

            case MotionEvent.ACTION_UP: {
                if (mTouchState == TOUCH_STATE_START) {
                    // start/end position is same, so a click occurs
                    clickChildAt((int) ev.getX(), (int) ev.getY());
                } else if (mTouchState == TOUCH_STATE_SCROLL) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity is in pixels per second (1000 ms unit), capped at the system
                    // maximum; flings below the minimum are dropped.
                    velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int initialVelocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(initialVelocity) > mMinimumVelocity) {
                        fling(initialVelocity);
                    }
                    ((TemplateMultiPickerActivity) mContext).setSwipeRefreshEnabled(mOffset >= -10);
                }
            }
            // fall through
            case MotionEvent.ACTION_CANCEL:
            default: {
                if (mVelocityTracker != null) {
                    mVelocityTracker.clear();
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mTouchState = TOUCH_STATE_RESET;
                break;
            }
        }
        // store previous event offset
        mOldY = (int) ev.getY();
        return true;
    }

    protected void obtainVelocityTracker(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * Either axis leaving the slop box switches to SCROLL; with slop 8 and start y 100, a move to
     * y 109 starts scrolling, and so does a purely horizontal move.
     */
    protected boolean startScrollIfNeeded(MotionEvent ev) {
        final int xPos = (int) ev.getX();
        final int yPos = (int) ev.getY();
        boolean xMoved = xPos < mTouchStartX - mTouchSlop || xPos > mTouchStartX + mTouchSlop;
        boolean yMoved = yPos < mTouchStartY - mTouchSlop || yPos > mTouchStartY + mTouchSlop;
        if (xMoved || yMoved) {
            mTouchState = TOUCH_STATE_SCROLL;
            return true;
        }
        return false;
    }

    /**
     * The scroller starts from the current offset with an unbounded y range; the edge is enforced
     * by checkOffset inside FlingThread, which ends the fling when clamping occurs.
     */
    protected void fling(int velocityY) {
        if (getChildCount() > 0) {
            mScroller.fling(0, (int) mOffset, 0, velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
            if (mFlingThread != null && mFlingThread.isAlive()) {
                mFlingThread.interrupt();
            }
            mFlingThread = new FlingThread();
            mFlingThread.start();
        }
    }

    /**
     * Finds the child under the point, looks up its adapter position through mChildViewMapping and
     * calls performItemClick so any item click listener is notified.
     */
    protected void clickChildAt(int x, int y) {
        final int index = getChildIndex(x, y);
        if (index >= 0) {
            final View v = getChildAt(index);
            int position = mChildViewMapping.get(index);
            long id = mAdapter.getItemId(position);
            performItemClick(v, position, id);
        }
    }

    /**
     * Checks children in index order and returns the first whose hit rect contains the point, or
     * -1 if none does.
     */
    protected int getChildIndex(int x, int y) {
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).getHitRect(mHitRect);
            if (mHitRect.contains(x, y)) {
                return index;
            }
        }
        return -1;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }

        // move active view group to cached view group
        for (int i = 0; i < getChildCount(); i++) {
            // Current children are stored as active views keyed by adapter position so layoutChild
            // can reuse the same view for the same position without calling getView.
            int childPos = mChildViewMapping.get(i);
            if (mChangedChildIndex == childPos) {
                mRecycler.addScrap(getChildAt(i));
                mChangedChildIndex = -1;
            } else {
                mRecycler.addActive(getChildAt(i), childPos);
            }
        }
        // Child indices are assigned anew as layoutChild adds views, so the old mapping cannot be
        // kept.
        mChildViewMapping.clear();

        // After reset both the active and scrap views belong to the previous data, so they are
        // dropped instead of being offered as convertView.
        if (mClearRecyclerFlag) {
            mRecycler.sweepToScrap();
            mRecycler.clearScraps();
            mClearRecyclerFlag = false;
        }
        detachAllViewsFromParent();

        fillListDown();

        // move all unused active view to cached view group
        mRecycler.sweepToScrap();

        invalidate();
    }

    private void setOffset(float offset) {
        synchronized (this) {
            mOffset = offset;
        }
    }

    /**
     * Returns true when no clamping was needed; FlingThread stops as soon as this returns false.
     */
    private boolean checkOffset() {
        synchronized (this) {
            // check the topmost position offset
            float oldOffset = mOffset;
            mOffset = Math.min(0, mOffset);
            // check the bottommost position offset
            if (mAdapter == null) {
                mOffset = 0;
            } else if (mChildInfoList.size() == mAdapter.getCount()) {
                // if already fill to the end, we can estimate the boundary position now
                int bottomMostBoundary = mColumnEnd[getBottomColumnIndex()];
                // keep the content bottom from scrolling above the view bottom
                mOffset = Math.min(0, Math.max(getHeightWithoutPadding() - bottomMostBoundary, mOffset));
            }
            return oldOffset == mOffset;
        }
    }

    private int getHeightWithoutPadding() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Picks the column with the smallest end, and the lowest index on ties: ends {300, 200, 200}
     * give column 1.
     */
    private int getTopColumnIndex() {
        int topMostColumn = 0;
        int topMostEnd = Integer.MAX_VALUE;
        for (int i = 0; i < mNumOfColumns; i++) {
            if (mColumnEnd[i] < topMostEnd) {
                topMostEnd = mColumnEnd[i];
                topMostColumn = i;
            }
        }
        return topMostColumn;
    }

    /**
     * Picks the column with the largest end, and the lowest index on ties; when all ends are 0 it
     * returns column 0.
     */
    private int getBottomColumnIndex() {
        int bottomMostColumn = 0;
        int bottomMostEnd = 0;
        for (int i = 0; i < mNumOfColumns; i++) {
            if (mColumnEnd[i] > bottomMostEnd) {
                bottomMostEnd = mColumnEnd[i];
                bottomMostColumn = i;
            }
        }
        return bottomMostColumn;
    }

    /**
     * Update mColumnEnd record of each column from the last child info.
     */
    protected void updateColumnEnd() {
        // Ends are first zeroed, and 0 then serves as the marker for a column not yet found.
        for (int i = 0; i < mNumOfColumns; i++) {
            mColumnEnd[i] = 0;
        }

        int n = mNumOfColumns;
        // Scanning backwards, the first item met in each column is its lowest one, so the scan
        // stops once every column has an end. Two columns holding a 50-px title, A (column 0, top
        // 50, height 100) and B (column 1, top 50, height 80) give {150, 130}.
        for (int i = mChildInfoList.size() - 1; i >= 0 && n > 0; i--) {
            int column = mChildInfoList.get(i).column;
            if (column == -1) {
                // next child is displayed horizontally over all columns, so
                // filling next column group should be stopped
                int bottom = mChildInfoList.get(i).offset + mChildSizeList.get(i).y;
                for (int j = 0; j < mNumOfColumns; j++) {
                    if (mColumnEnd[j] == 0) {
                        mColumnEnd[j] = bottom;
                    }
                }
                n = 0;
            } else {
                if (mColumnEnd[column] == 0) {
                    mColumnEnd[column] = mChildInfoList.get(i).offset + mChildSizeList.get(i).y;
                    n--;
                }
            }
        }
    }

    private boolean isTitle(int position) {
        // Only a WaterfallViewAdapter can mark titles, through its package-private isTitle, which
        // returns false unless overridden.
        return mAdapter != null && mAdapter instanceof WaterfallViewAdapter && ((WaterfallViewAdapter) mAdapter).isTitle(position);
    }

    protected void fillListDown() {
        // Starts at the first position near the viewport top, extends the child info to cover the
        // viewport, then lays out consecutive positions until one starts more than 300 px below
        // the visible bottom.
        synchronized (this) {
            // offset is negative, need to plus -mOffset
            int nextPos = getTopChildPos();
            updateChildInfo(mChildInfoList.size());

            // layout children until reach the boundary
            // 300 is just to make sure displaying more space beyond screen
            int targetTop = (int) (getHeightWithoutPadding() - mOffset) + 300;
            // Both bounds are needed because child info may cover fewer positions than the adapter
            // holds.
            while (nextPos < mAdapter.getCount() && nextPos < mChildInfoList.size()) {
                int nextTop = mChildInfoList.get(nextPos).offset;
                if (nextTop > targetTop)
                    break;
                layoutChild(nextPos);
                nextPos++;
            }
        }
    }

    private int getTopChildPos() {
        // Returns the first position whose bottom, shifted by mOffset, lies less than 300 px above
        // the view top. With offset -1000, an item at 600 with height 200 gives 600 + 200 - 1000 +
        // 300 = 100 > 0, so it is chosen; 0 is returned if none qualifies.
        for (int i = 0; i < mChildInfoList.size(); i++) {
            int childOffset = mChildInfoList.get(i).offset;
            // 300 is just to make sure displaying more space beyond screen
            if (childOffset + mChildSizeList.get(i).y + mOffset + 300 > 0) {
                return i;
            }
        }
        return 0;
    }

    private void updateChildInfo(int fromIndex) {
        updateChildInfo(fromIndex, -1);
    }

    private void updateChildInfo(int fromIndex, int toIndex) {
        // Drops info from fromIndex onward, recomputes the column ends, then places positions in
        // order. It stops at the first item whose top lies past the target, or after toIndex; a
        // toIndex of -1 means the target is 300 px past the visible bottom.
        synchronized (this) {
            // clear from fromIndex
            if (mChildInfoList.size() > fromIndex) {
                mChildInfoList.subList(fromIndex, mChildInfoList.size()).clear();
                updateColumnEnd();
            }

            // 300 is just to make sure displaying more space beyond screen
            int targetTop = toIndex >= 0 ? Integer.MAX_VALUE : (int) (getHeightWithoutPadding() - mOffset) + 300;
            // An empty adapter gives -1 here, so the loop below places nothing.
            toIndex = toIndex >= 0 ? Math.min(toIndex, mAdapter.getCount() - 1) : mAdapter.getCount() - 1;

            for (int i = fromIndex; i <= toIndex; i++) {
                if (mChildSizeList.size() <= i) {
                    // Sizes are measured lazily for positions not yet cached; cached sizes survive
                    // this truncation and are reused.
                    mChildSizeList.add(measureChild(i));
                }
                int nextColumn;
                int nextTop;
                if (isTitle(i)) {
                    nextColumn = -1;
                    nextTop = mColumnEnd[getBottomColumnIndex()];
                } else {
                    nextColumn = getTopColumnIndex();
                    nextTop = mColumnEnd[nextColumn];
                }
                // With height 800 and offset -400 the target is 800 + 400 + 300 = 1500, so
                // placement stops at the first item starting below 1500.
                if (nextTop > targetTop)
                    break;
                mChildInfoList.add(new ChildInfo(nextColumn, nextTop));
                // Column ends are recomputed after each item so the next item sees the new column
                // bottoms.
                updateColumnEnd();
            }
        }
    }

    private Point measureChild(int position) {
        // A scrap view is borrowed for measuring and returned to the scrap pool; a
        // WaterfallViewAdapter is told through forceMeasuredSize that the view is used only for
        // its size.
        boolean wvAdapter = mAdapter instanceof WaterfallViewAdapter;
        WaterfallViewAdapter adapter = wvAdapter ? (WaterfallViewAdapter) mAdapter : null;
        final View child = wvAdapter ? adapter.getView(position, mRecycler.getScrap(), this, true) : mAdapter.getView(position, mRecycler.getScrap(), this);
        measureChildSpec(child, isTitle(position));
        mRecycler.addScrap(child);
        return new Point(child.getMeasuredWidth(), child.getMeasuredHeight());
    }

    private int getMeasureColumnWidth() {
        // Integer division leaves the remainder unused: width 1000 with 10 px padding on each side
        // and 3 columns gives 326 px per column.
        return (getMeasuredWidth() - getPaddingRight() - getPaddingLeft()) / mNumOfColumns;
    }

    private View layoutChild(int position) {
        boolean added = false;
        // A view already showing this position is reused as is; otherwise getView is called with a
        // scrap view as convertView, and added marks it as new.
        View child = mRecycler.getActive(position);
        if (child == null) {
            boolean wvAdapter = mAdapter instanceof WaterfallViewAdapter;
            WaterfallViewAdapter adapter = wvAdapter ? (WaterfallViewAdapter) mAdapter : null;
            child = wvAdapter ? adapter.getView(position, mRecycler.getScrap(), this, false) : mAdapter.getView(position, mRecycler.getScrap(), this);
            added = true;
        }

        LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        }
        // addViewInLayout with preventRequestLayout true adds the child without requesting another
        // layout while onLayout is running.
        addViewInLayout(child, -1, lp, true);

        // Views returned through addScrap or sweepToScrap had forceLayout called, so they report a
        // pending layout and are measured again here.
        final boolean needToMeasure = added || child.isLayoutRequested();
        final boolean isTitle = mChildInfoList.get(position).column == -1;
        final int childLeft = isTitle ? getPaddingLeft() : mChildInfoList.get(position).column * getMeasureColumnWidth() + getPaddingLeft();
        final int childTop = mChildInfoList.get(position).offset + (int) mOffset;
        // The bounds come from the cached measurement in mChildSizeList, not from the view's fresh
        // measure.
        final int childRight = childLeft + mChildSizeList.get(position).x;
        final int childBottom = childTop + mChildSizeList.get(position).y;

        if (needToMeasure) {
            measureChildSpec(child, isTitle);
        }

        child.layout(childLeft, childTop, childRight, childBottom);

        child.setDrawingCacheEnabled(true);
        // The child was just appended, so its index is the last one; clickChildAt uses this entry
        // to find its position.
        mChildViewMapping.put(getChildCount() - 1, position);
        return child;
    }

    private void measureChildSpec(View child, boolean isTitle) {
        // Width is exactly one column, or all columns for a title, and height is UNSPECIFIED so
        // the child chooses its own height.
        int width = isTitle ? Math.max(0, getMeasureColumnWidth() * mNumOfColumns) : Math.max(0, getMeasureColumnWidth());
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        child.measure(childWidthSpec, childHeightSpec);
    }

    private static class ChildInfo {
        int column;
        int offset;

        public ChildInfo(int column, int offset) {
            this.column = column;
            this.offset = offset;
        }

    }

    /**
     * FlingThread posts this single shared instance so requestLayout runs on the UI thread.
     */
    private Runnable mRequestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }

    };

    public static abstract class WaterfallViewAdapter extends BaseAdapter {
        private WaterfallViewNotifier mNotifier;

        private void setNotifier(WaterfallViewNotifier listener) {
            mNotifier = listener;
        }

        boolean isTitle(int position) {
            return false;
        }

        /**
         * The standard three-argument getView forwards with forceMeasuredSize false, so this
         * adapter also works where only the plain getView is called.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent, false);
        }

        /**
         * Returns the view for the given position; forceMeasuredSize is true
         * when the view is only used to calculate its size.
         */
        public abstract View getView(int position, View convertView, ViewGroup parent,
                                     boolean forceMeasuredSize);
    }

    interface WaterfallViewNotifier {
    }

    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshLayout();
        }

        @Override
        public void onInvalidated() {
            refreshLayout();
        }

        // Keeps the scroll position across a data change: the offset is saved, reset zeroes it,
        // and it is restored before info is rebuilt from position 0 and clamped to the new
        // content.
        private void refreshLayout() {
            float offset = mOffset;
            reset();
            setOffset(offset);
            updateChildInfo(0);
            checkOffset();
            requestLayout();
        }
    };

    /**
     * Active views are keyed by the adapter position they showed in the last layout; scraps form
     * an unordered pool handed out first-in first-out.
     */
    private static class Recycler {
        SparseArray<View> mActive = new SparseArray<View>();
        ArrayList<View> mScraps = new ArrayList<View>();

        void addActive(View child, int position) {
            mActive.put(position, child);
        }

        View getActive(int childPos) {
            // The entry is removed so an active view is handed out at most once per layout.
            View child = mActive.get(childPos);
            mActive.remove(childPos);
            return child;
        }

        void addScrap(View child) {
            // forceLayout makes the view report a pending layout, so layoutChild measures it again
            // when it is reused.
            child.forceLayout();
            mScraps.add(child);
        }

        void sweepToScrap() {
            for (int i = 0; i < mActive.size(); i++) {
                View child = mActive.valueAt(i);
                child.forceLayout();
                mScraps.add(child);
            }
            mActive.clear();
        }

        void clearScraps() {
            mScraps.clear();
        }

        View getScrap() {
            return mScraps.size() > 0 ? mScraps.remove(0) : null;
        }
    }

    private class FlingThread extends Thread {
        /**
         * Runs each fling step off the UI thread, skipping steps where the offset has not changed,
         * and ends when the scroller finishes, the offset is clamped at an edge, or the thread is
         * interrupted.
         */
        long prevTime = System.currentTimeMillis();

        public void run() {
            while (!isInterrupted()) {
                // The thread only yields when less than 16 ms have passed since the last step; it
                // does not sleep.
                if (System.currentTimeMillis() - prevTime < 16) {
                    // yield when less than a frame (16 ms) has passed
                    Thread.yield();
                }
                prevTime = System.currentTimeMillis();
                if (mScroller.computeScrollOffset()) {
                    if (mScroller.getCurrY() == (int) mOffset) {
                        continue;
                    }
                    boolean inRange;
                    synchronized (WaterfallView.this) {
                        // The interrupt is checked again under the view's lock, so a reset or
                        // setSelection that interrupted the thread before it took the lock is not
                        // overwritten by a stale fling offset.
                        if (isInterrupted()) {
                            break;
                        }
                        setOffset(mScroller.getCurrY());
                        inRange = checkOffset();
                    }
                    post(mRequestLayoutRunnable);
                    // Clamping means the content hit an edge, so the fling ends there.
                    if (!inRange) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
    }
}
