/*
 * Submits a tapped recent-query or keyword suggestion row as a search, using the text in its
 * R.id.text view, which the suggestions adapter fills from the cursor's "text" column.
 */
package com.uservoice.uservoicesdk.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;

class RecentSearchItemClickListener implements AdapterView.OnItemClickListener {
    final SearchFragment fragment;

    RecentSearchItemClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView matchQueryTextView = (TextView) view.findViewById(R.id.text);
        if (fragment.mSearchView != null) {
            fragment.mSearchView.setQuery(matchQueryTextView.getText(), true);
        }
    }
}
