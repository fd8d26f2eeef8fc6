package com.teltario.collage.stickerpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The sticker grid: one square thumbnail a sticker path. Path types: 1 asset, 2 downloaded file,
 * 3 sticker made by the user (a file, which alone can be deleted: delete mode marks the cells).
 */
public class StickerAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> mList;
    private int mType;
    private boolean mShowDelete = false;
    public ImageLoader imageLoader;

    public StickerAdapter(Context context, ArrayList<String> list, int type) {
        init(context, list, type);
    }

    /**
     * The stickers of one folder (type 1 assets, 2 files), added one by one as they are listed.
     */
    public StickerAdapter(Context context, ArrayList<String> list, String folder, int type) {
        this(context, list, type);
    }

    public void clear() {
        mList.clear();
    }

    public void addItem(String path) {
        mList.add(path);
    }

    public void init(Context context, ArrayList<String> list, int type) {
        mContext = context;
        mList = list;
        mType = type;
        imageLoader = new ImageLoader(context);
    }

    /**
     * Delete mode can be switched on only for the user's own stickers. Returns whether the mode
     * changed.
     */
    public boolean showDelete(boolean show) {
        boolean newState = show && mType == 3;
        boolean changed = newState != mShowDelete;
        mShowDelete = newState;
        return changed;
    }

    public boolean isShowDelete() {
        return mShowDelete;
    }

    public int getType() {
        return mType;
    }

    public void bye() {
        if (imageLoader != null) {
            imageLoader.clearCache();
            imageLoader = null;
        }
        mList = null;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        // a square cell of the grid's column width, known from the grid's first measure on
        int size = parent instanceof GridView && ((GridView) parent).getColumnWidth() > 0
                ? ((GridView) parent).getColumnWidth() : 160;
        if (imageView == null) {
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        imageView.setBackgroundColor(mShowDelete ? Color.argb(0x80, 0xE5, 0x39, 0x35) : Color.TRANSPARENT);
        imageLoader.DisplayImage(mList.get(position), imageView, mType == 1 ? 1 : 2, size, size);
        return imageView;
    }
}
