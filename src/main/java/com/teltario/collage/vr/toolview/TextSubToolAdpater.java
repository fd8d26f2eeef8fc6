/*
 * Recycler adapter for a row of colour or background swatches used to style a text element. Each
 * entry of the int array is either a colour value drawn as the swatch background or a drawable
 * resource id. Which kind it is is decided by comparing the array against the activity's shared
 * colour array. A parallel list of flags records which swatch shows the selection frame. A tap
 * clears the flags, marks the tapped swatch, stores its position on the text element, applies the
 * value according to subToolState (2 text colour, 3 shadow colour, 5 background) and then tells
 * the listener.
 */
package com.teltario.collage.vr.toolview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.teltario.collage.R;
import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.vr.element.TextElement;

import java.util.ArrayList;

public class TextSubToolAdpater extends RecyclerView.Adapter<TextSubToolViewHolder> {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    private int [] items;
    private ArrayList<colorInfo> mcolors;
    private TextElement mTextElement;
    private TextToolViewListener mTextToolViewListener;
    /**
     * True when items holds plain colours, and false when it holds drawable resource ids.
     */
    private boolean isAbstractActivityColorArray = true;
    private int subToolState;
    /**
     * The inclusive position range whose entries are decoded into bitmaps when items holds
     * resource ids.
     */
    private int BACKGROUND_START = 3;
    private int BACKGROUND_END = 39;

    public TextSubToolAdpater(Context context,int state,int[] colorArray) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        items = colorArray;
        subToolState = state;

        // Only element 2 is compared, so colorArray needs at least three entries. Any array whose
        // third value differs from the activity's is treated as an array of resource ids.
        if(items[2] != AbstractCollageActivity.mColorArray[2]){
            isAbstractActivityColorArray = false;
        }
        init();
    }

    public void setTextToolViewListener(TextToolViewListener mTextToolViewListener) {
        this.mTextToolViewListener = mTextToolViewListener;
    }

    /**
     * Creates one selection flag per item, all unselected at first, so mcolors has the same length
     * as items.
     */
    private void init() {
        mcolors = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            mcolors.add(new colorInfo());
        }
    }


    @Override
    public TextSubToolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_sub_mainitem_control, null);
        return new TextSubToolViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TextSubToolViewHolder holder, int position) {
        colorInfo colorInfo = mcolors.get(position);

        final int color = items[position];

        holder.pos = position;

        holder.mBorderImg.setOnClickListener(imageviewListener);
        holder.mBorderImg.setTag(position);
        holder.IsShow = colorInfo.isShow;

        //set colorView
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)holder.mBorderImg.getLayoutParams();
        int width = mContext.getResources().getDimensionPixelSize(R.dimen.maintoolview_bg_width);
        int height = mContext.getResources().getDimensionPixelSize(R.dimen.maintoolview_bg_height);
        // Plain colour swatches get half the standard width, and resource-id swatches get the full
        // width.
        if (holder.IsShow){
            if(isAbstractActivityColorArray)
                layoutParams2.width=(int)(width*0.5f);
            else
                layoutParams2.width = width;
            layoutParams2.height = height ;
            holder.mBorderImg.setShow(true);
        }else {
            if(isAbstractActivityColorArray)
                layoutParams2.width=(int)(width*0.5f);
            else
                layoutParams2.width = width;

            holder.mBorderImg.setShow(false);
        }

        // 5: background color sub tool
        if(getSubToolState() == 5){
            layoutParams2.setMarginStart((int)mContext.getResources().getDimension(R.dimen.dimen_10));
            layoutParams2.setMarginEnd(position != 0 ? (int)mContext.getResources().getDimension(R.dimen.dimen_10) : 0);
            holder.mBorderImg.setLayoutParams(layoutParams2);
        }else{
            layoutParams2.setMargins(0,0,0,0);
            holder.mBorderImg.setLayoutParams(layoutParams2);
        }

        //set color
        if(isAbstractActivityColorArray ) {
            holder.mBorderImg.setBackgroundColor(color);
        }else if(position >= BACKGROUND_START && position <= BACKGROUND_END){
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), color);
            holder.mBorderImg.setImageBitmap(bitmap);
        }else {
            holder.mBorderImg.setImageResource(color);
        }
    }

    /**
     * Does nothing until a TextToolViewListener is set. Once one is set, setmTextElement must
     * already have been called, because the element is used without a null check.
     */
    View.OnClickListener imageviewListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {

            if (mTextToolViewListener!=null) {
                int pos=(int)view.getTag();
                // Clearing before setting keeps at most one swatch framed, and both the old and
                // new positions are redrawn.
                clearShowBorder();
                mcolors.get(pos).isShow = true;
                mTextElement.setColorSelectPosition(subToolState,pos);
                notifyItemChanged(pos);

                if(subToolState == 2){ // text color
                    mTextElement.setPaintcolor(items[pos]);
                    mTextElement.setAlpha(mTextElement.getColorAlpha());
                }else if (subToolState == 3){ // text shadow color
                    mTextElement.setPaintShadowColor(items[pos]);
                }else if(subToolState == 5){ // background color
                    // Position 0 of the background list stands for no background, so transparent
                    // is applied instead of the stored value.
                    if (pos == 0) {
                        mTextElement.setBackground(android.R.color.transparent);
                        mTextElement.setVerticalTextBackGroundBitmap(0, android.R.color.transparent);
                    }else {
                        mTextElement.setBackground(items[pos]);
                        mTextElement.setVerticalTextBackGroundBitmap(pos, items[pos]);
                    }
                    // Applies the element's current background alpha again after the new
                    // background is set.
                    mTextElement.setBackgroundAlpha(mTextElement.getBackgroundAlpha());
                }
                mTextToolViewListener.onTextElementChanged();
            }
        }
    };

    /**
     * Resets every selection flag and redraws only the items that were framed.
     */
    public void clearShowBorder(){
        for(int i = 0; i < mcolors.size(); i++){
           if( mcolors.get(i).isShow == true){
               mcolors.get(i).isShow = false;
               notifyItemChanged(i);
           }
        }
    }

    // Return the size of your itemsData (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.length;
    }

    public int getSubToolState() {
        return subToolState;
    }

    public void setmTextElement(TextElement mTextElement) {
        this.mTextElement = mTextElement;
    }

    class colorInfo{
        private boolean isShow;


        public colorInfo(){
            this.isShow = false;


        }
    }

    /**
     * Moves the frame to the position the text element recorded for this sub-tool. That position
     * must lie within items, and as in clearShowBorder, only the items that change are redrawn.
     */
    public void setColorPosition(int subtoolState){
        int position = mTextElement.getColorPosition(subtoolState);

        for(int i = 0;i<mcolors.size();i++){
            if(mcolors.get(i).isShow == true){
                mcolors.get(i).isShow = false;
                notifyItemChanged(i);
            }
        }

        mcolors.get(position).isShow = true;
        notifyItemChanged(position);
    }
}
