/*
 * A round image button whose background holds two ovals: one for the pressed state and one for
 * every other state. The background is rebuilt whenever either colour is set. attachToListView
 * installs a scroll listener that compares the first visible row with the one it saw last. A
 * larger index hides the button, a smaller one shows it, and an unchanged index leaves it as it
 * is.
 */
package com.uservoice.uservoicesdk.ui;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;

/**
 * A round button floating over a list; it hides while the list scrolls down and comes back when
 * it scrolls up.
 */
public class FloatingActionButton extends ImageButton {
    /**
     * Both colours start at 0, which is fully transparent, until their setters run.
     */
    private int mColorNormal;
    private int mColorPressed;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorNormal(int color) {
        mColorNormal = color;
        updateBackground();
    }

    public void setColorPressed(int color) {
        mColorPressed = color;
        updateBackground();
    }

    /**
     * The order of addState matters. A StateListDrawable uses the first entry that matches, and
     * the empty state set matches every state, so the pressed entry must come first.
     */
    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, oval(mColorPressed));
        background.addState(new int[]{}, oval(mColorNormal));
        setBackground(background);
    }

    private static ShapeDrawable oval(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }

    public void attachToListView(ListView listView) {
        // This replaces any scroll listener the list already had, because a ListView keeps only
        // one.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts at 0, so the first scroll past the top row hides the button. For example,
            // from 3 to 5 hides it, and from 5 to 4 shows it again.
            private int mLastFirstVisible;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem > mLastFirstVisible) {
                    setVisibility(GONE);
                } else if (firstVisibleItem < mLastFirstVisible) {
                    setVisibility(VISIBLE);
                }
                // Updated after every check, so the next comparison is against the latest position
                // rather than the first.
                mLastFirstVisible = firstVisibleItem;
            }
        });
    }
}
