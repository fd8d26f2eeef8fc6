/*
 * Grid adapter of effects in which each cell has an icon, a title, a selection marker and a new
 * badge, read by position from three parallel lists that must be equally long. The constructor
 * resolves every title once and decides for all cells whether titles fit on one line.
 * effectClicked clears a badge flag that getView reads on the next bind.
 */
package com.teltario.camerafx.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.camerafx.R;

import java.util.ArrayList;

public class EffectAdapter extends CommonAdapter {
    private final String TAG = "EffectAdapter";
    private ArrayList<Integer> mEffectTitleIds = new ArrayList<>();
    private ArrayList<Drawable> mEffectIcons = new ArrayList<>();
    private ArrayList<Boolean> mEffectStatus = new ArrayList<>();

    private Context mContext;
    private String []mTitles;
    private boolean mSingleLine = true;

    public EffectAdapter(Context context,
        int selectIndex,
        ArrayList<Integer> effectTitleIds,
        ArrayList<Drawable> effectIcons,
        ArrayList<Boolean> effectStatus,
        int columneSize){

        // The effect code passed to the base is always 0 here.
        super(context,0,selectIndex);
        mContext = context;
        mEffectTitleIds = effectTitleIds;
        mEffectIcons = effectIcons;
        mEffectStatus = effectStatus;

        // This view is inflated only to borrow its title TextView's paint for measuring; it is
        // never shown.
        View convertView = View.inflate(mContext, R.layout.asus_camerafx_gridview_effect_item, null);
        TextView textView = (TextView) convertView.findViewById(R.id.effect_title);
        TextPaint paint = textView.getPaint();
        mTitles = new String[effectTitleIds.size()];

        for (int i = 0; i < effectTitleIds.size(); i++) {
            mTitles[i] = context.getResources().getString(effectTitleIds.get(i));
            float pixel = paint.measureText(mTitles[i]);
            // One title wider than the column turns on two lines for every cell: with columneSize
            // 120 and a title measuring 130 px, mSingleLine becomes false.
            if (pixel > columneSize) {
                mSingleLine = false;
            }
        }
    }

    public void effectClicked(int position) {
        // Writes into the list passed to the constructor, which the caller shares; nothing is
        // refreshed, so the badge hides only after the cell is rebound.
        mEffectStatus.set(position, new Boolean(false));
    }

    @Override
    public int getCount() {
        return mEffectTitleIds!=null?mEffectTitleIds.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mEffectTitleIds!=null ? mEffectTitleIds.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the title's string resource id, not the position.
        return mEffectTitleIds!=null ? mEffectTitleIds.get(position) : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The line count is set only when a view is inflated. The icon, title, selection marker
        // and badge are set on every bind.
        if(null == convertView){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.asus_camerafx_gridview_effect_item,parent,false);
            TextView textView = (TextView) convertView.findViewById(R.id.effect_title);
            if(!mSingleLine){
                textView.setLines(2);
            }
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.effect_icon);
        TextView textView = (TextView) convertView.findViewById(R.id.effect_title);
        imageView.setImageDrawable(mEffectIcons.get(position));
        textView.setText(mTitles[position]);
        ImageView iconSelect = (ImageView) convertView.findViewById(R.id.effect_icon_select);
        if(getSelectionIndex() == position){
            iconSelect.setVisibility(View.VISIBLE);
        }
        else {
            iconSelect.setVisibility(View.GONE);
        }

        ImageView iconNew = (ImageView) convertView.findViewById(R.id.effect_icon_new);
        // The flag is unboxed, so each status entry must be non-null.
        if(mEffectStatus.get(position)) {
            iconNew.setVisibility(View.VISIBLE);
        }
        else{
            iconNew.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detach the icons from their views
        for (Drawable icons : mEffectIcons){
            icons.setCallback(null);
        }
    }
}
