/*
 * Shows one page of found articles together with the query that found them, and highlights in each
 * title the first case-insensitive match of that query. refreshArticles swaps both at once and
 * redraws; clear empties the rows but keeps the query.
 */
package com.uservoice.uservoicesdk.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListArticles;

import java.util.Locale;

/**
 * The articles found for a query, the query's first occurrence in each title in colour.
 */
public class SearchAdapter extends BaseAdapter {
    private ListArticles mListArticles;
    private String mQuery;

    public ListArticles getListArticles() {
        return mListArticles;
    }

    /**
     * List and query change together, so the highlight always belongs to the results shown.
     */
    public void refreshArticles(ListArticles listArticles, String query) {
        mListArticles = listArticles;
        mQuery = query;
        notifyDataSetChanged();
    }

    public void clear() {
        // A null list makes getCount 0, so the list shows no rows.
        refreshArticles(null, mQuery);
    }

    @Override
    public int getCount() {
        return mListArticles == null ? 0 : mListArticles.getArticles().size();
    }

    @Override
    public Article getItem(int position) {
        // Asked only for positions below getCount, which is 0 while the list is null.
        return mListArticles.getArticles().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uv_text_item, parent, false);
        }
        String title = getItem(position).getTitle();
        SpannableString text = new SpannableString(title);
        if (!TextUtils.isEmpty(mQuery)) {
            // Both sides are lowercased in the same locale, e.g. title "Reset Password" with query
            // "pass" gives start 6 and a span from 6 to 10.
            int start = title.toLowerCase(Locale.getDefault()).indexOf(mQuery.toLowerCase(Locale.getDefault()));
            if (start >= 0) {
                // The span covers the query's own length from the match.
                text.setSpan(new ForegroundColorSpan(Color.parseColor("#07b0f1")), start, start + mQuery.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        ((TextView) ViewHolder.get(convertView, R.id.uv_title)).setText(text);
        return convertView;
    }
}
