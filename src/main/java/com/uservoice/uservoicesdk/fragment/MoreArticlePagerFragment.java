/*
 * Shows a swipeable pager of articles backed by a shared LoadArticlesWorkFragment, which owns the
 * full article list, the paging requests and the read and viewed state. On every resume,
 * loadContent copies the work fragment's list into the adapter and registers mLoadMoreCallback. It
 * then either requests the first page or applies the starting position. Each successful load
 * copies the list again and calls loadMoreComplete, which selects the starting page only once.
 * Selecting a page reports the read, marks the article viewed, tells the host activity and asks
 * for more articles near the end of the list. The callback is unregistered in onPause, so results
 * only arrive while the fragment is resumed.
 */
package com.uservoice.uservoicesdk.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListArticles;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.service.ArticleService;
import com.uservoice.uservoicesdk.util.CommonUtils;
import com.uservoice.uservoicesdk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class MoreArticlePagerFragment extends UserVoiceBaseFragment {
    private static final String TAG = "MoreArticlePagerFragment";
    private static final String POSITION = "position";
    /**
     * How close to the end of the list a selected page must be before the next page of articles is
     * requested.
     */
    private static final int LOAD_MORE_PAGE = 5;

    /**
     * This fragment's own copy of the work fragment's list; the adapter and the page listener both
     * index into it, and setArticles replaces its contents in place.
     */
    List<Article> mArticleList = new ArrayList<>();
    private ArticlePagerAdapter mArticlePagerAdapter;
    private ViewPager mViewPager;

    /**
     * Page to show: read from the arguments in onCreate, updated on each page selection, and reset
     * to 0 when it falls beyond the list.
     */
    int mPosition;
    /**
     * Makes loadMoreComplete apply the starting position only once per instance, although every
     * later load-more success calls it again.
     */
    private boolean mIsPoistionInit;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    LoadArticlesWorkFragment mWorkFragment;

    /**
     * Registered in loadContent and unregistered in onPause; each success refreshes the list from
     * the work fragment before applying the starting position.
     */
    EKMApiCallback<ListArticles> mLoadMoreCallback = new EKMApiCallback<ListArticles>() {
        @Override
        public void onSuccess(ListArticles model) {
            setArticles(mWorkFragment.getArticleList());
            loadMoreComplete();
        }

        @Override
        public void onFail(Response response) {

        }
    };

    /**
     * Implemented by the host activity to learn the title and id of each page the user lands on.
     */
    public interface OnArticleSelectedListener {
        void onArticleSelected(String title, String articleId);
    }

    /**
     * The position goes into the arguments so it is still there when the fragment is recreated.
     */
    public static MoreArticlePagerFragment getInstance(int position) {
        MoreArticlePagerFragment instance = new MoreArticlePagerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION, position);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Replaces whatever is in the container and adds the change to the back stack, so pressing
     * back returns to the previous screen; the class name serves as both tag and back-stack name.
     */
    public static void startArticlePagerFragment(FragmentActivity act, int containerId, int position) {
        act.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.activity_open_enter,
                        R.anim.activity_open_exit,
                        R.anim.activity_close_enter,
                        R.anim.activity_close_exit)
                .replace(containerId, MoreArticlePagerFragment.getInstance(position), MoreArticlePagerFragment.class.getName())
                .addToBackStack(MoreArticlePagerFragment.class.getName())
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt(POSITION);

        // The work fragment is looked up by activity and the configured catalog name, so pager
        // pages and other screens of that catalog share one list and one read state.
        mWorkFragment = LoadArticlesWorkFragment.getFragment(getActivity(), UserVoice.getConfig().getAppCatalogName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(POSITION, mPosition);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mPosition = savedInstanceState.getInt(POSITION);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just once, because onPause removes the callback registration
        // that loadContent adds.
        loadContent();
    }

    @Override
    public void onPause() {
        // Without this, load results could reach the pager while the fragment is paused;
        // loadContent re-registers and recopies the list on resume.
        mWorkFragment.unregisterCallback(mLoadMoreCallback);
        super.onPause();
    }

    @Override
    protected void init() {

    }

    @Override
    protected void setupView(View view) {
        mViewPager = (ViewPager) findViewById(R.id.pager);
    }

    @Override
    protected void setupAdapter() {
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        mArticlePagerAdapter = new ArticlePagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mArticlePagerAdapter);
    }

    @Override
    protected void setupEvent() {
        mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                Article article = mArticleList.get(position);
                new ArticleService(getActivity()).reportArticleRead(article.getId(), article.getLanguageCode(), new EKMApiCallback<Article>() {
                    @Override
                    public void onSuccess(Article model) {
                        LogUtils.d(TAG, "Success report article read", model.getId());
                    }

                    @Override
                    public void onFail(Response response) {
                        LogUtils.w(TAG, "Failed to report article read!");
                    }
                });

                // reportArticleRead above runs on every selection, while the viewed flag in the
                // work fragment limits markArticleRead to the first time an article is shown.
                if (!mWorkFragment.isViewed(article)) {
                    mWorkFragment.setViewed(article);
                    UserVoice.markArticleRead(getApplicationContext(), article.getTopic().getName(), article.getId(), true);
                }

                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof OnArticleSelectedListener) {
                    ((OnArticleSelectedListener) activity).onArticleSelected(article.getTitle(), article.getId());
                }

                mPosition = position;
                // For example, with 20 articles loaded, selecting index 16 (16 > 15) requests
                // more, while index 15 does not; nothing is requested once the work fragment
                // reports the end.
                if (position > (mArticleList.size() - LOAD_MORE_PAGE) && !mWorkFragment.isEnd()) {
                    mWorkFragment.requestLoadMore();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    protected void reset() {
        // The listener stays null if setupEvent never ran, so there is nothing to remove.
        if (mOnPageChangeListener != null) {
            mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
        }
    }

    @Override
    protected int setupLayout() {
        return R.layout.uv_fragment_article_pager;
    }

    @Override
    protected boolean enableEventBus() {
        return false;
    }

    private void loadContent() {
        setArticles(mWorkFragment.getArticleList());

        mWorkFragment.registerCallback(mLoadMoreCallback);
        // An empty list means nothing is loaded yet, so the starting position waits for the load
        // callback; otherwise it is applied straight away.
        if (mArticleList.size() <= 0) {
            mWorkFragment.requestLoadMore();
        } else {
            loadMoreComplete();
        }
    }

    final void loadMoreComplete() {
        if (!mIsPoistionInit) {
            if (!CommonUtils.isCollectionEmpty(mArticleList)) {
                // A stored position beyond the list, such as 12 with only 10 articles, falls back
                // to the first page.
                if (mPosition >= mArticleList.size()) {
                    mPosition = 0;
                }

                // Selecting the already current first page fires no page change event
                if (mPosition == 0) {
                    mOnPageChangeListener.onPageSelected(mPosition);
                }

                // For a nonzero position, this change fires onPageSelected through the listener,
                // which does the reporting.
                mViewPager.setCurrentItem(mPosition);
            }
            // Set even when the list is still empty, so a later load will not move the pager.
            mIsPoistionInit = true;
        }
    }

    /**
     * Copies the elements rather than keeping the caller's list; notifyDataSetChanged makes the
     * adapter recount and re-place existing pages through getItemPosition.
     */
    final void setArticles(List<Article> list) {
        mArticleList.clear();
        mArticleList.addAll(list);
        mArticlePagerAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one ArticleFragment per article; as a state adapter, it destroys pages that move off
     * screen and rebuilds them on demand.
     */
    class ArticlePagerAdapter extends FragmentStatePagerAdapter {
        public ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final Article article = mArticleList.get(position);
            ArticleFragment fragment = ArticleFragment.getInstance(article, UserVoice.ArticleType.FAQ);
            // Read state is delegated to the work fragment, so it survives the page fragments
            // being destroyed and rebuilt.
            fragment.setReadListener(new ArticleFragment.ReadListener() {
                @Override
                public void setRead() {
                    if (mWorkFragment != null) {
                        mWorkFragment.setRead(article);
                    }
                }

                @Override
                public boolean isRead() {
                    if (mWorkFragment != null) {
                        return mWorkFragment.isRead(article);
                    }

                    return false;
                }
            });

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            ArticleFragment fragment = (ArticleFragment) object;
            Article article = fragment.getArticle();
            // The lookup relies on Article equality; a page whose article is still in the list
            // moves to its new index, and one whose article is gone gets POSITION_NONE and is
            // removed.
            int index = mArticleList.indexOf(article);
            if (index < 0) {
                return POSITION_NONE;
            }

            return index;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mArticleList.get(position).getTitle();
        }

        @Override
        public int getCount() {
            return mArticleList.size();
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            super.restoreState(state, loader);
        }
    }
}
