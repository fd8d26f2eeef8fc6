/*
 * Registers its own scroll listener with the ListView once and keeps it there for good. That
 * listener forwards each event to whatever listener the app sets, then checks whether the last row
 * is in view. mLoading is the only gate between requests: it is set before onLoadMore runs, and
 * cleared by onLoadMoreComplete or by setting a new listener.
 */
package com.uservoice.uservoicesdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that asks for more rows when its last row comes into view. It asks once, then waits for
 * onLoadMoreComplete before asking again. An empty list never asks.
 */
public class UListView extends ListView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * Stored by the overridden setOnScrollListener, which never reaches the ListView, so the
     * internal listener stays installed.
     */
    private OnScrollListener mExternalScrollListener;
    private boolean mLoading;

    public UListView(Context context) {
        this(context, null);
    }

    public UListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The call goes to super because the overridden setOnScrollListener would only store the
        // listener, not register it.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mExternalScrollListener != null) {
                    mExternalScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mExternalScrollListener != null) {
                    mExternalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // firstVisibleItem + visibleItemCount reaches totalItemCount once the last row
                // shows. For example, rows 15 to 19 of 20 give 15 + 5 = 20.
                if (mOnLoadMoreListener != null && !mLoading && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // Set before the call, so a scroll event raised during onLoadMore cannot ask a
                    // second time.
                    mLoading = true;
                    mOnLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
        // A new listener starts unblocked, even if the old one never called onLoadMoreComplete.
        mLoading = false;
    }

    public void onLoadMoreComplete() {
        // Must be called after each load, whether it succeeded or failed, or the list never asks
        // again.
        mLoading = false;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mExternalScrollListener = listener;
    }
}
