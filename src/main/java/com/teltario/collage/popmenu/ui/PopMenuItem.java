/*
 * Base for pop-up menu entries other than the effects one. It lays out the same icon-over-label
 * cell as PopMenuFxItem, but takes the icon and label from the resource ids given to the
 * three-argument constructor. Icon clicks are handed to the subclass through preformItemClick.
 * setConfigure must be called before the item is detached. The two constructors that take
 * attributes leave both resource ids at zero.
 */
package com.teltario.collage.popmenu.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.collage.R;

public abstract class PopMenuItem extends LinearLayout {
    private int mItemIconResource;
    private int mItemStringResource;

    public PopMenuItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PopMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopMenuItem(Context context, int itemIconResource, int itemStringResource) {
        super(context);
        mItemIconResource = itemIconResource;
        mItemStringResource = itemStringResource;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the click handler on child 0, the icon that setConfigure adds first.
        this.getChildAt(0).setOnClickListener(null);
        super.onDetachedFromWindow();
    }

    public void setConfigure(final String imageId, int popItemHeightPx, int textSizePx) {
        final int basicSizePx = popItemHeightPx;
        final int fxSizePx = basicSizePx / 2;
        // The cell is one item height wide and that height plus the text size tall. The icon is
        // half the cell's width, and the label spans the full width at the text height.
        LayoutParams fxItemBaseParams = new LayoutParams(basicSizePx,
                basicSizePx + textSizePx);
        this.setLayoutParams(fxItemBaseParams);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER);
        /* Configure ImageView */
        ImageView img = new ImageView(getContext()) {
            // getChildAt resolves to the enclosing item, so child 1 is the label. It is gray by
            // default and takes the theme colour only while the icon is pressed.
            @Override
            protected void onDraw(Canvas canvas) {
                ((TextView)getChildAt(1)).setTextColor(getResources()
                        .getColor(R.color.gray));
                int[] drawableStates = getDrawableState();
                for (int state : drawableStates) {
                    if (state == android.R.attr.state_pressed) {
                        ((TextView)getChildAt(1)).setTextColor(getResources()
                                .getColor(R.color.asus_collage_theme_color));
                        break;
                    }
                }
                super.onDraw(canvas);
            }
        };
        LayoutParams imgParams = new LayoutParams(
                fxSizePx, basicSizePx);
        img.setLayoutParams(imgParams);
        img.setImageResource(mItemIconResource);
        /* Configure Click Listener */
        img.setOnClickListener(new ItemClickListener(imageId));
        /* Configure TextView */
        TextView fxItemName = new TextView(getContext());
        LayoutParams fxItemNameParams = new LayoutParams(basicSizePx,
                textSizePx);
        fxItemName.setLayoutParams(fxItemNameParams);
        fxItemName.setGravity(Gravity.CENTER);
        fxItemName.setIncludeFontPadding(false);
        fxItemName.setText(getResources().getString(mItemStringResource));
        fxItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        fxItemName.setTextColor(getResources().getColor(R.color.gray));
        /* Add ImageView and TextView into FxItem */
        addView(img);
        addView(fxItemName);
    }

    /**
     * Passes the clicked icon view on to the subclass's preformItemClick.
     */
    private class ItemClickListener implements OnClickListener {
        private String mImageId;

        public ItemClickListener(String imageId) {
            mImageId = imageId;
        }

        @Override
        public void onClick(View v) {
            preformItemClick(v);
        }
    }

    /**
     * Handles a click on the item's icon.
     */
    protected abstract void preformItemClick(View v);
}
