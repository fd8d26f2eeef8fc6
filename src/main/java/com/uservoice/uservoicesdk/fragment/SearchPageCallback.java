/*
 * Handles one page of article search results by dropping stale responses, appending fresh ones to
 * the adapter's list, and updating the fragment's paging state and progress bar. The query is
 * captured at construction, so each callback carries the query that was current when its request
 * was made.
 */
package com.uservoice.uservoicesdk.fragment;

import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListArticles;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.util.LogUtils;

import java.util.List;

class SearchPageCallback extends EKMApiCallback<ListArticles> {
    private static final String TAG = "SearchFragment";
    final SearchFragment fragment;
    final int pageToLoad;
    // searchPage runs just after mNowQueryString is set to the query it asks for.
    final String query;

    SearchPageCallback(SearchFragment fragment, int pageToLoad) {
        this.fragment = fragment;
        this.pageToLoad = pageToLoad;
        this.query = fragment.mNowQueryString;
    }

    @Override
    public void onSuccess(ListArticles listArticles, boolean status) {
    }

    @Override
    public void onSuccess(ListArticles listArticles) {
        // Cleared before the staleness check, so a stale response also ends the in-flight state.
        fragment.mIsSearchProcessing = false;
        // A response for an earlier query, or a page at or below the loaded count (a repeated
        // request), is old.
        if (pageToLoad <= fragment.mNowPageLoaded || !query.equals(fragment.mNowQueryString)) {
            // old task
            LogUtils.d(TAG, "Old page callback", pageToLoad);
            fragment.searchListView.onLoadMoreComplete();
        } else {
            // With no list yet (search reset it to null) the response becomes the list; later
            // pages are appended to the existing article list.
            ListArticles nowListArticles = fragment.mSearchAdapter.getListArticles();
            List<Article> articles = listArticles.getArticles();
            if (nowListArticles == null) {
                fragment.mSearchAdapter.refreshArticles(listArticles, fragment.mNowQueryString);
            } else {
                List<Article> oldArticles = nowListArticles.getArticles();
                for (Article article : articles) {
                    oldArticles.add(article);
                }
                nowListArticles.setArticles(oldArticles);
                fragment.mSearchAdapter.refreshArticles(nowListArticles, fragment.mNowQueryString);
            }
            LogUtils.v(TAG, "onLoadMoreComplete", fragment.mNowPageLoaded);
            int pageSize = 20;
            // A full page of 20 means more may exist, so loading is re-enabled; a shorter page
            // stops further requests. Example: page 3 returning 7 articles sets mMorePageToLoad
            // false and mNowPageLoaded to 3.
            if (articles.size() == pageSize) {
                fragment.searchListView.onLoadMoreComplete();
            } else {
                fragment.mMorePageToLoad = false;
            }
            fragment.mNowPageLoaded = pageToLoad;
            fragment.mIsArticlesDataReady = true;
            fragment.updateProgressBar();
        }
    }

    @Override
    public void onFail(Response response) {
        // mNowPageLoaded is left unchanged, so the next load-more asks for the same page again.
        fragment.mIsSearchProcessing = false;
        LogUtils.w(TAG, "Search articles failed", response.getResponseMessage());
        fragment.mIsArticlesDataReady = true;
        fragment.updateProgressBar();
        LogUtils.v(TAG, "onLoadMoreComplete", fragment.mNowPageLoaded);
        fragment.searchListView.onLoadMoreComplete();
    }
}
