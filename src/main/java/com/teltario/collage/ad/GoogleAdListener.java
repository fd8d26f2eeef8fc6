/*
 * Callback that receives the native ad view once an ad has loaded.
 */
package com.teltario.collage.ad;

import android.view.View;

public interface GoogleAdListener {
    void onAdLoaded(View nativeAdView);
}
