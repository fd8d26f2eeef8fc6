package com.teltario.camerafx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.teltario.camerafx.adapter.ButtonAdaptor;
import com.teltario.camerafx.adapter.CommonAdapter;
import com.teltario.camerafx.adapter.ImageAdapter;
import com.teltario.camerafx.callback.SaveCallback;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.task.FxAsyncImageSaver;
import com.teltario.camerafx.tracker.GATracker;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;

import java.io.File;
import java.util.ArrayList;

public class FxEditorActivityV15 extends Activity implements View.OnClickListener {

    private FxImageView mDisplayView;

    // Effect list view
    private CommonAdapter mGridViewAdapter;
    private int[] mAdapterImages;
    private int mSingleFireworkStartIndex;

    private GridView mColorGridView;

    private GridView mGridView;

    private boolean mCanAccessExternalStorage;

    private FxAsyncImageSaver mSaver;

    private SaveCallback mSaveCallback;

    private String mCallingPackageName;

    private boolean mFromEditIntent;

    private boolean mFromSendIntent;

    private boolean mFromGalleryEdit;

    private boolean mFromCustomEdit;

    private ArrayList<AsyncTask> mTaskPool;

    private Object mObject;

    private Uri mImageUri;

    private int mScreenWidth;

    private String mSaveFilename;

    private String mSaveLocation;

    private long mStartTime;

    @SuppressLint("HandlerLeak")
    private Handler mImageCallback;

    /**
     * Returns true only when the save location's volume has at least 10 MiB free; an empty
     * location checks external storage instead.
     */
    private boolean hasEnoughSpace() {
        File f;
        if (!TextUtils.isEmpty(mSaveLocation)) {
            // walk up to the nearest existing folder of the save location
            f = new File(mSaveLocation);
            // StatFs needs an existing path, so climb to the first ancestor that exists; if none
            // exists, f ends null and the result is false.
            while (f != null && !f.exists()) {
                f = f.getParentFile();
            }
        } else {
            f = Environment.getExternalStorageDirectory();
        }
        if (f != null) {
            StatFs stat = new StatFs(f.getPath());
            long available = stat != null ? stat.getAvailableBytes() : 0;
            // Integer division truncates, so 10,485,759 bytes gives 9 MB and fails the check.
            if (available / 1024 / 1024 >= 10)
                return true;
        }
        return false;
    }

