/*
 * Receives freshly synced hot keywords and replaces the fragment's hot-trend keyword list with
 * them, revealing that list's container only when the screen is otherwise idle.
 */
package com.uservoice.uservoicesdk.fragment;

import android.text.TextUtils;
import android.view.View;

import com.uservoice.uservoicesdk.util.KeywordsHelper;

import java.util.ArrayList;
import java.util.Arrays;

class KeywordsUpdateListener implements KeywordsHelper.KeywordsUpdateCallback {
    final SearchFragment fragment;

    KeywordsUpdateListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCallback(String[] updateKeywords) {
        if (fragment.mHotTrendView != null && updateKeywords != null && updateKeywords.length > 0) {
            fragment.mHotTrendView.updateHotTrend(new ArrayList<String>(Arrays.asList(updateKeywords)));
            // Reveal only when there are no results and the search box is empty; a null adapter or
            // search view leaves the container as it is.
            if (fragment.mSearchAdapter != null && fragment.mSearchAdapter.isEmpty()
                    && fragment.mSearchView != null
                    && TextUtils.isEmpty(fragment.mSearchView.getQuery())) {
                fragment.mHotTrendViewContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
