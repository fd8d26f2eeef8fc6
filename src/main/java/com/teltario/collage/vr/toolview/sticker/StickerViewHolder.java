/*
 * Holds the views of one sticker cell: root, image, progress bar and delete control are looked up
 * from the item layout once in the constructor. The delete control starts hidden, and pos starts
 * at -1.
 */
package com.teltario.collage.vr.toolview.sticker;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.teltario.collage.R;

@SuppressWarnings("all")
public class StickerViewHolder extends RecyclerView.ViewHolder {
    public View delete;
    public ProgressBar progress;
    public AppCompatImageView img;

    public RelativeLayout root;

    public int pos = -1;

    StickerViewHolder(View itemView) {
        super(itemView);

        this.root = (RelativeLayout) itemView.findViewById(R.id.root);
        this.img = (AppCompatImageView) itemView.findViewById(R.id.content_image);
        this.progress = (ProgressBar) itemView.findViewById(R.id.content_progress);
        this.delete = itemView.findViewById(R.id.content_delete);
        this.delete.setVisibility(View.INVISIBLE);
    }
}
