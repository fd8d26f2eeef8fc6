/*
 * Base for the grid adapters: it keeps the context, an effect code and the selected position that
 * subclasses compare against in getView. setSelectionIndex only stores the index, so cells show a
 * new selection when they are next bound.
 */
package com.teltario.camerafx.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.teltario.camerafx.FxEffectConst;

public abstract  class CommonAdapter extends BaseAdapter {

    private Context   mContext;
    private int mAdapterEffect = FxEffectConst.EFFECT_NONE;
    private int mSelectedIndex = 0;

    public CommonAdapter(
        Context context,
        int effect,
        int selectIndex){
        mContext = context;
        mAdapterEffect = effect;
        mSelectedIndex = selectIndex;
    }

    public int getAdapterEffect(){
        return mAdapterEffect;
    }

    public void setSelectionIndex(int index){
        mSelectedIndex = index;
    }

    public int getSelectionIndex(){
        return mSelectedIndex;
    }

    protected Context getContext(){
        return mContext;
    }

    /**
     * Empty release hook; subclasses override it.
     */
    public void onDestroy(){
    }


}
