/*
 * Shows a paged list of help articles, keeping the loaded pages and loading state in a
 * LoadArticlesWorkFragment obtained for the configured app catalog name. onCreate hands it the
 * backend id from the arguments. onResume fills the adapter from its article list, registers
 * mLoadMoreCallback and requests a first page if the adapter is empty; onPause unregisters the
 * callback. Reaching the list end requests further pages until isEnd reports true. Each callback
 * refreshes the adapter, ends the list's load-more state and switches between the list and the
 * empty view. Tapping an article opens MoreArticlePagerFragment at that position.
 */
package com.uservoice.uservoicesdk.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.adapter.FAQAdapter;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListArticles;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.ui.UListView;
import com.uservoice.uservoicesdk.util.LogUtils;

public class FAQFragment extends UserVoiceBaseFragment {
    private static final String BACKEND_ID = "backend_id";

    UListView mListView;
    private TextView mEmptyView;
    private View mLoadingBar;
    FAQAdapter mPortalAdapter;
    LoadArticlesWorkFragment mWorkFragment;

    /**
     * One instance serves every resume, so the same object can be unregistered in onPause.
     */
    EKMApiCallback<ListArticles> mLoadMoreCallback = new EKMApiCallback<ListArticles>() {
        @Override
        public void onSuccess(ListArticles pageData) {
            mPortalAdapter.setArticles(mWorkFragment.getArticleList());
            mListView.onLoadMoreComplete();
            checkAndShowEmptyView();
            showProgressBar(false);
        }

        @Override
        public void onFail(Response errorResponse) {
            mListView.onLoadMoreComplete();
            checkAndShowEmptyView();
            showProgressBar(false);
        }
    };

    public FAQAdapter getFAQAdapter() {
        return new FAQAdapter(getActivity());
    }

    /**
     * Reflection needs an accessible no-argument constructor. Any failure falls back to a plain
     * FAQFragment and is logged. Either way no arguments are set, so onCreate uses backend id -1.
     */
    public static FAQFragment getInstance(Class<? extends FAQFragment> fragmentClass) {
        FAQFragment fragment = null;
        try {
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            fragment = new FAQFragment();
            LogUtils.e(TAG, "getInstance() - failed", e);
        }
        return fragment;
    }

    /**
     * The transaction is not added to the back stack, so Back does not return to whatever the
     * container held before.
     */
    public static void startFAQFragment(FragmentActivity activity, Class<? extends FAQFragment> fragmentClass, int containerId) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, getInstance(fragmentClass), FAQFragment.class.getName())
                .commit();
    }

    /**
     * The article list of one topic of the help site; -1 lists the whole catalog.
     */
    public static void startFAQFragment(FragmentActivity activity, int containerId, int backendId) {
        FAQFragment fragment = new FAQFragment();
        Bundle args = new Bundle();
        args.putInt(BACKEND_ID, backendId);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, FAQFragment.class.getName())
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWorkFragment = LoadArticlesWorkFragment.getFragment(getActivity(), UserVoice.getConfig().getAppCatalogName());
        // Without arguments, or without the key, -1 is passed, which the method comment above
        // describes as the whole catalog.
        mWorkFragment.setBackendId(getArguments() == null ? -1 : getArguments().getInt(BACKEND_ID, -1));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        loadContent();
    }

    @Override
    public void onPause() {
        // Undoes the registration that loadContent makes on every onResume, so the work fragment
        // stops calling into this fragment's views while it is paused.
        mWorkFragment.unregisterCallback(mLoadMoreCallback);
        super.onPause();
    }

    @Override
    protected int setupLayout() {
        return R.layout.uf_sdk_fragment_faq;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void setupView(View rootView) {
        mListView = (UListView) findViewById(R.id.uv_portal_list);
        mEmptyView = (TextView) findViewById(R.id.empty_view);
        mLoadingBar = findViewById(R.id.loading_bar);
    }

    @Override
    protected void setupAdapter() {
        // The adapter outlives view recreation; a rebuilt list view gets the same adapter again.
        if (mPortalAdapter == null) {
            mPortalAdapter = getFAQAdapter();
        }
        mListView.setAdapter(mPortalAdapter);
    }

    @Override
    protected void setupEvent() {
        mListView.setOnLoadMoreListener(new UListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Once the work fragment reports the end, scrolling to the bottom starts no
                // request.
                if (mWorkFragment != null && !mWorkFragment.isEnd()) {
                    mWorkFragment.requestLoadMore();
                }
            }
        });
        mPortalAdapter.setListener(new FAQAdapter.OnPortalItemClick() {
            @Override
            public void OnArticleItemClick(Article article, int pos) {
                toArticleFragment(pos, article);
            }
        });
    }

    @Override
    protected boolean enableEventBus() {
        return false;
    }

    private void loadContent() {
        mPortalAdapter.setArticles(mWorkFragment.getArticleList());
        mWorkFragment.registerCallback(mLoadMoreCallback);
        // If the work fragment already holds articles, for example when coming back from the
        // article pager, they are shown without a new request. Otherwise the spinner shows until
        // mLoadMoreCallback answers.
        if (mPortalAdapter.getCount() <= 0) {
            showProgressBar(true);
            mWorkFragment.requestLoadMore();
        } else {
            // No request is started on this branch, so no callback will end the load-more state;
            // it is ended here instead.
            mListView.onLoadMoreComplete();
            showProgressBar(false);
        }
    }

    final void showProgressBar(boolean show) {
        if (mLoadingBar != null) {
            mLoadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    final void checkAndShowEmptyView() {
        // A missing adapter counts as empty, which hides the list and shows the empty text.
        boolean isEmpty = (mPortalAdapter == null || mPortalAdapter.getCount() <= 0);
        if (isEmpty) {
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    final void toArticleFragment(int position, Article article) {
        int count = mPortalAdapter.getCount();
        // The pager is opened only when the adapter holds articles, and it receives only the
        // tapped position.
        if (count > 0) {
            MoreArticlePagerFragment.startArticlePagerFragment(getActivity(), R.id.container, position);
        }
    }

}
