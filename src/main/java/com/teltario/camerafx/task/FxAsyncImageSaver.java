/*
 * Writes an edited image to storage on a background thread as a JPEG or, for animated effects, a
 * GIF, and reports the outcome as messages to a handler. doInBackground checks the input and picks
 * the folder. It then gets a rendered bitmap from the view's controller, from processOutput or
 * from the view's final bitmap. It crops, compresses and scans that bitmap, and the scan listener
 * posts the success message. processOutput may leave a source-space crop in mSourceCrop, which
 * then replaces the effect's crop. In the callback form, a main-looper handler turns the message
 * codes into SaveCallback calls and reads mSavedPath, which is set before writing or encoding
 * starts.
 */
package com.teltario.camerafx.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.FxEffectConst;
import com.teltario.camerafx.callback.SaveCallback;
import com.teltario.camerafx.engine.AsusFxEngine;
import com.teltario.camerafx.gif.ArcGifEncoder;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.viewcontroller.AnimationController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class FxAsyncImageSaver extends AsyncTask<Object, Void, Void> {
    private final String TAG = "AsyncImageSaver";

    private FxImageView mDisplayView;
    private Context mContext;
    private String mSaveLocation;
    private Uri mOriginImageUri;
    private FxImageEffect mEffect;
    private String mExt;
    private Handler mImageCallback;
    private int mDisplayWidth;
    private int mDisplayHeight;
    private boolean mIsGif;
    private String mSavedPath;
    /**
     * Set by saveGif and cleared by the encoder callbacks on another thread, so volatile lets
     * isGifEncoding see the latest value.
     */
    private volatile boolean mGifEncoding;
    private volatile ArcGifEncoder mGifEncoder;
    /**
     * Crop in source-bitmap space left by processOutput for Droste; when set it takes precedence
     * over the effect's crop rectangle.
     */
    private RectF mSourceCrop;

    public FxAsyncImageSaver(Context context, String ext, FxImageEffect effect, SaveCallback callback, FxImageView displayView, String saveLocation) {
        this(context, ext, effect, callback, displayView, saveLocation, false);
    }

    /**
     * The editors' form: the effect's controller renders the result (with isGif, the animated
     * controller writes the frames and they are encoded into a GIF), and callback hears the end.
     */
    public FxAsyncImageSaver(Context context, String ext, FxImageEffect effect, final SaveCallback callback, FxImageView displayView, String saveLocation, boolean isGif) {
        // Passes a null handler and uri and takes the display size from the view's image bounds,
        // so displayView must not be null; the handler is built afterwards because it needs the
        // callback.
        this(context, ext, effect, null, displayView, (int) displayView.getImageBounds().width(),
                (int) displayView.getImageBounds().height(), null, saveLocation);
        mIsGif = isGif;
        mImageCallback = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (callback == null) {
                    return;
                }
                // A done message without a uri is how failures are reported, so it falls through
                // to onSaveFail with code 0.
                if (msg.what == FxConstants.MSG_SAVEDONE && msg.obj != null) {
                    callback.onSaveSuccess((Uri) msg.obj, mSavedPath);
                } else if (msg.what == FxConstants.MSG_SAVECANCEL) {
                    callback.onSaveCancel();
                } else if (msg.what == FxConstants.MSG_SAVENOSPACE) {
                    // Code 1 marks an IOException while writing, which doInBackground sends as the
                    // no-space message.
                    callback.onSaveFail(1, "IOException");
                } else {
                    callback.onSaveFail(0, "save failed");
                }
            }
        };
    }

    public boolean isGifEncoding() {
        return mGifEncoding;
    }

    /**
     * Only reaches an encoder once saveGif has created one; earlier calls have no effect.
     */
    public void setIsEncoderCanceled(boolean canceled) {
        if (mGifEncoder != null) {
            mGifEncoder.setCancel(canceled);
        }
    }

    /** The animated controller writes the frames, which are then encoded into the GIF file. */
    private void saveGif(File folder) {
        // The cast requires the view's controller to be an animation controller whenever isGif is
        // set.
        AnimationController controller = (AnimationController) mDisplayView.getController();
        // The animated controllers keep their frames in the GIF temp folder.
        File frames = FxConstants.getGifTempFolder(mContext);
        frames.mkdirs();
        if (!controller.saveAnimation(mEffect, frames)) {
            // A null uri makes the handler report failure.
            Message.obtain(mImageCallback, FxConstants.MSG_SAVEDONE, null).sendToTarget();
            return;
        }
        String[] names = frames.list();
        ArrayList<String> images = new ArrayList<String>();
        if (names != null) {
            // Orders frames by the number in their names, so f2 comes before f10, which plain
            // string order would reverse; all digits in a name are joined, so a1b2 counts as 12.
            Arrays.sort(names, new java.util.Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return frameNumber(a) - frameNumber(b);
                }
            });
            for (String name : names) {
                // Only regular files become frames; subfolders are skipped.
                if (new File(frames, name).isFile()) {
                    images.add(new File(frames, name).getPath());
                }
            }
        }
        File destination = new File(folder, System.currentTimeMillis() + "_" + mExt + ".gif");
        mSavedPath = destination.getPath();
        mGifEncoder = new ArcGifEncoder();
        mGifEncoding = true;
        // The encoder reports back through the callbacks below; the media-store scan on completion
        // is what posts success.
        long started = mGifEncoder.doEncode(mContext, images, 80, 100, mSavedPath, 0,
                System.currentTimeMillis(), new com.teltario.camerafx.gif.GifOnDoneCallback() {
                    @Override
                    public void onDone() {
                        mGifEncoding = false;
                        scanImageIntoMediaStore(mSavedPath);
                    }

                    @Override
                    public void onCancel() {
                        mGifEncoding = false;
                        Message.obtain(mImageCallback, FxConstants.MSG_SAVECANCEL, null).sendToTarget();
                    }

                    @Override
                    public void onFileDamaged() {
                        // A damaged output file is reported the same way as any other encoding
                        // error.
                        onException();
                    }

                    @Override
                    public void onException() {
                        mGifEncoding = false;
                        Message.obtain(mImageCallback, FxConstants.MSG_SAVEDONE, null).sendToTarget();
                    }

                    @Override
                    public void onGIFEncoding(int totalNumber) {
                    }

                    @Override
                    public void onGIFEncodingProgress(int progressNumber) {
                    }
                });
        // A negative return is taken to mean encoding did not start, so the flag is cleared here.
        if (started < 0) {
            mGifEncoding = false;
        }
    }

    private static int frameNumber(String name) {
        String digits = name.replaceAll("[^0-9]", "");
        // A name without digits sorts as frame 0.
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
    
    /**
     * The handler given here may be null; each send in doInBackground and in the scan listener
     * checks for that.
     */
    public FxAsyncImageSaver(Context context, String ext, FxImageEffect effect, Handler imageCallback, FxImageView displayView, int displayW, int displayH, Uri uri, String saveLocation) {
        this.mContext = context;
        this.mExt = ext;
        this.mEffect = effect;
        this.mImageCallback = imageCallback;
        this.mDisplayView = displayView;
        mDisplayWidth = displayW;
        mDisplayHeight = displayH;
        this.mOriginImageUri = uri;
        this.mSaveLocation = saveLocation;
    }
    
    @Override
    protected Void doInBackground(Object... params) {
        long time = System.currentTimeMillis();
        
        // Only a Uri or a Bitmap is accepted as the first argument; anything else is reported as a
        // failed save.
        if (!(params[0] instanceof Uri) &&
                !(params[0] instanceof Bitmap)) {
            Log.e(TAG, "params is not an acceptable format!!");
            if (mImageCallback != null)
                Message.obtain(mImageCallback, FxConstants.MSG_SAVEDONE, null).sendToTarget();
            return null;
        }
        // A Uri must point to an existing file.
        if ((params[0] instanceof Uri) && !FxUtility.isFileExisted(mContext, (Uri)params[0])) {
            Log.e(TAG, "saver: original image is not existed!!!!!");
            if (mImageCallback != null)
                Message.obtain(mImageCallback, FxConstants.MSG_SAVEDONE, null).sendToTarget();
            return null;
        }
        
        // processOutput loads the source through mOriginImageUri, so a Uri argument fills it when
        // the constructor did not.
        if (mOriginImageUri == null && params[0] instanceof Uri) {
            mOriginImageUri = (Uri) params[0];
        }
        FileOutputStream f_out = null;
        Bitmap origin = null;
        try {
            File folder = new File(FxConstants.FXPICTUREFOLDER, "PhotoEffects");
            // A non-empty save location replaces the default PhotoEffects folder.
            if (!TextUtils.isEmpty(mSaveLocation)) {
                folder = new File(mSaveLocation);
            }
            
            if (!folder.exists()) {
                folder.mkdirs();
            }
            if (mIsGif) {
                // The GIF path reports through the encoder callbacks, so nothing below runs for
                // it.
                saveGif(folder);
                return null;
            }
            // Named with the current time in milliseconds, then the extension text, then .jpg.
            final File destination = new File(folder, System.currentTimeMillis() + "_" + mExt + ".jpg");
            mSavedPath = destination.getPath();
            Log.d(TAG, "doInBackground: " + mEffect.toString());
            boolean needTranslatePreview = false;
            boolean controllerOutput = false;
            // A controller takes precedence over the effect id, and its output is not cropped
            // again below.
            if (mDisplayView != null && mDisplayView.getController() != null) {
                // The effect's controller renders the result and crops it itself.
                origin = mDisplayView.getController().save(mEffect);
                controllerOutput = true;
            } else if (mEffect.mEffect == FxEffectConst.EFFECT_POLAR_PANORAMA) {
                needTranslatePreview = true;
                // From a Uri the panorama is rendered without mapping, so its crop is mapped
                // afterwards through the display matrix; a Bitmap argument is used as it is.
                if (params[0] instanceof Uri) {
                    origin = processOutput(false);
                } else {
                    origin = (Bitmap) params[0];
                }
            } else if (mEffect.mEffect == FxEffectConst.EFFECT_DROSTE) {
                // true maps inner, outer and crop into source space inside processOutput and
                // keeps the crop, so no second mapping happens below.
                origin = processOutput(true);
            } else if (mEffect.mEffect == FxEffectConst.EFFECT_COLOR_ACCENT) {
                // Without a display view, color accent leaves origin null, which is reported as a
                // failure; the same holds for any effect id not handled here.
                if (mDisplayView != null) {
                    needTranslatePreview = true;
                    int threadhold = -1;
                    if (mEffect.mEffect == FxEffectConst.EFFECT_COLOR_ACCENT) {
                        threadhold = 0;
                    }
                    if (params[0] instanceof Uri) {
                        try{
                            // An exception here leaves origin null and so becomes a failure
                            // report.
                            origin = mDisplayView.getFinalBitmap((Uri)params[0], threadhold, mEffect.mImageResourceId);
                        } catch (Exception e) {
                            Log.e(TAG, "error: " + e);
                        }
                    } else {
                        origin = mDisplayView.getFinalBitmap(null, threadhold, mEffect.mImageResourceId);
                    }
                }
            }
                
            // A cancel during rendering is checked before cropping and writing.
            if (isCancelled()) {
                if (mImageCallback != null) {
                    Message.obtain(mImageCallback, FxConstants.MSG_SAVECANCEL, null).sendToTarget();
                }
                return null;
            }
            
            if (origin != null) {
                RectF cropspace = new RectF(mSourceCrop != null ? mSourceCrop : mEffect.mCropRect);
                // An empty crop, or controller output, keeps the whole bitmap.
                if (cropspace.width() <= 0 || cropspace.height() <= 0 || controllerOutput) {
                    cropspace = new RectF(0, 0, origin.getWidth(), origin.getHeight());
                }
                // Each oversized side is reset to the full bitmap: a 1000-pixel-wide bitmap with a
                // crop from 0 to 1200 gets 0 to 1000.
                if (cropspace.width() > origin.getWidth()) {
                    cropspace.left = 0;
                    cropspace.right = origin.getWidth();
                }
                if (cropspace.height() > origin.getHeight()) {
                    cropspace.top = 0;
                    cropspace.bottom = origin.getHeight();
                }
                
                if (needTranslatePreview) {
                    // The crop is in display space, and the inverse of the resize matrix takes it
                    // to bitmap space: if that matrix scaled by 0.25, a display crop from 100 to
                    // 500 would become 400 to 2000. A matrix that cannot be inverted leaves the
                    // bitmap uncropped.
                    Matrix needed = FxUtility.getResizeImageMatrix(origin.getWidth(), origin.getHeight(), mDisplayWidth, mDisplayHeight);
                    Matrix inversedMatrix = new Matrix();
                    inversedMatrix.reset();
                    if (needed.invert(inversedMatrix)) {
                        inversedMatrix.mapRect(cropspace);
                        origin = Bitmap.createBitmap(origin, (int)(cropspace.left), (int)(cropspace.top), (int)(cropspace.width()), (int)(cropspace.height()));
                    }
                } else {
                    origin = Bitmap.createBitmap(origin, (int)(cropspace.left), (int)(cropspace.top), (int)(cropspace.width()), (int)(cropspace.height()));
                }
                
                if (isCancelled()) {
                    if (mImageCallback != null) {
                        Message.obtain(mImageCallback, FxConstants.MSG_SAVECANCEL, null).sendToTarget();
                    }
                    return null;
                }
                
                f_out = new FileOutputStream(destination);
                // Quality 80; on success the scan listener posts the done message with the uri.
                if (origin.compress(Bitmap.CompressFormat.JPEG, 80, f_out)) {
                    scanImageIntoMediaStore(destination.getPath());
                } else {
                    // A failed compress deletes the partial file before reporting failure.
                    destination.delete();
                    if (mImageCallback != null) {
                        Message.obtain(mImageCallback, FxConstants.MSG_SAVEDONE, null).sendToTarget();
                    }
                }
            } else {
                if (mImageCallback != null) {
                    Message.obtain(mImageCallback, FxConstants.MSG_SAVEDONE, null).sendToTarget();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (mImageCallback != null) {
                // Any IOException, including from opening or writing the file, goes out as the
                // no-space code.
                Message.obtain(mImageCallback, FxConstants.MSG_SAVENOSPACE, null).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception is reported as a plain failure.
            if (mImageCallback != null) {
                Message.obtain(mImageCallback, FxConstants.MSG_SAVEDONE, null).sendToTarget();
            }
        } finally {
            try {
                // Runs on every exit from the try, including cancel and failure, closing the
                // stream and freeing the rendered bitmap.
                if (f_out != null) {
                    f_out.close();
                }
                if (origin != null) {
                    origin.recycle();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "doInBackground => " + (System.currentTimeMillis() - time) + " ms");
        return null;
    }
    
    private void scanImageIntoMediaStore(String path) {
        // The MIME type follows mIsGif, so the same scan serves both formats.
        MediaScannerConnection.scanFile(mContext, new String[]{path},
                new String[]{mIsGif ? "image/gif" : "image/jpeg"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // Without a media store entry the saved file itself is reported.
                        if (mImageCallback != null)
                            Message.obtain(mImageCallback, FxConstants.MSG_SAVEDONE, uri != null ? uri : Uri.fromFile(new File(path))).sendToTarget();
                    }
                });
    }
    
    /**
     * Reads the source at mOriginImageUri with sample 1, passing IMAGE_SAVE_SIZE as both width and
     * height to the loader.
     */
    private Bitmap loadOriginBitmap(int type) {
        int sample = 1;
        int width = FxConstants.IMAGE_SAVE_SIZE;
        int height = FxConstants.IMAGE_SAVE_SIZE;
        
        return FxImageLoader.loadOriginalImage(mContext, mOriginImageUri, sample,
                width, height);
    }
    
    /**
     * Renders polar panorama or Droste from the full source bitmap, retrying smaller when memory
     * runs out. It returns null if loading fails, if every attempt fails or if the shape is
     * neither rectangle nor circle. With the flag set, the inner and crop rectangles are first
     * mapped from display space into source space, and the final crop is left in mSourceCrop.
     */
    private Bitmap processOutput(boolean needTranslateInnerOutter) {
        Bitmap output = null;
        boolean needTryAgain = true;
        int tryCount = 0;
        float slice = 1f;
        Bitmap temp1 = null, temp2 = null;
        temp1 = loadOriginBitmap(mEffect.mEffect);
        if (temp1 != null) {
            RectF innerinSource = new RectF(mEffect.mInnerRect);
            RectF outterinSource = new RectF(mEffect.mOutterRect);
            RectF cropinSource = new RectF(mEffect.mCropRect);
            Matrix needed = FxUtility.getResizeImageMatrix(temp1.getWidth(), temp1.getHeight(), mDisplayWidth, mDisplayHeight);
            Matrix inversedMatrix = new Matrix();
            inversedMatrix.reset();
            // Mapping happens only when asked and when the resize matrix is invertible; otherwise
            // the rectangles stay as given.
            if (needTranslateInnerOutter && needed.invert(inversedMatrix)) {
                inversedMatrix.mapRect(innerinSource);
                inversedMatrix.mapRect(outterinSource);
                inversedMatrix.mapRect(cropinSource);
            }
            
            // On out-of-memory, retry with the source scaled down by half each time
            while(needTryAgain){
                // Each attempt starts from the full source; temp2 becomes a scaled copy only when
                // slice is above 1.
                temp2 = temp1;
                try{   
                    RectF inner = new RectF(innerinSource);
                    RectF outter = new RectF(innerinSource);
                    RectF crop = new RectF(cropinSource);
                    // Rectangles are scaled with the bitmap so they still fit it: at slice 2 a
                    // 400-pixel-wide inner rectangle becomes 200.
                    if (slice > 1) {
                        Matrix photoMatrix = new Matrix();
                        photoMatrix.reset();
                        photoMatrix.setScale(1f/slice, 1f/slice);
                        temp2 = Bitmap.createBitmap(temp1, 0, 0, temp1.getWidth(), temp1.getHeight(), photoMatrix, true);
                        photoMatrix.mapRect(inner);
                        photoMatrix.mapRect(outter);
                        if (needTranslateInnerOutter) {
                            photoMatrix.mapRect(crop);
                        }
                    }
                    
                    Log.d(TAG, "processOutput: " + temp2.getWidth() + " x " + temp2.getHeight() + ", previewW: " + mDisplayWidth + ", previewH: " + mDisplayHeight + ", translateCrop: " + needTranslateInnerOutter);
                    if(mEffect.mEffect == FxEffectConst.EFFECT_POLAR_PANORAMA){
                        // The zoom setting picks the bounds the panorama uses; flip and rotation
                        // come from the effect.
                        Rect justBounds = new Rect(FxUtility.calculateZoomSize(temp2, mEffect.mZoomSize));
                        output = AsusFxEngine.polarPanorama(temp2, justBounds, mEffect.mFilp, mEffect.mRotationDegree);
                    }else if(mEffect.mEffect == FxEffectConst.EFFECT_DROSTE){
                        if(mEffect.mSelectionShape == FxConstants.SHAPE_RECTANGLE){
                            output = AsusFxEngine.drosteEffect(temp2, new Rect((int)inner.left, (int)inner.top, (int)inner.right, (int)inner.bottom), mEffect.mDrosteZoom, true, temp2.getWidth(), temp2.getHeight(), 1);
                        }else if(mEffect.mSelectionShape == FxConstants.SHAPE_CIRCLE){
                            int dw = temp2.getWidth();
                            int dh = temp2.getHeight();
                            // For a circle the output takes the inner rectangle's aspect: inner
                            // 300 by 200 in a 1200-wide bitmap gives 1200 by 800, and 200 by 300
                            // in a 900-high bitmap gives 600 by 900.
                            if (inner.width() >= inner.height()) {
                                float ratio = inner.height()/inner.width();
                                dh = (int)(dw * ratio);
                            } else {
                                float ratio = inner.width()/inner.height();
                                dw = (int)(dh * ratio);
                            }
                            output = AsusFxEngine.drosteEffect(temp2, new Rect((int)inner.left, (int)inner.top, (int)inner.right, (int)inner.bottom), mEffect.mDrosteZoom, true, dw, dh, 2);
                        }
                    }
                    // Reached only when rendering did not throw, so mSourceCrop matches the scale
                    // that produced the output.
                    needTryAgain = false;
                    // The crop kept is source-space and scaled, and doInBackground crops
                    // the result with it.
                    if (needTranslateInnerOutter)
                        mSourceCrop = new RectF(crop);
                }catch(OutOfMemoryError oome){
                    // Attempts run at slice 1, 2, 4, 8 and 16; the fifth out-of-memory error stops
                    // the loop with output still null.
                    tryCount++;
                    if (tryCount < 5) {
                        System.gc();
                        slice = slice * 2f;
                    }else{
                        Log.d(TAG, "processOutput exception: " + oome);
                        needTryAgain = false;
                    }
                }
            }
        }
        // The source and the last scaled copy are freed before returning.
        if (temp2 != null)
            temp2.recycle();
        if (temp1 != null)
            temp1.recycle();
        return output;
    }
}
