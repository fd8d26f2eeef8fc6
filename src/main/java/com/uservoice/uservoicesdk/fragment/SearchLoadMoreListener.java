/*
 * Requests the next page of results when the list asks to load more, but only for the query the
 * listener was created with.
 */
package com.uservoice.uservoicesdk.fragment;

import android.text.TextUtils;

import com.uservoice.uservoicesdk.ui.UListView;
import com.uservoice.uservoicesdk.util.LogUtils;

class SearchLoadMoreListener implements UListView.OnLoadMoreListener {
    private static final String TAG = "SearchFragment";
    final SearchFragment fragment;
    final String query;

    SearchLoadMoreListener(SearchFragment fragment, String query) {
        this.fragment = fragment;
        this.query = query;
    }

    @Override
    public void onLoadMore() {
        LogUtils.v(TAG, "onLoadMore");
        // A listener from an earlier query, or one with an empty query, only ends the list's
        // loading state; when no pages remain, the call is ignored.
        if (TextUtils.isEmpty(query) || !query.equals(fragment.mNowQueryString)) {
            // not the same if old onLoadMore is called.
            fragment.searchListView.onLoadMoreComplete();
        } else {
            if (fragment.mMorePageToLoad) {
                // Example: with two pages loaded, this requests page 3.
                fragment.searchPage(query, fragment.mNowPageLoaded + 1);
            }
        }
    }
}