    /**
     * Returns the number of grid items and sets mGridViewAdapter; returns 0 without building an
     * adapter for unlisted effects or bokeh arrays of unequal length.
     */
    private int initAdapter(final int effectIdx) {

        TypedArray icons = null;
        TypedArray icons2 = null;
        if (effectIdx == FxEffectConst.EFFECT_STEAM) {
            icons = getResources().obtainTypedArray(R.array.steam_images);
        } else if (effectIdx == FxEffectConst.EFFECT_LENS_FLARE) {
            icons = getResources().obtainTypedArray(R.array.lensflare_images);
        } else if (effectIdx == FxEffectConst.EFFECT_RAINBOW) {
            icons = getResources().obtainTypedArray(R.array.rainbow_images_thumb);
        } else if (effectIdx == FxEffectConst.EFFECT_OUTOFBOUND) {
            icons = getResources().obtainTypedArray(R.array.frame_images);
        } else if (effectIdx == FxEffectConst.EFFECT_BOKEH) {
            icons = getResources().obtainTypedArray(R.array.bokeh_masks_icon_p);
            icons2 = getResources().obtainTypedArray(R.array.bokeh_masks_icon_n);
        } else if (effectIdx == FxEffectConst.EFFECT_LIGHTPAINTING) {
            icons = getResources().obtainTypedArray(R.array.lightpainting_strokes);
        } else if (effectIdx == FxEffectConst.EFFECT_OLDPHOTO) {
            icons = getResources().obtainTypedArray(R.array.oldphoto_styles);
        } else if (effectIdx == FxEffectConst.EFFECT_FIREWORK) {
           icons = getResources().obtainTypedArray(R.array.firework_images_double);
            icons2 = getResources().obtainTypedArray(R.array.firework_images_single);
        }

        if (icons == null || (effectIdx == FxEffectConst.EFFECT_BOKEH && icons2 == null)
                || (effectIdx == FxEffectConst.EFFECT_BOKEH && icons.length() != icons2.length())) {
            return 0;
        }
        int n = 0;
        if (effectIdx == FxEffectConst.EFFECT_FIREWORK && icons2 != null) {
            // every third double firework image, followed by all single firework images
            n = icons.length() / 3 + icons2.length();
            // Example: 9 double and 4 single images give n = 3 + 4 = 7, with singles starting at
            // index 3.
            mSingleFireworkStartIndex = icons.length() / 3;
            mAdapterImages = new int[n];
            for (int i = 0; i < icons.length(); i++) {
                // Only indices 0, 3, 6, ... are kept from the double firework array.
                if (i % 3 == 0)
                    mAdapterImages[i / 3] = icons.getResourceId(i, 0);
            }
            for (int i = 0; i < icons2.length(); i++) {
                mAdapterImages[mSingleFireworkStartIndex + i] = icons2.getResourceId(i, 0);
            }
            icons.recycle();
            icons2.recycle();
            mGridViewAdapter = new ImageAdapter(this, effectIdx, mAdapterImages, 0);
            return mAdapterImages.length;
        } else if (effectIdx == FxEffectConst.EFFECT_BOKEH) {
            // The adapter is built before the arrays are recycled, since a recycled TypedArray can
            // no longer be read.
            mGridViewAdapter = new ButtonAdaptor(this, effectIdx, 0, icons, icons2);
            icons.recycle();
            icons2.recycle();
            return mGridViewAdapter.getCount();
        } else {
            n = icons.length();
            mAdapterImages = new int[n];

            for (int i = 0; i < n; i++) {
                mAdapterImages[i] = icons.getResourceId(i, 0);
            }
            icons.recycle();

            mGridViewAdapter = new ImageAdapter(this, effectIdx, mAdapterImages, 0);
            return mAdapterImages.length;
        }
    }

    /**
     * A horSpacingPx of 0 or less means spacing is derived from the screen width so the gaps are
     * even.
     */
    private void initGridViewLayout(GridView gridView, int numColumns, int colWidthPx,
            int horSpacingPx) {
        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        int spacing = horSpacingPx;

        if (horSpacingPx <= 0) {
            // Beyond 4 columns, spacing is sized as if only 4 fit. With a 1080 px screen, 200 px
            // columns and 6 columns: (1080 - 800) / 7 = 40, width 1400, wider than the screen and
            // scrolled horizontally.
            if(numColumns > 4) {
                spacing = (mScreenWidth - colWidthPx * 4) / (numColumns + 1);
            } else {
                // With 3 columns of 200 px on 1080 px: (1080 - 600) / 4 = 120; width 840 plus 120
                // px margins on each side fills the screen.
                spacing = (mScreenWidth - colWidthPx * numColumns) / (numColumns + 1);
            }
        }
        int width2 = colWidthPx * numColumns + (numColumns - 1) * spacing;
        lParams.width = width2;
        lParams.leftMargin = spacing;
        lParams.rightMargin = spacing;
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(numColumns);
        gridView.setColumnWidth(colWidthPx);
        gridView.setHorizontalSpacing(spacing);
        gridView.setLayoutParams(lParams);
    }

    private void resetGridViews() {
        // The grids sit two levels below their HorizontalScrollView; this returns each one to its
        // first column.
        if(mColorGridView.getParent().getParent() instanceof HorizontalScrollView) {
            HorizontalScrollView sc = (HorizontalScrollView) mColorGridView.getParent().getParent();
            int scrollX = 0;
            int scrollY = mColorGridView.getTop();
            sc.scrollTo(scrollX, scrollY);
        }
        if(mGridView.getParent().getParent() instanceof HorizontalScrollView) {
            HorizontalScrollView sc = (HorizontalScrollView) mGridView.getParent().getParent();
            int scrollX = 0;
            int scrollY = mGridView.getTop();
            sc.scrollTo(scrollX, scrollY);
        }
    }

