/*
 * A BitmapDrawable that carries face detection results (count, midpoint, debug rectangles)
 * together with an origin bitmap, an image id and the last applied filter type. The first
 * constructor runs detection on a new bitmap when the static sFaceDetect switch is on. The second
 * constructor derives a drawable from an earlier one: it carries over the filter type, origin
 * bitmap and id, and rescales the earlier face results instead of detecting again. Detection
 * itself is handed to FaceDetection, which receives this drawable.
 */
package com.teltario.collage.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.teltario.collage.popmenu.filter.PopMenuFilter;
import com.teltario.collage.util.FaceDetection;

import java.util.ArrayList;

public class FaceDetectedBitmapDrawable extends BitmapDrawable {
    /**
     * Set once detection has run or results have been copied. The second constructor copies
     * results only from a source whose flag is set.
     */
    private boolean mFaceDetected = false;
    /**
     * Static switch read by both constructors; clearing it stops new drawables from running
     * detection.
     */
    public static boolean sFaceDetect = true;
    public int mFaceCount = 0;
    public float mFaceMidX;
    public float mFaceMidY;
    
    // Face rectangles, kept for debugging.
    public ArrayList<float[]> mFaceRect_Debug;
    /**
     * In the second constructor this is inherited from the source unless replace is true. recycle
     * frees it together with the displayed bitmap.
     */
    private Bitmap mOriginBitmap;
    private Object mImageId;
    
    private PopMenuFilter.FILTERTYPE mRecentFilterType = PopMenuFilter.FILTERTYPE.DEFAULT;
    
    public FaceDetectedBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        mRecentFilterType = PopMenuFilter.FILTERTYPE.DEFAULT;
        if (sFaceDetect) {
            doFaceDetection();
        }
        // Assigned after detection, so during the detection call getOriginBitmap still returns
        // null.
        mOriginBitmap = bitmap;
    }
    
    public FaceDetectedBitmapDrawable(Resources res, Bitmap bitmap,
            FaceDetectedBitmapDrawable fdBitmapDrawble, boolean resetfilter,
            boolean replace) {
        super(res, bitmap);
        // resetfilter takes precedence over the source's filter. With neither, the field keeps its
        // DEFAULT initializer.
        if (resetfilter) {
            mRecentFilterType = PopMenuFilter.FILTERTYPE.DEFAULT;
        } else if (null != fdBitmapDrawble) {
            mRecentFilterType = fdBitmapDrawble.mRecentFilterType;
        }
        // When replace is false, fdBitmapDrawble must be non-null, because its origin bitmap is
        // read directly.
        if(replace){
            mOriginBitmap = bitmap;
        }else{
            mOriginBitmap = fdBitmapDrawble.getOriginBitmap();
        }
        if(fdBitmapDrawble != null && fdBitmapDrawble.getImageId() != null){
            mImageId = fdBitmapDrawble.getImageId();
        }
        if (null != bitmap && null != fdBitmapDrawble
                && fdBitmapDrawble.mFaceDetected) {
            // Need to restore face detection info.
            Bitmap fdBitmapOfDrawble = fdBitmapDrawble.getBitmap();
            if (null != fdBitmapOfDrawble) {
                int height = bitmap.getHeight();
                int originHeight = fdBitmapOfDrawble.getHeight();
                // Uses the height ratio between the new bitmap and the source bitmap for both
                // axes. For example, a midpoint of (200, 300) on an 800-high source becomes (100,
                // 150) on a 400-high bitmap.
                float ratio = ((float)height) / originHeight;
                mFaceMidX = fdBitmapDrawble.mFaceMidX * ratio;
                mFaceMidY = fdBitmapDrawble.mFaceMidY * ratio;
                mFaceCount = fdBitmapDrawble.mFaceCount;
                if (fdBitmapDrawble.mFaceRect_Debug != null) {
                    mFaceRect_Debug = new ArrayList<float[]>();
                    for (float[] rect : fdBitmapDrawble.mFaceRect_Debug) {
                        // Each rectangle is cloned before scaling, so the source drawable keeps
                        // its own values.
                        float[] scaled = rect.clone();
                        for (int i = 0 ; i < scaled.length ; i++) {
                            scaled[i] *= ratio;
                        }
                        mFaceRect_Debug.add(scaled);
                    }
                }
                mFaceDetected = true;
                // Returning here skips a fresh detection when results were carried over. Otherwise
                // execution falls through to detect if the switch is on.
                return;
            }
        }
        if (sFaceDetect) {
            doFaceDetection();
        }
    }
    
    public void doFaceDetection() {
        // The flag is set whatever the call found, so a later derived drawable copies these
        // results even when no face was found.
        FaceDetection.doFaceDetection(this);   
        if (!mFaceDetected) {
            mFaceDetected = true;
        }
    }
    
    public boolean isBitmapRecycled() {
    	Bitmap bitmap = this.getBitmap();
        // A drawable with no bitmap counts as recycled.
        return bitmap != null ? bitmap.isRecycled() : true;
    }
    
    public void recycle() {
    	Bitmap bitmap = this.getBitmap();
        // Null and already recycled bitmaps are skipped. If the displayed and origin bitmaps are
        // the same object, the second check sees it as recycled.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (mOriginBitmap != null && !mOriginBitmap.isRecycled()) {
            mOriginBitmap.recycle();
        }
    }
    
    public void setRecentFilteType(PopMenuFilter.FILTERTYPE filterType){
        mRecentFilterType = filterType;
    }
    public PopMenuFilter.FILTERTYPE getRecentFilteType(){
        return mRecentFilterType;
    }
    
    public Bitmap getOriginBitmap(){
        return mOriginBitmap;
    }
    public void setImageId(Object imageId){
        mImageId = imageId;
    }
    public Object getImageId(){
        return mImageId;
    }
}
