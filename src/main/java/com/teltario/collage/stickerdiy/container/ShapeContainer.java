/*
 * Lays out a horizontal row of shape buttons, one for each path from ShapeList, in the same order.
 * The first button's outline is dashed, and a thin divider follows it. The buttons are created
 * when the view is constructed. initButtons must run later, once layout params exist, to size and
 * add them. A single click listener and a selected index are then shared across all buttons.
 */
package com.teltario.collage.stickerdiy.container;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.teltario.collage.stickerdiy.shape.ShapeList;

public class ShapeContainer extends LinearLayout {
    private ShapeButton[] mButtons;

    public ShapeContainer(Context context) {
        super(context);
        init();
    }

    public ShapeContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShapeContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mButtons = new ShapeButton[ShapeList.getPaths().length];
        for (int i = 0; i < mButtons.length; i++) {
            mButtons[i] = new ShapeButton(getContext(), ShapeList.getPaths()[i]);
        }
        // The first shape's outline is drawn with 10-pixel dashes and 10-pixel gaps.
        mButtons[0].setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
    }

    public void initButtons(int windowWidth, int size) {
        // Requires this view to already hold LinearLayout.LayoutParams, which means it must sit
        // inside a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        lp.height = size;
        lp.width = -1;
        // Existing children are cleared first; re-adding a button that still has a parent would
        // throw.
        removeAllViews();
        int length = ShapeList.getPaths().length;
        // With windowWidth 1080, size 120 and 6 shapes: (1080 - 720) / 7 = 51, then / 2 = 25 by
        // integer division. Adjacent buttons end up 2 * dx apart. The margin goes negative if the
        // buttons are wider than the window.
        int dx = (windowWidth - size * length) / (length + 1) / 2;
        lp.leftMargin = dx;
        lp.rightMargin = dx;
        setLayoutParams(lp);
        for (int i = 0; i < length; i++) {
            // The tag carries the button's path, so a click listener can tell which shape was
            // tapped.
            mButtons[i].setTag(ShapeList.getPaths()[i]);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(size, size);
            buttonParams.leftMargin = dx;
            buttonParams.rightMargin = dx;
            addView(mButtons[i], buttonParams);

            // Divider after the first button: 2 px wide, 80% of the button height, vertically
            // centred, in the normal outline color.
            if (i == 0) {
                View view = new View(getContext());
                int color = getContext().getResources().getColor(2131689770);
                view.setBackgroundColor(color);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2, size * 8 / 10);
                params.gravity = Gravity.CENTER_VERTICAL;
                addView(view, params);
            }
        }
    }

    public void setListener(View.OnClickListener listener) {
        for (ShapeButton button : mButtons) {
            button.setOnClickListener(listener);
        }
    }

    public void setSelectIndex(int index) {
        for (ShapeButton button : mButtons) {
            button.setSelected(false);
        }
        // A negative index only clears the selection; a non-negative index must be below the
        // number of buttons.
        if (index >= 0) {
            mButtons[index].setSelected(true);
        }
    }
}