    private void scrollGridView(GridView gridView, int position) {
        int itemW = (int) getResources().getDimension(R.dimen.effect_iconW);
        int horSpacing = (int) getResources().getDimension(R.dimen.effect_icon_margin);
        // Example: position 2, 100 px icons, 10 px spacing gives 200 + 30 = 230 px, the left edge
        // of that item.
        int scrollX = position * itemW + (position + 1) * horSpacing;
        // Throws ClassCastException if the grid's grandparent is not a HorizontalScrollView.
        HorizontalScrollView sc = (HorizontalScrollView) gridView.getParent().getParent();
        sc.scrollTo(scrollX, 0);
    }

    private void saveEffectImage() {
        // Checked in this order: free space, storage access, then that the source image still
        // exists; only the first failure is reported.
        if (!hasEnoughSpace()) {
            Toast.makeText(this, R.string.asus_camerafx_nospace, Toast.LENGTH_SHORT).show();
            Log.e("FxEditorActivity", "Error: No enough space left on device!");
        } else if (!mCanAccessExternalStorage) {
            Toast.makeText(this, "Can't access external storage", Toast.LENGTH_SHORT).show();
            Log.e("FxEditorActivity", "Error: Can't access external storage!");
        } else if (!FxUtility.isFileExisted(getApplicationContext(), getImageUri())) {
            Toast.makeText(this, R.string.asus_camerafx_noimage, Toast.LENGTH_SHORT).show();
            Log.e("FxEditorActivity", "Error: Image is not existed!");
        } else {
            FxImageEffect effect = mDisplayView.getFinalFxImageEffect();
            effect.mCropRect = mDisplayView.getCrop();
            if (effect.mEffect == FxEffectConst.EFFECT_DROSTE) {
                // The droste player is stopped before the saver reads the display view.
                stopDrostePlayer();
            }
            long diff = System.currentTimeMillis() - mStartTime;
            Log.d("FxEditorActivity", "saveEffectImage: " + diff);
            sendGAEvent(effect, diff);
            String category = null;
            // Only the first matching source flag picks the analytics category; with none set, no
            // category event is sent.
            if (mFromGalleryEdit) {
                category = "From Gallery Edit";
            } else if (mFromSendIntent) {
                category = "From Send";
            } else if (mFromEditIntent) {
                category = "From Edit";
            } else if (mFromCustomEdit) {
                category = mCallingPackageName;
            }
            if (category != null) {
                GATracker.sendEvents(FxEditorActivityV15.this, category, "Save", "Effect", null);
            }
            openProgressBar(getResources().getString(R.string.asus_camerafx_saving), true);
            int w = (int) mDisplayView.getImageBounds().width();
            int h = (int) mDisplayView.getImageBounds().height();
            Log.d("FxEditorActivity", "saveEffectImage => [" + w + ", " + h + "], " + mSaveLocation);
            // With no name given, a timestamp plus "_fx" is used and kept for later saves.
            if (mSaveFilename == null || mSaveFilename.isEmpty()) {
                mSaveFilename = System.currentTimeMillis() + "_fx";
            }
            mSaver = new FxAsyncImageSaver(this, mSaveFilename, effect, mSaveCallback, mDisplayView, mSaveLocation);
            Uri[] params = new Uri[1];
            params[0] = getImageUri();
            mSaver.execute(params);
        }
    }

    private class AsyncImageLoader extends AsyncTask<Uri, Void, Bitmap> {
        private Context mContext;

        private Throwable mError;

