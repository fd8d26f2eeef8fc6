/*
 * Opens the detail screen for a tapped search result in the activity's R.id.container. An article
 * opens in an article fragment, and a suggestion opens in a comment fragment when it has both a
 * topic and a forum. Any other item, or a suggestion missing either, does nothing.
 */
package com.uservoice.uservoicesdk.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.Suggestion;

class SearchItemClickListener implements AdapterView.OnItemClickListener {
    final SearchFragment fragment;

    SearchItemClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = fragment.mSearchAdapter.getItem(position);
        if (item instanceof Article) {
            ArticleFragment.startArticleFragment(fragment.getActivity(), R.id.container, (Article) item);
        } else if (item instanceof Suggestion) {
            Suggestion suggestion = (Suggestion) item;
            if (suggestion.getTopic() != null && suggestion.getTopic().getForum() != null) {
                CommentFragment.startCommentFragment(suggestion.getTopic().getForum(), suggestion, fragment.getActivity(), R.id.container);
            }
        }
    }
}
