/*
 * An image button that draws centred on one edge of the layout holding its father image view. Side
 * 0 is the left edge, 1 the top, 2 the right and 3 the bottom, each at that edge's midpoint.
 * setFatherImageView, setSide and the image width and height must be set before the first draw,
 * because onDraw reads the father's parent and offsets by half the stored size. mCurrentCenter
 * changes only through setCurrentCenter and not when the button draws.
 */
package com.teltario.collage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.widget.ImageButton;

public class GridControllerImageButton extends ImageButton {
    private int mappingRectController = -1;
    private CollageImageView mFatherImageView = null;
    private int mSide = -1;
    private int mHeight;
    private int mWidth;
    public PointF mCurrentCenter = new PointF();

    public GridControllerImageButton (Context context) {
        super(context);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        float centerX = 0;
        float centerY = 0;
        // The father's parent must be a CollageImageLayout, or the cast throws.
        CollageImageLayout testParentLayout = (CollageImageLayout) mFatherImageView.getParent();

        if (mSide == 0) {
            centerX = testParentLayout.getLeft();
            centerY = testParentLayout.getTop() + testParentLayout.getHeight()/2;
        } else if (mSide == 1) {
            centerX = testParentLayout.getLeft() + testParentLayout.getWidth()/2;
            centerY = testParentLayout.getTop();
        } else if (mSide == 2) {
            centerX = testParentLayout.getLeft() + testParentLayout.getWidth();
            centerY = testParentLayout.getTop() + testParentLayout.getHeight()/2;
        } else if (mSide == 3) {
            centerX = testParentLayout.getLeft() + testParentLayout.getWidth()/2;
            centerY = testParentLayout.getTop() + testParentLayout.getHeight();
        }

        // Any side outside 0 to 3 leaves the centre at (0,0). Halving uses integer division, so a
        // width of 41 shifts the button by 20.
        setX(centerX - mWidth/2);
        setY(centerY - mHeight/2);

        super.onDraw(canvas);
    }

    public void setMappingRectId (int id) {
        mappingRectController = id;
    }

    public void setFatherImageView(CollageImageView imageView) {
        mFatherImageView = imageView;
    }

    public CollageImageView getFatherImageView() {
        return mFatherImageView;
    }

    public void setSide(int sideId) {
        mSide = sideId;
    }

    public int getSide() {
        return mSide;
    }

    public void setImgWidth(int w) {
        mWidth = w;
    }

    public void setImgHeight(int h) {
        mHeight = h;
    }

    public int getMappingRectId() {
        return mappingRectController;
    }

    public void setCurrentCenter(float x, float y) {
        mCurrentCenter.set(x, y);
    }

    public PointF getCurrentCenter() {
        return mCurrentCenter;
    }
}
