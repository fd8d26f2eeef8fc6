/*
 * Draws an animated firework sticker whose frames come from a GIF drawable and are advanced one at
 * a time by moveToNextFrame, showing a static preview bitmap whenever the animation state is 0.
 * Both are drawn rotated into the target rectangle with a SCREEN blend. When a non-zero color is
 * set, each bitmap is first recolored through native per-channel projection tables built by
 * setFireworkColor. Alpha is applied through the paint, and destroy releases the drawable and the
 * preview bitmap.
 */
package com.teltario.camerafx.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.teltario.camerafx.callback.AniStickerCallback;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.gif.decoder.GifDrawable;

import java.io.IOException;

public class AniFireworkSticker extends AnimationSticker {
    private final String TAG = "AniFireworkSticker";
    /**
     * Holds the animation frames; it stays null if the resource fails to load, and the size
     * getters then report 0.
     */
    private GifDrawable mFireworkDrawable;
    private Bitmap mFireworkPreviewBitmap;
    private int mFireworkId;
    private int mFireworkPreviewId;
    /**
     * Taken from the drawable and used to clamp seeking to the last frame; stays 0 if loading
     * failed.
     */
    private int mTotalFrames;

    private Paint mImageXFPaint;
    private Paint mMaskXFPaint;

    // firework color
    private int mColor = 0;
    /**
     * Fully opaque to start, matching the paint's default alpha before any setFireworkAlpha call.
     */
    private int mAlpha = 255;
    /**
     * Per-channel factors in the range -2 to 2, derived from mColor and used to build the
     * projection tables.
     */
    private float[] mTopRgbFactor = new float[3];
    /**
     * These tables remain null until changeColor sets a non-zero color; onDraw only recolors when
     * mColor is non-zero, after they have been built.
     */
    private int[] mTopProjR;
    private int[] mTopProjG;
    private int[] mTopProjB;

    /**
     * Sets the sticker type and start frame before init loads resources.
     */
    public AniFireworkSticker(Context context, RectF screenBound,
            AniStickerCallback onCallback, int fireworkId, int fireworkPreviewId,
            Matrix matrix, int startPlayingFrame, int centerX, int centerY) {
        super(context, screenBound, onCallback, matrix, centerX, centerY);
        mFireworkId = fireworkId;
        mFireworkPreviewId = fireworkPreviewId;
        mStickerType = 1;
        mStartPlayingFrame = startPlayingFrame;
        init();
    }

    /**
     * Uses 1 as the start frame.
     */
    public AniFireworkSticker(Context context, RectF screenBound,
            AniStickerCallback onCallback, int fireworkId, int fireworkPreviewId,
            Matrix matrix, int centerX, int centerY) {
        this(context, screenBound, onCallback, fireworkId, fireworkPreviewId, matrix, 1, centerX, centerY);
    }

