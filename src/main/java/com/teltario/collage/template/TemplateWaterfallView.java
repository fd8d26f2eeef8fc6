/*
 * Lays out adapter items in a multi-column staggered grid that scrolls vertically by drag and
 * fling, keeping only children near the viewport attached. Each layout pass measures how far
 * children move from the change in mListTop, moves children far off either edge into a view cache,
 * appends items below with fillListDown and prepends items above with fillListUp, then
 * positionItems places every child from per-column top offsets. Ordinary items go into the
 * shortest column and are remembered in mViewIndexOfColumns; an item whose template_title_line
 * view is visible starts below the lowest column in column 0, and the gaps this leaves are kept so
 * scrolling back up restores them. onTouchEvent turns gestures into clicks, long presses, drags or
 * a Scroller fling that onLayout replays frame by frame. Nothing is laid out until setAdapter has
 * set an adapter and setNumColumns has created at least one column.
 */
package com.teltario.collage.template;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.teltario.collage.R;

import java.util.ArrayList;
import java.util.LinkedList;

public class TemplateWaterfallView extends AdapterView<ListAdapter> {

    /**
     * Only this adapter type is accepted by setAdapter, so all item lookups go through it.
     */
    protected TemplateMultiPickerAdapter mAdapter;
    /**
     * Stays 0 until setNumColumns; with no columns fillListDown returns at once and no child is
     * added.
     */
    protected int mNumColumns = 0;
    /**
     * Children always hold consecutive adapter positions, so child j shows position
     * mFirstItemPosition + j; every index-to-position conversion relies on this.
     */
    protected int mFirstItemPosition;
    protected int mLastItemPosition;
    protected int mSelection = INVALID_POSITION;

    protected Runnable mLongPressRunnable;                 // 长按的Runnable
    protected int mTouchSlop;
    protected int mTouchStartX, mTouchStartY;
    protected static final int TOUCH_STATE_REST = 0;
    protected static final int TOUCH_STATE_CLICK = 1;
    protected static final int TOUCH_STATE_SCROLL = 2;
    /**
     * One of the TOUCH_STATE_ values; CLICK lasts from ACTION_DOWN until the slop is crossed, a
     * long press fires or the gesture ends.
     */
    protected int mTouchState;

    protected VelocityTracker mVelocityTracker;
    protected int mMinimumVelocity;                        // 惯性滑动最小速度
    protected int mMaximumVelocity;                        // 惯性滑动最大速度
    protected Scroller mScroller;
    protected Rect mHitRect;                              // 点击事件持有对象，避免反复创建
    protected final LinkedList<View> mCachedItemViews = new LinkedList<View>();
    /**
     * One map per column whose values are the adapter positions placed in it, keyed 0, 1, 2 in
     * append order; lookups search by value.
     */
    protected ArrayList<SparseIntArray> mViewIndexOfColumns = new ArrayList<SparseIntArray>();
    /**
     * List top captured on ACTION_DOWN; a drag sets mListTop to this plus the finger's vertical
     * travel.
     */
    protected int mListTopStart;
    /**
     * Scroll offset of the content top in view coordinates, kept at or below 0 by scrollList and
     * the fling clamp.
     */
    protected int mListTop;
    /**
     * Smallest of the per-column offsets between mListTop and the first child of each column,
     * updated after each layout pass.
     */
    protected int mListTopOffset;
    /**
     * Lowest column bottom measured from the content top, i.e. the content height used to limit
     * scrolling.
     */
    protected int mListBottomOffset;

    public TemplateWaterfallView(Context context) {
        super(context);
        mScroller = new Scroller(getContext());
    }

