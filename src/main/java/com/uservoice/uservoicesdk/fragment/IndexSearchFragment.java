/*
 * Searches articles and ideas with one instant-answers query and lists the hits. The query comes
 * from a SearchView in the options menu and is sent only on submit. search records each query as
 * the latest and stores it as recent, and an answer fills the list only while it still matches
 * that latest query. Tapping a hit opens an article screen or an idea's comment screen in
 * R.id.container.
 */
package com.uservoice.uservoicesdk.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.adapter.IndexSearchAdapter;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListInstantAnswers;
import com.uservoice.uservoicesdk.bean.Suggestion;
import com.uservoice.uservoicesdk.service.SearchService;
import com.uservoice.uservoicesdk.util.RecentQueriesHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Searches articles and ideas at once (instant answers); the search type narrows the list to one
 * of the two.
 */
public class IndexSearchFragment extends UserVoiceBaseFragment {
    /**
     * Argument key for the SearchType's name.
     */
    private static final String SEARCH_TYPE = "search_type";

    /**
     * Passed to the adapter on every refresh: All keeps both kinds of hit, the others keep one.
     */
    public enum SearchType {
        All, Article, Forum
    }

    private SearchType mSearchType;
    private IndexSearchAdapter mAdapter;
    private ListView mListView;
    private SearchService mSearchService;
    /**
     * The latest submitted query; answers for any other query are dropped.
     */
    private String mLastQuery;

    public static void startSearchFragment(FragmentActivity activity, int containerId, SearchType searchType) {
        IndexSearchFragment fragment = new IndexSearchFragment();
        Bundle args = new Bundle();
        args.putString(SEARCH_TYPE, searchType.name());
        fragment.setArguments(args);
        // Replaces without adding to the back stack, so back does not return to the screen this
        // one replaced.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, IndexSearchFragment.class.getName()).commit();
    }

    @Override
    protected int setupLayout() {
        return R.layout.uv_fragment_index_search;
    }

    @Override
    protected void init() {
        // valueOf throws if the argument is missing or is not an enum name, so only
        // startSearchFragment should create this screen.
        mSearchType = SearchType.valueOf(getArguments().getString(SEARCH_TYPE));
        mSearchService = new SearchService(getActivity());
        // Without this, onCreateOptionsMenu is never called and there is no search field.
        setHasOptionsMenu(true);
    }

    @Override
    protected void setupView(View rootView) {
        mListView = (ListView) findViewById(R.id.uv_searchListView);
        mListView.setEmptyView(findViewById(android.R.id.empty));
    }

    @Override
    protected void setupAdapter() {
        // The adapter survives view recreation, so the last results are still shown when the view
        // is rebuilt.
        if (mAdapter == null) {
            mAdapter = new IndexSearchAdapter(getActivity());
        }
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void setupEvent() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = mAdapter.getItem(position);
                // Hits are either Article or Suggestion; anything that is not an Article is cast
                // to Suggestion.
                if (item instanceof Article) {
                    ArticleFragment.startArticleFragment(getActivity(), R.id.container, (Article) item);
                } else {
                    Suggestion suggestion = (Suggestion) item;
                    // An idea can only be opened inside its forum, so a hit without a known topic
                    // or forum does nothing.
                    if (suggestion.getTopic() != null && suggestion.getTopic().getForum() != null) {
                        CommentFragment.startCommentFragment(suggestion.getTopic().getForum(), suggestion, getActivity(), R.id.container);
                    }
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.uv_menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.uv_action_search);
        // Expanded at once, so the search field is open when the screen appears.
        searchItem.expandActionView();
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                // True marks the submit as handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // False leaves typing to the SearchView; results change only on submit.
                return false;
            }
        });
    }

    /**
     * Answers for an older query than the last one asked are dropped.
     */
    final void search(final String query) {
        // Clearing first lets the empty view show while the answer is pending.
        mAdapter.clear();
        mLastQuery = query;
        RecentQueriesHelper.saveRecentQuery(getActivity(), query);
        mSearchService.searchInstantAnswers(query, new Callback<ListInstantAnswers>() {
            @Override
            public void success(ListInstantAnswers answers, Response response) {
                // All three checks must hold. For example, if "wifi" is submitted and then
                // "wi-fi", a late answer for "wifi" fails query.equals(mLastQuery) and is dropped.
                // The answer's own query must also match, and the view must still exist.
                if (getView() != null && query.equals(mLastQuery) && query.equals(answers.getQuery())) {
                    mAdapter.refresh(mSearchType, answers);
                }
            }

            // On failure the list stays cleared and the empty view remains.
            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    @Override
    protected boolean enableEventBus() {
        return false;
    }
}
