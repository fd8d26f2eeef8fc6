/*
 * Tip banner with a close button whose showing is delayed and time-limited: asking for VISIBLE
 * makes it appear after mDelayTime milliseconds and hide itself 3000 ms later. Other visibility
 * values apply at once.
 */
package com.teltario.collage.vr.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.collage.R;

public class VrTipView extends LinearLayout {
    private TextView mTxtTips;
    /**
     * Delay in milliseconds before a requested show takes effect; never below 10.
     */
    private long mDelayTime = 10;

    public VrTipView(Context context) {
        this(context, null);
    }

    public VrTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_vr_tip_view, this);

        this.mTxtTips = (TextView) findViewById(R.id.TxtTips);
        findViewById(R.id.btnClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        // Posted runnables are not removed by a later INVISIBLE call, so a pending show still
        // makes the view visible when its delay ends.
        if (visibility == View.VISIBLE) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Calling super skips this override, which would otherwise schedule another
                    // delayed show.
                    VrTipView.super.setVisibility(View.VISIBLE);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VrTipView.super.setVisibility(View.INVISIBLE);
                        }
                    }, 3000);
                }
            }, this.mDelayTime);
        } else {
            super.setVisibility(visibility);
        }
    }

    public void setTipContent(String tip) {
        this.mTxtTips.setText(tip);
    }

    public void setDelayTime(long delayTime) {
        // Values below 10 are raised to 10, e.g. 0 gives a 10 ms delay.
        if (delayTime < 10) {
            this.mDelayTime = 10;
        } else {
            this.mDelayTime = delayTime;
        }
    }
}
