/*
 * Shows a list of FAQ articles as swipeable pages, one ArticleFragment per article, starting at a
 * given index. The factory packs the articles, start index, client config and backend id into the
 * arguments; init unpacks them and sizes the per-article read and viewed flags; and the pager
 * adapter builds each page from those fields. Selecting a page for the first time stores a read
 * flag for that article in a per-topic preferences file. setupEvent relies on viewPager from
 * setupView and the adapter from setupAdapter already being set.
 */
package com.uservoice.uservoicesdk.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ClientConfig;
import com.uservoice.uservoicesdk.ga.GAManager;
import com.uservoice.uservoicesdk.service.ArticleService;
import com.uservoice.uservoicesdk.service.ClientConfigService;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ArticlePagerFragment extends UserVoiceBaseFragment {

	private static final String POSITION = "position";

	private ViewPager viewPager;
	private ArticleService mArticleService;
	private PagerAdapter articlePagerAdapter;
	private List<Article> listArticles;
	private int position;
	private boolean[] readList;
	/**
	 * Holds one flag per article, indexed by pager position. Unlike readList it is not put into
	 * saved state.
	 */
	private boolean[] viewedList;
	private ClientConfig clientConfig;
	private int mBackendId;

	public static ArticlePagerFragment getInstance(int backendId, int position, ClientConfig clientConfig, List<Article> listArticles) {
		ArticlePagerFragment articlePagerFragment = new ArticlePagerFragment();
		Bundle extras = new Bundle();
		extras.putInt(POSITION, position);
		// The list is copied into an ArrayList because Bundle only accepts that type for
		// parcelable lists.
		extras.putParcelableArrayList(Article.class.getName(), new ArrayList<Article>(listArticles));
		extras.putParcelable(ClientConfig.class.getName(), clientConfig);
		extras.putInt("backend_id", backendId);
		articlePagerFragment.setArguments(extras);

		return articlePagerFragment;
	}

	public static void startArticlePagerFragment(FragmentActivity activity, int resId, int backendId, int position,
		List<Article> listArticles,
		ClientConfig clientConfig) {
		// Replaces the container's content with a new pager and adds the transaction to the back
		// stack under the class name, so Back returns to the previous fragment.
		activity.getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit, R.anim.activity_close_enter,
				R.anim.activity_close_exit).replace(resId,
				ArticlePagerFragment.getInstance(backendId, position, clientConfig, listArticles),
				ArticlePagerFragment.class.getName()).addToBackStack(ArticlePagerFragment.class.getName()).commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBooleanArray("readList", readList);
	}

	@Override
	public void onRestoreInstanceState(Bundle outState) {
		readList = outState.getBooleanArray("readList");
	}

	@Override
	protected void init() {
		position = getArguments().getInt(POSITION);
		clientConfig = getArguments().getParcelable(ClientConfig.class.getName());
		listArticles = getArguments().getParcelableArrayList(Article.class.getName());
		// A missing backend id becomes -1, which never matches the 0 that triggers a fetch below.
		mBackendId = getArguments().getInt("backend_id", -1);
		// Keeps a readList already restored from saved state and only creates a missing one, with
		// one entry per article.
		if (readList == null) {
			readList = new boolean[listArticles.size()];
		}
		if (viewedList == null) {
			viewedList = new boolean[listArticles.size()];
		}
		mArticleService = new ArticleService(getActivity());

		// Falls back to the config held by UserVoice when none was passed in.
		if (clientConfig == null) {
			clientConfig = UserVoice.getClientConfig();
		}

		// Only backend 0 fetches a config, and only when none is available. On failure the config
		// stays null; on success it is replaced later, so pages built before the reply get the
		// earlier value.
		if (mBackendId == 0 && clientConfig == null) {
			new ClientConfigService(getActivity()).getClientConfig(new Callback<ClientConfig>() {
				@Override
				public void failure(RetrofitError error) {

				}

				@Override
				public void success(ClientConfig config, Response response) {
					clientConfig = config;
				}
			});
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
		ViewPager.OnPageChangeListener viewPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// A read event is sent on every selection, but the viewed flag limits the
				// preference write to the first visit within this fragment instance.
				GAManager.FAQ.Read(getActivity(), listArticles.get(position).getId());

				if (!isViewed(position)) {
					setView(position, true);

					// The preferences file is named after the article's topic id and the key after
					// the article id.
					SharedPreferences prefs = getApplicationContext().getSharedPreferences("asus.preference.faq_" + listArticles.get(position).getTopic().getId(), Context.MODE_PRIVATE);
					prefs.edit().putBoolean("read_article_" + listArticles.get(position).getId(), true).apply();
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}

		};

		viewPager.setOnPageChangeListener(viewPageChangeListener);
		// Setting the current item to the page the pager already shows (page 0 for a new pager)
		// does not report a selection, so the first page is reported by hand. Other start
		// positions are reported through setCurrentItem.
		if (position == 0) {
			viewPageChangeListener.onPageSelected(position);
		}
		viewPager.setCurrentItem(position);
	}

	@Override
	protected int setupLayout() {
		return R.layout.uv_fragment_article_pager;
	}

	/**
	 * The position must lie between 0 and the article count minus one, or the array access throws.
	 */
	public void setRead(int position, boolean isRead) {
		readList[position] = isRead;
	}

	public boolean isRead(int position) {
		return readList[position];
	}

	public void setView(int position, boolean isViewed) {
		viewedList[position] = isViewed;
	}

	public boolean isViewed(int position) {
		return viewedList[position];
	}

	@Override
	protected boolean enableEventBus() {
		return false;
	}

	/**
	 * FragmentStatePagerAdapter keeps only nearby pages as live fragments and saves the state of
	 * the others.
	 */
	private class ArticlePagerAdapter extends FragmentStatePagerAdapter {
		public ArticlePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// Each page gets the config as it stands when the page is created, its own index and
			// the "faq" label.
			return ArticleFragment.getInstance(mBackendId, clientConfig, listArticles.get(i), i, "faq");
		}

		@Override
		public CharSequence getPageTitle(int index) {
			return listArticles.get(index).getTitle();
		}

		@Override
		public int getCount() {
			return listArticles.size();
		}
	}
}
