/*
 * Positions come from mSlideOffset: topFor maps an offset to the panel's top, onLayout places the
 * panel there, and each drag or settle step turns the new top back into an offset through
 * onPanelDragged. Touches reach a ViewDragHelper only when canSlide() allows. expandPanel and
 * collapsePanel animate through the same helper, and computeScroll advances each frame. The
 * listener hears onPanelSlide on every position change, and one of expanded, collapsed or anchored
 * once motion stops.
 */
package com.teltario.collage.ui.slidinguppanel;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout of two children: the main content, and a panel that lies over its bottom, showing
 * panelHeight pixels when collapsed, and is dragged up to expand over the whole layout. While a
 * scrollable view inside the panel is set, drags that start on it scroll it instead of moving the
 * panel.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    /**
     * Created once in the constructor with this callback; it holds the drag and settle state and
     * captures only the panel.
     */
    private final ViewDragHelper mDragHelper;
    private PanelSlideListener mPanelSlideListener;
    /**
     * Optional; when set and the panel is fully expanded, touches inside it are left to it instead
     * of dragging the panel.
     */
    private View mScrollableView;
    private int mPanelHeight;
    /** 0 collapsed, 1 expanded. */
    private float mSlideOffset;
    /**
     * mTouchEnabled, mReceiveTouch and mSlidingEnabled act alike: any one of them false makes
     * canSlide fail, so the panel takes no drags.
     */
    private boolean mTouchEnabled = true;
    private boolean mReceiveTouch = true;
    private boolean mSlidingEnabled = true;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 68 dp converted to pixels and truncated: at density 2.75 that is 187 px.
        mPanelHeight = (int) (68 * context.getResources().getDisplayMetrics().density);
        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    public void setPanelHeight(int height) {
        mPanelHeight = height;
        requestLayout();
    }

    public void setScrollableView(View scrollableView) {
        mScrollableView = scrollableView;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** Whether the panel takes touches at all; a child list turns it off while it scrolls. */
    public void setEnableReceiveTouch(boolean enable) {
        mReceiveTouch = enable;
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void expandPanel() {
        smoothSlideTo(1f);
    }

    public void collapsePanel() {
        smoothSlideTo(0f);
    }

    /**
     * Child 1 is the panel and child 0 the main content; with fewer than two children nothing
     * slides.
     */
    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /** The panel top for a slide offset. */
    private int topFor(float offset) {
        // Example: height 1000, no padding and panel height 200 give collapsedTop 800; offset 0.5
        // gives 800 − 0.5 × 800 = 400, and offset 1 gives 0.
        int collapsedTop = getMeasuredHeight() - getPaddingBottom() - mPanelHeight;
        return (int) (collapsedTop - offset * (collapsedTop - getPaddingTop()));
    }

    private void smoothSlideTo(float offset) {
        View panel = getPanel();
        if (panel == null || !isEnabled()) {
            return;
        }
        // Before the first layout there is no measured height to animate within, so only the
        // offset is stored; onLayout then places the panel at that offset directly.
        if (!isLaidOut()) {
            mSlideOffset = offset;
            return;
        }
        // smoothSlideViewTo returns false when the panel already sits at the target and no
        // animation runs; the offset and state callbacks are then fired here instead of from the
        // drag callbacks.
        if (mDragHelper.smoothSlideViewTo(panel, panel.getLeft(), topFor(offset))) {
            postInvalidateOnAnimation();
        } else {
            onPanelDragged(panel.getTop());
            dispatchState(panel);
        }
    }

    private boolean canSlide() {
        return isEnabled() && mTouchEnabled && mReceiveTouch && mSlidingEnabled && getPanel() != null;
    }

    private boolean isOnScrollableView(MotionEvent ev) {
        if (mScrollableView == null || !mScrollableView.isShown()) {
            return false;
        }
        // Compares the event's raw screen coordinates with the view's on-screen rectangle, because
        // the scrollable view may sit deep inside the panel under its own offsets.
        int[] location = new int[2];
        mScrollableView.getLocationOnScreen(location);
        float x = ev.getRawX();
        float y = ev.getRawY();
        return x >= location[0] && x < location[0] + mScrollableView.getWidth()
                && y >= location[1] && y < location[1] + mScrollableView.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Cancelling drops any half-started drag, so the next gesture starts clean. Only a fully
        // expanded panel yields to its scrollable view; at lower offsets a drag on that view still
        // moves the panel.
        if (!canSlide() || (mSlideOffset == 1f && isOnScrollableView(ev))) {
            mDragHelper.cancel();
            return false;
        }
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canSlide()) {
            return super.onTouchEvent(ev);
        }
        mDragHelper.processTouchEvent(ev);
        // Returning true keeps the rest of the gesture coming here, so the helper sees every move
        // and up event.
        return true;
    }

    @Override
    public void computeScroll() {
        // While a settle runs, continueSettling moves the panel one step each frame, which fires
        // onViewPositionChanged, and reports whether steps remain.
        if (mDragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The main content is shortened by panelHeight so the collapsed panel does not cover
            // it. The panel gets the full inner height so it can cover everything when expanded.
            // Negative heights are clamped to 0.
            int childHeight = i == 0 ? innerHeight - mPanelHeight : innerHeight;
            child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(childHeight, 0), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The panel is placed from the stored offset, so a relayout during or after a drag
            // keeps it where it was.
            int top = i == 0 ? getPaddingTop() : topFor(mSlideOffset);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    private void onPanelDragged(int newTop) {
        int collapsedTop = topFor(0f);
        int range = collapsedTop - topFor(1f);
        // Inverse of topFor: with collapsedTop 800 and expanded top 0, a top of 200 gives (800 −
        // 200) / 800 = 0.75. A zero range, where the panel fills the space, yields 0 instead of a
        // division by zero.
        mSlideOffset = range > 0 ? (float) (collapsedTop - newTop) / range : 0f;
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelSlide(getPanel(), mSlideOffset);
        }
    }

    private void dispatchState(View panel) {
        if (mPanelSlideListener == null) {
            return;
        }
        // The ≥ and ≤ tests catch offsets at either end; anything strictly between is reported as
        // anchored.
        if (mSlideOffset >= 1f) {
            mPanelSlideListener.onPanelExpanded(panel);
        } else if (mSlideOffset <= 0f) {
            mPanelSlideListener.onPanelCollapsed(panel);
        } else {
            mPanelSlideListener.onPanelAnchored(panel);
        }
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getPanel();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onPanelDragged(top);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Idle means a drag or settle has finished, which is when the final state is reported.
            if (state == ViewDragHelper.STATE_IDLE && getPanel() != null) {
                dispatchState(getPanel());
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // An upward fling (negative y velocity) expands and a downward one collapses. With
            // zero velocity the panel goes to the nearer end, so 0.6 expands and 0.5 collapses.
            float target = yvel < 0 || (yvel == 0 && mSlideOffset > 0.5f) ? 1f : 0f;
            mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), topFor(target));
            invalidate();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return topFor(0f) - topFor(1f);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the top between the expanded top (the smaller value) and the collapsed top
            // (the larger).
            return Math.max(topFor(1f), Math.min(top, topFor(0f)));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Returning the current left locks out horizontal movement.
            return child.getLeft();
        }
    }
}
