/*
 * Sums row, divider and padding heights once every adapter row is attached; later measures with a
 * non-exact height spec then report that sum. shouldRequestLayout compares the sum with the
 * current height. resetRealHeight drops it, so measuring falls back to ListView's own result.
 */
package com.teltario.collage.draft.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list that learns the real height of its rows on layout: once every row has been laid out it
 * knows its full content height, and tells whether its own height differs from that.
 */
public class CustomListView extends ListView {
    private boolean mRealHeightCalculated;
    private int mRealHeight;

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An EXACTLY spec, such as a fixed size, keeps ListView's own measured height.
        if (mRealHeightCalculated && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth(), mRealHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int count = getChildCount();
        // All rows are attached only when the first row is visible and the child count equals the
        // adapter count. Example: three 100 px rows with 2 px dividers and 8 px padding top and
        // bottom give 16 + 4 + 300 = 320.
        if (count > 0 && getFirstVisiblePosition() == 0 && count == getCount()) {
            int height = getPaddingTop() + getPaddingBottom() + getDividerHeight() * (count - 1);
            for (int i = 0; i < count; i++) {
                height += getChildAt(i).getHeight();
            }
            mRealHeight = height;
            mRealHeightCalculated = true;
        }
    }

    public boolean isRealHeightCalculated() {
        return mRealHeightCalculated;
    }

    public boolean shouldRequestLayout() {
        return mRealHeightCalculated && mRealHeight != getHeight();
    }

    public void resetRealHeight() {
        mRealHeightCalculated = false;
    }
}
