/*
 * Builds a layered picture-in-picture layout from an AnimationPIPObject, lets the user select and
 * move its parts, and plays or exports a seven-frame animation of it. create scales the source
 * bitmap and initialises the view, then runs an AsyncTask that parses the layout into layer
 * objects: background, source-filled masks, foreground, texts, static stickers, frame-animated
 * stickers and fore-foreground. handleOnDraw draws the cached preview bitmap, rebuilding it only
 * when mIsDirty is set, and draws the selected object separately on top. Playback advances
 * mCurrentFrame with delayed handler messages. saveAnimation either moves the already filled
 * temporary folder or renders each frame to a JPEG, and savePhoto also records a JSON description
 * of the sprite.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.object.AnimationPIPObject;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.object.PipObjects.MagazineEditable;
import com.teltario.camerafx.object.PipObjects.MagazineGifSticker;
import com.teltario.camerafx.object.PipObjects.MagazineImage;
import com.teltario.camerafx.object.PipObjects.MagazineMask;
import com.teltario.camerafx.object.PipObjects.MagazineSticker;
import com.teltario.camerafx.object.PipObjects.MagazineText;
import com.teltario.camerafx.object.PipObjects.Mask;
import com.teltario.camerafx.object.PipObjects.StickerText;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnimationPIPController extends AnimationController {

    /**
     * Assigned in create only when getObject() is an AnimationPIPObject. Every later method reads
     * its size or masks.
     */
    private AnimationPIPObject mAnimationPIPObject;

    /**
     * mInvertDensity stays 0 until the first handleOnDraw maps the screen density through the
     * inverse display matrix. Zero serves as the "not yet computed" marker.
     */
    private float mDensity, mInvertDensity = 0.0f;

    private Bitmap mPreviewBitmap;

    private RectF mImageBound;

    private Bitmap mScrBitmap;

    private Paint mBitmapPaint;

    private Uri mSrcUri;

    /**
     * Set whenever layers or the selection change. handleOnDraw then rebuilds the preview bitmap
     * and clears the flag.
     */
    private boolean mIsDirty = false;

    /**
     * The selected object is left out of the cached preview and drawn on its own with the
     * highlight flag set, so moving it does not force a full rebuild.
     */
    private MagazineEditable mSelectedObject = null;

    MagazineImage mMagBackground, mMagForeground, mMagForeForeground;
    public ArrayList<MagazineMask> mMasks = new ArrayList<MagazineMask>();
    public ArrayList<MagazineText> mTexts = new ArrayList<MagazineText>();
    public ArrayList<MagazineSticker> mStickers = new ArrayList<MagazineSticker>();
    public ArrayList<MagazineGifSticker> mGifStickers = new ArrayList<MagazineGifSticker>();
    /**
     * The number of frames in both the looping preview and the exported sequence (indices 0 to 6).
     */
    private final int MAX_FRAME = 7;
    private Bitmap mMaskBitmap;
    private Rect mPreviewMagazineRect;
    private Canvas mPreviewBitmapCanvas;

    /**
     * Starts at -1 so the first checkNextFrame shows frame 0. stopAnimation sets -2, which
     * checkNextFrame raises to -1.
     */
    private int mCurrentFrame = -1;
    private final int ANIMATION_DELAY = 30;
    private final int MSG_PLAY = 1;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the controller. MSG_PLAY ticks drive checkNextFrame.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_PLAY:
                checkNextFrame();
                break;
            }
        }
    };

    public ArrayList<MagazineMask> getMasks() {
        return mMasks;
    }

    /**
     * Stops a running animation first. It then applies the blur only to masks whose layer index is
     * 0 and marks the preview dirty only when such a mask exists. refreshView is called in every
     * case.
     */
    public void setMasksBlur(int param) {
        if (mState == STATE_PLAY_ALL) {
            stopAnimation();
        }
        for (MagazineMask mask : mMasks) {
            if (mask.getMaskLayerIndex() != 0) {
                continue;
            }
            mask.setBlurSize(param);
            mIsDirty = true;
        }
        refreshView();
    }

    /**
     * Depends on the background parse having finished, because the three MagazineImage layers are
     * only assigned inside parsePreviewPIPMagazine.
     */
    public void restoreBitmap() {
        for (MagazineMask mask : mMasks) {
            mask.restoreBitmap();
        }
        mMagBackground.restoreScale();
        mMagForeground.restoreScale();
        mMagForeForeground.restoreScale();
        refreshView();
    }

    public AnimationPIPController(final Context context, Handler h,
            FxImageView imageView) {
        super(context, h, imageView);
    }

    @Override
    public void
            create(Uri srcUri, Bitmap createBitmap, FxImageEffect imageEffect) {
        mSrcUri = srcUri;
        if (getObject() instanceof AnimationPIPObject) {
            mAnimationPIPObject = (AnimationPIPObject) getObject();
        }
        // The preview rect has the layout's own size, so sacleSize in the parse step works out to
        // 1.
        mScrBitmap = Bitmap.createScaledBitmap(createBitmap,
                mAnimationPIPObject.mWidth, mAnimationPIPObject.mHeight, true);
        mPreviewMagazineRect = new Rect(0, 0,
                mAnimationPIPObject.mWidth,
                mAnimationPIPObject.mHeight);
        if (FxUtility.isBitmapAlive(mScrBitmap)) {
            mImageBound = new RectF(0, 0, mScrBitmap.getWidth(),
                    mScrBitmap.getHeight());
            getFxImageView().initialize(mScrBitmap, mImageBound, mImageBound, 0);
        }
        this.setup();
        createAsyncTask.execute(createBitmap);
    }

    /**
     * Parsing, including the bitmap loads, runs off the UI thread. onPostExecute runs back on the
     * UI thread, attaches a gesture detector to each mask, invalidates the view and closes the
     * startProcessing/endProcessing bracket.
     */
    AsyncTask createAsyncTask = new AsyncTask<Object, Void, Void>() {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startProcessing();
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Passes the dimensions of the unscaled createBitmap. The mask bitmaps are sized from
            // these, not from the layout size.
            parsePreviewPIPMagazine(mAnimationPIPObject,
                    mPreviewMagazineRect,new int[] {((Bitmap) params[0]).getWidth(), ((Bitmap) params[0]).getHeight()});
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            for (MagazineMask mask : mMasks) {
                mask.setGestureDetector(new GestureDetector(getContext(), mask.ODTL));
            }
            getFxImageView().invalidate();
            endProcessing();
        }
    };

    private void setup() {
        getFxImageView().setShowBitmap(false);

        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);

        mDensity = getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Turns the layout description into layer objects; a null magazine leaves everything
     * unchanged. sacleSize is an integer division of the layout width by the preview width, so it
     * is 1 when create passes the layout-sized rect. The matrix then scales by 1/1.
     */
    private void parsePreviewPIPMagazine(AnimationPIPObject magazine,
            Rect previewMagazineRect, int[] mag) {
        if (magazine != null) {
            int sacleSize = magazine.mWidth / previewMagazineRect.width();
            Matrix matrix = new Matrix();
            matrix.setScale(1.0f / sacleSize, 1.0f / sacleSize);
            // shrink the load rect when the preview is wider than the preview size
            int imageRatio = 1;
            // A preview narrower than IMAGE_PREVIEW_SIZE keeps imageRatio 1. Otherwise the ratio
            // is the integer quotient times 2: a width equal to the preview size gives 2, and
            // twice the preview size gives 4.
            if (previewMagazineRect.width() / FxConstants.IMAGE_PREVIEW_SIZE < 1) {
                imageRatio = 1;
            }
            else{
                imageRatio = previewMagazineRect.width() / (int)FxConstants.IMAGE_PREVIEW_SIZE * 2;
            }
            Rect loadRect = previewMagazineRect;
            // rect after ratio
            if (imageRatio != 1) {
                // Each edge of the load rect is divided by imageRatio. With imageRatio 2, a rect
                // of (0,0,1440,2560) becomes (0,0,720,1280).
                loadRect = new Rect(previewMagazineRect.left / imageRatio,
                        previewMagazineRect.top / imageRatio,
                        previewMagazineRect.right / imageRatio,
                        previewMagazineRect.bottom / imageRatio);
            }

            mMagBackground = new MagazineImage(getContext(),
                    magazine.mBackgroundImagePath,
                    MagazineEditable.parseHex2Color(magazine.mBackgroundColor),
                    loadRect, sacleSize, imageRatio);
            mMagForeground = new MagazineImage(getContext(),
                    magazine.mForegroundImagePath,
                    MagazineEditable.parseHex2Color(magazine.mForegroundColor),
                    loadRect, sacleSize, imageRatio);
            mMagForeForeground = new MagazineImage(getContext(),
                    magazine.mForeForegroundImagePath, 0,loadRect, sacleSize, imageRatio);

            for (int i = 0; i < magazine.mMasks.size(); i++) {
                Mask maskEntry = magazine.mMasks.get(i);
                float iWidth = mag[0], iHeight = mag[1];
                // Starts from the scale that fits the height to IMAGE_PREVIEW_SIZE and halves it
                // until the scaled width also fits. For example, a 4000x3000 source first gives a
                // width of 4/3 of the preview size, and one halving brings it to 2/3.
                float ratio = FxConstants.IMAGE_PREVIEW_SIZE / iHeight;
                while ((int) (iWidth * ratio) > FxConstants.IMAGE_PREVIEW_SIZE) {
                    ratio /= 2;
                }
                // Each mask loads its own copy of the source. mMaskBitmap keeps a reference only
                // to the most recently loaded one.
                mMaskBitmap = FxImageLoader.loadImageWithSpecificSize(getContext(),
                        mSrcUri, 1, (int) (iWidth * ratio), (int) (iHeight * ratio));
                MagazineMask mask = new MagazineMask(getContext(), i, maskEntry, mMaskBitmap,
                        sacleSize, matrix);
                mMasks.add(mask);
            }
            // The text and sticker lists are emptied before being filled again from the layout.
            mTexts.clear();
            mStickers.clear();
            mGifStickers.clear();
            for (int i = 0; i < magazine.mStickerText.size(); i++) {
                StickerText stickerText = magazine.mStickerText.get(i);
                if (!TextUtils.isEmpty(stickerText.mPath)) {
                    // A sticker path containing "_frame" (case-insensitive) becomes a
                    // frame-animated sticker, and any other non-empty path becomes a static
                    // sticker. An entry with an empty path becomes a text layer.
                    if (stickerText.mPath.toLowerCase().contains("_frame")) {
                        MagazineGifSticker gif = new MagazineGifSticker(getContext(),
                                stickerText, sacleSize, matrix,loadRect);
                        mGifStickers.add(gif);
                    } else {
                        MagazineSticker sticker = new MagazineSticker(getContext(),
                                stickerText, sacleSize, matrix,loadRect);
                        mStickers.add(sticker);
                    }
                } else {
                    MagazineText text = new MagazineText(getContext(), stickerText, matrix);
                    mTexts.add(text);
                }
            }
            mIsDirty = true;
        }
    }

    /**
     * The preview bitmap is allocated once at layout size, then cleared to transparent and redrawn
     * on each call. Clearing mIsDirty here stops handleOnDraw from rebuilding it again.
     */
    private void generatePreviewImage() {
        if (mPreviewBitmap == null) {
            mPreviewBitmap = Bitmap.createBitmap(mPreviewMagazineRect.width(),
                    mPreviewMagazineRect.height(), Bitmap.Config.ARGB_8888);
        }
        mPreviewBitmap.eraseColor(0);
        mPreviewBitmapCanvas = new Canvas(mPreviewBitmap);
        drawOnPreview(mPreviewBitmapCanvas);
        mIsDirty = false;
    }

    /**
     * Layers are painted bottom to top: background, masks, foreground, texts, stickers, frame
     * stickers and fore-foreground, so later layers cover earlier ones. The selected object is
     * skipped at every level.
     */
    private void drawOnPreview(Canvas canvas) {
        mMagBackground.onDraw(canvas);
        for (MagazineMask mask : mMasks) {
            if (mSelectedObject != null && mSelectedObject.equals(mask)) {
                continue;
            }
            mask.setBlurSize(mask.getBlurSize());
            mask.onDraw(canvas,mPreviewMagazineRect, false);
        }
        mMagForeground.onDraw(canvas);
        for (MagazineText text : mTexts) {
            if (mSelectedObject != null && mSelectedObject.equals(text)) {
                continue;
            }
            text.onDraw(canvas, mInvertDensity, false);
        }
        for (MagazineSticker sticker : mStickers) {
            if (mSelectedObject != null && mSelectedObject.equals(sticker)) {
                continue;
            }
            sticker.onDraw(canvas, false);
        }

        for (MagazineGifSticker sticker : mGifStickers) {
            if (mSelectedObject != null && mSelectedObject.equals(sticker)) {
                continue;
            }
            // A layout mask whose background rect lies wholly inside the sticker's preview rect is
            // attached to the sticker. If several qualify, the last one in the list wins.
            for (Mask mask : mAnimationPIPObject.mMasks) {
                RectF maskRectF = new RectF(mask.mBackgroundRect);
                if (sticker.getPreviewStickerRect().contains(maskRectF)) {
                    sticker.setMaskRect(maskRectF);
                    sticker.setMaskPath(mask.mMaskImagePath);
                }
            }
            // mCurrentFrame chooses the frame, so each playback tick changes only what the frame
            // stickers draw.
            sticker.onDraw(canvas, mCurrentFrame, false);
        }

        mMagForeForeground.onDraw(canvas);
    }

    @Override
    public void handleOnDraw(Canvas canvas) {
        // Computed once, lazily, because the display matrix is only available once the view draws.
        if (0.0f == mInvertDensity) {
            mInvertDensity = getFxImageView().getDisplayMatrixInverse().mapRadius(
                    mDensity);
        }
        canvas.save();
        // The preview bitmap is in layout coordinates, so the display matrix maps it onto the
        // screen. An identity matrix is therefore enough for drawBitmap.
        canvas.concat(getFxImageView().getDisplayMatrix());
        if (mIsDirty) {
            generatePreviewImage();
        }

        if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled()) {
            canvas.drawBitmap(mPreviewBitmap, new Matrix(), mBitmapPaint);
        }

        // always handle selected object individual
        if (mSelectedObject != null) {
            if (mSelectedObject instanceof MagazineMask) {
                ((MagazineMask) mSelectedObject).onDraw(canvas, mPreviewMagazineRect,true);
            } else if (mSelectedObject instanceof MagazineText) {
                ((MagazineText) mSelectedObject).onDraw(canvas, mInvertDensity, true);
            } else if (mSelectedObject instanceof MagazineSticker) {
                ((MagazineSticker) mSelectedObject).onDraw(canvas, true);
            }
        }
        canvas.restore();

    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // While the whole animation plays, the only touch that does anything is a finger lifting,
        // and it stops playback.
        if (mState == STATE_PLAY_ALL) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                stopAnimation();
            }
        } else {
            // Screen coordinates are translated into image space before any hit test. Selection
            // changes only happen in STATE_DEFAULT.
            float[] postion = translateXY(event.getX(), event.getY());
            float x, y;
            x = postion[0];
            y = postion[1];
            if (mState == STATE_DEFAULT) {
                getCallback().sendEmptyMessage(138);
                if (mSelectedObject != null) {
                    // The selected object gets the event first. A lift outside it that also misses
                    // its selectable area either selects another object at that point or clears
                    // the selection. Either way the preview is marked dirty so the old selection
                    // is painted back into the cache.
                    boolean touchInside = mSelectedObject.onTouch(event, postion);
                    if (!touchInside && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (!mSelectedObject.canSelected((int) x, (int) y)) {
                            MagazineEditable object = findEditableObject(
                                    (int) x, (int) y);
                            if (object != null) {
                                mSelectedObject = object;
                            } else {
                                mSelectedObject = null;
                            }
                            mIsDirty = true;
                            refreshView();
                        }
                    } else if (touchInside) {
                        refreshView();
                    }
                } else {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        MagazineEditable object = findEditableObject(
                                (int) x, (int) y);
                        if (object != null) {
                            mSelectedObject = object;
                            mIsDirty = true;
                            refreshView();
                        }
                    }
                }
            }
        }
        // Always reports the event as consumed, whatever the state.
        return true;
    }

    /**
     * Hit testing checks texts first, then static stickers, then masks, and stops at the first
     * hit. Each list is scanned from its last element, so within a group the most recently added
     * item wins.
     */
    private MagazineEditable findEditableObject(int x, int y) {
        MagazineEditable object = null;
        // find texts
        for (int i = mTexts.size() - 1; i >= 0; i--) {
            MagazineEditable temp = mTexts.get(i);
            if (temp.canSelected(x, y)) {
                object = temp;
                break;
            }
        }
        // find stickers
        if (object == null) {
            for (int i = mStickers.size() - 1; i >= 0; i--) {
                MagazineEditable temp = mStickers.get(i);
                if (temp.canSelected(x, y)) {
                    object = temp;
                    break;
                }
            }
        }
        // find masks
        if (object == null) {
            for (int i = mMasks.size() - 1; i >= 0; i--) {
                MagazineEditable temp = mMasks.get(i);
                if (temp.canSelected(x, y)) {
                    object = temp;
                    break;
                }
            }
        }
        
        return object;
    }

    /**
     * Releases every layer object created during parsing, then recycles the bitmaps this
     * controller holds and clears their references.
     */
    @Override
    public void destroy() {
        if (mMagBackground != null) {
            mMagBackground.onDestroy();
        }
        if (mMagForeground != null) {
            mMagForeground.onDestroy();
        }
        if (mMagForeForeground != null) {
            mMagForeForeground.onDestroy();
        }
        for (MagazineMask mask : mMasks) {
            mask.onDestroy();
        }
        for (MagazineText text : mTexts) {
            text.onDestroy();
        }
        for (MagazineSticker sticker : mStickers) {
            sticker.onDestroy();
        }
        // recycle bitmap
        if (mScrBitmap != null) {
            mScrBitmap.recycle();
            mScrBitmap = null;
        }
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }
        if (mPreviewBitmap != null) {
            mPreviewBitmap.recycle();
            mPreviewBitmap = null;
        }
    }

    @Override
    public void applyEffect(FxImageEffect imageEffect, int msgId) {

    }

    @Override
    public boolean hasAnyAnimation() {
        return true;
    }

    @Override
    public Bitmap save(FxImageEffect effect) {
        return null;
    }

    @Override
    public void playAnimation() {
        if (STATE_PLAY_ALL != mState) {
            mHandler.removeMessages(MSG_PLAY);
            mSelectedObject = null;
            mState = STATE_PLAY_ALL;
            mCurrentFrame = -1;
            checkNextFrame();
        }
    }

    @Override
    public void stopAnimation() {
        // Only acts when a callback handler exists. The state is reset before checkNextFrame so no
        // further tick is scheduled. The frame goes to -1 and one still preview is drawn, then any
        // queued tick is removed and message 135 goes to the callback.
        if (getCallback() != null) {
            mState = STATE_DEFAULT;
            mCurrentFrame = -2;
            checkNextFrame();
            mHandler.removeMessages(MSG_PLAY);
            Message.obtain(getCallback(), 135)
                    .sendToTarget();
        }
    }

    @Override
    public boolean saveAnimation(FxImageEffect imageEffect,
            File outputFolder) {
        Log.d("AnimationPIPController", "saveAnimation " + outputFolder.getPath());
        boolean result = true;
        // The state is STATE_SAVE only while this method runs. It returns to default before the
        // method returns, and the result is always true.
        mState = STATE_SAVE;
        boolean needForceGenerateAll = false;
        // A full render is forced when the view's image bounds exceed the crop rect by more than
        // one pixel in width or height, meaning the user cropped.
        if ((getFxImageView().getImageBounds().width()
                - imageEffect.mCropRect.width()) > 1
                || (getFxImageView().getImageBounds().height()
                        - imageEffect.mCropRect.height()) > 1) {
            needForceGenerateAll = true;
        }
        // Existing frames are reused only when regeneration is not flagged, no crop is forced and
        // the temporary folder already holds files. They are then moved by renaming the folder
        // unless it already is the output folder.
        if (!mNeedReGenerateFrame && !needForceGenerateAll && mTmpOutputFolder.list().length != 0) {
            if (!outputFolder.getPath().equalsIgnoreCase(mTmpOutputFolder.getPath())) {
                Log.d("AnimationPIPController", "start moving animation to "
                        + outputFolder.getPath());
                mTmpOutputFolder.renameTo(outputFolder);
            }

        } else {
            Log.d("AnimationPIPController", "start saving animation...");
            Log.d("AnimationPIPController", "outputFolder: " + outputFolder.getPath());
            generateAllFrame(outputFolder, imageEffect);
        }
        mState = STATE_DEFAULT;
        return result;
    }

    /**
     * Renders the frames through savePhoto and returns false.
     */
    public boolean generateAllFrame(File outputFolder, FxImageEffect imageEffect, boolean needForceGenerateAll) {
        savePhoto(imageEffect, outputFolder);
        return false;
    }

    public boolean generateAllFrame(File outputFolder, FxImageEffect imageEffect) {
        return generateAllFrame(outputFolder, imageEffect, false);
    }

    private void checkNextFrame() {
        // Cycles 0..MAX_FRAME - 1, then wraps to 0; the next tick follows after ANIMATION_DELAY ms
        // only while playing all.
        if (mCurrentFrame >= MAX_FRAME - 1) {
            mCurrentFrame = 0;
        } else {
            mCurrentFrame++;
        }
        // A frame change does not set mIsDirty, so the preview is rebuilt directly here.
        generatePreviewImage();
        refreshView();
        if (STATE_PLAY_ALL == mState) {
            mHandler.sendEmptyMessageDelayed(MSG_PLAY, ANIMATION_DELAY);
        }
    }

    /**
     * Null until savePhoto has run; then it holds the sprite description built there.
     */
    private JSONObject mJsonObject;

    public JSONObject getLockScreenJsonObj() {
        return mJsonObject;
    }

    /**
     * Frames are written into outputFolder by generateGifFrame, which is created here when
     * missing.
     */
    public void savePhoto(FxImageEffect imageEffect, File outputFolder) {
        // save all photo
        if (!outputFolder.exists()) {
            outputFolder.mkdirs();
        }
        // The crop rect is truncated to whole pixels in finalRect; frames are rendered at the full
        // layout size.
        RectF rectF = imageEffect.mCropRect;
        int finalW = mAnimationPIPObject.mWidth;
        int finalH = mAnimationPIPObject.mHeight;
        Rect finalRect = new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right,
                (int) rectF.bottom);
        ArrayList<String> paths = new ArrayList<String>();
        // generateGifFrame always returns a file path, so all seven frames are listed, in order 0
        // to 6.
        for (int i = 0; i < MAX_FRAME; i++) {
            String frame = generateGifFrame(finalW, finalH, finalRect, i, imageEffect, outputFolder);
            if (!TextUtils.isEmpty(frame)) {
                paths.add(frame);
            }
        }
        // Ends up with the rect of the last mask whose layer index is not 0. If there is none, the
        // empty Rect gives zero size and position.
        Rect maskRect = new Rect();
        for (MagazineMask mask : mMasks) {
            if (mask.getMaskLayerIndex() != 0) {
                maskRect = mask.getMaskRect();
            }
        }

        try {
            mJsonObject = new JSONObject();
            // The size is stored as a fraction of the preview layout, so a 360-pixel-wide mask in
            // a 720-pixel layout gives 0.5. The position stays in raw pixels.
            mJsonObject.put("asus_lockscreen_sprite_animation_width",
                     (float)maskRect.width() / mPreviewMagazineRect.width());
            mJsonObject.put("asus_lockscreen_sprite_animation_height",
                     (float)maskRect.height() / mPreviewMagazineRect.height());
            mJsonObject.put("asus_lockscreen_sprite_animation_position_horizontal",
                    maskRect.left);
            mJsonObject.put("asus_lockscreen_sprite_animation_position_vertical", maskRect.top);
            mJsonObject.put("asus_lockscreen_sprite_animation_quantity", paths.size());
            // 150 ms per frame, so seven frames give a total time of 1050.
            mJsonObject.put("asus_lockscreen_sprite_animation_total_time",
                    paths.size() * 150);

            int number = 1;
            for (String path : paths) {
                // The frame number is appended to a fixed "00" suffix, so frames 1 to 7 get keys
                // ending in 001 to 007, and each value is the frame path parsed as a Uri.
                mJsonObject.put("asus_lockscreen_sprite_animation_00" + number,
                        Uri.parse(path));
                number++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders one frame at full layout size on a fresh transparent bitmap, drawing the layers in
     * the same order as the preview. The source is loaded with both sides limited to the smaller
     * layout dimension. If that load fails, the masks are left out. Frame stickers draw frame
     * currentFrame.
     */
    private String generateGifFrame(int finalW, int finalH, Rect finalRect,
            int currentFrame, FxImageEffect imageEffect, File outputFolder) {
        float viewWidth, viewHeight;
        viewWidth = getFxImageView().getImageBounds().width();
        viewHeight = getFxImageView().getImageBounds().height();
        Bitmap finalBitmap = Bitmap.createBitmap(finalW, finalH,
                Bitmap.Config.ARGB_8888);
        finalBitmap.eraseColor(0);
        Canvas finalCancas = new Canvas(finalBitmap);

        int maxSize = Math.min(finalW, finalH);
        Bitmap resizeBitmap = FxImageLoader.loadOriginalImage(getContext(), mSrcUri
                , 1, maxSize, maxSize);
        mMagBackground.onDrawSave(finalCancas, finalW, finalH);
        if (resizeBitmap != null && !resizeBitmap.isRecycled()) {
            for (MagazineMask mask : mMasks) {
                mask.onDrawSave(finalCancas, resizeBitmap, new Rect(0, 0,finalW, finalH));
            }
        }
        mMagForeground.onDrawSave(finalCancas, finalW, finalH);
        for (MagazineText text : mTexts) {
            text.onDrawSave(finalCancas);
        }
        for (MagazineSticker sticker : mStickers) {
            sticker.onDrawSave(finalCancas, finalW, finalH);
        }
        for (MagazineGifSticker gif : mGifStickers) {
            gif.onDrawSave(finalCancas, currentFrame, finalW, finalH);
        }

        mMagForeForeground.onDrawSave(finalCancas, finalW, finalH);
        // Files are named lockscreen_0.jpg to lockscreen_6.jpg inside outputFolder.
        File output = new File(outputFolder, "lockscreen_" + currentFrame + ".jpg");
        if (imageEffect != null) {
            // The crop is applied in reverse against the view's image bounds, so the saved frame
            // covers only the cropped area.
            RectF reverseRectF = FxUtility.inverseCrop(imageEffect.mCropRect,
                    finalBitmap, viewWidth, viewHeight);
            finalBitmap = Bitmap.createBitmap(finalBitmap, (int) reverseRectF.left,
                    (int) reverseRectF.top, (int) reverseRectF.width(), (int) reverseRectF
                            .height());
        }
        FxUtility.saveBitmap2File(finalBitmap, output, true);

        // Both bitmaps are recycled once the file is written, because each call allocates new
        // full-size bitmaps.
        if (resizeBitmap != null) {
            resizeBitmap.recycle();
        }
        if (finalBitmap != null) {
            finalBitmap.recycle();
        }

        return output.getPath();
    }
}
