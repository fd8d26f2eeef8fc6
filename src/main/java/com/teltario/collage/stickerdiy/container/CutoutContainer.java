/*
 * Holds the image view that shows a cut-out result, along with the border settings (thickness,
 * spread and color) used around it. Both constructors load default settings. initView must run
 * after inflation to bind the image view, because showMat and getCutOutBitmap both rely on that
 * binding. reset frees the shown image and restores the defaults.
 */
package com.teltario.collage.stickerdiy.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.collage.R;
import com.teltario.collage.stickerdiy.ImageProcessor;
import com.teltario.collage.stickerdiy.StickerDIYUtils;

import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class CutoutContainer extends RelativeLayout {

    private ImageView mCutOutImage;

    /**
     * Kept in step with mBorderColorScalar: every write to the color goes through initConfigure or
     * setBorderColor, and both recompute the scalar.
     */
    private int mBorderColor;
    /**
     * Stored at twice the value the seekbar shows, so setBorderThickness(7) stores 14 and
     * getBorderThickness returns 7. The default of 11 reads back as 5 because of integer division.
     */
    private int mBorderThickness;
    private int mSpread;

    private Scalar mBorderColorScalar;

    public CutoutContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initStickConfigure();
        this.initConfigure();
    }

    public CutoutContainer(Context context) {
        super(context);
        this.initStickConfigure();
        this.initConfigure();
    }

    public void initStickConfigure() {
    }

    public void initConfigure() {
        mBorderThickness = 11;
        mSpread = 1;
        mBorderColor = 0x808080;
        mBorderColorScalar = ImageProcessor.intToScalar(null, mBorderColor);
    }

    public void initView() {
        mCutOutImage = (ImageView) findViewById(R.id.CutOutImage);
    }

    public void reset() {
        if (mCutOutImage != null) {
            StickerDIYUtils.recycle(mCutOutImage);
        }
        this.initConfigure();
    }

    public Bitmap showMat(Mat image) {
        return ImageProcessor.showMatAsImage(image, mCutOutImage);
    }

    public Bitmap getCutOutBitmap() {
        // Returns null when initView has not bound the image view or nothing has been shown yet.
        // Otherwise it assumes the drawable is a BitmapDrawable.
        return (mCutOutImage != null && mCutOutImage.getDrawable() != null) ? ((BitmapDrawable) mCutOutImage.getDrawable()).getBitmap() : null;
    }

    public int getBorderThickness() {
        return mBorderThickness / 2;
    }

    public void setBorderThickness(int borderThinkness) {
        mBorderThickness = (2 * borderThinkness);
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public Scalar getBorderColorScalar() {
        return mBorderColorScalar;
    }

    public void setBorderColor(int borderColor) {
        this.mBorderColor = borderColor;
        mBorderColorScalar = ImageProcessor.intToScalar(null, mBorderColor);
    }

    public int getSpread() {
        return mSpread;
    }

    public void setSpread(int spread) {
        this.mSpread = spread;
    }
}
