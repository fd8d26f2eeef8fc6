/*
 * Holds the settings one effect is saved with: the effect id, the image-space rectangles and the
 * per-effect parameters the saver reads when rendering. toString prints most of them for the save
 * log, naming the effect through the id-to-name table.
 */
package com.teltario.camerafx.object;

import android.graphics.RectF;
import android.text.TextUtils;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.FxEffectConst;

import java.util.HashMap;
import java.util.Map;

public class FxImageEffect {

    public int mEffect = -1;
    public int mImageResourceId;
    public boolean mFilp = false;
    public boolean mDrawEdge = false;
    public int mZoomSize = 0;
    public int mRotationDegree = 0;
    public float mDrosteZoom = 0;
    public int mSelectionShape = FxConstants.SHAPE_CIRCLE;

    public RectF mInnerRect = new RectF();
    public RectF mOutterRect = new RectF();
    /**
     * The saver crops the final bitmap with this rectangle; an empty one keeps the whole bitmap.
     */
    public RectF mCropRect = new RectF();

    public BlendingParams mBlendingParams = new BlendingParams();
    public int mComicBright = 50;
    public int mDrosteFrameType = 0;
    public Map<Integer, FxSelectedPoint> mFilterColorPoints = new HashMap<Integer, FxSelectedPoint>();
    public int mMultiLayerEffect = 0;
    
    @Override
    public String toString(){
        // An id the table lacks yields null, which isEmpty treats like an empty name, so "none" is
        // printed.
        String effect_name = FxEffectConst.sEffectsIDToName.get(mEffect);
        if (TextUtils.isEmpty(effect_name)){
            effect_name = "none";
        }
        return "Effect: " + effect_name + ", mFilp: " + mFilp + ", mDrawEdge: " + mDrawEdge + ", mRotationDegree: " + mRotationDegree + ", mZoomSize: " + mZoomSize +", mSelectionShape: " + mSelectionShape + ", mDrosteZoom: " + mDrosteZoom + ", inner: " + mInnerRect.toString() + ", outter: " + mOutterRect.toString() + ", mCropRect: " + mCropRect.toString();
    }
}
