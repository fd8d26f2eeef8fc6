/*
 * Shows one help article: its title, and its HTML body in a WebView. A screen opened with an
 * Article shows it at once. A screen opened by id holds only the id string in its arguments and
 * fetches the article through ArticleService when its view is built. init runs on every view
 * creation and reloads mArticle from the arguments, so an article opened by id is fetched again
 * each time the view is recreated. showArticle marks the article read once through the
 * ReadListener, which a pager sets.
 */
package com.uservoice.uservoicesdk.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ClientConfig;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.service.ArticleService;

/**
 * One article: its title and its body. Opened by id, the article is first fetched from the server.
 * A pager's ReadListener hears that the article has been shown.
 */
public class ArticleFragment extends UserVoiceBaseFragment {
    private static final String ARTICLE_ID = "article_id";

    /**
     * isRead is checked before setRead, so the listener is told at most once even if the article
     * is shown again.
     */
    public interface ReadListener {
        void setRead();

        boolean isRead();
    }

    private Article mArticle;
    private ReadListener mReadListener;
    private TextView mTitleView;
    private WebView mWebView;

    public static ArticleFragment getInstance(Article article) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putParcelable(Article.class.getName(), article);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The article type is stored by its enum name.
     */
    public static ArticleFragment getInstance(Article article, UserVoice.ArticleType type) {
        ArticleFragment fragment = getInstance(article);
        fragment.getArguments().putString(UserVoice.ArticleType.class.getName(), type.name());
        return fragment;
    }

    /**
     * from names the list the article was opened from, e.g. "faq".
     */
    public static ArticleFragment getInstance(int backendId, ClientConfig clientConfig, Article article, int position, String from) {
        // Extra arguments are added to the bundle that the basic getInstance already holds, so the
        // article stays under its class-name key.
        ArticleFragment fragment = getInstance(article);
        Bundle args = fragment.getArguments();
        args.putInt("backend_id", backendId);
        args.putParcelable(ClientConfig.class.getName(), clientConfig);
        args.putInt("position", position);
        args.putString("from", from);
        return fragment;
    }

    public static void startArticleFragment(FragmentActivity activity, int containerId, Article article) {
        // Added to the back stack, so back returns to the screen the article was opened from.
        start(activity, containerId, getInstance(article), true);
    }

    /**
     * Opens the article with this id as the first screen of the portal.
     */
    public static void startArticleFragment(FragmentActivity activity, int containerId, int articleId) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString(ARTICLE_ID, String.valueOf(articleId));
        fragment.setArguments(args);
        // Not on the back stack: with an empty stack, popBackStack in the base class finishes the
        // activity.
        start(activity, containerId, fragment, false);
    }

    private static void start(FragmentActivity activity, int containerId, ArticleFragment fragment, boolean addToBackStack) {
        // The four animations are enter, exit, pop-enter and pop-exit, so going back plays the
        // closing pair.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit,
                        R.anim.activity_close_enter, R.anim.activity_close_exit)
                .replace(containerId, fragment, ArticleFragment.class.getName());
        if (addToBackStack) {
            transaction.addToBackStack(ArticleFragment.class.getName());
        }
        transaction.commit();
    }

    public void setReadListener(ReadListener readListener) {
        mReadListener = readListener;
    }

    public Article getArticle() {
        return mArticle;
    }

    @Override
    protected int setupLayout() {
        return R.layout.uv_fragment_article;
    }

    @Override
    protected void init() {
        mArticle = getArguments().getParcelable(Article.class.getName());
    }

    @Override
    protected void setupView(View rootView) {
        mTitleView = (TextView) findViewById(R.id.uv_article_title);
        mWebView = (WebView) findViewById(R.id.uv_webview);
        // mArticle is null only when the arguments hold no Article, which is the case for
        // startArticleFragment(activity, containerId, articleId).
        if (mArticle != null) {
            showArticle();
        } else {
            new ArticleService(getActivity()).getArticle(getArguments().getString(ARTICLE_ID), new EKMApiCallback<Article>() {
                @Override
                public void onSuccess(Article article) {
                    mArticle = article;
                    // The answer may arrive after the view is gone; the article is still kept, but
                    // the views are only touched while the view exists.
                    if (getView() != null) {
                        showArticle();
                    }
                }

                @Override
                public void onFail(Response response) {
                    // The title stays empty; nothing retries the fetch.
                    showToast(R.string.uf_sdk_connection_error_title);
                }
            });
        }
    }

    private void showArticle() {
        mTitleView.setText(mArticle.getTitle());
        // The body is HTML, passed with a null base URL.
        mWebView.loadDataWithBaseURL(null, mArticle.getAnswerHtml(), "text/html", "utf-8", null);
        if (mReadListener != null && !mReadListener.isRead()) {
            mReadListener.setRead();
        }
    }

    @Override
    protected void setupAdapter() {
    }

    @Override
    protected void setupEvent() {
    }

    @Override
    protected boolean enableEventBus() {
        // Not registered on the EventBus, so onNewIntent never fires for this screen.
        return false;
    }
}
