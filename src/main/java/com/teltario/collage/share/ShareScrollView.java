/*
 * Forwards every scroll change to one optional listener after ScrollView has handled it. It also
 * gates touch: while disabled, both intercept and touch handling return false, so touches go to
 * children or the parent instead of scrolling. Scrolling starts enabled.
 */
package com.teltario.collage.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A scroll view that tells a listener of each scroll change and scrolls only while enabled; the
 * share screen enables it once its sliding panel is open.
 */
public class ShareScrollView extends ScrollView {

    public interface OnScrollViewListener {
        void onScrollChanged(ShareScrollView v, int l, int t, int oldl, int oldt);
    }

    private OnScrollViewListener mListener;
    private boolean mEnableScrolling = true;

    public ShareScrollView(Context context) {
        super(context);
    }

    public ShareScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        mListener = listener;
    }

    public void setEnableScrolling(boolean enable) {
        mEnableScrolling = enable;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Super runs first, so the view has already moved when the listener is called.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            mListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit skips super entirely when disabled, so ScrollView never starts
        // tracking a drag.
        return mEnableScrolling && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mEnableScrolling && super.onTouchEvent(ev);
    }
}
