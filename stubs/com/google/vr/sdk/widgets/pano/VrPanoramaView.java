/*
 * Stand-in for com.google.vr.sdk.widgets.pano.VrPanoramaView of the Google VR SDK (sdk-panowidget,
 * not served). The real view is a 360 renderer; this one shows the loaded panorama flat in an
 * ImageView and reports the load to its listener. Rendering calls do nothing.
 */
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VrPanoramaView extends FrameLayout {
    private final ImageView mImageView;
    private VrPanoramaEventListener mEventListener;

    public static class Options {
        public static final int TYPE_MONO = 1;
        public int inputType = TYPE_MONO;
    }

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setEventListener(VrPanoramaEventListener listener) {
        mEventListener = listener;
    }

    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        mImageView.setImageBitmap(bitmap);
        if (mEventListener != null) {
            if (bitmap == null) {
                mEventListener.onLoadError("No image to show.");
            } else {
                mEventListener.onLoadSuccess();
            }
        }
    }

    public void pauseRendering() {
    }

    public void resumeRendering() {
    }

    public void setInfoButtonEnabled(boolean enabled) {
    }

    public void shutdown() {
    }
}
