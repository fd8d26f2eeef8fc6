/*
 * Runs an article search screen where the action-bar search view drives paged article queries, and
 * the area below shows results, an empty hint, a progress bar, hot-trend keywords, or recent-query
 * and keyword suggestions. A submitted query goes through SearchQueryTextListener into search,
 * which resets the adapter and requests page 1 via searchPage; SearchPageCallback appends each
 * page and SearchLoadMoreListener requests the next. The helper listeners read and write the
 * package-visible fields directly, so mNowQueryString, mNowPageLoaded, mMorePageToLoad and the
 * readiness flags are state shared between them. The query, loaded articles and an in-flight flag
 * are saved with instance state so a rebuilt screen can show or resubmit them.
 */
package com.uservoice.uservoicesdk.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.adapter.SearchAdapter;
import com.uservoice.uservoicesdk.bean.ListArticles;
import com.uservoice.uservoicesdk.ga.GAManager;
import com.uservoice.uservoicesdk.service.ArticleService;
import com.uservoice.uservoicesdk.ui.HotTrendView;
import com.uservoice.uservoicesdk.ui.UListView;
import com.uservoice.uservoicesdk.util.KeywordsHelper;
import com.uservoice.uservoicesdk.util.LogUtils;
import com.uservoice.uservoicesdk.util.RecentQueriesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchFragment extends UserVoiceBaseFragment {
    /**
     * Argument key; when true, searches and keyword syncs use an empty catalog name instead of the
     * configured app catalog, and the fragment is not added to the back stack.
     */
    public static final String CROSS_SEARCH = "cross_search";
    private static final String TAG = "SearchFragment";
    /**
     * Upper bound on suggestion rows, whatever the number of saved queries or keywords.
     */
    private static final int MAX_SEARCH_SUGGESTIONS_COUNT = 4;
    /**
     * Cursor columns for suggestion rows; the first two map by position onto MATRIX_TO's views,
     * and _ID is the id column cursor adapters require.
     */
    private static String[] MATRIX_COLUMNS = new String[]{
            "text",
            "icon",
            BaseColumns._ID
    };
    private static int[] MATRIX_TO = new int[]{
            R.id.text,
            R.id.ic_search_history};
    /**
     * Argument and intent extra key for a query to be submitted.
     */
    private static final String QUERY = "query";
    /**
     * The query being searched; set before search runs and compared by the stale-result checks in
     * the load-more listener and page callback.
     */
    String mNowQueryString;
    SearchAdapter mSearchAdapter;
    SearchView mSearchView;
    /**
     * Cleared once a page returns fewer than 20 articles; load-more requests nothing while it is
     * false.
     */
    boolean mMorePageToLoad;
    /**
     * Highest page whose results were applied; 0 means none yet, so a page 1 response passes the
     * staleness check.
     */
    int mNowPageLoaded = 0;
    SimpleCursorAdapter mSearchSuggestionsAdapter;
    /**
     * Latest suggestion cursor; null leaves the suggestion list empty.
     */
    MatrixCursor mMatrixCursor = null;
    HotTrendView mHotTrendView;
    LinearLayout mHotTrendViewContainer;
    private static final String IS_SEARCH_PROCESSING_KEY = "is_search_processing";
    /**
     * True between a page request and its callback; saved so a rebuilt fragment resubmits the
     * query.
     */
    boolean mIsSearchProcessing;

    /**
     * Hot-trend keyword views carry their keyword as the view tag; submitting it runs the normal
     * query-submit path.
     */
    private View.OnClickListener mKeywordsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSearchView.setQuery((String) v.getTag(), true);
        }
    };

    public static SearchFragment getInstance(boolean isCrossSearch) {
        return getInstance(isCrossSearch, null);
    }

    /**
     * Only a non-empty query is stored, so otherwise setupSearchView reads null and submits
     * nothing.
     */
    public static SearchFragment getInstance(boolean isCrossSearch, String query) {
        SearchFragment instance = new SearchFragment();
        Bundle args = new Bundle();
        args.putBoolean(CROSS_SEARCH, isCrossSearch);
        if (!TextUtils.isEmpty(query)) {
            args.putString(QUERY, query);
        }
        instance.setArguments(args);
        return instance;
    }

    public static void startSearchFragment(FragmentActivity activity, int res, boolean isCrossSearch) {
        startSearchFragment(activity, res, isCrossSearch, null);
    }

    /**
     * Both branches tag the fragment with its class name.
     */
    public static void startSearchFragment(FragmentActivity activity, int res, boolean isCrossSearch, String query) {
        /** Cross search replaces the fragment without adding it to the back stack */
        if (isCrossSearch) {
            activity.getSupportFragmentManager().beginTransaction().replace(res, getInstance(isCrossSearch, query),
                    SearchFragment.class.getName()).commit();
        } else {
            activity.getSupportFragmentManager().beginTransaction().replace(res, getInstance(isCrossSearch, query),
                    SearchFragment.class.getName()).addToBackStack(SearchFragment.class.getName()).commit();
        }
    }

    UListView searchListView;
    private ListView mRecentSearchSuggestionsListView;
    private View emptyHint;
    private View progressBar;
    private boolean mIsWideWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreateView");
        /** Check if it is wide width or not */
        Display dim = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        dim.getRealMetrics(metrics);
        int density = metrics.densityDpi;
        // Example: a 1080-pixel-wide screen at 420 dpi needs 1680 pixels, so it is narrow; 1600
        // pixels at 320 dpi clears the 1280 threshold and is wide. The flag is passed to
        // HotTrendView.
        if (metrics.widthPixels >= density * 4) { // width >= 4 inch -> wide
            LogUtils.d(TAG, "wide width ");
            mIsWideWidth = true;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtils.v(TAG, "onSaveInstanceState @", this.toString());
        // Keys are class names; the processing flag is written only when true, and restore reads
        // it with a false default.
        if (mSearchAdapter != null) {
            ListArticles listArticles = mSearchAdapter.getListArticles();
            if (listArticles != null) {
                outState.putParcelable(ListArticles.class.getName(), listArticles);
            }
        }

        if (mNowQueryString != null) {
            outState.putString(SearchView.class.getName(), mNowQueryString);
        }

        if (mIsSearchProcessing) {
            outState.putBoolean(IS_SEARCH_PROCESSING_KEY, mIsSearchProcessing);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        LogUtils.v(TAG, "onRestoreInstanceState @", this.toString());
        // The saved articles are kept in mSavedListArticles so setupSearchView can reapply them
        // together with the restored query.
        mSavedListArticles = state.getParcelable(ListArticles.class.getName());
        if (mSearchAdapter != null) {
            mSearchAdapter.refreshArticles(mSavedListArticles, mNowQueryString);
        }
        mNowQueryString = state.getString(SearchView.class.getName());
        mIsSearchProcessing = state.getBoolean(IS_SEARCH_PROCESSING_KEY, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.uv_menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.uv_action_search);
        /** Auto Expand SearchView */
        searchItem.expandActionView();
        // Collapsing the search view is treated as leaving the screen, so it runs the activity's
        // back handling.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getActivity().onBackPressed();
                return true;
            }
        });
        setupSearchView((SearchView) searchItem.getActionView());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtils.v(TAG, "onNewIntent @", this.toString());
        String action = intent.getAction();
        // A search intent with a non-empty query extra is submitted as if typed, provided the
        // search view already exists.
        if (Intent.ACTION_SEARCH.equals(action)) {
            String query = intent.getStringExtra(QUERY);
            if (!TextUtils.isEmpty(query) && mSearchView != null) {
                mSearchView.setQuery(query, true);
            }
        }
    }

    private void setupSearchView(SearchView searchView) {
        LogUtils.v(TAG, "setupSearchView");
        mSearchView = searchView;
        final FragmentActivity activity = getActivity();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Binds the view to the activity's searchable configuration from SearchManager.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        final ViewGroup.LayoutParams layoutParams = mSearchView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // A restored query is shown without submitting; saved articles, if any, are redisplayed,
        // and the hot-trend keywords are hidden when that leaves results on screen.
        if (!TextUtils.isEmpty(mNowQueryString)) {
            mSearchView.setQuery(mNowQueryString, false);
            if (mSavedListArticles != null && mSearchAdapter != null) {
                mSearchAdapter.refreshArticles(mSavedListArticles, mNowQueryString);
                if (!mSearchAdapter.isEmpty()) {
                    LogUtils.v(TAG, "Search list is not empty after restore, hide hot trend.");
                    mHotTrendViewContainer.setVisibility(View.GONE);
                }
            }
        }

        mSearchView.setOnQueryTextFocusChangeListener(new SearchFocusChangeListener(this, activity));
        // Starting unfocused means recent-query suggestions appear only once the box gains focus.
        mSearchView.clearFocus();
        mSearchView.setOnQueryTextListener(new SearchQueryTextListener(this));
        // Suggestions go to the fragment's own list view, so the search view's built-in suggestion
        // adapter is removed.
        mSearchView.setSuggestionsAdapter(null);

        // The argument query is removed before submitting so it fires only once and not again when
        // the view is rebuilt; otherwise a search still in flight at save time is resubmitted with
        // the restored query.
        String queryToSubmit = getArguments().getString(QUERY, null);
        LogUtils.d(TAG, "Query to submit:", queryToSubmit);
        if (queryToSubmit != null) {
            LogUtils.v(TAG, "submit query");
            getArguments().remove(QUERY);
            mSearchView.setQuery(queryToSubmit, true);
        } else if (mIsSearchProcessing && mNowQueryString != null) {
            LogUtils.v(TAG, "Submit query since previous request is not finish processed.");
            mSearchView.setQuery(mNowQueryString, true);
        }
    }

    boolean mIsArticlesDataReady = false;
    boolean mIsCrossSearch = false;
    private ArticleService mArticleService;
    private ListArticles mSavedListArticles;

    @Override
    protected void init() {
        LogUtils.v(TAG, "init");
        if (getArguments().getBoolean(CROSS_SEARCH, false)) {
            mIsCrossSearch = true;
        }
        mArticleService = new ArticleService(getActivity());
        setHasOptionsMenu(true);
        // Cross search syncs keywords with an empty catalog name; the update callback can arrive
        // later and refresh the hot-trend keywords.
        String catalogName = mIsCrossSearch ? "" : UserVoice.getConfig().getAppCatalogName();
        String language = ArticleService.assertLanguage(getContext(), null);
        KeywordsHelper.syncKeywordsFromServer(getActivity(), catalogName, language, new KeywordsUpdateListener(this));
        // The suggestion adapter starts with the current cursor, normally null, and later receives
        // cursors through changeCursor.
        mSearchSuggestionsAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.search_feed_list_item, mMatrixCursor, MATRIX_COLUMNS, MATRIX_TO, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void setupView(View view) {
        LogUtils.v(TAG, "setupView");

        mRecentSearchSuggestionsListView = (ListView) findViewById(R.id.recent_search_suggestions_list);
        mRecentSearchSuggestionsListView.setOnItemClickListener(new RecentSearchItemClickListener(this));
        searchListView = (UListView) findViewById(R.id.uv_searchListView);
        emptyHint = findViewById(android.R.id.empty);
        // With a restored query, the empty hint is prefilled so an empty result shows the right
        // text.
        if (mNowQueryString != null) {
            ((TextView) emptyHint).setText(generateEmptyHintSpannableString(mNowQueryString));
        }
        searchListView.setEmptyView(emptyHint);
        progressBar = findViewById(android.R.id.progress);
        mHotTrendViewContainer = (LinearLayout) findViewById(R.id.hot_trend_view_container);
        if (getActivity() == null) {
            Log.w(TAG, "Null activity!");
        } else {
            String catalogName = mIsCrossSearch ? "" : UserVoice.getConfig().getAppCatalogName();
            String language = ArticleService.assertLanguage(getContext(), null);
            // Hot-trend keywords start from the locally saved set for this catalog and language;
            // the container is hidden when there are none.
            ArrayList<String> keywords = KeywordsHelper.getSavedKeywords(getActivity(),
                    catalogName, language);
            mHotTrendView = new HotTrendView(view.getContext(), mIsWideWidth, keywords, mKeywordsClickListener);
            mHotTrendViewContainer.addView(mHotTrendView);
            if (mHotTrendView.isEmpty()) {
                mHotTrendViewContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setupAdapter() {
        LogUtils.v(TAG, "setupAdapter", mSearchAdapter);
        // Reused when it already exists, so results held by this fragment instance are rebound to
        // the new list view.
        if (mSearchAdapter == null) {
            mSearchAdapter = new SearchAdapter();
        }
        searchListView.setAdapter(mSearchAdapter);
        if (!mSearchAdapter.isEmpty()) {
            LogUtils.v(TAG, "Search list is not empty, hide hot trend.");
            mHotTrendViewContainer.setVisibility(View.GONE);
        }
        // Hidden at first so no not-found text shows before any search.
        emptyHint.setVisibility(View.GONE);
        mRecentSearchSuggestionsListView.setAdapter(mSearchSuggestionsAdapter);
    }

    @Override
    protected void setupEvent() {
        searchListView.setOnItemClickListener(new SearchItemClickListener(this));
    }

    @Override
    protected void reset() {
    }

    @Override
    protected int setupLayout() {
        return R.layout.uv_fragment_search;
    }

    /**
     * Callers set mNowQueryString to the query first, because the adapter refresh and the
     * SearchPageCallback created by searchPage read that field.
     */
    final void search(final String query) {
        LogUtils.d(TAG, "Search", query);
        if (!TextUtils.isEmpty(query)) {
            ((TextView) emptyHint).setText(generateEmptyHintSpannableString(query));

            // A special phrase, compared with spaces removed and case ignored, turns on developer
            // mode instead of searching, but only when a specific package is installed;
            // getPackageInfo throws when it is absent, which leaves the flag false.
            String develop_enable_keyword = "Asus what else";
            develop_enable_keyword = develop_enable_keyword.replaceAll(" ", "");
            String query_string = query.replaceAll(" ", "");
            // develop mode can only be enabled when the beta key package is installed
            boolean show_develop_menu = false;
            try {
                getActivity().getPackageManager().getPackageInfo("com.teltario.push.betakey", PackageManager.GET_ACTIVITIES);
                show_develop_menu = true;
            } catch (Exception e) {
                show_develop_menu = false;
            }

            if (show_develop_menu && develop_enable_keyword.equalsIgnoreCase(query_string)) {
                UserVoice.enableDevelopMode(true);
                getActivity().supportInvalidateOptionsMenu();
                getActivity().onBackPressed();
            } else {

                mIsArticlesDataReady = false;
                // Clearing and refreshing with null articles makes the first page callback replace
                // the list rather than append to it.
                mSearchAdapter.clear();
                updateProgressBar();
                mSearchAdapter.refreshArticles(null, mNowQueryString);

                mIsArticlesDataReady = false;
                updateProgressBar();
                // Paging restarts so page 1 is the next page expected.
                mMorePageToLoad = true;
                mNowPageLoaded = 0;

                // A load-more listener bound to this query replaces the previous one.
                searchListView.setOnLoadMoreListener(new SearchLoadMoreListener(this, query));
                searchPage(query, 1);
                if (mIsCrossSearch) {
                    GAManager.SEARCH.crossSearch(getActivity(), query);
                } else {
                    GAManager.SEARCH.catalogSearch(getActivity(), UserVoice.getConfig().getAppCatalogName(), query);
                }
                // The query is stored as a recent search after its first page is requested.
                RecentQueriesHelper.saveRecentQuery(getActivity(), query);
            }
        } else {
            // An empty query requests nothing and only hides the spinner.
            mIsArticlesDataReady = true;
            updateProgressBar();
        }
    }

    final void searchPage(final String query, final int pageToLoad) {
        LogUtils.v(TAG, "Search " + query + ", page " + pageToLoad);
        String catalogName = mIsCrossSearch ? "" : UserVoice.getConfig().getAppCatalogName();
        Map<String, Object> options = new HashMap<>();
        options.put("Page", pageToLoad);
        // Must match the page size SearchPageCallback uses to decide whether more pages exist.
        int pageSize = 20;
        options.put("Per_Page", pageSize);
        // Cleared again by SearchPageCallback in both onSuccess and onFail.
        mIsSearchProcessing = true;
        mArticleService.searchArticles(catalogName, "2,3,4,5,7,9,10,17", null, query, options, new SearchPageCallback(this, pageToLoad));
    }

    final void updateProgressBar() {
        // While loading, the spinner replaces both the empty hint and the hot-trend keywords; in
        // either state the search box loses focus.
        if (mIsArticlesDataReady) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            emptyHint.setVisibility(View.GONE);
            mHotTrendViewContainer.setVisibility(View.GONE);
        }
        if (mSearchView != null)
            mSearchView.clearFocus();
    }

    @Override
    protected boolean enableEventBus() {
        return true;
    }

    enum SearchType {
        RECENT_SEARCHES, KEYWORDS
    }

    /**
     * Returns null for a null or empty list; otherwise one row per item, capped at four, with the
     * icon chosen by type and _ID counting from 1. Example: six recent queries give four rows with
     * ids 1 to 4 and the recent-searches icon.
     */
    final MatrixCursor generateSearchMatrixCursor(ArrayList<String> recentQueries, SearchType type) {
        MatrixCursor matrixCursor = null;
        if (recentQueries != null && recentQueries.size() != 0) {
            int maxQueries = Math.min(recentQueries.size(), MAX_SEARCH_SUGGESTIONS_COUNT);
            matrixCursor = new MatrixCursor(MATRIX_COLUMNS, recentQueries.size());
            for (int i = 0; i < recentQueries.size() && i < maxQueries; i++) {
                String recentQuery = recentQueries.get(i);
                int icon = (type == SearchType.RECENT_SEARCHES) ? R.drawable.ic_history_holo_light
                        : R.drawable.uf_sdk_ic_search_light;
                MatrixCursor.RowBuilder builder = matrixCursor.newRow();
                builder.add(recentQuery);
                builder.add(icon);
                builder.add(i + 1);
            }
        }

        return matrixCursor;
    }

    private SpannableString generateEmptyHintSpannableString(String query) {
        // Queries longer than 36 characters are cut to 36 plus "...", and that 39-character text
        // is what gets highlighted.
        final int maxLength = 36;
        if (query.length() > maxLength) {
            StringBuilder builder = new StringBuilder(query);
            query = new StringBuilder(builder.substring(0, maxLength)).append("...").toString();
        }
        String hint = String.format(getResources().getString(R.string.unable_to_find_artlcles), query);
        SpannableString spannable = new SpannableString(hint);
        // Highlighting begins right after the first double quote in the formatted hint; with no
        // quote, or one at index 0, the hint stays plain.
        int start = hint.indexOf('"');
        if (start > 0) {
            start += 1;
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#07b0f1")), start, start + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }
}
