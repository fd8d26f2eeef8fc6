/*
 * Builds a padded TextView with the message and colour, adds it centred in the activity's content
 * frame, and animates its alpha from opaque to 0 over 1500 ms. The animation's end action removes
 * the view again, so each run adds one view and later drops it.
 */
package com.teltario.collage.animation;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Posted to a Handler: shows a short message over the activity on the given background colour,
 * then fades it out and removes it.
 */
public class HudToastAnimation implements Runnable {
    private static final long DURATION = 1500;
    private final Context mContext;
    private final String mMessage;
    private final int mBackgroundColor;

    public HudToastAnimation(Context context, String message, int backgroundColor) {
        mContext = context;
        mMessage = message;
        mBackgroundColor = backgroundColor;
    }

    @Override
    public void run() {
        // Returns without doing anything when the context is not an Activity or the activity is
        // finishing.
        if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
            return;
        }
        final ViewGroup content = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content);
        final TextView hud = new TextView(mContext);
        hud.setText(mMessage);
        hud.setBackgroundColor(mBackgroundColor);
        // setPadding takes pixels, not dp.
        hud.setPadding(32, 16, 32, 16);
        content.addView(hud, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        hud.animate().alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                content.removeView(hud);
            }
        });
    }
}
