/*
 * Backs a search result list that shows articles, suggestions, or both, depending on a search
 * type. In All mode the rows form one sequence: every article comes first, then every suggestion,
 * so a suggestion's list index is its position minus the article count. Article and Forum modes
 * show only one list, starting at position zero. refresh swaps in new lists and a mode, and clear
 * empties them and resets to All. getCount, getItemViewType and getItem all read these same
 * fields, so the fields must change together before notifyDataSetChanged.
 */
package com.uservoice.uservoicesdk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListInstantAnswers;
import com.uservoice.uservoicesdk.bean.Suggestion;
import com.uservoice.uservoicesdk.fragment.IndexSearchFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IndexSearchAdapter extends BaseAdapter {

	private final static int ARTICLE_TYPE = 0;
	private final static int SUGGESTION_TYPE = 1;
	private List<Article> mArticles;
	private List<Suggestion> mSuggestions;
	private Context mContext;
	/**
	 * Starts as All, so both lists are counted until a refresh picks a narrower mode.
	 */
	private IndexSearchFragment.SearchType mSearchType = IndexSearchFragment.SearchType.All;
	private ListInstantAnswers mListInstantAnswers;

	public IndexSearchAdapter(Context context) {
		mListInstantAnswers = new ListInstantAnswers();
		mArticles = new ArrayList<Article>();
		mSuggestions = new ArrayList<Suggestion>();
		mContext = context;
	}

	/**
	 * Takes the lists straight from the given answers, so the first layout shows those results
	 * without a refresh.
	 */
	public IndexSearchAdapter(Context context, ListInstantAnswers listInstantAnswers) {
		mListInstantAnswers = listInstantAnswers;
		mArticles = listInstantAnswers.getArticles();
		mSuggestions = listInstantAnswers.getSuggestions();
		mContext = context;
	}

	public void refresh(ListInstantAnswers listInstantAnswers) {
		refresh(IndexSearchFragment.SearchType.All, listInstantAnswers);
	}

	public void refresh(IndexSearchFragment.SearchType searchType, ListInstantAnswers listInstantAnswers) {
		mListInstantAnswers = listInstantAnswers;
		mSearchType = searchType;
		mArticles = listInstantAnswers.getArticles();
		mSuggestions = listInstantAnswers.getSuggestions();
		notifyDataSetChanged();
	}

	public ListInstantAnswers getListInstantAnswers() {
		return mListInstantAnswers;
	}

	/**
	 * Empties the current lists in place instead of replacing them, so the list objects stored by
	 * the last refresh are emptied too.
	 */
	public void clear() {
		mSearchType = IndexSearchFragment.SearchType.All;
		mArticles.clear();
		mSuggestions.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Example: with 3 articles and 2 suggestions, Article mode gives 3, Forum mode gives 2 and
		// All gives 5.
		return mSearchType.equals(IndexSearchFragment.SearchType.Article) ? mArticles.size() : mSearchType
			.equals(IndexSearchFragment.SearchType.Forum) ? mSuggestions.size() : mArticles.size()
			+ mSuggestions.size();
	}

	@Override
	public Object getItem(int position) {
		// Forum mode indexes suggestions directly. Otherwise the row type decides, and suggestion
		// rows subtract the article count, so in All mode with 3 articles position 4 maps to
		// suggestion 1.
		return mSearchType.equals(IndexSearchFragment.SearchType.Forum) ? mSuggestions.get(position) : getItemViewType(position) ==
			ARTICLE_TYPE ? mArticles.get(position) : mSuggestions.get(position - mArticles.size());
	}

	@Override
	public long getItemId(int position) {
		// Articles use the hash code of their id, while suggestion ids are returned as they are.
		return mSearchType.equals(IndexSearchFragment.SearchType.Forum) ? mSuggestions.get(position).getId() : getItemViewType(position) ==
			ARTICLE_TYPE ? mArticles.get(position).getId().hashCode() : mSuggestions.get(position - mArticles.size()).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		// Both branches use the same layout, but the two view types let the list recycle article
		// rows only into article rows.
		switch (getItemViewType(position)) {
			case ARTICLE_TYPE :
				v = getArticleView(position, convertView, parent);
				break;
			case SUGGESTION_TYPE :
				v = getSuggestionView(position, convertView, parent);
				break;
		}
		return v;
	}

	public View getArticleView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uv_instant_answer_item, parent,
				false);
		}

		TextView title = ViewHolder.get(convertView, R.id.uv_title);
		TextView detail = ViewHolder.get(convertView, R.id.uv_detail);
		View suggestionDetails = ViewHolder.get(convertView, R.id.uv_suggestion_details);
		ImageView image = ViewHolder.get(convertView, R.id.uv_icon);

		// The icon tells the two kinds apart, so it is hidden only when the list holds articles
		// alone.
		if (mSearchType.equals(IndexSearchFragment.SearchType.Article)) {
			image.setVisibility(View.GONE);
		} else {
			image.setVisibility(View.VISIBLE);
		}

		Article article = (Article) getItem(position);
		image.setImageResource(R.drawable.uv_article);

		title.setText(article.getTitle());
		if (article.getTopic() != null && article.getTopic().getName() != null) {
			detail.setVisibility(View.VISIBLE);
			detail.setText(article.getTopic().getName());
		} else {
			detail.setVisibility(View.GONE);
		}
		detail.setVisibility(View.GONE);
		suggestionDetails.setVisibility(View.GONE);

		return convertView;
	}

	public View getSuggestionView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uv_instant_answer_item, parent,
				false);
		}

		TextView title = ViewHolder.get(convertView, R.id.uv_title);
		TextView detail = ViewHolder.get(convertView, R.id.uv_detail);
		View suggestionDetails = ViewHolder.get(convertView, R.id.uv_suggestion_details);
		ImageView image = ViewHolder.get(convertView, R.id.uv_icon);

		// Hidden in Forum mode, where every row is a suggestion.
		if (mSearchType.equals(IndexSearchFragment.SearchType.Forum)) {
			image.setVisibility(View.GONE);
		} else {
			image.setVisibility(View.VISIBLE);
		}

		Suggestion suggestion = (Suggestion) getItem(position);
		image.setImageResource(R.drawable.uv_idea);

		title.setText(suggestion.getTitle());

		if (suggestion.getTopic() != null && suggestion.getTopic().getForum() != null) {
			detail.setVisibility(View.VISIBLE);
			detail.setText(suggestion.getTopic().getForum().getName());
		} else {
			detail.setVisibility(View.GONE);
		}
		detail.setVisibility(View.GONE);

		// The status block shows only when a status exists. Color.parseColor throws
		// IllegalArgumentException if the hex string cannot be parsed, and the parsed color tints
		// both the label and the swatch.
		if (suggestion.getStatus() != null) {
			View statusColor = suggestionDetails.findViewById(R.id.uv_suggestion_status_color);
			TextView status = (TextView) suggestionDetails.findViewById(R.id.uv_suggestion_status);
			int color = Color.parseColor(suggestion.getStatus().getHexColor());

			suggestionDetails.setVisibility(View.VISIBLE);
			// The status name is first translated through Suggestion, then upper-cased using the
			// device's default locale.
			status.setText(Suggestion.getTranslationStatus(mContext, suggestion.getStatus().getName())
				.toUpperCase(Locale.getDefault()));
			status.setTextColor(color);
			statusColor.setBackgroundColor(color);
		} else {
			suggestionDetails.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two values getItemViewType can return, 0 and 1.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// An empty suggestion list or Article mode makes every row an article. An empty article
		// list or Forum mode makes every row a suggestion. Only when both lists have entries in
		// All mode does the split at the article count apply; for example, with 2 articles and 1
		// suggestion, positions 0 and 1 are articles and 2 is the suggestion.
		return mSuggestions.size() == 0 || mSearchType.equals(IndexSearchFragment.SearchType.Article) ? ARTICLE_TYPE
			: mArticles.size() == 0 || mSearchType.equals(IndexSearchFragment.SearchType.Forum) ? SUGGESTION_TYPE
				: position >= mArticles.size() ? SUGGESTION_TYPE : ARTICLE_TYPE;
	}

}
