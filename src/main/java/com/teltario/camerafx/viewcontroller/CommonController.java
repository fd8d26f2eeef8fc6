/*
 * Base for the controllers that drive an FxImageView. Subclasses load an image in create, run
 * effects in applyEffect, build the output bitmap in save and release resources in destroy. This
 * class holds the context, the callback Handler and the view that these steps share.
 * startProcessing and endProcessing switch the view's processing state and, when a callback is
 * set, post messages 105 and 106 to it. passErrorMessage ends processing and forwards the error
 * object under FxConstants.MSG_PROCESSEXCEPTION.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.view.FxImageView;

public abstract class CommonController {

    private FxImageView mFxImageView = null;
    private Context mContext = null;
    private Handler mCallback = null;
    /**
     * Free-form value that callers set and read back through setObject and getObject; this class
     * does nothing else with it.
     */
    private Object mObject = null;

    public CommonController(Context context, Handler callback, FxImageView imageView) {
        mContext = context;
        mCallback = callback;
        mFxImageView = imageView;
    }

    public abstract void create(Uri uri, Bitmap oriBitmap, FxImageEffect fxInfo);
    public abstract void destroy();
    public abstract void applyEffect(FxImageEffect effect, int cbMessage);
    public abstract Bitmap save(FxImageEffect fxInfo);
    public abstract boolean handleTouchEvent(MotionEvent event);

    public abstract void handleOnDraw(Canvas canvas);
    
    public Handler getCallback() {
        return mCallback;
    }
    
    public FxImageView getFxImageView() {
        return mFxImageView;
    }

    public void startProcessing() {
        mFxImageView.startProcessing();
        if (mCallback != null) {
            mCallback.sendEmptyMessage(105);
        }
    }

    public void endProcessing() {
        mFxImageView.finishProcessing();
        if (mCallback != null) {
            mCallback.sendEmptyMessage(106);
        }
    }

    /**
     * msg.obj is forwarded unchanged, so the receiver gets whatever the subclass attached;
     * DehazeController attaches a Throwable.
     */
    public void passErrorMessage(Message msg) {
        mFxImageView.finishProcessing();

        if (mCallback != null) {
            Message.obtain(mCallback, FxConstants.MSG_PROCESSEXCEPTION, msg.obj).sendToTarget();
        }
    }

    public void setWatershedMask(Bitmap mask, RectF roi) {}

    public float[] translateXY(float x, float y) {
        return mFxImageView.translateXY(x, y);
    }

    public void refreshView() {
        mFxImageView.invalidate();
    }
    
    public void handleCancelSave() {
    }
    
    protected Context getContext() {
        return mContext;
    }
    
    public void setObject(Object object) {
        mObject = object;
    }
    
    public Object getObject() {
        return mObject;
    }
}
