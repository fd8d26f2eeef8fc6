/*
 * Lays out keywords as inflated TextView chips in horizontal rows stacked vertically, and rebuilds
 * every row on each update. mKeywords holds a copy of the last list given, and isEmpty reports on
 * that copy. All chips share the one click listener given at construction, which can tell them
 * apart by their tags.
 */
package com.uservoice.uservoicesdk.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;

import java.util.ArrayList;

/**
 * The hot search keywords as tappable chips, in rows of two (three on a wide screen); each chip's
 * tag is its keyword.
 */
public class HotTrendView extends LinearLayout {
    private final boolean mWide;
    private final OnClickListener mClickListener;
    private final ArrayList<String> mKeywords = new ArrayList<>();

    public HotTrendView(Context context, boolean wide, ArrayList<String> keywords, OnClickListener clickListener) {
        super(context);
        setOrientation(VERTICAL);
        mWide = wide;
        mClickListener = clickListener;
        updateHotTrend(keywords);
    }

    public boolean isEmpty() {
        return mKeywords.isEmpty();
    }

    public void updateHotTrend(ArrayList<String> keywords) {
        mKeywords.clear();
        // The list is copied, so later changes to the caller's list do not alter what isEmpty
        // reports.
        mKeywords.addAll(keywords);
        // Old rows are removed first, so repeated updates do not pile up.
        removeAllViews();
        int perRow = mWide ? 3 : 2;
        LinearLayout row = null;
        for (int i = 0; i < mKeywords.size(); i++) {
            // A new row starts at each multiple of perRow. With two per row, indexes 0, 2 and 4
            // start rows, so five keywords make rows of 2, 2 and 1. Index 0 always starts a row,
            // so row is set before the first chip is added.
            if (i % perRow == 0) {
                row = new LinearLayout(getContext());
                addView(row);
            }
            // The chip is inflated against the row without being attached, so its layout params
            // suit a LinearLayout before row.addView adds it.
            TextView chip = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.uf_sdk_hot_trend_item, row, false);
            chip.setText(mKeywords.get(i));
            chip.setTag(mKeywords.get(i));
            chip.setOnClickListener(mClickListener);
            row.addView(chip);
        }
    }
}
