package com.teltario.camerafx;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.object.FxSelectedPoint;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxOpenCVUtility;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;
import java.util.ArrayList;
import java.util.Map;

public class FxEditorActivity extends Activity
    implements View.OnClickListener {

    private static final String TAG = "FxEditorActivity";

    /**
     * Message codes handled by mImageCallback. For the effect messages, obj is the elapsed time in
     * milliseconds, or -1 or null as noted where each is sent.
     */
    private static final int MESSAGE_SUNLIGHT_FINISH = 9;
    private static final int MESSAGE_STEAM_1_FINISH = 10;
    private static final int MESSAGE_STEAM_2_FINISH = 11;
    private static final int MESSAGE_PIXELIZATION_FINISH = 12;
    private static final int MESSAGE_CARTOON_FINISH = 13;
    private static final int MESSAGE_LENS_FLARE_FINISH = 14;
    private static final int MESSAGE_EFFECT_PROCESSING_FAIL = 501;

    private FxImageView mDisplayView;
    private Bitmap mResizedOriginBitmap = null;
    private FxImageEffect mCurrentDisplayEffect;

    private StringBuilder mLogBuilder;

    private Button mDrawEdge;

    private Bitmap mBackgroundImage;
    private Bitmap mSecondLevel;
    private Bitmap mMaskLevel;

    private Bitmap mSteamBitmap;
    private int mSelectedSteamId;
    private Bitmap mPixelizationBitmap;

    private Thread mColorLabThread;
    private Handler mImageCallback;

    private ArrayList<AsyncTask> mTaskPool = new ArrayList<AsyncTask>();
    private Object       mObject = new Object();
    private AsusFxEngine.CartoonHelper mCartoon;
    private static final int CURRENT_KEY_EFFECT = 1;
    private int mState;
    private static final int STATE_PROCESSING = 2;

    private void applyColorAccent(final int msg, final Map<Integer, FxSelectedPoint> points) {
        // Only one colour-accent pass runs at a time. A second call returns without opening the
        // progress bar or sending a message.
        if (mColorLabThread != null) {
            if (mColorLabThread.isAlive()) {
                Log.w(TAG, "applyColorAccent mColorLabThread alive: " + mColorLabThread.isAlive());
                return;
            }
        }
        if (FxConstants.DEBUG)
            Log.d(TAG, "applyColorAccent points");

        openProgressBar(getResources().
                    getString(R.string.asus_camerafx_processing), false);
        mColorLabThread = new Thread() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                Matrix out = new Matrix();
                // Each step reloads mBackgroundImage if it has become null or recycled, so the
                // conversion and grayscale calls never get a dead bitmap.
                checkBackgoundImage();
                float[] values = new float[9];
                out.getValues(values);
                checkBackgoundImage();
                mMaskLevel = FxOpenCVUtility.cvtRGB2LAB(mBackgroundImage,
                            points,
                            1.0F,
                            1.0F,
                            mLogBuilder);
                checkBackgoundImage();
                mSecondLevel = FxUtility.toGrayscale(mBackgroundImage);
                // When this setting is on, the mask and grayscale levels are still built, but
                // mBackgroundImage keeps its colours.
                if(!FxConstants.UI_SETTINGS[1]) {
                    mBackgroundImage = FxUtility.combindBitmap(mBackgroundImage,
                                                               mSecondLevel,
                                                               mMaskLevel,
                                                               0);
                }

                Message.obtain(mImageCallback, msg,
                        Long.valueOf(System.currentTimeMillis() - time)).sendToTarget();
            }
        };
        mColorLabThread.start();
    }

    private void applySunlight() {
        mDisplayView.setEditMode(1);
        final RectF inner = new RectF(mDisplayView.getInnerSelectionArea());
        Matrix InverseMatrix = mDisplayView.getDisplayMatrixInverse();

        // Without an inverse matrix the selection rectangle is used as it stands in view
        // coordinates.
        if (InverseMatrix != null) {
            InverseMatrix.mapRect(inner);
        }

        mCurrentDisplayEffect.mInnerRect = inner;
        if (FxConstants.DEBUG)
            Log.d(TAG, "applySunlight inner: " + inner.toString());
        openProgressBar(getResources().
                    getString(R.string.asus_camerafx_processing), false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                if (inner != null) {
                    Rect rectIn = new Rect((int)inner.left, (int)inner.top,
                            (int)inner.right, (int)inner.bottom);
                    try {
                        // The radius is half the selection width. For left 100 and right 300 this
                        // gives radius 100 centred at x 200. The float-to-int casts truncate the
                        // edges.
                        mBackgroundImage = AsusFxEngine.sunLightEffect(mResizedOriginBitmap,
                                (int)(rectIn.width() / 2),rectIn.centerX(), rectIn.centerY());
                    }
                    catch(Exception ex) {
                        Log.e(TAG, "Exception: " + ex);
                        // -1 marks failure, so the finish message carries null instead of an
                        // elapsed time.
                        time = -1;
                    }
                }

                if (time == -1)
                    Message.obtain(mImageCallback, MESSAGE_SUNLIGHT_FINISH, null).sendToTarget();
                else
                    Message.obtain(mImageCallback, MESSAGE_SUNLIGHT_FINISH,
                            Long.valueOf(System.currentTimeMillis() - time)).sendToTarget();
            }
        };
        thread.start();
    }

    private void applySteam(final int steamcase) {
        mDisplayView.setEditMode(1);

        if (FxConstants.DEBUG)
            Log.d(TAG, "applySteam");

        // Case 1 always rebuilds: the cached steam bitmap is dropped first, so the reuse branch
        // below cannot fire.
        if (steamcase == 1) {
            if (mSteamBitmap != null) {
                mSteamBitmap.recycle();
                mSteamBitmap = null;
            }
        } else {
            // Reuse the steam bitmap that is already built
            if (mSteamBitmap != null &&
                    !mSteamBitmap.isRecycled()) {
                // A cached bitmap is reported at once with -1 instead of an elapsed time, and no
                // progress bar is opened.
                Message.obtain(mImageCallback, MESSAGE_STEAM_1_FINISH,
                        new Long(-1)).sendToTarget();

                return;
            }
        }
        openProgressBar(getResources().
                    getString(R.string.asus_camerafx_processing), false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // Only case 0 clears the mask. Other values besides 1 reuse the cache like case 0
                // but keep mMaskLevel.
                if (steamcase == 0)
                    mMaskLevel = null;
                // The steam overlay is scaled to the background size so both layers line up when
                // combined.
                Bitmap rainWindow = FxUtility.resizeImage(
                                           BitmapFactory.decodeResource(getResources(),
                                           FxUtility.getSteamImageID(mSelectedSteamId)),
                                           mBackgroundImage.getWidth(),
                                           mBackgroundImage.getHeight());

                 mSteamBitmap = FxUtility.combindBitmap(
                                           FxOpenCVUtility.blurImage(mBackgroundImage, 23),
                                           rainWindow, null, 0);
                if (rainWindow != null) {
                    rainWindow.recycle();
                    rainWindow = null;
                }

                int msg = MESSAGE_STEAM_1_FINISH;
                if (steamcase == 1)
                    msg = MESSAGE_STEAM_2_FINISH;
                Message.obtain(mImageCallback, msg,
                        Long.valueOf(System.currentTimeMillis() - time)).sendToTarget();
            }
        };
        thread.start();
    }

    private void applyPixelization() {
        mDisplayView.setEditMode(1);
        if (FxConstants.DEBUG)
            Log.d(TAG, "applyPixelization");
        if (mPixelizationBitmap != null &&
                !mPixelizationBitmap.isRecycled()) {
            Message.obtain(mImageCallback, MESSAGE_PIXELIZATION_FINISH,
                    new Long(-1)).sendToTarget();
        } else {
            openProgressBar(getResources().
                        getString(R.string.asus_camerafx_processing), false);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis();
                    mMaskLevel = null;
                    // Pixelize at half size, then scale back up
                    Bitmap tmp = FxUtility.resizeImage(mBackgroundImage,
                               mBackgroundImage.getWidth() / 2,
                               mBackgroundImage.getHeight() / 2);
                    tmp = FxOpenCVUtility.doPixelizationBitmap(tmp);
                    mPixelizationBitmap = FxUtility.resizeImage(tmp,
                                    mBackgroundImage.getWidth(),
                                    mBackgroundImage.getHeight());
                    Message.obtain(mImageCallback, MESSAGE_PIXELIZATION_FINISH,
                            Long.valueOf(System.currentTimeMillis() - time)).sendToTarget();

                    // The pixelized half-size bitmap is recycled only after the full-size copy
                    // exists and the message is sent.
                    if (tmp != null) {
                        tmp.recycle();
                        tmp = null;
                    }
                }
            };
            thread.start();
        }
    }

    private void applyCartoon() {
        mDisplayView.setEditMode(1);
        if (FxConstants.DEBUG)
            Log.d(TAG, "applyCartoon: " + mDrawEdge.isSelected());
        mCurrentDisplayEffect.mDrawEdge = mDrawEdge.isSelected();
        openProgressBar(getResources().
                    getString(R.string.asus_camerafx_processing), false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // The helper is built once from mResizedOriginBitmap and reused. Later calls only
                // choose edges and output size.
                if (mCartoon == null) {
                    mCartoon = AsusFxEngine.createCartoonHelper(mResizedOriginBitmap, 1);
                }
                mBackgroundImage = mCartoon.createBitmap(mDrawEdge.isSelected(),
                                    mBackgroundImage.getWidth(),
                                    mBackgroundImage.getHeight());
                Message.obtain(mImageCallback, MESSAGE_CARTOON_FINISH,
                        Long.valueOf(System.currentTimeMillis() - time)).sendToTarget();
            }
        };
        thread.start();
    }

    private void applyLensFlare(final int id) {
        mState = STATE_PROCESSING;
        if (FxConstants.DEBUG)
            Log.d(TAG, "applyLensFlare()");
        openProgressBar(getResources().
                    getString(R.string.asus_camerafx_processing), false);
        Thread thread = new Thread() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // Changing the flare bitmap touches the view, so it is posted to the UI thread
                // instead of run on this worker.
                mDisplayView.post(new Runnable() {
                    @Override
                    public void run() {
                        mDisplayView.changeFlareBitmap(id);
                    }
                });
                if (time == -1)
                    Message.obtain(mImageCallback, MESSAGE_LENS_FLARE_FINISH, null).sendToTarget();
                else
                    Message.obtain(mImageCallback, MESSAGE_LENS_FLARE_FINISH,
                            Long.valueOf(System.currentTimeMillis() - time)).sendToTarget();
            }
        };
        thread.start();
    }

    // Reloads the background image from the original when it is missing or recycled
    private void checkBackgoundImage() {
        if (mBackgroundImage == null || 
                mBackgroundImage.isRecycled()) {
            // If the original is also gone, it is reloaded from the image URI at preview size.
            if (mResizedOriginBitmap == null || 
                    mResizedOriginBitmap.isRecycled()) {
                mResizedOriginBitmap = FxImageLoader.loadPreviewOriginalImage(getApplicationContext(),
                    getImageUri(), CURRENT_KEY_EFFECT,
                    (int)FxConstants.IMAGE_PREVIEW_SIZE,
                    (int)FxConstants.IMAGE_PREVIEW_SIZE);
            }
            // The background is always a copy, so effects that replace or recycle it leave
            // mResizedOriginBitmap intact.
            mBackgroundImage = FxUtility.copyBitmap(mResizedOriginBitmap);
        }
    }

    /**
     * Loads or copies the input in the background and applies the geometric effects, then reports
     * through mImageCallback and removes itself from mTaskPool.
     */
    private class AsyncFxImageEffectProcessor extends AsyncTask<Object, Void, Bitmap> {
        private Context mContext;
        private Throwable mError;
        private int mCallBackMsg;
        private FxImageEffect mEffect;

        public AsyncFxImageEffectProcessor(Context cxt, FxImageEffect effect) {
            // The effect's own id doubles as the callback message code.
            this(cxt, effect.mEffect, effect);
        }

        public AsyncFxImageEffectProcessor(Context cxt, int msg, FxImageEffect effect) {
            mContext = cxt;
            mCallBackMsg = msg;
            mEffect = effect;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // A null input returns without setting mError, so onPostExecute sends mCallBackMsg
            // with a null result instead of the failure message.
            if (params[0] == null) return null;
            long time =  System.currentTimeMillis();
            mError = null;
            Bitmap result = null, mInput = null;
            try {
                if (params[0] instanceof Uri) {
                    mInput = getResizedImage((Uri)params[0]);
                } else if(params[0] instanceof Bitmap) {
                    // Bitmap.createBitmap(Bitmap) is used here so that the finally block below
                    // recycles this result rather than params[0] directly.
                    mInput = Bitmap.createBitmap((Bitmap)params[0]);
                } else {
                    mError = new Exception("input:unacceptableformat");
                    return null;
                }
            } catch(Exception ex) {
                mError = new Exception("input:brokenimage");
                Log.e("AsyncFxImageEffectProcessor", "load origin image Exception: " + ex);
            }
            if (mInput != null && mError == null) {

                try {
                    if (mEffect.mEffect == FxEffectConst.EFFECT_POLAR_PANORAMA ||
                        mEffect.mEffect == FxEffectConst.EFFECT_WORMHOLE) {
                        Rect region = new Rect(FxUtility.calculateZoomSize(mInput,
                                                                   mEffect.mZoomSize));
                        result = AsusFxEngine.polarPanorama(mInput, region,
                                                       mEffect.mFilp,
                                                       mEffect.mRotationDegree);
                        // Seeds mResizedOriginBitmap only when nothing has loaded it yet. It is
                        // copied because mInput is recycled in the finally block.
                        if(mResizedOriginBitmap == null)
                           mResizedOriginBitmap = FxUtility.copyBitmap(mInput);
                    } else if (mEffect.mEffect == FxEffectConst.EFFECT_NONE ||
                                mEffect.mEffect == FxEffectConst.EFFECT_DROSTE ||
                                mEffect.mEffect == FxEffectConst.EFFECT_COLOR_ACCENT) {
                        result = FxUtility.copyBitmap(mInput);
                    }
                } catch(OutOfMemoryError ex) {
                    mError = ex;
                    Log.e("AsyncFxImageEffectProcessor", "OOM: " + ex);
                } catch(Exception ex) {
                    mError = ex;
                    Log.e("AsyncFxImageEffectProcessor", "Exception: " + ex);
                } finally {
                    // mInput is recycled on every path, so anything kept past this point must be a
                    // copy, which is why the results and mResizedOriginBitmap go through
                    // copyBitmap.
                    if (mInput != null) {
                        mInput.recycle();
                    }
                }
                if (FxConstants.DEBUG)
                    Log.e("AsyncFxImageEffectProcessor", "time: " + (System.currentTimeMillis() - time));
            } else {
                if(mError == null)
                    mError = new Exception("input:null");
            }
            return result;
        }

        private Bitmap getResizedImage(Uri uri) {
            Bitmap bmp = FxImageLoader.loadPreviewOriginalImage(mContext,
                    uri, CURRENT_KEY_EFFECT, (int)FxConstants.IMAGE_PREVIEW_SIZE,
                    (int)FxConstants.IMAGE_PREVIEW_SIZE);

            if (bmp != null) {
                    Log.d("AsyncFxImageEffectProcessor", "getResizedImage: "
                        + uri.toString() + ", " 
                        + bmp.getWidth() + " x " 
                        + bmp.getHeight());
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // This runs on the UI thread. A failure sends the Throwable with
            // MESSAGE_EFFECT_PROCESSING_FAIL instead of the bitmap.
            if(mError != null) {
                Message.obtain(mImageCallback, MESSAGE_EFFECT_PROCESSING_FAIL, mError).sendToTarget();
            } else {
                Message.obtain(mImageCallback, mCallBackMsg, result).sendToTarget();
            }
            // The task pool is only changed under mObject.
            synchronized(mObject) {
                mTaskPool.remove(this);
            }
        }
    }

}
