/*
 * Base pager adapter holding a list of image items and a shared click listener, with optional
 * infinite looping. getView returns null here and subclasses supply it. In loop mode getCount
 * reports Integer.MAX_VALUE and getPosition folds raw positions back into the list by modulo.
 */
package com.teltario.collage.banner;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ImagePagerAdapter extends RecyclingPagerAdapter {

    protected View.OnClickListener onClickListener;

    protected List<Object> imageIdList;
    /**
     * Captured once in the constructor. Later list changes affect getCount but not the modulo in
     * getPosition.
     */
    private int size;
    private boolean isInfiniteLoop;

    public ImagePagerAdapter(List<Object> imageIdList,
                             View.OnClickListener onClickListener) {
        this.imageIdList = imageIdList;
        this.size = imageIdList.size();
        this.onClickListener = onClickListener;
        isInfiniteLoop = false;
    }

    @Override
    public int getCount() {
        // Infinite loop
        return imageIdList != null ? isInfiniteLoop ? Integer.MAX_VALUE : imageIdList.size() : 0;
    }

    /**
     * get really position
     */
    public int getPosition(int position) {
        // A size of 0 returns the position unchanged and avoids a modulo by zero. With 4 items in
        // loop mode, position 10 maps to 2.
        return size == 0 ? position : isInfiniteLoop ? position % size : position;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        return null;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
        this.isInfiniteLoop = isInfiniteLoop;
        return this;
    }

    /**
     * get the item at the given position, or null when out of range
     */
    public Object getResObject(int position) {
        Object resObject = null;
        // Positions at or past the list size give null instead of reaching List.get.
        if (position < imageIdList.size()) {
            resObject = imageIdList.get(position);
        }
        return resObject;
    }

}
