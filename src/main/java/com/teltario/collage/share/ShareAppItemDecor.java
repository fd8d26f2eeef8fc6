package com.teltario.collage.share;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Equal space, in pixels, around each item of the share app grid.
 */
public class ShareAppItemDecor extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public ShareAppItemDecor(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mSpace, mSpace, mSpace, mSpace);
    }
}
