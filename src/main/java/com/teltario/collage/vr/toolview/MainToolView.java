/*
 * Builds a horizontal bar of tool icons. Callers either rebuild the whole bar from parallel arrays
 * of drawable ids and click listeners, or add one sub-tool icon at a time to the end. Each icon is
 * centred inside its own RelativeLayout cell, and the cells share the row equally by weight. The
 * orientation is fixed to horizontal at construction and stays so when setOrientation is called
 * later.
 */
package com.teltario.collage.vr.toolview;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltario.collage.R;

public class MainToolView extends LinearLayout {
    Context mContext;
    public MainToolView(Context context) {
        this(context, null);
    }

    public MainToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOrientation(HORIZONTAL);
        super.setBackgroundColor(context.getResources().getColor(R.color.tool_background_color));
        mContext = context;
    }

    /**
     * Replaces every child with one cell per entry of resIds. The clicks array must hold at least
     * as many listeners as resIds, and clicks[i] is attached to the icon for resIds[i]. The
     * drawable id is also stored as the icon's tag, so a listener can tell which icon was pressed.
     */
    public void setIconResIdsAndClickListeners(int[] resIds, OnClickListener[] clicks) {
        removeAllViews();
        final int len = resIds.length;
        // Weight 1 with a wrap_content width splits the bar's spare width evenly among the cells.
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        lp.gravity = Gravity.CENTER;
        // The icon size comes from dimension resources, and this one params object is passed to
        // every icon in the loop.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams (
                (int) getContext().getResources().getDimension(R.dimen.main_toolview_icon_width),
                (int) getContext().getResources().getDimension(R.dimen.main_toolview_icon_height));
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        for (int i = 0; i < len; i++) {
            AppCompatImageView img = new AppCompatImageView(getContext());
            img.setImageResource(resIds[i]);
            // With three or more icons, positions 1 and 2 get no tint and keep their drawable's
            // own colours, while every other icon gets the tool tint list. With two or fewer
            // icons, all of them are tinted.
            if(len <= 2 || (i!= 1 && i!=2)) {
                img.setBackgroundResource(R.drawable.cell_bg_transparent);
                // The theme-aware getColorStateList overload exists only from API 23, so older
                // devices use the one-argument form.
                if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    img.setImageTintList(getResources().getColorStateList(R.color.tool_image_tint_list,mContext.getTheme()));
                }
                else
                {
                    img.setImageTintList(getResources().getColorStateList(R.color.tool_image_tint_list));
                }
            }
            else{// the middle focused btn
                img.setBackgroundResource(R.drawable.cell_bg_transparent);

            }
            img.setScaleType(ImageView.ScaleType.CENTER);
            img.setTag(resIds[i]);
            img.setOnClickListener(clicks[i]);
            RelativeLayout rl = new RelativeLayout(getContext());
            rl.addView(img, rlp);
            addView(rl, lp);
        }
    }



    /**
     * Adds one sub-tool cell to the end without clearing the existing ones. Here the click
     * listener goes on the cell rather than the icon, so the whole cell area responds. The
     * selected flag is set on the icon so that the sub-tool tint list can show its selected-state
     * colour.
     */
    public
    void addIconResIdAndClickListener(int resId, boolean selected, OnClickListener click) {
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        lp.gravity = Gravity.CENTER;
        RelativeLayout rl = new RelativeLayout(mContext);
        rl.setOnClickListener(click);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams (
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(rlp);
        ImageView img = new ImageView(getContext());
        img.setImageResource(resId);
        img.setBackgroundResource(R.color.tool_background_color);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            img.setImageTintList(getResources().getColorStateList(R.color.sub_tool_image_tint_list,mContext.getTheme()));
        }
        else
        {
            img.setImageTintList(getResources().getColorStateList(R.color.sub_tool_image_tint_list));
        }
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.sub_toolview_icon_width),
                        (int) getResources().getDimension(R.dimen.sub_toolview_icon_height));
        // Centres the fixed-size icon inside the match_parent cell.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        img.setLayoutParams(layoutParams);
        rl.addView(img);
        img.setSelected(selected);
        addView(rl, lp);


    }

    @Override
    public void setOrientation(int orientation) {
        // Ignores the requested orientation, so the bar always stays a single horizontal row.
        super.setOrientation(HORIZONTAL);
    }

}