    public TemplateWaterfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(getContext());
    }

    public TemplateWaterfallView(Context context,
                                 AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(getContext());
    }

    /**
     * Resets scrolling, positions, gap records and column maps; children are not removed here, so
     * callers remove them and request a new layout.
     */
    protected void init() {
        // 各种成员变量的初始化
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

        mTouchState = TOUCH_STATE_REST;
        mListTopStart = 0;
        mListTop = 0;
        mListTopOffset = 0;
        mListBottomOffset = 0;
        mFirstItemPosition = 0;
        mLastItemPosition = 0;
        mPositionToListUpOffset.clear();
        mScroller.forceFinished(true);
        mViewIndexOfColumns.clear();
        // Rebuilds one empty map per column, so column assignments from an earlier adapter or
        // column count are forgotten.
        for (int i = 0; i < mNumColumns; ++i) {
            mViewIndexOfColumns.add(new SparseIntArray());
        }
    }

    /**
     * Ignores an unchanged count; any other count discards all children and column assignments and
     * lays out again from position 0.
     */
    public void setNumColumns(int numColumns) {
        if (numColumns != mNumColumns) {
            mNumColumns = numColumns;

            mViewIndexOfColumns.clear();
            for (int i = 0; i < mNumColumns; ++i) {
                mViewIndexOfColumns.add(new SparseIntArray());
            }

            init();
            removeAllViewsInLayout();
            requestLayout();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter leaves the current one and the layout untouched; any other type is
        // rejected with an exception.
        if (adapter instanceof TemplateMultiPickerAdapter) {
            mAdapter = (TemplateMultiPickerAdapter) adapter;
            init();
            removeAllViewsInLayout();
            requestLayout();
        } else if (adapter != null) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setSelection(int position) {
        mSelection = position;
    }

    @Override
    public View getSelectedView() {
        // Turns the selected adapter position into a child index; positions not currently attached
        // give null.
        int index = mSelection - mFirstItemPosition;
        if (index >= 0 && index < getChildCount()) {
            return getChildAt(index);
        }
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without children there is nothing to hit or scroll, so the gesture is not consumed.
        if (getChildCount() == 0) {
            return false;
        }

        obtainVelocityTracker(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = (int) event.getX();
                mTouchStartY = (int) event.getY();
                mTouchState = TOUCH_STATE_CLICK;
                // The current list top is read from the first child's laid-out position minus its
                // column offset, so a drag continues from where the content actually is.
                mListTopStart = getChildAt(0).getTop() - mListTopOffset;
                // Started on every ACTION_DOWN; it is cancelled by a slop crossing or by endTouch.
                startLongPressCheck();
                if (!mScroller.isFinished()) {
                    // A finger landing during a fling stops it at the current position.
                    mScroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Still CLICK means no slop crossing and no long press, so the release is a tap on
                // the child under the finger.
                if (mTouchState == TOUCH_STATE_CLICK) {
                    clickChildAt((int) event.getX(), (int) event.getY());
                    endTouch();
                } else if (mTouchState == TOUCH_STATE_SCROLL) {
                    VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity in pixels per second, capped at the system maximum; its sign is
                    // flipped because an upward swipe must increase the scroll distance.
                    velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int initialVelocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(initialVelocity) > mMinimumVelocity) {
                        fling(-initialVelocity);
                    }
                }
                endTouch();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_CLICK) {
                    // May switch the state to SCROLL, in which case the same event already scrolls
                    // below.
                    startScrollIfNeeded(event);
                }
                if (mTouchState == TOUCH_STATE_SCROLL) {
                    // Distance is from the ACTION_DOWN point, not from the previous move, so
                    // scrollList recomputes mListTop absolutely.
                    int scrolledDistance = (int) event.getY() - mTouchStartY;
                    scrollList(scrolledDistance);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            default:
                endTouch();
                break;
        }
        return true;
    }

    // x, y是否有落在任意child view里的slot
    protected int getChildIndex(int x, int y) {
        if (mHitRect == null) {
            mHitRect = new Rect();
        }
        // Returns a child index, not an adapter position; the first child whose hit rect contains
        // the point wins.
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).getHitRect(mHitRect);
            if (mHitRect.contains(x, y)) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    // x,y point to a slot where the child view is, then perform it's click
    protected void clickChildAt(int x, int y) {
        int index = getChildIndex(x, y);
        if (index != INVALID_POSITION) {
            View view = getChildAt(index);
            // Child index plus mFirstItemPosition gives the adapter position reported to the item
            // click listener.
            int position = mFirstItemPosition + index;
            long id = mAdapter.getItemId(position);
            performItemClick(view, position, id);
        }
    }

    protected void longClickChild(int index) {
        View view = getChildAt(index);
        // Same index-to-position mapping as clickChildAt; without a listener the long press does
        // nothing.
        int position = mFirstItemPosition + index;
        long id = mAdapter.getItemId(position);
        OnItemLongClickListener listener = getOnItemLongClickListener();
        if (listener != null) {
            listener.onItemLongClick(this, view, position, id);
        }
    }

    protected void obtainVelocityTracker(MotionEvent event) {
        // Obtained lazily on the first event of a gesture and released in endTouch, so each
        // gesture starts with a fresh tracker.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    protected void startLongPressCheck() {
        if (mLongPressRunnable == null) {
            mLongPressRunnable = new Runnable() {

                public void run() {
                    // Only fires if the finger has neither moved past the slop nor lifted; setting
                    // REST afterwards stops ACTION_UP from also reporting a click.
                    if (mTouchState == TOUCH_STATE_CLICK) {
                        int index = getChildIndex(mTouchStartX, mTouchStartY);
                        if (index != INVALID_POSITION) {
                            longClickChild(index);
                            mTouchState = TOUCH_STATE_REST;
                        }
                    }
                }
            };
        }
        postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
    }

    protected boolean startScrollIfNeeded(MotionEvent event) {
        boolean intercepted = false;
        final int xPos = (int) event.getX();
        final int yPos = (int) event.getY();
        // The slop is tested as a square around the down point, so a move of more than mTouchSlop
        // on either axis starts scrolling.
        if (xPos < mTouchStartX - mTouchSlop || xPos > mTouchStartX
                + mTouchSlop
                || yPos < mTouchStartY - mTouchSlop || yPos > mTouchStartY
                + mTouchSlop) {
            // Once scrolling, the pending long press must not fire.
            removeCallbacks(mLongPressRunnable);
            mTouchState = TOUCH_STATE_SCROLL;
            intercepted = true;
        }
        return intercepted;
    }

    protected void scrollList(int scrolledDistance) {
        // Example: start -400 and a 150 px downward drag give -250.
        mListTop = mListTopStart + scrolledDistance;

        // draggint at the bottom and at the last item and bottom item is ok
        int realHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Only when the last adapter item is attached is the content height final; then the
        // content bottom is pinned to the visible bottom, e.g. height 1000 and content 3000 limit
        // mListTop to -2000.
        if (mListTop < 0 && mLastItemPosition == mAdapter.getCount() - 1 &&
                mListBottomOffset + mListTop < realHeight) {
            mListTop = -mListBottomOffset + realHeight;
        }
        // Applied last, so content shorter than the viewport stays at the top.
        if (mListTop > 0) {
            mListTop = 0;
        }
        requestLayout();
    }

    public void fling(int velocityY) {
        if (getChildCount() > 0) {
            // The scroller works on the positive scroll distance -mListTop with unbounded limits;
            // onLayout clamps each frame instead.
            mScroller.fling(0, -mListTop, 0,
                    velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
            requestLayout();
        }
    }

    protected void endTouch() {
        recycleVelocityTracker();
        // Cancels a pending long press so it cannot fire after the finger has lifted.
        removeCallbacks(mLongPressRunnable);
        mTouchState = TOUCH_STATE_REST;
    }

    protected void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }

        final int[] listTopOffsets;
        // First pass after a reset: every column starts at mListTop and items are appended from
        // position 0.
        if (getChildCount() == 0) {
            // fillListDown increments before adding, so -1 makes the first added item position 0.
            mLastItemPosition = -1;
            int[] bottomEdges = new int[mNumColumns];
            for (int i = 0; i < mNumColumns; ++i) {
                bottomEdges[i] = mListTop;
            }
            listTopOffsets = new int[mNumColumns];
            fillListDown(bottomEdges, 0);
        } else {
            final View firstChild = getChildAt(0);
            int originalFrstChildTop = 0;

            if (firstChild != null) {
                originalFrstChildTop = firstChild.getTop();
            }
            // How far the existing children will move in this pass, from the new list top compared
            // with where the first child sits now; e.g. first child at -200, mListTopOffset 0,
            // mListTop -260 gives -60.
            final int offset = mListTop + mListTopOffset - originalFrstChildTop;
            removeNonVisibleViews(offset);
            final int childCount = getChildCount();
            listTopOffsets = new int[mNumColumns];
            // For each column, its first attached child gives that column's offset from mListTop;
            // columns with no attached child keep 0.
            for (int i = 0; i < mNumColumns; ++i) {
                SparseIntArray vIoC = mViewIndexOfColumns.get(i);
                for (int j = 0; j < childCount; ++j) {
                    View child = getChildAt(j);
                    int index = vIoC.indexOfValue(mFirstItemPosition + j);
                    if (index >= 0) {
                        listTopOffsets[i] = mListTopOffset + (child.getTop() - originalFrstChildTop);
                        break;
                    }
                }
            }

            // fillListUp lowers the offsets of columns that gain items above, and the smallest
            // becomes the new mListTopOffset.
            fillList(offset, listTopOffsets);
            int minListTopOffset = Integer.MAX_VALUE;
            for (int ito : listTopOffsets) {
                if (ito < minListTopOffset) {
                    minListTopOffset = ito;
                }
            }
            mListTopOffset = minListTopOffset;
        }

        positionItems(listTopOffsets);
        invalidate();
        // While a fling runs, its current distance is clamped to between 0 and content height
        // minus visible height; e.g. 2500 with content 3000 and height 1000 gives -2000.
        if (mScroller.computeScrollOffset()) {
            int scrollX = -Math.max(0, Math.min(mScroller.getCurrY(),
                    mListBottomOffset - (getHeight() - getPaddingTop() - getPaddingBottom())));
            if (mListTop != scrollX) {
                mListTop = scrollX;
                // Schedules the next frame of the fling; once the clamped value stops changing or
                // the scroller finishes, no further layout is posted.
                postDelayed(mRequestLayoutRunnable, 1);
            }
        }
    }

    private Runnable mRequestLayoutRunnable = new Runnable() {

        @Override
        public void run() {
            requestLayout();
        }
    };

    protected void removeNonVisibleViews(int offset) {
        int childCount = getChildCount();
        // At least one child is always kept, so the view never empties while scrolling.
        if (childCount > 1) {
            // Find the first and last visible views
            View firstChild = getChildAt(0);
            // Children more than 500 px above the top after the move are detached into the cache
            // and the first position advances.
            while (firstChild != null && firstChild.getBottom() + offset +
                    500 < 0) {
                // This child is way off-screen, remove it
                removeViewInLayout(firstChild);
                childCount--;
                mCachedItemViews.addLast(firstChild);
                mFirstItemPosition++;
                if (childCount > 1) {
                    firstChild = getChildAt(0);
                } else {
                    firstChild = null;
                }
            }
            // Symmetric for the bottom: children starting more than 500 px below the view are
            // cached and the last position drops.
            View lastChild = getChildAt(childCount - 1);
            while (lastChild != null && lastChild.getTop() + offset -
                    500 > getHeight()) {
                removeViewInLayout(lastChild);
                childCount--;
                mCachedItemViews.addLast(lastChild);
                mLastItemPosition--;
                if (childCount > 1) {
                    lastChild = getChildAt(childCount - 1);
                } else {
                    lastChild = null;
                }
            }
        }
    }

    protected void fillList(int offset, int[] listTopOffsets) {
        // Find and record last child bottom
        int childCount = getChildCount();
        // Bottom edge of each column from its last attached child, in current-layout coordinates;
        // fillListDown adds the offset itself.
        int[] bottomEdges = new int[mNumColumns];
        int bottomerBottom = -1;
        for (int i = 0; i < mNumColumns; ++i) {
            SparseIntArray vIoC = mViewIndexOfColumns.get(i);
            for (int j = childCount - 1; j >= 0; --j) {
                int viewIndex = mFirstItemPosition + j;
                int index = vIoC.indexOfValue(viewIndex);
                if (index >= 0) {
                    View child = getChildAt(j);
                    bottomEdges[i] = child.getBottom();
                    // Every item view must contain template_title_line, since its visibility is
                    // read with no null check.
                    View title = child.findViewById(R.id.template_title_line);
                    if (title.getVisibility() == View.VISIBLE) {
                        // If a column's last child is a title item, its top is recorded so columns
                        // ending above it are raised to it below.
                        bottomerBottom = child.getTop();
                    }
                    break;
                }
            }
        }
        if (bottomerBottom > 0) {
            for (int i = 0; i < mNumColumns; ++i) {
                if (bottomEdges[i] <= bottomerBottom) {
                    bottomEdges[i] = bottomerBottom;
                }
            }
        }
        // Appending runs before the top edges are read; it only adds children at the end, so
        // indices below childCount still name the same children.
        fillListDown(bottomEdges, offset);
        // Find and record first child top
        int[] topEdges = new int[mNumColumns];
        for (int i = 0; i < mNumColumns; ++i) {
            SparseIntArray vIoC = mViewIndexOfColumns.get(i);
            for (int j = 0; j < childCount; ++j) {
                int index = vIoC.indexOfValue(mFirstItemPosition + j);
                if (index >= 0) {
                    topEdges[i] = getChildAt(j).getTop();
                    break;
                }
            }
        }

        // Prepended items also adjust listTopOffsets, which onLayout then uses for positioning.
        fillListUp(topEdges, offset, listTopOffsets);
    }

    // position of a column's last item before a title -> gap left below it
    private SparseIntArray mPositionToListUpOffset = new SparseIntArray();

    /**
     * Appends items until every column's bottom, shifted by offset, reaches 500 px past the view
     * bottom or the adapter runs out.
     */
    protected void fillListDown(int[] bottomEdges, int offset) {
        // After a title item, counts further items that are added even when every column is
        // already full.
        int needHack = 0;
        while (mLastItemPosition < mAdapter.getCount() - 1) {
            int i = 0;
            // i ends at the first column not yet filled, or at the column count when all are.
            while (i < bottomEdges.length && bottomEdges[i] + offset
                    -500 >= getHeight()) {
                ++i;
            }
            if (needHack > 0) {
                --needHack;
            } else if (i == bottomEdges.length) {
                return;
            }
            // might fill mLastItemPosition
            mLastItemPosition++;
            View newBottomchild = mAdapter.getView(mLastItemPosition, getCachedView(), this);
            addAndMeasureChild(newBottomchild, 0);
            View title = newBottomchild.findViewById(R.id.template_title_line);
            // Ordinary item: goes into the column with the lowest bottom, the leftmost on ties,
            // and is recorded there unless already present.
            if (title.getVisibility() != View.VISIBLE) {
                int bottomest = Integer.MAX_VALUE;
                int bottomestIndex = 0;
                for (i = 0; i < mNumColumns; ++i) {
                    if (bottomEdges[i] < bottomest) {
                        bottomest = bottomEdges[i];
                        bottomestIndex = i;
                    }
                }
                bottomEdges[bottomestIndex] += newBottomchild.getMeasuredHeight();
                SparseIntArray vIoC = mViewIndexOfColumns.get(bottomestIndex);
                int index = vIoC.indexOfValue(mLastItemPosition);
                if (index < 0) {
                    vIoC.append(vIoC.size(), mLastItemPosition);
                }
            } else if (needHack > 0 && i == bottomEdges.length) {
                --mLastItemPosition;
                removeViewInLayout(newBottomchild);
                mCachedItemViews.addLast(newBottomchild);
                break;
            } else {
                // Title item: the lowest column bottom becomes the common start, and every other
                // column is brought down to it.
                needHack = mNumColumns - 1;
                int bottomest = Integer.MIN_VALUE;
                int bottomestIndex = 0;
                for (i = 0; i < mNumColumns; ++i) {
                    if (bottomEdges[i] > bottomest) {
                        bottomest = bottomEdges[i];
                        bottomestIndex = i;
                    }
                }
                for (i = 0; i < mNumColumns; ++i) {
                    if (i != bottomestIndex) {
                        int childCount = getChildCount();
                        int bottomestPosition = 0;
                        for (int j = 1; j < childCount; ++j) {
                            SparseIntArray vIoC = mViewIndexOfColumns.get(i);
                            // Finds that column's most recent position among the previous items;
                            // if none is found, position 0 is used.
                            int index = vIoC.indexOfValue(mLastItemPosition - j);
                            if (index >= 0) {
                                bottomestPosition = mLastItemPosition - j;
                                break;
                            }
                        }
                        // Stores the empty space left below that position, keeping the first value
                        // recorded; fillListUp subtracts it when the item is prepended again.
                        if (mPositionToListUpOffset.indexOfKey(bottomestPosition) < 0) {
                            mPositionToListUpOffset.append(bottomestPosition, bottomest - bottomEdges[i]);
                        }
                        bottomEdges[i] = bottomest;
                    }
                }
                // The title item is counted in column 0, so it is recorded there.
                bottomEdges[0] += newBottomchild.getMeasuredHeight();
                SparseIntArray vIoC = mViewIndexOfColumns.get(0);
                int index = vIoC.indexOfValue(mLastItemPosition);
                if (index < 0) {
                    vIoC.append(vIoC.size(), mLastItemPosition);
                }
            }
        }
    }

    /**
     * Prepends items while any column's top, shifted by offset, is still below the view top,
     * stopping at position 0.
     */
    protected void fillListUp(int[] topEdges, int offset, int[] listTopOffsets) {
        // Start by adding before the first child view
        while (mFirstItemPosition > 0) {
            int i = 0;
            while (i < topEdges.length && topEdges[i] + offset <= 0) {
                ++i;
            }
            if (i == topEdges.length) {
                break;
            }

            mFirstItemPosition--;
            View newTopCild = mAdapter.getView(mFirstItemPosition, getCachedView(), this);
            // Inserted at child index 0, keeping children in position order.
            addAndMeasureChild(newTopCild, 1);
            int index = mPositionToListUpOffset.indexOfKey(mFirstItemPosition);

            for (i = 0; i < mNumColumns; ++i) {
                SparseIntArray vIoC = mViewIndexOfColumns.get(i);
                int indexOfValue = vIoC.indexOfValue(mFirstItemPosition);
                if (indexOfValue >= 0) {
                    // Only the column that holds this position moves up, by the item's height plus
                    // any gap recorded below it.
                    topEdges[i] -= newTopCild.getMeasuredHeight();
                    listTopOffsets[i] -= newTopCild.getMeasuredHeight();
                    if (index >= 0) {
                        int listUpOffset = mPositionToListUpOffset.valueAt(index);
                        topEdges[i] -= listUpOffset;
                        listTopOffsets[i] -= listUpOffset;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Adds without triggering another layout request and measures at the view's preferred size.
     */
    protected void addAndMeasureChild(final View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        final int index;
        // 1 prepends at index 0; any other value appends at the end.
        if (viewPos == 1) {
            index = 0;
        } else {
            index = -1;
        }

        child.setDrawingCacheEnabled(true);

        addViewInLayout(child, index, params, true);

        final int itemWidth = 0;

        // A 0 measure spec is UNSPECIFIED with size 0, so the child takes its wrap-content size.
        child.measure(itemWidth, 0);
    }

    /**
     * Lays out every child top to bottom in child order, advancing one running top per column.
     */
    protected void positionItems(int[] listTopOffsets) {
        // Gravity is TOP
        int[] tops = new int[mNumColumns];
        for (int i = 0; i < mNumColumns; ++i) {
            tops[i] = mListTop + listTopOffsets[i];
        }
        // Recomputed here from the column bottoms as children are placed.
        mListBottomOffset = 0;

        for (int index = 0; index < getChildCount(); ++index) {
            View child = getChildAt(index);
            int childTop = 0;
            int childLeft = 0;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int columnIndex = 0;
            View title = child.findViewById(R.id.template_title_line);
            // Title item: all columns jump to the lowest top so it starts below everything above
            // it; it is placed at the left edge in column 0.
            if (title.getVisibility() == View.VISIBLE) {
                int bottomest = Integer.MIN_VALUE;
                for (columnIndex = 0; columnIndex < mNumColumns; ++columnIndex) {
                    if (bottomest < tops[columnIndex]) {
                        bottomest = tops[columnIndex];
                    }
                }
                for (columnIndex = 0; columnIndex < mNumColumns; ++columnIndex) {
                    tops[columnIndex] = bottomest;
                }
                columnIndex = 0;
                childLeft = 0;
            } else {
                for (columnIndex = 0; columnIndex < mNumColumns; ++columnIndex) {
                    SparseIntArray vIoC = mViewIndexOfColumns.get(columnIndex);
                    int indexOfValue = vIoC.indexOfValue(mFirstItemPosition + index);
                    if (indexOfValue >= 0) {
                        // Column left edge as a fraction of the width; e.g. width 1080, 3 columns,
                        // column 2 gives 720.
                        childLeft = Math.round(getWidth() * columnIndex / (float) mNumColumns);
                        break;
                    }
                }
                // A position in no column map is placed in column 0 at the left edge.
                if (columnIndex == mNumColumns) {
                    columnIndex = 0;
                }
            }
            childTop = tops[columnIndex];
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            tops[columnIndex] += childHeight;
            // Converts the column bottom back to content coordinates by removing mListTop.
            if (mListBottomOffset < (-mListTop + tops[columnIndex])) {
                mListBottomOffset = -mListTop + tops[columnIndex];
            }
        }
    }


    protected View getCachedView() {
        View cachedView = null;
        if (mCachedItemViews.size() != 0) {
            // Cached views are reused oldest first and forced to lay out again; with none cached,
            // null is passed so the adapter creates a new view.
            cachedView = mCachedItemViews.removeFirst();
            cachedView.forceLayout();
        }
        return cachedView;
    }
}
