/*
 * Applies the result of one article-page request to the shared state of a
 * LoadArticlesWorkFragment, but only while that fragment's catalog name and language still match
 * those the request was made for. A successful page is always cached under its page id. Listeners
 * registered with the work fragment hear about a success or a failure only when it concerns the
 * page currently awaited, mPageId.
 */
package com.uservoice.uservoicesdk.fragment;

import com.uservoice.uservoicesdk.bean.ListArticles;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;

class ArticlesLoadCallback extends EKMApiCallback<ListArticles> {

    final LoadArticlesWorkFragment workFragment;
    final String appCatalogName;
    final String language;
    final int pageId;

    ArticlesLoadCallback(LoadArticlesWorkFragment workFragment, String appCatalogName,
                         String language, int pageId) {
        this.workFragment = workFragment;
        this.appCatalogName = appCatalogName;
        this.language = language;
        this.pageId = pageId;
    }

    @Override
    public void onSuccess(ListArticles pageData) {
        if (!workFragment.needToReset(appCatalogName, language)) {
            workFragment.mPageIdArticlesMap.put(pageId, pageData);
            // A response for another page is still cached above, but it triggers no list update
            // and no notification.
            if (workFragment.mPageId == pageId) {
                workFragment.updateArticleList();
                workFragment.mIsLoading = false;
                for (EKMApiCallback<ListArticles> callback : workFragment.mEKMCallbackList) {
                    callback.onSuccess(pageData);
                }
            }
        }
    }

    @Override
    public void onFail(final Response errorResponse) {
        if (!workFragment.needToReset(appCatalogName, language)) {
            if (workFragment.mPageId == pageId) {
                workFragment.mIsLoading = false;
                // On failure of the awaited page, mPageId is stepped back by one, so it no longer
                // names the page that failed.
                workFragment.mPageId -= 1;
                for (EKMApiCallback<ListArticles> callback : workFragment.mEKMCallbackList) {
                    callback.onFail(errorResponse);
                }
            }
        }
    }
}
