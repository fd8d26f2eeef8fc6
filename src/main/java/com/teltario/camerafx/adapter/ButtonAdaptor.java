/*
 * Grid adapter whose cells are image views with one of two background drawables per position: the
 * first typed array's entry for the selected cell and the second's for the rest. The resource ids
 * are copied into int arrays once, in the constructor.
 */
package com.teltario.camerafx.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltario.camerafx.R;

public class ButtonAdaptor extends CommonAdapter {

    private int[] mIdsN;
    private int[] mIdsP;

    public ButtonAdaptor(
            Context context,
            int effect,
            int selectIndex,
            TypedArray ids1,
            TypedArray ids2){

        super(context,effect,selectIndex);
        // The length comes from ids1 alone, so ids2 needs at least as many entries; an undefined
        // entry reads as 0.
        int len = ids1.length();

        mIdsP = new int[len];
        mIdsN = new int[len];

        for(int i=0; i<len; i++){
            mIdsP[i] = ids1.getResourceId(i, 0);
            mIdsN[i] = ids2.getResourceId(i, 0);
        }
    }

    @Override
    public int getCount() {
        return mIdsP!=null ? mIdsP.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return mIdsP!=null ? mIdsP[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return mIdsP!=null ? mIdsP[position] : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (null==convertView) {
            // The layout's root is cast straight to ImageView, so it must be one.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.asus_camerafx_gridview_image2, parent, false);
        }
        ((ImageView)convertView).setBackgroundResource(
                getSelectionIndex()==position ? mIdsP[position] : mIdsN[position]
        );
        return convertView;
    }

}
