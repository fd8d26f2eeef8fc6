// Stand-in for Google Mobile Ads native ad formats (play-services-ads): ads are not served here.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