    /**
     * On IOException the drawable and preview stay null and mTotalFrames stays 0, but setup and
     * the paints are still prepared.
     */
    private void init() {
        try {
            mFireworkDrawable = new GifDrawable(mContext.getResources(), mFireworkId);
            // Stopped so that frames change here only through explicit seeks.
            mFireworkDrawable.stop();

            mFireworkPreviewBitmap = BitmapFactory.decodeResource(mContext.getResources(), mFireworkPreviewId);
            mTotalFrames = mFireworkDrawable.getNumberOfFrames();
        } catch (IOException e) {
            e.printStackTrace();
        }

        setup();

        mImageXFPaint = new Paint();
        mImageXFPaint.setAntiAlias(true);
        mImageXFPaint.setFilterBitmap(true);
        // SCREEN only lightens what lies below, so black parts of a firework frame leave the
        // background unchanged.
        mImageXFPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        mMaskXFPaint = new Paint(mImageXFPaint);
        // Copies the image paint's settings but replaces the blend with DST_OUT.
        mMaskXFPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Returns true and rebuilds the tables only when the color differs; setting 0 also rebuilds
     * them, but onDraw then skips recoloring.
     */
    public boolean changeColor(int newColor) {
        boolean colorChanged = false;
        if (mColor != newColor) {
            mColor = newColor;
            setFireworkColor(mColor);
            colorChanged = true;
        }
        return colorChanged;
    }

    private void setFireworkColor(int color) {
        // Maps 0..255 onto -2..2: red 255 gives 2.0, red 0 gives -2.0 and red 128 gives about
        // 0.008.
        mTopRgbFactor[0] = Color.red(color) * 4.0f / 255.0f - 2.0f;
        mTopRgbFactor[1] = Color.green(color) * 4.0f / 255.0f - 2.0f;
        mTopRgbFactor[2] = Color.blue(color) * 4.0f / 255.0f - 2.0f;
        mTopProjR = AsusFxEngine.getParabolaProjArr(mTopRgbFactor[0]);
        mTopProjG = AsusFxEngine.getParabolaProjArr(mTopRgbFactor[1]);
        mTopProjB = AsusFxEngine.getParabolaProjArr(mTopRgbFactor[2]);
    }

    private Bitmap applyFireworkColor(Bitmap srcOutlineImage) {
        // A fresh ARGB_8888 bitmap the size of the source is made on each call; onDraw recycles it
        // after drawing.
        Bitmap outbmp = Bitmap.createBitmap(srcOutlineImage.getWidth(), srcOutlineImage.getHeight(), Bitmap.Config.ARGB_8888);
        // native
        AsusFxEngine.colorProjectionNative(
                srcOutlineImage, outbmp,
                outbmp.getWidth(),
                outbmp.getHeight(),
                mTopProjR,
                mTopProjG,
                mTopProjB);
        return outbmp;
    }

    public int[] getFireworkColor() {
        // The second slot is always -1.
        return new int[]{mColor, -1};
    }

    /**
     * Compares against the stored alpha so an unchanged value reports false and leaves the paint
     * untouched.
     */
    public boolean changeAlpha(int newAlpha) {
        boolean alphaChanged = false;
        if (mAlpha != newAlpha) {
            setFireworkAlpha(newAlpha);
            alphaChanged = true;
        }
        return alphaChanged;
    }

    public void setFireworkAlpha(int targetAlpha) {
        mAlpha = targetAlpha;
        // Only the image paint gets the new alpha; the mask paint keeps the alpha it copied in
        // init.
        mImageXFPaint.setAlpha(mAlpha);
    }

    public int getFireworkAlpha() {
        return mAlpha;
    }

    @Override
    public void destroy() {
        // The null checks cover an init that failed to load the resources.
        super.destroy();
        if (mFireworkDrawable != null) {
            mFireworkDrawable.recycle();
        }
        if (mFireworkPreviewBitmap != null) {
            mFireworkPreviewBitmap.recycle();
        }
    }

    @Override
    public int getStickerWidth() {
        return mFireworkDrawable != null ? mFireworkDrawable.getMinimumWidth() : 0;
    }

    @Override
    public int getStickerHeight() {
        return mFireworkDrawable != null ? mFireworkDrawable.getMinimumHeight() : 0;
    }

    @Override
    public void reset2FirstFrame() {
        mFireworkDrawable.seekToFrame(0);
    }

    @Override
    public boolean hasNextFirework() {
        // With 10 frames, index 8 gives true and index 9, the last frame, gives false.
        return mFireworkDrawable.getCurrentFrameIndex() < mTotalFrames - 1;
    }

    @Override
    public void moveToNextFrame() {
        // At the last frame it stays there and sets state 0, so onDraw goes back to the preview
        // bitmap.
        if (!hasNextFirework()) {
            mFireworkDrawable.seekToFrame(mTotalFrames - 1);
            mAnimationState = 0;
        } else {
            mFireworkDrawable.seekToFrame(mFireworkDrawable.getCurrentFrameIndex() + 1);
        }
    }

    @Override
    public void preview() {
        // Switches to animated drawing and rewinds before notifying the callback, so the next draw
        // shows frame 0.
        mAnimationState = 1;
        reset2FirstFrame();
        mStickerCallback.onChanged();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        // Rotates around the target's center; the save and restore pair keeps the rotation from
        // affecting later drawing on the canvas.
        canvas.rotate(mRotationDegrees, mTargetRect.centerX(), mTargetRect.centerY());
        if (mAnimationState == 0) {
            if (mColor == 0) {
                canvas.drawBitmap(mFireworkPreviewBitmap,
                        new Rect(0, 0, mFireworkPreviewBitmap.getWidth(), mFireworkPreviewBitmap.getHeight()), mTargetRect, mImageXFPaint);
            } else {
                // Recolors on every draw, allocating a temporary bitmap that is recycled right
                // after use.
                Bitmap newPreviewBitmap = applyFireworkColor(mFireworkPreviewBitmap);
                canvas.drawBitmap(newPreviewBitmap,
                        new Rect(0, 0, newPreviewBitmap.getWidth(), newPreviewBitmap.getHeight()), mTargetRect, mImageXFPaint);
                newPreviewBitmap.recycle();
            }
        } else {
            if (mFireworkDrawable != null) {
                Bitmap frameBmp = mFireworkDrawable.getCurrentFrame();
                if (mColor == 0) {
                    canvas.drawBitmap(frameBmp,
                            new Rect(0, 0, frameBmp.getWidth(), frameBmp.getHeight()), mTargetRect, mImageXFPaint);
                } else {
                    Bitmap newFrameBitmap = applyFireworkColor(frameBmp);
                    // Only draws when the recolored frame is non-null.
                    if (newFrameBitmap != null) {
                        canvas.drawBitmap(newFrameBitmap,
                                new Rect(0, 0, newFrameBitmap.getWidth(), newFrameBitmap.getHeight()), mTargetRect, mImageXFPaint);
                        newFrameBitmap.recycle();
                    }
                }
            }
        }
        canvas.restore();
    }
}
