/*
 * Drives searching from the search box. Submitting runs a fresh search. Each text change refills
 * the suggestion list with recent queries when the text is empty, or with saved keywords matching
 * the text otherwise, and hides the hot-trend keywords. Both handlers return true, marking the
 * event as handled here.
 */
package com.uservoice.uservoicesdk.fragment;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.service.ArticleService;
import com.uservoice.uservoicesdk.util.KeywordsHelper;
import com.uservoice.uservoicesdk.util.LogUtils;
import com.uservoice.uservoicesdk.util.RecentQueriesHelper;

import java.util.ArrayList;

class SearchQueryTextListener implements SearchView.OnQueryTextListener {
    private static final String TAG = "SearchFragment";
    final SearchFragment fragment;

    SearchQueryTextListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        LogUtils.d(TAG, "onQueryTextSubmit", newText);
        // display sdk version
        if (TextUtils.equals(newText.toLowerCase(), "sdk version")) {
            Toast.makeText(UserVoice.getContext(), UserVoice.getVersion(), Toast.LENGTH_LONG).show();
        }

        // Set before search so the adapter refresh and the new page callback use this query.
        fragment.mNowQueryString = newText;
        fragment.mSearchAdapter.clear();
        fragment.search(newText);

        // After a submit, the keyboard and suggestion rows are dismissed.
        fragment.hideKeyboard();
        fragment.mSearchView.clearFocus();
        fragment.mSearchSuggestionsAdapter.changeCursor(null);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        LogUtils.v(TAG, "onQueryTextChange", newText);
        FragmentActivity activity = fragment.getActivity();
        // Empty text shows up to four recent queries.
        if (TextUtils.isEmpty(newText)) {
            ArrayList<String> recentQueries = RecentQueriesHelper.getSavedRecentQueries(activity);
            fragment.mMatrixCursor = fragment.generateSearchMatrixCursor(recentQueries, SearchFragment.SearchType.RECENT_SEARCHES);
            fragment.mSearchSuggestionsAdapter.changeCursor(fragment.mMatrixCursor);
            fragment.mHotTrendViewContainer.setVisibility(View.GONE);
        } else {
            if (activity == null) {
                Log.w(TAG, "Null activity!");
            } else {
                // Keywords are filtered by the typed text for the current catalog and language;
                // cross search passes an empty catalog name.
                String catalogName = fragment.mIsCrossSearch ? "" : UserVoice.getConfig().getAppCatalogName();
                String language = ArticleService.assertLanguage(fragment.getContext(), null);
                ArrayList<String> keywords = KeywordsHelper.getSavedKeywords(fragment.getActivity(),
                        catalogName, language, newText);
                fragment.mMatrixCursor = fragment.generateSearchMatrixCursor(keywords, SearchFragment.SearchType.KEYWORDS);
                fragment.mSearchSuggestionsAdapter.changeCursor(fragment.mMatrixCursor);
                fragment.mHotTrendViewContainer.setVisibility(View.GONE);
            }
        }
        return true;
    }
}
