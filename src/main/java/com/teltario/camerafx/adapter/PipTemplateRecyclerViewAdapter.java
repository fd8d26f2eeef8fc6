/*
 * Horizontal list adapter of template thumbnails, with mTemplateImg and mTemplateId as parallel
 * lists indexed by position. The focused position lives in mFocusItem, which the inner holder
 * class reads and writes. Tapping a thumbnail moves the focus and rebinds every item so only that
 * one shows its focus background, then reports the template id to the click listener. When
 * mInterval is positive, each bind also sets the item's margins through setLayoutMargin, passing
 * the position in mCount.
 */
package com.teltario.camerafx.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.camerafx.FxGifEditorActivity;
import com.teltario.camerafx.R;

import java.util.ArrayList;

public class PipTemplateRecyclerViewAdapter extends RecyclerView.Adapter<PipTemplateRecyclerViewAdapter.templateViewHolder> {
    ArrayList<Bitmap> mTemplateImg;
    ArrayList<Integer> mTemplateId;
    Context mContext;
    FxGifEditorActivity.PIPOnClickListener OCL;
    int mInterval;
    /**
     * Carries the bound position into setLayoutMargin, which increments it after use; it holds no
     * meaning outside a bind.
     */
    int mCount = 0;
    /**
     * Starts at 0, so the first template shows as focused before any tap.
     */
    private int mFocusItem = 0;

    public PipTemplateRecyclerViewAdapter(Context mContext, ArrayList<Bitmap> TemplateBitmap,
                                          ArrayList<Integer> integers, FxGifEditorActivity.PIPOnClickListener OCL, int interval) {
        this.mContext = mContext;
        this.mTemplateImg = TemplateBitmap;
        this.mTemplateId = integers;
        this.OCL = OCL;
        this.mInterval = interval;
    }

    @Override
    public templateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_template, parent, false);
        // Margins are applied per position on every bind. When mInterval is 0, every holder
        // keeps the layout's own margins.
        return new templateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(templateViewHolder holder, final int position) {
        if (position == mFocusItem){
            holder.mBackgroundFocus.setVisibility(View.VISIBLE);
        }else{
            holder.mBackgroundFocus.setVisibility(View.GONE);
        }
        if (mInterval > 0) {
            mCount = position;
            setLayoutMargin(holder.mParent);
        }
        holder.mImg.setImageBitmap(mTemplateImg.get(position));
        // The position is stored as the image's tag so onClick knows which item was tapped.
        holder.mImg.setTag(position);
        holder.setOCL(OCL);
        // The holder keeps the template id of its current position; a rebind overwrites it.
        holder.templateId = mTemplateId.get(position);
    }

    @Override
    public int getItemCount() {
        return mTemplateImg.size() > 0 ? mTemplateImg.size() : 0;
    }

    /**
     * Inner, not static, so onClick can change the adapter's mFocusItem and call its
     * notifyDataSetChanged.
     */
    public class templateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View mParent;
        ImageView mImg;
        ImageView mBackgroundFocus;
        int templateId;
        FxGifEditorActivity.PIPOnClickListener OCL;
        public void setOCL(FxGifEditorActivity.PIPOnClickListener OCL) {
            this.OCL = OCL;
        }

        public templateViewHolder(View itemView) {
            super(itemView);
            mParent = itemView;
            init(mParent);
        }

        public void init(View itemView) {
            mImg = (ImageView) itemView.findViewById(R.id.img);
            mBackgroundFocus = (ImageView) itemView.findViewById(R.id.background_focus);
            // Only the image takes clicks, not the whole item view.
            mImg.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Tapping the already focused item skips the refresh but still reports its id. With
            // focus on 0, tapping item 3 sets mFocusItem to 3, rebinds all items so only item 3
            // shows the focus background, and sends item 3's template id.
            if(v.getTag()!=null && ((Integer) v.getTag()).intValue() != mFocusItem){
                mFocusItem = (int)v.getTag();
                notifyDataSetChanged();
            }
            if (OCL != null) {
                OCL.onClick(templateId);
            }
        }
    }

    /**
     * Margins follow the bound position held in mCount. The first item gets the interval on
     * both sides and later ones only on the right, so with interval 10 the items sit 10 px apart
     * with 10 px at each end. template_layout must be the item's root, since its params are cast
     * to RecyclerView.LayoutParams.
     */
    private void setLayoutMargin(View itemView) {
        RelativeLayout mLayout = (RelativeLayout) itemView.findViewById(R.id.template_layout);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) mLayout.getLayoutParams();
        int marginTop = (int) mContext.getResources().getDimension(R.dimen.effect_menu_marginTop);
        int marginBottom = (int) mContext.getResources().getDimension(R.dimen.effect_text_marginBottom);
        if (mCount == 0) {
            layoutParams.setMargins(mInterval, marginTop, mInterval, marginBottom);
        } else if (mCount == mTemplateImg.size()) {
            layoutParams.setMargins(0, marginTop, 0, marginBottom);
        } else {
            layoutParams.setMargins(0, marginTop, mInterval, marginBottom);
        }
        mLayout.setLayoutParams(layoutParams);
        mCount++;
    }

}
