package com.uservoice.uservoicesdk.util;

import android.content.Context;
import android.widget.Toast;

import com.uservoice.uservoicesdk.R;

/**
 * The hint shown over the store page after the rate-us dialog opened it: tap the stars to rate.
 */
public class HudToastAnimation implements Runnable {
    private final Context mContext;

    public HudToastAnimation(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void run() {
        Toast.makeText(mContext, R.string.uf_sdk_rate_us_hud, Toast.LENGTH_LONG).show();
    }
}
