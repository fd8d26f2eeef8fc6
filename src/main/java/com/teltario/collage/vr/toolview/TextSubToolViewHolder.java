/*
 * Row holder for the swatch adapter. It keeps the swatch view found by its id, the bound position
 * (-1 until bound) and whether its selection frame is shown.
 */
package com.teltario.collage.vr.toolview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.teltario.collage.R;

public class TextSubToolViewHolder extends RecyclerView.ViewHolder {
    public ExtendedImageView mBorderImg;

    public int pos;

    public boolean IsShow;

    public TextSubToolViewHolder(View itemView) {
        super(itemView);
        pos = -1;
        mBorderImg = (ExtendedImageView)itemView.findViewById(R.id.iv_round);

    }
}
