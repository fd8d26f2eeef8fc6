/*
 * Static wrapper that owns one ArcSoft instance and runs native face detection under a single
 * lock. ArcSoftInit must run first: it links the library and starts detection and recognition.
 * Only after that does getFaceInfo return anything other than null. close shuts both down, and
 * getFaceInfo returns null again until ArcSoftInit is called once more.
 */
package com.teltario.collage.arcsoft;

import android.graphics.Bitmap;
import android.util.Log;

public class ArcSoftFace {
    private static ArcSoft mArcSoft = null;
    private static final String TAG = "ArcSoft";
    private static Object mObject = new Object();
    private static boolean LINK_LIB_SUCCESS = false;
    private static boolean INITIALIZED_FACELIB = false;
    
    /**
     * Replaces any earlier instance. The two init calls run only when both the library load and
     * linkLib succeed, and this is the only place INITIALIZED_FACELIB becomes true.
     */
    public static void ArcSoftInit() {
        mArcSoft = new ArcSoft();
        if( mArcSoft.IsLoad())
        {
            LINK_LIB_SUCCESS = mArcSoft.linkLib();
            if( LINK_LIB_SUCCESS ){
                mArcSoft.initArcsoftFaceDetection();
                mArcSoft.initArcsoftFaceRecognition();
                INITIALIZED_FACELIB = true;
            }
        }
        Log.e(TAG, "LOAD_LIB_SUCCESS:" + mArcSoft.IsLoad()
                + ", LINK_LIB_SUCCESS:" + LINK_LIB_SUCCESS);
    }
    public static void close()
    {
        synchronized (mObject) {
            if( INITIALIZED_FACELIB ){
                mArcSoft.uninitArcsoftFaceDetection();
                mArcSoft.uninitArcsoftFaceRecognition();
                INITIALIZED_FACELIB = false;
            }
        }
    }
    public static int[] getFaceInfo(Bitmap bitmap) {
        // The unlocked check avoids taking the lock when nothing is initialized. The check is
        // repeated inside the lock because close may run in between.
        if( !INITIALIZED_FACELIB ) return null;
        synchronized (mObject) {
            if( !INITIALIZED_FACELIB ) return null;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Pixels are copied with a stride of w, so a 640x480 bitmap gives 307200 ints.
            int[] src_pix = new int[w * h];
            bitmap.getPixels(src_pix, 0, w, 0, 0, w, h);
            int[] faceInfo = null;
            try {
                faceInfo = mArcSoft.getFaceInfo(src_pix, w, h);
            } catch (Exception e) {
                // Any exception from the native call is logged and the method returns null.
                Log.d(TAG, e.toString());
            }
            return faceInfo;
        }
    }
    public static boolean IsLoad()
    {
        // Reports only load and link status, so it stays true after close.
        return mArcSoft != null && mArcSoft.IsLoad() && LINK_LIB_SUCCESS;
    }
}
