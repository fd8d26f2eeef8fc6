/*
 * Encodes a list of image files into an animated GIF through a native library on a background
 * thread. doEncode stores its arguments in fields, reports either the frame count or a missing
 * first file to the GifOnDoneCallback, and starts a worker whose run calls encode and maps its
 * return code to onDone, onCancel, onException or onFileDamaged. encode sizes the output from the
 * first image and the rotation, calls init, passes each file to addFrame and calls close on every
 * exit after init succeeds. setCancel stops the frame loop from another thread, and the loop waits
 * on the shared mMutex1 while isInterrupt is set.
 */
package com.teltario.camerafx.gif;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class ArcGifEncoder {

    public  String     TAG                  = ArcGifEncoder.class.getSimpleName();

    private static int           mNotificationId           = 0;
    private NotificationManager  mNotificationManager;
    private ProgressDialog       mProgressDialog           = null;
    public Context mContext;
    /**
     * Static, so a doEncode call on any instance replaces the list that every instance's worker
     * reads.
     */
    private static ArrayList<String> mImages = new ArrayList<String>();
    private GifOnDoneCallback mCallback;
    /**
     * Volatile because setCancel writes it on the caller's thread while the worker thread reads it
     * before each frame and after the loop.
     */
    private volatile boolean        mCanceled             = false;
    private boolean                 isEncoding            = false;
    private boolean                 isInterrupt           = false;
    private int                     mQuality;
    private int                     mDelay;
    private String                  mSaveName;
    private long                    dateTaken;
    private int                     mRotation;
    private int                     width;
    private int                     height;
    private int                     length;

    private Thread                  mThread               = null;

    private Bitmap bitmap;
    
    /**
     * Static lock shared by all instances; the frame loop waits on it while isInterrupt is true.
     */
    public static Object mMutex1 = new Object();

    private static boolean LOAD_LIB_SUCCESS = false;
    
    static {
        // If loading fails, LOAD_LIB_SUCCESS stays false and any later call to the native methods
        // throws UnsatisfiedLinkError.
        try {
            System.out.println("loadLibrary gifencoder!");
            System.loadLibrary("gifencoder");
            LOAD_LIB_SUCCESS = true;
        } catch (UnsatisfiedLinkError ule) {
            ule.printStackTrace();
            System.err.println("WARNING: Could not load library gifencoder!");
        }
    }

    /**
     * encode treats a return of 0 as success and returns -1 for anything else.
     */
    public native int init(String fileName, int width, int height,
            int nSizeH, int m_nQuality, int delay);

    /**
     * encode treats a return of 0x1007 as a failed frame and stops with -2.
     */
    public native int addFrame(String fileName, int rotation);

    public native void close();

    /**
     * Returns the elapsed milliseconds on success, -1 for a null or empty list, failed init or
     * cancellation, -2 for a missing frame file or failed frame, and -3 when the first image
     * yields no usable size.
     */
    public long encode(Context context, ArrayList<String> images, int quality,
            int delay, String gifName, int rotation) {
        long returnValue;
        if (images != null && images.size() > 0) {
            long begin = System.currentTimeMillis();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decodes the whole first image; opts.outWidth and opts.outHeight then hold its pixel
            // size.
            bitmap = BitmapFactory.decodeFile(images.get(0), opts);
            // 90 and 270 swap the axes; any other rotation value keeps width and height from an
            // earlier call, which are 0 on a fresh instance and so lead to -3.
            switch (rotation) {
                case 0:
                case 180:
                    width = opts.outWidth;
                    height = opts.outHeight;
                    break;
                case 90:
                case 270:
                    width = opts.outHeight;
                    height = opts.outWidth;
                    break;
            }
            if (width <= 0 || height <= 0) {
                return -3;
            }
            length = images.size();
            float ratio = (float)width / (float)height;
            // Landscape example: 4000x2000 exceeds 1280x720, so inSampleSize = 2000/720 = 2, ratio
            // 2.0, and the output becomes 1280x640.
            if(width >= height){
                if (width > 1280 && height > 720) {
                    opts.inJustDecodeBounds = false;
                    opts.inPreferQualityOverSpeed = false;
                    opts.inSampleSize = height/720;
                    if(ratio >= 1){
                        width = 1280;
                        height = (int) (width/ratio);
                    }else{
                        width = 1280;
                        height = 720;
                    }
                }
            } else {
                // Portrait example: 2000x4000 exceeds 720x1280, so inSampleSize = 4000/1280 = 3,
                // ratio 0.5, and the output becomes 720x1440.
                if(width > 720 && height > 1280) {
                    opts.inJustDecodeBounds = false;
                    opts.inPreferQualityOverSpeed = false;
                    opts.inSampleSize = height/1280;
                    if(ratio >= 0){
                        width = 720;
                        height = (int) (width/ratio);
                    }else{
                        width = 720;
                        height = 1280;
                    }
                }
            }
            int retVal;
            final int init_gif_success = 0;
            int nSizeH = 256;
            int m_nQuality = 10;
            // The palette-size and quality arguments are fixed here rather than taken from the
            // quality parameter.
            retVal = init(gifName, width, height, nSizeH, m_nQuality, delay);
            if (retVal == init_gif_success) {
                for (int i = 0; i < length; i++) {
                    isEncoding = true;
                    // Blocks between frames while isInterrupt is true; an InterruptedException
                    // re-sets the thread's interrupt flag and the loop checks isInterrupt again.
                    synchronized (mMutex1) {
                        while(isInterrupt){
                            try {
                                mMutex1.wait();
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                    try {
                        long dd = System.currentTimeMillis();
                        // Cancellation is checked once per frame, so a frame already in addFrame
                        // finishes before the loop stops.
                        if (mCanceled) {
                            close();
                            return -1;
                        }
                        boolean interruptedStatus = Thread.interrupted();
                        File libaryFile = new File(images.get(i));
                        if (!libaryFile.exists()) {
                            close();
                            return -2;
                        }
                        // Each file is read fresh from disk; it is checked for existence first so
                        // a deleted file ends the job with -2.
                        int err = addFrame(images.get(i), rotation);
                        if (err == 0x1007) {
                            close();
                            return -2;
                        }

                        // Progress is reported as a step of one per frame, matching the total sent
                        // to onGIFEncoding.
                        mCallback.onGIFEncodingProgress(1);

                    } catch (Exception e) {
                        // Any other exception for this frame is logged and the loop continues with
                        // the next file.
                        Log.e("GifEncoder", "encoder error file=" + images.get(i),
                                e);
                    }
                }
                if (new File(gifName).exists()) {
                }
                close();
                isEncoding = false;
                returnValue = System.currentTimeMillis() - begin;
                // A cancel arriving after the last frame still turns the result into -1.
                return mCanceled ? -1 : returnValue;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns -2 without starting a thread when the first file is missing, and otherwise returns
     * 100 once the worker is started; the result of the encoding itself arrives through the
     * callback.
     */
    public long doEncode(Context context, ArrayList<String> images, int quality,
            int delay, String gifName, int rotation, long date,
            GifOnDoneCallback onGIFEncodingListener) {
        mContext = context;
        mImages = images;
        mQuality = quality;
        mDelay = delay;
        mSaveName = gifName;
        mRotation = rotation;
        mCallback = onGIFEncodingListener;

        dateTaken = date;

        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        
        // A null or empty list skips this check, yet the worker still starts and encode's -1 leads
        // to onCancel.
        if (mImages != null && mImages.size() > 0) {
            File tempFile = new File(mImages.get(0));
            if (tempFile.exists()){
                mCallback.onGIFEncoding(mImages.size());
            } else {
                mCallback.onException();
                return -2;
            }   
        }
        mThread = new Thread(new myThread());
        if (!mThread.isAlive()) {
            mThread.start();
        }
        return 100;
    }

    /**
     * A cancel flag or a -1 result both report onCancel, so cancellation takes precedence over the
     * -2 and -3 codes.
     */
    class myThread implements Runnable {
        public void run() {
            long retVal = encode(mContext, mImages, mQuality, mDelay,
                    mSaveName, mRotation);
            if (retVal != -1 && !mCanceled) {
                if (retVal == -2) {
                    mCallback.onException();
                } else if (retVal == -3) {
                    mCallback.onFileDamaged();
                } else {
                    mCallback.onDone();
                }
            } else {
                mCallback.onCancel();
            }
        }
    };
    
    /**
     * Only raises or clears the flag; the running worker notices it at its next frame.
     */
    public void setCancel(boolean cancle) {
        mCanceled = cancle;
    }
}
