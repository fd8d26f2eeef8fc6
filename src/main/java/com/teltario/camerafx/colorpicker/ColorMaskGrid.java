/*
 * Builds one swatch cell for the color mask chooser: a frame holds the color view, inset by a
 * margin, with a recommend badge in its bottom-right corner. A one-line title can follow below.
 * The tag, click listener and selected state are all applied to the inner color view, not to the
 * cell. A click handler therefore receives that view and reads the tag from it.
 */
package com.teltario.camerafx.colorpicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.camerafx.R;

public class ColorMaskGrid extends LinearLayout {

    private Context mContext;
    private TextView mTitleView;
    private View mChooser;
    private ImageView mFocusImage;
    private ImageView mRecommendImage;
    private FrameLayout mFramelayout;


    public ColorMaskGrid(Context context, boolean showText) {

        super(context);
        mContext = context;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        final int margin = (int)mContext.getResources().getDimension(R.dimen.color_mask_chooser_margin);

        mTitleView = new TextView(mContext);

        mChooser = new View(mContext);

        mFramelayout = new FrameLayout(context);
        mFocusImage = new ImageView(context);
        mRecommendImage = new ImageView(context);

        LinearLayout.LayoutParams llf = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // In this vertical layout, weights share the spare height: 6 parts go to the frame and 1
        // to the title when one is shown.
        llf.weight = 6;

        FrameLayout.LayoutParams llb = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        llb.gravity = Gravity.CENTER;
        llb.setMargins(margin, margin, margin, margin);

        FrameLayout.LayoutParams lld = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lld.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        mRecommendImage.setImageResource(R.drawable.asus_launcher_color_mask_default);
        // INVISIBLE keeps the badge's space in the frame until showRecommendImage reveals it.
        mRecommendImage.setVisibility(INVISIBLE);

        mFramelayout.addView(mChooser, llb);
        mFramelayout.addView(mRecommendImage, lld);

        addView(mFramelayout, llf);

        // Without text only the frame is added, and setTitle then changes a view that is never
        // displayed.
        if (showText) {
            mTitleView.setMaxLines(1);
            mTitleView.setEllipsize(TextUtils.TruncateAt.END);
            mTitleView.setGravity(Gravity.CENTER);
            LayoutParams llt = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            llt.weight = 1;
            // The title gets no left margin, only top, right and bottom.
            llt.setMargins(0, margin, margin, margin);
            addView(mTitleView, llt);
        }
    }

    public void setBg(Drawable d) {
        mChooser.setBackground(d);
    }

    @Override
    public void setTag(Object o) {
        // Overriding setTag and setOnClickListener forwards them to the color view. The listener's
        // View argument is then mChooser, and its getTag returns the value set here.
        mChooser.setTag(o);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mChooser.setOnClickListener(l);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void showRecommendImage() {
        mRecommendImage.setVisibility(VISIBLE);
    }

    public void setButtonSelected(boolean isSelect) {
        // The selected state lets a state-list background set through setBg draw the chosen swatch
        // differently.
        mChooser.setSelected(isSelect);
    }
}
