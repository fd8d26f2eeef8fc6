/*
 * Delivers download outcomes from any thread to a listener on the main thread. Each callback
 * method packs the result Bundle into a Message whose obj is the listener and whose what code is 0
 * for success, 1 for failure or 2 for progress. It then posts the message to one handler shared by
 * every instance, which calls the matching listener method on the main looper. When the context
 * given at construction is null, no handler exists and every callback is dropped.
 */
package com.teltario.lib.cv.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teltario.lib.cv.Constants;

public class DownloadCallback {
    
    private static final String TAG = DownloadCallback.class.getSimpleName();
    
    private DownloadListener mListener;
    
    
    public interface DownloadListener {
        
        public void onSuccess(Bundle result);
        
        public void onFail(Bundle result);
        
    }
    
    public interface DownloadProgressListener extends DownloadListener {
        public void onProgress(int percent);
    }
    
    private final Handler mHandler;
    
    public DownloadCallback(Context context, DownloadListener listener) {
        mListener = listener;
        mHandler = DownloadHandler.get(context);
    }
    
    public void callbackFail(Bundle result) {
        Message msg = new Message();
        msg.setData(result);
        msg.obj = mListener;
        msg.what = 1;
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }
    
    public void callbackSUCCESS(Bundle result) {
        // This default path adds no "download_log_type" entry, because the flag is false and the
        // FROM_CACHE type is ignored.
        callbackSUCCESS(result, false, Constants.DOWNLOAD_TYPE.FROM_CACHE);
    }
    
    public void callbackSUCCESS(Bundle result, boolean enableDownloadCallback, int downloadType) {
        Message msg = new Message();
        if (enableDownloadCallback) {
            // Writes into the caller's own Bundle, so the listener receives the download type
            // alongside the result.
            result.putInt("download_log_type", downloadType);
        }
        msg.setData(result);
        msg.obj = mListener;
        msg.what = 0;
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Callers put the percentage under "KEY_PROGRESS", and the listener must implement
     * DownloadProgressListener because the handler casts it to that type.
     */
    public void callbackProgress(Bundle result) {
        Message msg = new Message();
        msg.setData(result);
        msg.obj = mListener;
        msg.what = 2;
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }
    
    static class DownloadHandler extends Handler {

        static volatile DownloadHandler mDownloadHandler;
        
        private DownloadHandler(Looper mainLooper) {
            super(mainLooper);
        }
        
        /**
         * The handler is created once, from the main looper of the first non-null context, and
         * reused afterwards; synchronized so that concurrent first calls build only one.
         */
        public static synchronized DownloadHandler get(Context context) {
            if (context == null) {
                return null;
            }
            if (mDownloadHandler == null) {
                mDownloadHandler = new DownloadHandler(context.getMainLooper());
            }
            return mDownloadHandler;
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                Bundle bundle = msg.getData();
                
                // 0 = success, 1 = fail, 2 = progress
                switch (msg.what) {
                case 0:
                    ((DownloadListener)msg.obj).onSuccess(bundle);
                    break;
                    
                case 1:
                    ((DownloadListener)msg.obj).onFail(bundle);
                    break;
                    
                case 2:
                    ((DownloadProgressListener)msg.obj).onProgress(bundle.getInt("KEY_PROGRESS"));
                    break;
                    
                default:
                    break;
                }
                
                if (msg.what == 2) {
                }
                
                super.handleMessage(msg);
            }
        }
    }

}
