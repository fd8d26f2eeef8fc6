/*
 * Lists articles as uv_text_item rows that show their titles, and setArticles replaces the whole
 * list and redraws. Taps are handled on each row rather than through the ListView's item click.
 * Every getView sets a click listener on the row that reports that row's article and position to
 * whatever listener is registered when the tap happens.
 */
package com.uservoice.uservoicesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.bean.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * The FAQ list: one row per article; a tap is reported with the article and its position.
 */
public class FAQAdapter extends BaseAdapter {

    public interface OnPortalItemClick {
        void OnArticleItemClick(Article article, int pos);
    }

    private final Context mContext;
    /**
     * The adapter owns this list; setArticles copies into it, so changes to the caller's list
     * afterwards have no effect here.
     */
    private final List<Article> mArticles = new ArrayList<>();
    private OnPortalItemClick mListener;

    public FAQAdapter(Context context) {
        mContext = context;
    }

    public void setArticles(List<Article> articles) {
        mArticles.clear();
        // A null list throws here.
        mArticles.addAll(articles);
        notifyDataSetChanged();
    }

    public void setListener(OnPortalItemClick listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mArticles.size();
    }

    @Override
    public Article getItem(int position) {
        return mArticles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.uv_text_item, parent, false);
        }
        final Article article = getItem(position);
        TextView title = ViewHolder.get(convertView, R.id.uv_title);
        title.setText(article.getTitle());
        // The click listener is set again on every bind, because a recycled row would otherwise
        // report the article it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is read at tap time, so a listener set after binding still applies,
                // and with no listener the tap is ignored.
                if (mListener != null) {
                    mListener.OnArticleItemClick(article, position);
                }
            }
        });
        return convertView;
    }
}
