/*
 * Adapts a caller's list for a spinner, showing each item as one TextView with
 * String.valueOf(item), so the item's toString decides the text. The closed view and the dropdown
 * rows differ only in the platform layout used.
 */
package com.uservoice.uservoicesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each item's text; getItem gives the item itself.
 */
public class SpinnerAdapter<T> extends BaseAdapter {
    private final Context mContext;
    /**
     * Kept by reference, so later changes to the caller's list show after notifyDataSetChanged.
     */
    private final List<T> mItems;

    public SpinnerAdapter(Context context, List<T> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner uses the platform's compact item layout.
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows use the platform's taller dropdown layout.
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled view is reused as it is; the cast holds because both platform layouts have a
        // TextView as root.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(layout, parent, false));
        // A null item shows as "null".
        view.setText(String.valueOf(getItem(position)));
        return view;
    }
}