        public AsyncImageLoader(Context ctx) {
            mContext = ctx;
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            if (params[0] != null) {
                long startT = System.currentTimeMillis();
                mError = null;
                Bitmap bitmap = null;
                try {
                    // The GIF check uses mImageUri, not params[0].
                    mError = FxUtility.checkGifThrowable(mContext, mImageUri.getPath());
                    // A GIF error returns before loading, so the null bitmap below replaces that
                    // error with "input:brokenimage".
                    if (mError != null) {
                        return bitmap;
                    }
                    bitmap = getResizedImage(params[0]);
                } catch (OutOfMemoryError e) {
                    mError = e;
                    Log.e("AsyncImageLoader", "OOM: " + e);
                } catch (Exception e) {
                    mError = new Exception("input:brokenimage");
                    Log.e("AsyncImageLoader", "load origin image Exception: " + e);
                }

                // A null bitmap always ends as "input:brokenimage", replacing an out-of-memory
                // error too.
                if (bitmap == null) {
                    mError = new Exception("input:brokenimage");
                    Log.e("AsyncImageLoader", "Can't load this image file!");
                }
                if (FxConstants.DEBUG){
                    Log.e("AsyncImageLoader", "time: " + (System.currentTimeMillis() - startT));
                }
                return bitmap;
            }
            return null;
        }

        private Bitmap getResizedImage(Uri uri) {
            Bitmap bmp = FxImageLoader.loadPreviewOriginalImage(mContext, uri, 1,
                    (int) FxConstants.IMAGE_PREVIEW_SIZE, (int) FxConstants.IMAGE_PREVIEW_SIZE);
            if (bmp != null) {
                Log.d("AsyncImageLoader", "getResizedImage: " + uri.toString() + ", " + bmp.getWidth() + " x " + bmp.getHeight());
                // A decoded bitmap with no config is still returned but flagged unsupported, so
                // onPostExecute reports an error.
                if (bmp.getConfig() == null) {
                    Log.e("AsyncImageLoader", "not support format!");
                    mError = new Exception("format:notsupport");
                }
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // 501: image load failed, 100: image loaded
            if (mError != null) {
                // Any error wins, even when a bitmap was decoded.
                Message.obtain(mImageCallback, 501, mError).sendToTarget();
            } else {
                Message.obtain(mImageCallback, 100, result).sendToTarget();
            }
            // The pool is shared with other tasks, so removal is done under mObject.
            synchronized (mObject) {
                mTaskPool.remove(this);
            }
        }
    }

    private String getGATitle(int effectIndex) {
        String title = FxEffectConst.sEffectsIDToName.get(effectIndex);

        // These effects use fixed analytics names instead of the ID-to-name table.
        if (effectIndex == FxEffectConst.EFFECT_POLAR_PANORAMA) {
            title = "LITTLEPLANET";
        } else if (effectIndex == FxEffectConst.EFFECT_DROSTE) {
            title = "WHIRLPOOL";
        } else if (effectIndex == FxEffectConst.EFFECT_COLOR_ACCENT) {
            title = "COLORLAB";
        } else if (effectIndex == FxEffectConst.EFFECT_STEAM) {
            title = "STEAMYWINDOW";
        } else if (effectIndex == FxEffectConst.EFFECT_LENS_FLARE) {
            title = "LENSFLARE";
        }
        return title;
    }

    private void sendEffectSelectGAEvent(final int effectIndex) {
        String title = getGATitle(effectIndex);
        sendGAEvent("FX", "Effect Select", title, null);
    }

    private void sendGAEvent(final FxImageEffect effect, long executeTime) {
        // Events are skipped during monkey runs so automated input does not reach analytics.
        if (ActivityManager.isUserAMonkey() || effect == null) {
            return;
        }
        String title = getGATitle(effect.mEffect);
        sendGAEvent("FX", "Effect Save", title, null);

        GATracker.sendTimingEvents(getApplicationContext(),"FX_OperationTime" , executeTime, title, title + "_" + executeTime);
    }

    private void sendGAEvent(final String category, final String action, final String label, final Long value) {
        if (ActivityManager.isUserAMonkey()) {
            return;
        }
        GATracker.sendEvents(this.getApplicationContext(),category, action, label, value);
    }
}
