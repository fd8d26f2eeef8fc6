/*
 * A headless, retained fragment found by tag that pages through a catalog's articles for the FAQ
 * list and its pager. requestLoadMore asks ArticleService for the next page, and
 * ArticlesLoadCallback gets the answer together with the catalog, language and page it was asked
 * for. Loaded pages sit in mPageIdArticlesMap, and updateArticleList joins them into mArticleList.
 * A change of catalog, device language or backend id clears the pages. The viewed and read sets
 * are never cleared by reset and last as long as the fragment.
 */
package com.uservoice.uservoicesdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListArticles;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.service.ArticleService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds a catalog's articles, page by page, for the FAQ list and its pager, and which articles
 * were viewed and read. One per activity, kept across configuration changes; a new catalog or
 * language starts it over.
 */
public class LoadArticlesWorkFragment extends Fragment {
    private static final String FRAGMENT_TAG = LoadArticlesWorkFragment.class.getName();

    /**
     * Page number to answer; pages are numbered from 1.
     */
    final Map<Integer, ListArticles> mPageIdArticlesMap = new HashMap<>();
    /**
     * Listeners for page answers; registerCallback skips one that is already in the list.
     */
    final List<EKMApiCallback<ListArticles>> mEKMCallbackList = new ArrayList<>();
    /**
     * The highest page asked for so far, counted from 0; it is raised when a request starts, not
     * when the answer arrives.
     */
    int mPageId;
    /**
     * Set while a page request is in flight; it blocks further requests until cleared.
     */
    boolean mIsLoading;

    private Context mContext;
    private String mCatalogName;
    private String mLanguage;
    /**
     * -1 means no topic filter; see setBackendId.
     */
    private int mBackendId = -1;
    private final List<Article> mArticleList = new ArrayList<>();
    private final Set<String> mViewedIds = new HashSet<>();
    private final Set<String> mReadIds = new HashSet<>();

    public static LoadArticlesWorkFragment getFragment(FragmentActivity activity, String catalogName) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Reuses the instance kept across configuration changes, if there is one.
        LoadArticlesWorkFragment fragment = (LoadArticlesWorkFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new LoadArticlesWorkFragment();
            fm.beginTransaction().add(fragment, FRAGMENT_TAG).commit();
        }
        // The application context is stored because this retained fragment outlives the activity.
        fragment.mContext = activity.getApplicationContext();
        // Passing the stored language keeps it; it is checked again against the device on the next
        // requestLoadMore.
        if (!catalogName.equals(fragment.mCatalogName)) {
            fragment.reset(catalogName, fragment.mLanguage);
        }
        return fragment;
    }

    /**
     * Lists only the articles of that topic of the help site (-1: the whole catalog).
     */
    public void setBackendId(int backendId) {
        // Setting the current id again keeps the pages already loaded.
        if (backendId != mBackendId) {
            mBackendId = backendId;
            reset(mCatalogName, mLanguage);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the loaded pages survive rotation.
        setRetainInstance(true);
    }

    private void reset(String catalogName, String language) {
        mCatalogName = catalogName;
        mLanguage = language;
        // Clearing mIsLoading means a late answer from before the reset no longer blocks new
        // requests; needToReset lets that answer be recognised as stale.
        mPageIdArticlesMap.clear();
        mArticleList.clear();
        mPageId = 0;
        mIsLoading = false;
    }

    /**
     * True when answers asked for this catalog and language no longer belong here.
     */
    boolean needToReset(String catalogName, String language) {
        // A null stored catalog or language never equals the given one, so a fresh fragment always
        // counts as needing a reset.
        return !catalogName.equals(mCatalogName) || !language.equals(mLanguage);
    }

    /**
     * Joins the pages loaded so far, in page order.
     */
    void updateArticleList() {
        mArticleList.clear();
        // Missing pages are skipped: if pages 1 and 3 are back but page 2 is not, the list holds
        // page 1 followed by page 3.
        for (int page = 1; page <= mPageId; page++) {
            ListArticles listArticles = mPageIdArticlesMap.get(page);
            if (listArticles != null) {
                mArticleList.addAll(listArticles.getArticles());
            }
        }
    }

    public List<Article> getArticleList() {
        // A copy, so callers cannot change the stored list.
        return new ArrayList<>(mArticleList);
    }

    /**
     * The last page came back short, so there is no further page.
     */
    public boolean isEnd() {
        ListArticles last = mPageIdArticlesMap.get(mPageId);
        // For example, with PAGE_SIZE 20, a last page of 7 articles means the end. A page still
        // loading has no entry yet and counts as not the end.
        return last != null && last.getArticles().size() < ArticleService.PAGE_SIZE;
    }

    public void requestLoadMore() {
        // Read on every call so a change of device language is noticed.
        String language = ArticleService.assertLanguage(mContext, null);
        if (needToReset(mCatalogName, language)) {
            reset(mCatalogName, language);
        }
        // Only one page is in flight at a time; extra calls are dropped, not queued.
        if (mIsLoading) {
            return;
        }
        mIsLoading = true;
        mPageId++;
        // A negative backend id sends a null topic, which QueryParameters leaves out.
        new ArticleService(mContext).getArticles(mCatalogName, mBackendId < 0 ? null : String.valueOf(mBackendId), language, mPageId,
                new ArticlesLoadCallback(this, mCatalogName, language, mPageId));
    }

    public void registerCallback(EKMApiCallback<ListArticles> callback) {
        if (!mEKMCallbackList.contains(callback)) {
            mEKMCallbackList.add(callback);
        }
    }

    public void unregisterCallback(EKMApiCallback<ListArticles> callback) {
        mEKMCallbackList.remove(callback);
    }

    public boolean isViewed(Article article) {
        return mViewedIds.contains(article.getId());
    }

    public void setViewed(Article article) {
        mViewedIds.add(article.getId());
    }

    public boolean isRead(Article article) {
        return mReadIds.contains(article.getId());
    }

    public void setRead(Article article) {
        mReadIds.add(article.getId());
    }
}
