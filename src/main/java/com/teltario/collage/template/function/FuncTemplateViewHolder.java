/*
 * Holds a template item's image view and the position last bound to it, which stays -1 until the
 * first bind.
 */
package com.teltario.collage.template.function;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.teltario.collage.R;

public class FuncTemplateViewHolder extends RecyclerView.ViewHolder {
    public int pos = -1;
    public FrameImageView img;

    public FuncTemplateViewHolder(View itemView) {
        super(itemView);
        img = (FrameImageView)itemView.findViewById(R.id.template_img);
    }
}
