/*
 * Supplies the rows of the dynamic photo-effect picker, each showing an effect title, a thumbnail
 * loaded with Glide and a "new" badge. Rows are driven by static arrays that are read by the same
 * position index. A click on a row reads the position stored in the row's ViewHolder tag and
 * passes it to the FxPickerListener given at construction.
 */
package com.teltario.collage.fx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.collage.R;
import com.bumptech.glide.Glide;

public class DynamicFxPickerAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * fx and beforeFx are read with the same index, and getCount uses fx.length, so beforeFx needs
     * at least as many entries as fx.
     */
    private static int[] fx = {
            R.string.collage_photo_effect_dynamic_particals,
            R.string.collage_photo_effect_dynamic_movement,
            R.string.collage_photo_effect_dynamic_partly_sketch
    };
    private static int[] beforeFx = {
            R.drawable.dynamic_effect_thumb01,
            R.drawable.dynamic_effect_thumb02,
            R.drawable.dynamic_effect_thumb03
    };
    /**
     * Positions that show the "new" badge; with {0, 1, 2} all three rows show it.
     */
    private static int[] posOfNewFx = {0, 1, 2};
    private FxPickerListener mFxPickerListener;

    public interface FxPickerListener {
        void onFxSelected(int pos);
    }

    public DynamicFxPickerAdapter(Context context, FxPickerListener l) {
        mContext = context;
        mFxPickerListener = l;
    }

    @Override
    public int getCount() {
        return fx.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The click listener is attached once per inflated view and reads the position from the
        // tag at click time, so a recycled view reports the row it currently shows.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.adapter_fx, null);
            holder = new ViewHolder();
            holder.AniEffectImg = (ImageView) convertView.findViewById(R.id.AniEffectImg);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.imgNew = convertView.findViewById(R.id.img_new);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFxPickerListener != null) {
                        int pos = ((ViewHolder) v.getTag()).pos;
                        mFxPickerListener.onFxSelected(pos);
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Clears the previous thumbnail so a recycled row does not show another effect's image
        // while Glide loads.
        holder.AniEffectImg.setImageResource(0);
        holder.title.setText(mContext.getString(fx[position]));
        // Must be set on every bind, because the click listener and isNewEffect both read
        // holder.pos.
        holder.pos = position;
        holder.imgNew.setVisibility(isNewEffect(holder.pos) ? View.VISIBLE : View.GONE);

        Glide.with(mContext)
                .load(beforeFx[holder.pos])
                .into(holder.AniEffectImg);


        return convertView;
    }

    private class ViewHolder {
        public ImageView AniEffectImg;
        public TextView title;
        public View imgNew;
        public int pos;
    }

    /**
     * Linear scan of posOfNewFx; for example, pos 1 matches the second entry and returns true,
     * while pos 3 matches nothing and returns false.
     */
    private boolean isNewEffect(int pos) {
        boolean r = false;
        for (int i = 0; i < posOfNewFx.length; ++i) {
            if (pos == posOfNewFx[i]) {
                r = true;
                break;
            }
        }
        return r;
    }
}
