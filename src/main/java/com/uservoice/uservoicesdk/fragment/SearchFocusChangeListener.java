/*
 * Switches the panel under the search box as focus moves. Gaining focus with an empty query lists
 * up to four recent queries and always hides the hot-trend keywords. Losing focus clears the
 * suggestion rows and brings the hot-trend keywords back when no results are shown and it has
 * keywords. The fragment's search view, suggestions adapter, hot-trend view and container must
 * already be set up, since only the results adapter is null-checked.
 */
package com.uservoice.uservoicesdk.fragment;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.uservoice.uservoicesdk.util.LogUtils;
import com.uservoice.uservoicesdk.util.RecentQueriesHelper;

import java.util.ArrayList;

class SearchFocusChangeListener implements View.OnFocusChangeListener {
    private static final String TAG = "SearchFragment";
    final SearchFragment fragment;
    final Activity activity;

    SearchFocusChangeListener(SearchFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        LogUtils.v(TAG, "onFocusChange", hasFocus);
        if (hasFocus) {
            if (TextUtils.isEmpty(fragment.mSearchView.getQuery())) {
                ArrayList<String> recentQueries = RecentQueriesHelper.getSavedRecentQueries(activity);
                fragment.mMatrixCursor = fragment.generateSearchMatrixCursor(recentQueries, SearchFragment.SearchType.RECENT_SEARCHES);
                fragment.mSearchSuggestionsAdapter.changeCursor(fragment.mMatrixCursor);
            }
            fragment.mHotTrendViewContainer.setVisibility(View.GONE);
        } else {
            fragment.mSearchSuggestionsAdapter.changeCursor(null);
            if ((fragment.mSearchAdapter == null || fragment.mSearchAdapter.isEmpty()) && !fragment.mHotTrendView.isEmpty()) {
                // Show hot trend since there is no search result
                fragment.mHotTrendViewContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
