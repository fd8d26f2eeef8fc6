/*
 * Builds the effects entry of the pop-up menu: a vertical cell with an icon above a label, sized
 * by setConfigure from the item height and text size that PopMenu passes in. Tapping the icon
 * opens the effects screen for the given image id, and the label turns the theme colour while the
 * icon is pressed. setConfigure must run before the view is detached, because detaching reads the
 * first child.
 */
package com.teltario.collage.popmenu.ui;

import android.app.Activity;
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
import com.teltario.collage.util.Utils;

public class PopMenuFxItem extends LinearLayout {
    public static final int REQUEST_FX = 0x123;

    public PopMenuFxItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public PopMenuFxItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PopMenuFxItem(Context context) {
        super(context);
        init();
    }

    private void init() {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Child 0 is the icon added by setConfigure. Removing its click handler drops the
        // anonymous listener, which holds a reference to this item and the image id.
        this.getChildAt(0).setOnClickListener(null);
        super.onDetachedFromWindow();
    }

    public void setConfigure(final String imageId, int popItemHeightPx, int textSizePx) {
        final int basicSizePx = popItemHeightPx;
        final int fxSizePx = basicSizePx / 2;
        // The cell is one item height wide, and that height plus the label tall. The icon gets
        // half the width and the full item height, and the label gets the full width and the text
        // height.
        LayoutParams fxItemBaseParams = new LayoutParams(basicSizePx,
                basicSizePx + textSizePx);
        this.setLayoutParams(fxItemBaseParams);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER);
        /* Configure ImageView */
        ImageView img = new ImageView(getContext()) {
            // Inside this ImageView, getChildAt resolves to the enclosing item, so child 1 is the
            // label. That is why the icon must be added before the label. The label is reset to
            // gray on every draw and turned to the theme colour only while the pressed state is
            // present.
            @Override
            protected void onDraw(Canvas canvas) {
                ((TextView) getChildAt(1)).setTextColor(getResources()
                        .getColor(R.color.gray));
                int[] drawableStates = getDrawableState();
                for (int state : drawableStates) {
                    if (state == android.R.attr.state_pressed) {
                        ((TextView) getChildAt(1)).setTextColor(getResources()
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
        img.setImageResource(R.drawable.asus_collage_popup_fx);
        /* Configure Click Listener */
        img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's context must be an Activity, because it is cast to one to start the
                // effects screen for a result.
                Utils.startFxActivityForResult((Activity) v.getContext(), "ALL", imageId, null);
            }
        });
        /* Configure TextView */
        TextView fxItemName = new TextView(getContext());
        LayoutParams fxItemNameParams = new LayoutParams(basicSizePx,
                textSizePx);
        fxItemName.setLayoutParams(fxItemNameParams);
        fxItemName.setGravity(Gravity.CENTER);
        // Turning off font padding keeps the text within the label's height, which equals the text
        // size.
        fxItemName.setIncludeFontPadding(false);
        fxItemName.setText(getResources().getString(R.string.filter_fx));
        fxItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        fxItemName.setTextColor(getResources().getColor(R.color.gray));
        /* Add ImageView and TextView into FxItem */
        addView(img);
        addView(fxItemName);
    }
}
