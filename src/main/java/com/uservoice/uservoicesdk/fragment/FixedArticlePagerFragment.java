/*
 * Pages horizontally through an article list passed in the arguments, with one ArticleFragment per
 * page built by a FragmentStatePagerAdapter. Two boolean arrays indexed by position hold
 * per-article state. mReadList is set through each page's ReadListener and is kept in the saved
 * instance state; mViewedList lives only as long as this instance. Each page selection reports the
 * read through ArticleService. The first selection of a position also calls
 * UserVoice.markArticleRead. An activity that implements OnArticleSelectedListener is told the
 * article's title and id.
 */
package com.uservoice.uservoicesdk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.service.ArticleService;
import com.uservoice.uservoicesdk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager for a fixed list of articles.
 */
public class FixedArticlePagerFragment extends UserVoiceBaseFragment {

    /**
     * Argument key for the page to open first; the article list itself is stored under Article's
     * class name.
     */
    private final static String POSITION = "position";

    private ViewPager viewPager;
    private PagerAdapter articlePagerAdapter;
    /*
     * The first position to view
     */
    private int position;
    /*
     * Check if the article is read
     */
    private boolean[] mReadList;

    private boolean[] mViewedList;

    List<Article> mListArticles;

    /**
     * The list is copied into an ArrayList because putParcelableArrayList takes only that type. A
     * position of 3 opens the fourth article.
     */
    public static FixedArticlePagerFragment getInstance(List<Article> list, int position) {
        FixedArticlePagerFragment fragment = new FixedArticlePagerFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        args.putParcelableArrayList(Article.class.getName(), new ArrayList<>(list));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Unlike the FAQ list, this transaction is added to the back stack, so Back leaves the pager
     * and plays the two close animations.
     */
    public static void startArticlePagerFragment(FragmentActivity activity, int contentLayoutId, List<Article> list, int position) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit,
                R.anim.activity_close_enter, R.anim.activity_close_exit);
        transaction.replace(contentLayoutId, FixedArticlePagerFragment.getInstance(list, position), FixedArticlePagerFragment.class.getName());
        transaction.addToBackStack(FixedArticlePagerFragment.class.getName());
        transaction.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only mReadList is saved. After recreation mViewedList starts all false, so the first
        // selection of each page calls markArticleRead again.
        savedInstanceState.putBooleanArray("readList", mReadList);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mReadList = savedInstanceState.getBooleanArray("readList");
    }

    @Override
    protected void init() {
        position = getArguments().getInt(POSITION);
        mListArticles = getArguments().getParcelableArrayList(Article.class.getName());
        // A mReadList already set, for example by onRestoreInstanceState, is kept. Both arrays are
        // as long as the list, which matches the adapter's page count.
        if (mReadList == null) {
            mReadList = new boolean[mListArticles.size()];
        }
        if (mViewedList == null) {
            mViewedList = new boolean[mListArticles.size()];
        }
    }

    @Override
    protected void setupView(View rootView) {
        viewPager = (ViewPager) findViewById(R.id.pager);
    }

    @Override
    protected void setupAdapter() {
        articlePagerAdapter = new ArticlePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(articlePagerAdapter);
    }

    @Override
    protected void setupEvent() {
        OnPageChangeListener listener = new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Article article = mListArticles.get(position);
                ArticleService articleService = new ArticleService(getActivity());
                // This report runs on every selection, including returns to a page already seen.
                // Its result is only logged.
                articleService.reportArticleRead(article.getId(), article.getLanguageCode(), new EKMApiCallback<Article>() {
                    @Override
                    public void onSuccess(Article article) {
                        LogUtils.d(TAG, "Success report article read",article.getId());
                    }

                    @Override
                    public void onFail(Response errorResponse) {
                        LogUtils.w(TAG, "Failed to report article read!");
                    }
                });
                // mViewedList guards the local markArticleRead call, so it happens once per
                // position per instance.
                if (!isViewed(position)) {
                    setView(position, true);
                    UserVoice.markArticleRead(getApplicationContext(), article.getTopic().getName(), article.getId(), true);
                }
                final FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof OnArticleSelectedListener) {
                    ((OnArticleSelectedListener) activity).onArticleSelected(article.getTitle(), article.getId());
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.setOnPageChangeListener(listener);

        // Setting the current item to 0 on a pager already at 0 fires no onPageSelected, so the
        // first page is reported by hand. For any other position, setCurrentItem below triggers
        // the listener.
        if (position == 0)
            listener.onPageSelected(position);

        viewPager.setCurrentItem(position);
    }

    @Override
    protected boolean enableEventBus() {
        return false;
    }

    @Override
    protected int setupLayout() {
        return R.layout.uv_fragment_article_pager;
    }

    /**
     * A FragmentStatePagerAdapter may destroy a page and later call getItem again for the same
     * position. The read state therefore lives in this fragment's array, reached by position,
     * rather than in the page itself.
     */
    class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        public ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            ArticleFragment fragment = ArticleFragment.getInstance(mListArticles.get(position));
            fragment.setReadListener(new ArticleFragment.ReadListener() {

                @Override
                public void setRead() {
                    FixedArticlePagerFragment.this.setRead(position, true);
                }

                @Override
                public boolean isRead() {
                    return FixedArticlePagerFragment.this.isRead(position);
                }
            });
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mListArticles.get(position).getTitle();
        }

        @Override
        public int getCount() {
            return mListArticles.size();
        }

    }

    /**
     * There is no bounds check. Positions come from the pager, whose page count equals the array
     * length.
     */
    public void setRead(int position, boolean read) {
        mReadList[position] = read;
    }

    public boolean isRead(int position) {
        return mReadList[position];
    }


    public void setView(int position, boolean viewed) {
        mViewedList[position] = viewed;
    }

    public boolean isViewed(int position) {
        return mViewedList[position];
    }


    /**
     * The second parameter, named slug, receives the article's id from onPageSelected.
     */
    public interface OnArticleSelectedListener {
        public void onArticleSelected(String title, String slug);
    }

}
