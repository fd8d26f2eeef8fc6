/*
 * Keeps a forum's ideas page by page: each page added goes into the caller's list and its ideas
 * onto one flat list that the rows read. The page info of the latest page feeds the header total
 * and is what callers read to pick the next page. clear resets everything and notifies;
 * clearCurrentPageInfo resets only the page info.
 */
package com.uservoice.uservoicesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.bean.ListSuggestions;
import com.uservoice.uservoicesdk.bean.PageInfo;
import com.uservoice.uservoicesdk.bean.Suggestion;

import java.util.ArrayList;
import java.util.List;

/**
 * A forum's ideas, page by page. Once there are ideas, row 0 is a header with their total and
 * idea n is at row n + 1. The list of pages is the caller's own, kept and changed in place.
 */
public class SuggestionAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Shared with the caller; add and clear change it in place.
     */
    private final List<ListSuggestions> mPages;
    /**
     * Ideas of all pages in load order; row n + 1 reads index n.
     */
    private final List<Suggestion> mSuggestions = new ArrayList<>();
    /**
     * From the last page added; null before any page and after either clear.
     */
    private PageInfo mCurrentPageInfo;

    public SuggestionAdapter(Context context) {
        this(context, new ArrayList<ListSuggestions>());
    }

    public SuggestionAdapter(Context context, List<ListSuggestions> pages) {
        mContext = context;
        mPages = pages;
        // The last page's info wins; an empty list leaves it null.
        for (ListSuggestions page : pages) {
            mSuggestions.addAll(page.getSuggestions());
            mCurrentPageInfo = page.getPageInfo();
        }
    }

    /**
     * E.g. two pages of 20 ideas give 40 ideas and 41 rows.
     */
    public void add(ListSuggestions page) {
        mPages.add(page);
        mSuggestions.addAll(page.getSuggestions());
        mCurrentPageInfo = page.getPageInfo();
        notifyDataSetChanged();
    }

    public void clear() {
        // This empties the caller's list too.
        mPages.clear();
        mSuggestions.clear();
        mCurrentPageInfo = null;
        notifyDataSetChanged();
    }

    /**
     * The next load starts again from page 1; the rows stay until it arrives.
     */
    public void clearCurrentPageInfo() {
        mCurrentPageInfo = null;
    }

    public PageInfo getCurrentPageInfo() {
        return mCurrentPageInfo;
    }

    public List<ListSuggestions> getListSuggestions() {
        return mPages;
    }

    @Override
    public int getCount() {
        // With no ideas there are no rows at all, so no "0 ideas" header shows.
        return mSuggestions.isEmpty() ? 0 : mSuggestions.size() + 1;
    }

    @Override
    public Suggestion getItem(int position) {
        // The header has no idea behind it, so callers must handle null at row 0.
        return position == 0 ? null : mSuggestions.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.uv_text_item, parent, false);
        }
        TextView title = ViewHolder.get(convertView, R.id.uv_title);
        TextView detail = ViewHolder.get(convertView, R.id.uv_detail);
        if (position == 0) {
            // The server's total counts ideas not yet loaded; without page info the header falls
            // back to the loaded count.
            int total = mCurrentPageInfo != null ? mCurrentPageInfo.getTotal_records() : mSuggestions.size();
            // The total picks the plural form and also fills its number.
            title.setText(mContext.getResources().getQuantityString(R.plurals.uv_ideas, total, total));
            // Cleared so a recycled idea row doesn't keep its old status under the header.
            detail.setText(null);
        } else {
            Suggestion suggestion = getItem(position);
            title.setText(suggestion.getTitle());
            // Ideas without a status get empty detail text, again so recycled rows show nothing
            // stale.
            detail.setText(suggestion.getStatus() == null ? null
                    : Suggestion.getTranslationStatus(mContext, suggestion.getStatus().getName()));
        }
        return convertView;
    }
}
