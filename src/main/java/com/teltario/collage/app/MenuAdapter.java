/*
 * Binds a list of MenuItemInfo rows to list rows inflated from a menu layout, keeping each row's
 * child views in a ViewTag stored as the view's tag so that recycled rows skip the findViewById
 * lookups. getView fills in the title, picks one of two notification drawables from showIcon,
 * shows the image only when showNew is set, and hides the separator on the last row. The item id
 * of each row is its rId, which MenuHelper's click listener reads back from the tag to decide what
 * the click does.
 */
package com.teltario.collage.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.collage.R;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Holds the caller's list by reference, so rows that MenuHelper adds or removes in its own
     * list are what this adapter shows on its next getView pass.
     */
    private ArrayList<MenuItemInfo> mData;
    private LayoutInflater myInflater;

    public MenuAdapter(Context context, ArrayList<MenuItemInfo> data) {
        mContext = context;
        myInflater = LayoutInflater.from(context);
        mData = data;
    }

    @Override
    public int getCount() {
        return (mData == null) ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed rId rather than the MenuItemInfo itself, and null when there is no
        // list.
        return (mData == null) ? null : mData.get(position).rId;
    }

    @Override
    public long getItemId(int position) {
        // Widens the int rId to long; MenuHelper compares this value against int ids and casts it
        // back to int.
        return mData.get(position).rId;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag vt = null;
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.af_menu_list, null);
            vt = new ViewTag(this.getItemId(position),
                    (TextView) convertView.findViewById(R.id.menu_item_text),
                    (ImageView) convertView.findViewById(R.id.menu_item_image),
                    convertView.findViewById(R.id.horizontal_separator));
            convertView.setTag(vt);
        } else {
            vt = (ViewTag) convertView.getTag();
        }
        // The id must be reset on every bind, because a recycled view still carries the previous
        // row's id and the click listener routes clicks by this value.
        vt.id = this.getItemId(position);
        vt.title.setText(this.getTitle(position));

        // Any showIcon value other than 1 or 2 leaves the image with whatever drawable it already
        // had, either from the layout or from the row that last used this view.
        if (mData.get(position).showIcon == 1) {
            vt.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.af_menu_question_notify));
        } else if (mData.get(position).showIcon == 2) {
            vt.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.af_menu_zenui_family_notify));
        }
        // Visibility depends only on showNew, so a row with showIcon 1 but showNew false still
        // hides its icon.
        if (isShowNew(position)) {
            vt.image.setVisibility(View.VISIBLE);
        } else {
            vt.image.setVisibility(View.GONE);
        }

        //remove separator of last menu item
        if (position == mData.size()-1) {
            vt.separator.setVisibility(View.GONE);
        } else {
            vt.separator.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private boolean isShowNew(int position) {
        return mData.get(position).showNew;
    }

    private String getTitle(int position) {
        return mData.get(position).title;
    }

    /**
     * Holds the views of one row plus the id of the item bound to it; the id is public so that
     * MenuHelper's click listener can read it from the tag.
     */
    public static class ViewTag {

        public ViewTag(long id, TextView text, ImageView image, View separator) {
            this.id = id;
            this.title = text;
            this.image = image;
            this.separator = separator;
        }
        TextView title;
        ImageView image;
        public long id;
        View separator;
    }

    /**
     * rId identifies the entry and is also the string resource its title was read from; showIcon
     * selects a drawable in getView (1 or 2) and showNew controls whether that drawable is shown.
     */
    public static class MenuItemInfo {
        public int rId;
        public boolean showNew;
        public String title;
        public int showIcon;

        public MenuItemInfo(int id, boolean bNew, String title, int icon) {
            this.rId = id;
            this.showNew = bNew;
            this.title = title;
            this.showIcon = icon;
        }
    }

}
