/*
 * Adds preview support to the base controller: subclasses supply a preview bitmap for each effect
 * id and a preview count. This class stores the chosen preview mode and a need-preview flag, and
 * posts message 123 to the callback when the previews change.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.teltario.camerafx.view.FxImageView;

public abstract class CommonController2 extends CommonController {
    protected boolean mNeedPreview = false;
    protected int mPreviewMode = -1;

    public CommonController2(Context context, Handler callback, FxImageView imageView) {
        super(context, callback, imageView);
    }

    public abstract Bitmap getPreview(int effectId);
    public abstract int getPreviewLength();

    public void notifyPreviewChanged() {
        Message.obtain(getCallback(), 123).sendToTarget();
    }

    public void setPreviewMode(int effectId) {
        mPreviewMode = effectId;
    }

    public boolean isNeedPreview() {
        return mNeedPreview;
    }

    public void setNeedPreview(boolean isNeedPreview) {
        mNeedPreview = isNeedPreview;
    }

}
