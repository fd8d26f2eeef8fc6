/*
 * Lets the user place animated firework stickers on a photo, preview them, erase parts of them
 * with a painted mask, and export the result as a numbered JPEG frame sequence. Touch input either
 * selects, adds and edits stickers through the selected sticker's own handler, or, outside the
 * none touch mode, draws erase strokes into the mask bitmap through a MultipleTouchModule. Drawing
 * combines a cached preview bitmap, the live selected sticker and the mask inside one layer, and
 * posts handler messages every 30 ms to advance a single preview. Play-all renders every frame to
 * a temp folder on an AsyncTask and then replays those files. Any edit sets the inherited
 * mNeedReGenerateFrame flag so cached frames are rebuilt before the next play-all or save.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.R;
import com.teltario.camerafx.callback.AniStickerCallback;
import com.teltario.camerafx.object.AniFireworkSticker;
import com.teltario.camerafx.object.AnimationSticker;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.CanvasUtility;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.viewcontrollmodule.MultipleTouchModule;
import com.teltario.camerafx.viewcontrollmodule.TouchEventCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The controller of firework template.
 */
public class AniFireworkController extends AnimationController {

    private static final String TAG = "AniFireworkController";
    /**
     * Source photo at full resolution; create must set it before any preview, frame generation or
     * save, all of which draw it.
     */
    private Bitmap mOriginalBitmap;
    private Uri mSrcUri;
    /**
     * Last point of the current erase stroke, in the coordinates given by the touch module
     * callbacks; touch_move moves it only after a step of at least TOUCH_TOLERANCE.
     */
    private float mX;
    private float mY;
    private Paint mBitmapPaint;
    /**
     * Erase stroke in progress; touch_down restarts it and touch_up resets it once it has been
     * drawn into the mask.
     */
    private Path mErasePath = new Path();
    private Paint mTrackPaint;
    private Paint mMaskPaint;
    /**
     * Draws the mask with DST_OUT, so opaque mask pixels clear whatever the current layer already
     * holds at those spots.
     */
    private Paint mMaskXFPaint;
    private Paint mPaint;
    /**
     * Full bitmap rectangle of the original image, (0, 0, width, height), used to size the mask
     * and preview bitmaps and to build stickers.
     */
    private RectF mImageBound;
    /**
     * Canvas rectangle captured on the first handleOnDraw; handleMultipleTouch passes it to the
     * touch module, so it stays null until the view has drawn once.
     */
    private RectF mCanvasScreen;

    /**
     * Same size as the image; transparent means keep, and opaque black strokes from erase mode
     * mark areas cleared from the fireworks.
     */
    private Bitmap mMaskBitmap;
    private Canvas mMaskCanvas;
    /**
     * Original image plus every sticker except mCurrentTarget, rebuilt by drawPreviewBitmap; the
     * selected sticker is drawn live on top of it.
     */
    private Bitmap mPreviewBitmap;
    private Canvas mPreviewCanvas;
    private int mTouchMode = FxConstants.TOUCHMODE_NONE;
    /**
     * Minimum move, on either axis, before touch_move extends the erase path.
     */
    private static final float TOUCH_TOLERANCE = 4;

    private MultipleTouchModule mMultipleTouchModule;
    private TouchEventCallback mTouchEventCallback;

    /**
     * Insertion order is draw order: the last entry is drawn topmost, is checked first by
     * findSelectedSticker and is the anchor for the next automatic placement.
     */
    private ArrayList<AnimationSticker> mAniFireworkStickers = new ArrayList<AnimationSticker>();

    /**
     * -1 means no firework has been added yet, so a tap on empty image space falls back to the
     * FxConstants default resources.
     */
    private int mCurrentSelectFireworkTopRID = -1;
    private int mCurrentSelectFireworkPreviewId = -1;

    /**
     * Selected sticker, or null; it is left out of the preview bitmap and drawn live with its
     * selection frame.
     */
    private AnimationSticker mCurrentTarget;
    /**
     * Starts as a value in dp; setup replaces it with pixels, so setup must run before the
     * automatic placement in addAniFirework uses it.
     */
    private int mNewFireworkOffset = 15;
    /**
     * Lets a sticker report delete, change and frame-set events back to this controller, which
     * removes it, redraws, or switches its frame set.
     */
    private AniStickerCallback mStickerCallback = new AniStickerCallback() {
        @Override
        public void onDeleted() {
            removeAniFirework();
        }

        @Override
        public void onChanged() {
            refreshView();
        }

        @Override
        public void onFrameSetChanged() {
            changeFrameSet();
        }
    };
    /**
     * Drives both animation loops: each message refreshes the view, and the draw pass or
     * playNextFrame posts the next one 30 ms later.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_PLAY_SINGLE:
                    // The single preview keeps posting MSG_PLAY_SINGLE from handleOnDraw while the
                    // target plays; once it stops, this returns the controller to the default
                    // state so editing resumes.
                    if (mCurrentTarget != null && !mCurrentTarget.isPlaying()) {
                        mState = STATE_DEFAULT;
                    }
                    refreshView();
                    break;
                case MSG_NEXT_FRAME:
                    playNextFrame();
                    break;
            }
        }
    };

    /**
     * The constructor of AniFireworkController.
     *
     * @param context  the context
     * @param callback the handler
     * @param view     the main image view
     */
    public AniFireworkController(Context context, Handler callback, FxImageView view) {
        super(context, callback, view);
        // Adapts the touch module's callbacks to the erase-stroke methods; touchUp ignores its
        // coordinates because touch_up ends the path at the last recorded point.
        mTouchEventCallback = new TouchEventCallback() {
            @Override
            public void touchDown(float x, float y) {
                touch_down(x, y);
            }

            @Override
            public void touchUp(float x, float y) {
                touch_up();
            }

            @Override
            public void touchMove(MotionEvent event, float x, float y) {
                touch_move(event, x, y);
            }
        };
    }

    /**
     * Runs when the selected sticker reports deletion: it removes that sticker, clears the
     * selection, sends message 128 to the host handler, and marks cached frames stale even when
     * nothing was selected.
     */
    private void removeAniFirework() {
        if (mCurrentTarget != null) {
            mAniFireworkStickers.remove(mCurrentTarget);
            mCurrentTarget = null;
            if (getCallback() != null) {
                Message.obtain(getCallback(), 128).sendToTarget();
            }
        } else {
            Log.w(TAG, "deleteFirework: no firework selected!");
        }
        mNeedReGenerateFrame = true;
        refreshView();
        mState = STATE_DEFAULT;
    }

    /**
     * Builds the paints and converts the placement offset from dp to pixels; create calls it
     * before anything is drawn.
     */
    private void setup() {
        mPaint = new Paint();
        mPaint.setColor(Color.YELLOW);
        mPaint.setStrokeWidth(8f);
        mPaint.setStyle(Paint.Style.STROKE);

        mTrackPaint = new Paint();
        mTrackPaint.setColor(Color.GREEN);
        mTrackPaint.setStrokeWidth(4f);
        mTrackPaint.setStyle(Paint.Style.STROKE);

        // Bitmap paint used for every photo, preview, frame and composite draw, with filtering for
        // smoother scaling.
        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);

        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        mMaskPaint.setAntiAlias(true);
        mMaskPaint.setDither(true);
        // Opaque black strokes with round joins and caps; their width is set per stroke from the
        // view's brush size.
        mMaskPaint.setColor(0XFF000000);
        mMaskPaint.setStyle(Paint.Style.STROKE);
        mMaskPaint.setStrokeJoin(Paint.Join.ROUND);
        mMaskPaint.setStrokeCap(Paint.Cap.ROUND);

        mMaskXFPaint = new Paint();
        mMaskXFPaint.setAntiAlias(true);
        mMaskXFPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // For example, 15 dp on a 2.0-density screen becomes 30 px.
        mNewFireworkOffset = (int) FxUtility.dpToPx(getContext(), mNewFireworkOffset);
    }

    /**
     * Add created firework animation for selected frame to our mAniFireworkStickers array.
     *
     * @param slectedFireworkRID the firework resource id
     */
    public void addAniFirework(final int slectedFireworkRID, final int slectedFireworkPreviewRID) {
        // Ignored while any animation runs or the selected sticker is still previewing, so a new
        // sticker never interrupts a playing one.
        if (mState == STATE_DEFAULT
                && (mCurrentTarget == null || !mCurrentTarget.isPlaying())) {
            // The first sticker goes to the centre of the displayed image bounds.
            int originX = (int) getFxImageView().getImageBounds().centerX();
            int originY = (int) getFxImageView().getImageBounds().centerY();
            // Later stickers are offset diagonally from the last one: a last centre at (100, 100)
            // with a 30 px offset gives (130, 130), or (70, 70) if (130, 130) falls outside the
            // image bounds.
            if (mAniFireworkStickers.size() > 0) {
                AnimationSticker lastFirework = mAniFireworkStickers.get(mAniFireworkStickers.size() - 1);
                originX = lastFirework.getStickerRect().centerX() + mNewFireworkOffset;
                originY = lastFirework.getStickerRect().centerY() + mNewFireworkOffset;
                if (!getFxImageView().getImageBounds().contains(originX, originY)) {
                    originX = lastFirework.getStickerRect().centerX() - mNewFireworkOffset;
                    originY = lastFirework.getStickerRect().centerY() - mNewFireworkOffset;
                }
            }
            // The view's inverse display matrix is handed to the sticker along with the origin
            // point.
            AniFireworkSticker firework = new AniFireworkSticker(
                    getContext(), mImageBound, mStickerCallback, slectedFireworkRID,
                    slectedFireworkPreviewRID, getFxImageView().getDisplayMatrixInverse(), originX, originY);
            // Each new sticker starts with the first colour of the colors_firework_top resource
            // array, using 0xFFFFFF when that entry has no colour; the TypedArray is recycled
            // right after.
            TypedArray colors = getContext().getResources().obtainTypedArray(R.array.colors_firework_top);
            firework.changeColor(colors.getColor(0,
                    0xFFFFFF));
            colors.recycle();
            mAniFireworkStickers.add(firework);
            mCurrentTarget = firework;

            // Remembered so a tap on empty image space adds another firework of the same kind.
            mCurrentSelectFireworkTopRID = slectedFireworkRID;
            mCurrentSelectFireworkPreviewId = slectedFireworkPreviewRID;

            // Message 127 carries the sticker's alpha as arg1 and 255 as arg2 to the host handler.
            if (getCallback() != null) {
                Message.obtain(getCallback(), 127, firework.getFireworkAlpha(), 255).sendToTarget();
            }
            // Selecting and previewing the new sticker also rebuilds the preview bitmap without
            // it.
            playSingleAnimation(mCurrentTarget);
            mNeedReGenerateFrame = true;
        }

    }

    /**
     * Same as the overload above, but places the new sticker at the given tapped point instead of
     * computing an offset; handleTouchEvent uses it for taps on empty image space.
     */
    public void addAniFirework(final int slectedFireworkRID, final int slectedFireworkPreviewRID, int posX, int posY) {
        if (mState == STATE_DEFAULT
                && (mCurrentTarget == null || !mCurrentTarget.isPlaying())) {
            AniFireworkSticker firework = new AniFireworkSticker(
                    getContext(), mImageBound, mStickerCallback, slectedFireworkRID,
                    slectedFireworkPreviewRID, getFxImageView().getDisplayMatrixInverse(), posX, posY);
            TypedArray colors = getContext().getResources().obtainTypedArray(R.array.colors_firework_top);
            firework.changeColor(colors.getColor(0,
                    0xFFFFFF));
            colors.recycle();
            mAniFireworkStickers.add(firework);
            mCurrentTarget = firework;

            mCurrentSelectFireworkTopRID = slectedFireworkRID;
            mCurrentSelectFireworkPreviewId = slectedFireworkPreviewRID;

            if (getCallback() != null) {
                Message.obtain(getCallback(), 127, firework.getFireworkAlpha(), 255).sendToTarget();
            }
            playSingleAnimation(mCurrentTarget);
            mNeedReGenerateFrame = true;
        }

    }

    /**
     * Change the current selected firework color.
     *
     * @param color the color need to change
     */
    public void changeColor(int color) {
        // Only acts while idle with a selection; the preview replays only when the sticker returns
        // true from changeColor.
        if (mState == STATE_DEFAULT) {
            if (mCurrentTarget != null) {
                mNeedReGenerateFrame = true;
                // The instanceof check keeps a sticker of another subclass from being cast.
                if ((mCurrentTarget instanceof AniFireworkSticker && ((AniFireworkSticker) mCurrentTarget).changeColor(color))) {
                    playSingleAnimation(mCurrentTarget);
                }
            }
        }
    }

    /**
     * With no selection it returns two white entries so callers always get a two-element array.
     */
    public int[] getFireworkColors() {
        if (mCurrentTarget != null) {
            return ((AniFireworkSticker) mCurrentTarget).getFireworkColor();
        }
        return new int[]{Color.WHITE, Color.WHITE};
    }

    /**
     * Change the current selected firework frame.
     */
    public void changeFrameSet() {
        // Reached through onFrameSetChanged; it switches both the frames and the icon of the
        // selected, idle sticker and redraws.
        if (mState == STATE_DEFAULT && mCurrentTarget != null && !mCurrentTarget.isPlaying()) {
            mNeedReGenerateFrame = true;
            mCurrentTarget.changeNextFrameSet();
            mCurrentTarget.changeNextFrameSetIcon();
            refreshView();
        }
    }

    /**
     * Stops the selected sticker's animation before changing alpha, and redraws only when the
     * sticker reports a change.
     */
    public void changeAlpha(int alpha) {
        if (mCurrentTarget != null) {
            mCurrentTarget.stopStickerAnimation();
            if (((AniFireworkSticker) mCurrentTarget).changeAlpha(alpha)) {
                refreshView();
            }
        }
    }

    /**
     * Marks cached frames stale and replays the selection; playSingleAnimation ignores a null
     * target.
     */
    public void playSelectedStickerAnimation() {
        mNeedReGenerateFrame = true;
        playSingleAnimation(mCurrentTarget);
    }

    /**
     * Preview animation for one firework.
     *
     * @param firework the firework used for play animation
     */
    public void playSingleAnimation(AnimationSticker firework) {
        // Order matters: the sticker is put in playing state, the preview bitmap is rebuilt
        // without the selected sticker, then the sticker rewinds to frame one and starts
        // previewing, so the live drawing in handleOnDraw is not also baked into the background.
        if (firework != null) {
            // Dropping any queued tick keeps a single 30 ms chain running when a new preview
            // starts mid-preview.
            mHandler.removeMessages(MSG_PLAY_SINGLE);
            firework.playStickerAnimation();
            drawPreviewBitmap();
            firework.reset2FirstFrame();
            firework.preview();

            mState = STATE_PLAY_SINGLE;
        }
    }

    @Override
    public void playAnimation() {
        if (FxConstants.DEBUG) {
            Log.d(TAG, "playAnimation: " + mState);
        }
        // Play-all starts only from the default state; it clears pending ticks and the selection
        // so no selection frame or live sticker is drawn over the recorded frames.
        if (mState == STATE_DEFAULT) {
            mHandler.removeMessages(MSG_PLAY_ALL);
            mHandler.removeMessages(MSG_NEXT_FRAME);
            mCurrentTarget = null;
            mState = STATE_PLAY_ALL;
            for (AnimationSticker firework : mAniFireworkStickers) {
                firework.playStickerAnimation();
            }
            // Frame generation runs off the UI thread; onPostExecute starts playback only if
            // generation returned true.
            AsyncAnimationTask task = new AsyncAnimationTask();
            task.execute();
        }
    }

    /**
     * Lists the generated files and sorts them by name length first, then by name, so "tmp_2.jpg"
     * (9 characters) comes before "tmp_10.jpg" (10 characters), which a plain string sort would
     * reverse.
     */
    private void playAllAnimation() {
        mTempFrameIndex = 0;
        mAnimationFrames = mTmpOutputFolder.listFiles();
        Arrays.sort(mAnimationFrames, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int diff = a.getName().length() - b.getName().length();
                return diff != 0 ? diff : a.getName().compareTo(b.getName());
            }
        });
        playNextFrame();
    }

    /**
     * Each tick redraws, and handleOnDraw shows the frame at mTempFrameIndex modulo the frame
     * count and advances it, so playback loops until stopAnimation removes MSG_NEXT_FRAME.
     */
    private void playNextFrame() {
        if (mTempFrameIndex == mAnimationFrames.length - 1) {
        }
        refreshView();
        mHandler.sendEmptyMessageDelayed(MSG_NEXT_FRAME, 30L);
    }

    @Override
    public void stopAnimation() {
        // Only leaves play-all; both pending message types are removed so no late tick redraws a
        // recorded frame after the switch back.
        if (STATE_PLAY_ALL == mState) {
            mHandler.removeMessages(MSG_PLAY_ALL);
            mHandler.removeMessages(MSG_NEXT_FRAME);
            // Every sticker is rewound and stopped before the preview bitmap is rebuilt, and
            // message 135 is then sent to the host handler.
            resetAllStickerFrameIndex();
            mState = STATE_DEFAULT;
            for (AnimationSticker firework : mAniFireworkStickers) {
                firework.stopStickerAnimation();
            }
            drawPreviewBitmap();
            refreshView();
            if (getCallback() != null) {
                Message.obtain(getCallback(), 135).sendToTarget();
            }
        }
    }

    /**
     * To unselect current firework frame, which will make the animation stop preview.
     */
    public void unSelectFirework(boolean sendMsg2UI) {
        // The sticker's animation is stopped before the selection is dropped, and the preview
        // bitmap is redrawn with all stickers, because a null selection excludes none.
        if (mCurrentTarget != null) {
            mCurrentTarget.stopStickerAnimation();
            mCurrentTarget = null;
            drawStaticStickers(mImageBound, mPreviewCanvas, true, 1);
            // Message 128 goes to the host only when the caller asks for it.
            if (getCallback() != null && sendMsg2UI) {
                getCallback().sendEmptyMessage(128);
            }
            refreshView();
        }
    }

    /**
     * Save animation functions.
     */
    @Override
    public Bitmap save(FxImageEffect fxImageEffect) {

        return null;
    }

    @Override
    public boolean saveAnimation(FxImageEffect effect, File outputFolder) {
        Log.d(TAG, "saveAnimation " + outputFolder.getPath());
        // The returned value stays true whatever happens below.
        boolean success = true;
        // STATE_SAVE keeps handleOnDraw from drawing the live selected sticker while frames are
        // written.
        mState = STATE_SAVE;
        for (AnimationSticker firework : mAniFireworkStickers) {
            firework.playStickerAnimation();
        }
        // Cached frames are reused only when nothing changed and the crop covers the displayed
        // image: with bounds 1080 wide and a crop 800 wide, 1080 - 800 = 280 > 1, so frames are
        // regenerated with that crop.
        boolean needReGenerate = mNeedReGenerateFrame;
        if (getFxImageView().getImageBounds().width() - effect.mCropRect.width() > 1.0f
                || getFxImageView().getImageBounds().height() - effect.mCropRect.height() > 1.0f) {

            needReGenerate = true;
        }

        // An empty temp folder also forces generation; the output folder is deleted first so no
        // stale frames remain, and generation is forced so a photo without fireworks still yields
        // one frame.
        if (needReGenerate || mTmpOutputFolder.list().length == 0) {
            Log.d(TAG, "start saving animation...");
            Log.d(TAG, "outputFolder: " + outputFolder.getPath());
            FxUtility.deleteFolder(outputFolder);
            generateAllFrame(outputFolder, effect, true);
        } else {
            // Otherwise the cached frames are moved by renaming the temp folder, unless it already
            // is the output folder.
            if (!outputFolder.getPath().equalsIgnoreCase(mTmpOutputFolder.getPath())) {
                Log.d(TAG, "start moving animation to " + outputFolder.getPath());
                mTmpOutputFolder.renameTo(outputFolder);
            }
        }
        // Frames are passed to resizeImageSizeTo640 when either side of the original exceeds 640
        // px.
        if (mOriginalBitmap.getWidth() > 640 || mOriginalBitmap.getHeight() > 640) {
            resizeImageSizeTo640(outputFolder);
        }

        // Stickers are stopped and rewound so the editor returns to idle with first frames
        // showing.
        for (AnimationSticker firework : mAniFireworkStickers) {
            firework.stopStickerAnimation();
        }
        resetAllStickerFrameIndex();
        mState = STATE_DEFAULT;
        return success;
    }

    @Override
    public void create(Uri uri, Bitmap originalImage, FxImageEffect fxImageEffect) {
        // Paints must exist before anything draws, so setup runs first.
        setup();
        mSrcUri = uri;
        mOriginalBitmap = originalImage;
        // Image bounds and the view are set up only for a live bitmap; the mask below is sized
        // from mImageBound.
        if (FxUtility.isBitmapAlive(mOriginalBitmap)) {
            mImageBound = new RectF(0, 0, originalImage.getWidth(), originalImage.getHeight());
            getFxImageView().initialize(mOriginalBitmap, mImageBound, mImageBound, 0);
        }
        // A fully transparent mask means nothing has been erased yet.
        mMaskBitmap = Bitmap.createBitmap((int) mImageBound.width(), (int) mImageBound.height(), Bitmap.Config.ARGB_8888);
        mMaskBitmap.eraseColor(Color.TRANSPARENT);
        mMaskCanvas = new Canvas(mMaskBitmap);
    }

    @Override
    public void applyEffect(FxImageEffect fxImageEffect, int msgId) {
        // do nothing
    }

    /**
     * Frees the preview and mask bitmaps, nulling them so draw checks skip them, then lets each
     * sticker release its own resources.
     */
    @Override
    public void destroy() {
        if (mPreviewBitmap != null) {
            mPreviewBitmap.recycle();
            mPreviewBitmap = null;
        }
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }
        for (AnimationSticker firework : mAniFireworkStickers) {
            firework.destroy();
        }
    }

    /**
     * The entry of touch event handling.
     */
    @Override
    public boolean handleTouchEvent(MotionEvent ev) {
        // The returned value reports the event as handled unless the multiple-touch module reports
        // otherwise.
        boolean result = true;
        // During play-all touches only end playback, on finger lift.
        if (mState == STATE_PLAY_ALL) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                stopAnimation();
            }
        } else {

            // Sticker hit tests and image-bounds checks below all use the coordinates returned by
            // translateXY.
            float[] coor = translateXY(ev.getX(), ev.getY());
            final float eventX = coor[0];
            final float eventY = coor[1];
            // Outside the none touch mode, every gesture goes to the touch module to draw erase
            // strokes instead of selecting stickers.
            if (mTouchMode != FxConstants.TOUCHMODE_NONE) {
                result = handleMultipleTouch(ev);
            } else if (mState == STATE_DEFAULT) {
                if (mCurrentTarget != null) {
                    // Touches are ignored while the selection previews, so it cannot be moved or
                    // replaced mid-animation.
                    if (mCurrentTarget.isPlaying()) {
                        return result;
                    }
                    // The selected sticker gets the event first; only when it does not consume it
                    // does a lift outside that sticker switch to the topmost sticker there, or
                    // clear the selection if none is hit.
                    if (!mCurrentTarget.onTouch(ev, coor)) {
                        if (ev.getActionMasked() == MotionEvent.ACTION_UP
                                && !mCurrentTarget.canSelected((int) eventX, (int) eventY)) {
                            AnimationSticker selectedFirework = findSelectedSticker((int) eventX, (int) eventY);
                            if (selectedFirework != null) {
                                mCurrentTarget = selectedFirework;
                                if (getCallback() != null) {
                                    Message.obtain(getCallback(), 127,
                                            ((AniFireworkSticker) selectedFirework).getFireworkAlpha(), 255).sendToTarget();
                                }
                                playSingleAnimation(mCurrentTarget);

                            } else {
                                unSelectFirework(true);
                            }
                        }
                    }

                    // A lift outside the image bounds always clears the selection.
                    if (!getFxImageView().getImageBounds().contains(eventX, eventY)
                            && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        unSelectFirework(true);
                    }

                } else {
                    // With nothing selected, only a lift inside the image acts: it selects the
                    // topmost sticker under the finger or adds a new firework exactly there.
                    if (getFxImageView().getImageBounds().contains(eventX, eventY)) {
                        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                            AnimationSticker selectedFirework = findSelectedSticker((int) eventX, (int) eventY);
                            if (selectedFirework != null) {
                                mCurrentTarget = selectedFirework;
                                if (getCallback() != null) {
                                    Message.obtain(getCallback(), 127,
                                            ((AniFireworkSticker) selectedFirework).getFireworkAlpha(), 255).sendToTarget();
                                }
                                playSingleAnimation(mCurrentTarget);
                            } else if (mCurrentSelectFireworkTopRID == -1) {
                                addAniFirework(FxConstants.DEFAULT_ANIMFIREWORK_TOP_RID,
                                        FxConstants.DEFAULT_ANIMFIREWORK_PREVIEW_RID, (int) eventX, (int) eventY);
                            } else {
                                addAniFirework(mCurrentSelectFireworkTopRID, mCurrentSelectFireworkPreviewId, (int) eventX, (int) eventY);
                            }
                        }
                    } else {
                        // Touches outside the image return early and leave the regeneration flag
                        // untouched.
                        return result;
                    }
                }
                // Any other default-state touch marks cached frames stale, since the sticker may
                // have moved.
                mNeedReGenerateFrame = true;
            }
        }
        return result;
    }

    public int getTouchMode() {
        return mTouchMode;
    }

    /**
     * Switch the touch operation mode.
     *
     * @param tuchModeId the new touch mode
     */
    public void switchOperationMode(int tuchModeId) {
        // Redraws only on a real mode change.
        if (mTouchMode != tuchModeId) {
            refreshView();
        }
        mTouchMode = tuchModeId;
        // Erase mode removes any transfer mode from the stroke paint, so strokes paint plain
        // opaque black into the mask.
        if (tuchModeId == FxConstants.TOUCHMODE_ERASE) {
            mMaskPaint.setXfermode(null);
        }
    }

    /**
     * Replaces the mask with a fresh transparent bitmap of image size, undoing all erasing, and
     * marks frames for regeneration.
     */
    public void clearFireworkMask() {
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }
        mMaskBitmap = Bitmap.createBitmap((int) mImageBound.width(),
                (int) mImageBound.height(), Bitmap.Config.ARGB_8888);
        mMaskBitmap.eraseColor(Color.TRANSPARENT);
        mMaskCanvas = new Canvas(mMaskBitmap);
        refreshView();
        mNeedReGenerateFrame = true;
    }

    /**
     * Without a display matrix the event is reported as handled and nothing is drawn.
     */
    private boolean handleMultipleTouch(MotionEvent ev) {
        boolean result = true;
        boolean invert = getFxImageView().getDisplayMatrix() == null;
        if (invert) {
            return result;
        }
        // The module is created on first use and reused; it calls back into touch_down, touch_move
        // and touch_up.
        if (mMultipleTouchModule == null) {
            mMultipleTouchModule = new MultipleTouchModule(getFxImageView(), mTouchEventCallback);
        }
        result = mMultipleTouchModule.handleMultipleTouch(ev, mCanvasScreen);
        return result;
    }

    /**
     * Skipped while the view is in adjust mode; otherwise it starts a new erase path at the given
     * point.
     */
    private void touch_down(float x, float y) {
        if (getFxImageView().isAdjustMode()) {
            return;
        }
        if (FxConstants.DEBUG) {
            Log.d(TAG, "touch_down");
        }
        mX = x;
        mY = y;
        mErasePath.reset();
        mErasePath.moveTo(x, y);
        refreshView();
    }

    /**
     * A non-empty path is closed with a line to the last point and drawn into the mask, so a
     * simple tap also leaves a round dot.
     */
    private void touch_up() {
        if (getFxImageView().isAdjustMode()) {
            return;
        }
        if (FxConstants.DEBUG) {
            Log.d(TAG, "touch_up");
        }
        // Skipped in adjust mode; the stroke counts as an edit only when the path holds something.
        if (!mErasePath.isEmpty()) {
            mErasePath.lineTo(mX, mY);
            // The stroke width is recomputed from the current brush size on every draw.
            setPaintStrokeWidth(mMaskPaint, getFxImageView().getStrokeSize());
            mMaskCanvas.drawPath(mErasePath, mMaskPaint);
            mErasePath.reset();
            mNeedReGenerateFrame = true;
        }
        refreshView();
    }

    private void touch_move(MotionEvent ev, final float x, final float y) {
        // (-1, -1) is treated as a signal to drop the stroke in progress without drawing it.
        if (x == -1 && y == -1) {
            mErasePath.reset();
            return;
        }
        if (getFxImageView().isAdjustMode()) {
            return;
        }
        // The path is smoothed with quadratic segments: from last point (10, 10) to (16, 11), dx =
        // 6 reaches the tolerance, so the curve uses (10, 10) as control and ends at the midpoint
        // (13, 10.5).
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mErasePath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            float alphaDrawSize = getFxImageView().getStrokeSize();
            setPaintStrokeWidth(mMaskPaint, alphaDrawSize);
            // The whole path so far is redrawn into the mask on each step; overlap is harmless
            // because the strokes are opaque.
            mMaskCanvas.drawPath(mErasePath, mMaskPaint);
            mX = x;
            mY = y;
            refreshView();
        }
    }

    /**
     * Converts the on-screen brush size into bitmap units through the inverse display matrix: an
     * image shown at 2x has an inverse scale of 0.5, so a 40 px brush becomes a 20 px stroke in
     * the mask.
     */
    private void setPaintStrokeWidth(Paint paint, float strokeSize) {
        if (getFxImageView().getDisplayMatrixInverse() != null) {
            strokeSize = getFxImageView().getDisplayMatrixInverse()
                    .mapRadius(strokeSize);
            paint.setStrokeWidth(strokeSize);
        } else {
            paint.setStrokeWidth(strokeSize);
        }
    }

    public void handleOnDraw(Canvas canvas) {
        // Stored once from the first canvas, so later size changes of the canvas are not picked
        // up.
        if (mCanvasScreen == null) {
            mCanvasScreen = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        // In play-all each draw decodes one saved frame from disk, draws it through the display
        // matrix, recycles it and advances the index; the modulo makes playback wrap.
        if (mState == STATE_PLAY_ALL && mAnimationFrames != null) {
            File animFrame = mAnimationFrames[(mTempFrameIndex % mAnimationFrames.length)];
            if (animFrame != null && animFrame.exists()) {
                Bitmap curAnimFrame = BitmapFactory.decodeFile(animFrame.getPath());
                canvas.drawBitmap(curAnimFrame, getFxImageView().getDisplayMatrix(), mBitmapPaint);
                if (curAnimFrame != null) {
                    curAnimFrame.recycle();
                }
            }
            mTempFrameIndex++;
        } else {
            // An offscreen layer keeps the DST_OUT mask from clearing anything below the preview
            // and sticker content drawn into it.
            final int count = canvas.saveLayer(mCanvasScreen.left, mCanvasScreen.top,
                    mCanvasScreen.right, mCanvasScreen.bottom, null, Canvas.ALL_SAVE_FLAG);
            // Layer order: preview bitmap, then the live selected sticker, then the mask cut, then
            // the selection frame, so erased spots also clear the live sticker.
            if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled()) {
                canvas.drawBitmap(mPreviewBitmap, getFxImageView().getDisplayMatrix(), mBitmapPaint);
            }
            // While saving, the live sticker is skipped, because frame generation draws it itself.
            if (STATE_SAVE != mState && mCurrentTarget != null) {
                canvas.save();
                canvas.concat(getFxImageView().getDisplayMatrix());
                mCurrentTarget.onDraw(canvas);

                // Each draw of a playing sticker advances one frame and posts MSG_PLAY_SINGLE in
                // 30 ms; that message redraws, which keeps the preview running until the sticker
                // stops.
                if (mCurrentTarget.isPlaying()) {
                    mCurrentTarget.moveToNextFrame();
                    mHandler.sendEmptyMessageDelayed(MSG_PLAY_SINGLE, 30L);
                }
                canvas.restore();
            }
            // The mask is applied only when both preview and mask bitmaps are live.
            if (mPreviewBitmap != null && !mPreviewBitmap.isRecycled()
                    && mMaskBitmap != null && !mMaskBitmap.isRecycled()) {
                canvas.drawBitmap(mMaskBitmap, getFxImageView().getDisplayMatrix(), mMaskXFPaint);
            }

            // The selection frame is drawn after the mask so erasing never hides it.
            if (mCurrentTarget != null) {
                canvas.save();
                canvas.concat(getFxImageView().getDisplayMatrix());
                mCurrentTarget.drawSelectRect(canvas);
                canvas.restore();
            }

            canvas.restoreToCount(count);
        }
        // Runs after both branches, passing the view's screen image bounds and background color to
        // CanvasUtility.drawImageOutside.
        CanvasUtility.drawImageOutside(canvas, getFxImageView().getScreenImageBounds(),
                getFxImageView().getBackgroundColor());
    }

    /**
     * Scans from last to first so the topmost sticker under the point wins; returns null if none
     * can be selected there.
     */
    private AnimationSticker findSelectedSticker(int touchX, int touchY) {
        AnimationSticker selectedSticker = null;
        for (int index = mAniFireworkStickers.size() - 1; index >= 0; index--) {
            AnimationSticker currentSticker = mAniFireworkStickers.get(index);
            if (currentSticker.canSelected(touchX, touchY)) {
                selectedSticker = currentSticker;
                break;
            }
        }
        return selectedSticker;
    }

    /**
     * The old preview bitmap is recycled before a new image-sized one is made, so only one exists
     * at a time.
     */
    private void drawPreviewBitmap() {
        if (mPreviewBitmap != null) {
            mPreviewBitmap.recycle();
            mPreviewBitmap = null;
        }
        mPreviewBitmap = Bitmap.createBitmap((int) mImageBound.width(), (int) mImageBound.height(), Bitmap.Config.ARGB_8888);
        mPreviewCanvas = new Canvas(mPreviewBitmap);

        mPreviewCanvas.drawBitmap(mOriginalBitmap, 0, 0, mBitmapPaint);

        // Preview mode draws every sticker except the current selection, which handleOnDraw draws
        // live.
        drawStaticStickers(mImageBound, mPreviewCanvas, true, 1);
    }

    /**
     * In frame mode (bPreview false) a sticker is drawn only once iCurrentFrame has reached its
     * start frame; in preview mode the start frame is ignored and only the selection is left out.
     */
    private void drawStaticStickers(RectF rectF, Canvas canvas, boolean bPreview, int iCurrentFrame) {
        for (AnimationSticker firework : mAniFireworkStickers) {
            if (!bPreview) {
                if (firework.getStartPlayingFrame() <= iCurrentFrame) {
                    firework.onDraw(canvas);
                }
            } else if (mCurrentTarget == null || !mCurrentTarget.equals(firework)) {
                firework.onDraw(canvas);
            }
        }
    }

    private void resetAllStickerFrameIndex() {
        for (AnimationSticker firework : mAniFireworkStickers) {
            firework.reset2FirstFrame();
        }
    }

    /**
     * Advances only stickers that have started by this frame, but returns true while any sticker
     * still has frames left, started or not, so generation keeps going until every sticker is
     * finished.
     */
    private boolean isAnyAnimationHasNextFrame(int iCurrentFrame) {
        boolean result = false;
        for (AnimationSticker firework : mAniFireworkStickers) {
            if (firework.hasNextFirework()) {
                if (firework.getStartPlayingFrame() <= iCurrentFrame) {
                    firework.moveToNextFrame();
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * True when at least one sticker exists.
     */
    public boolean hasAnyAnimation() {
        return mAniFireworkStickers.size() > 0;
    }

    private boolean generateAllFrame(File outputFolder, FxImageEffect effect) {
        return generateAllFrame(outputFolder, effect, false);
    }

    /**
     * Writes "tmp_1.jpg", "tmp_2.jpg" and on into outputFolder, one per frame, until no sticker
     * has frames left; with no stickers, forceGenerate alone decides whether a single plain frame
     * is written.
     */
    public boolean generateAllFrame(File outputFolder, FxImageEffect effect, boolean forceGenerate) {
        boolean result = false;
        if (hasAnyAnimation()) {
            // All stickers rewind first so frame 1 always starts from each sticker's first frame.
            resetAllStickerFrameIndex();
            if (!outputFolder.exists()) {
                outputFolder.mkdirs();
            }
            // Frame numbers start at 1 and also gate stickers: one with start frame 5 is absent
            // from frames 1 to 4.
            int iCurrentFrame = 1;
            // The displayed image size, read once, is what the crop rectangle is mapped from.
            float previewWidth = getFxImageView().getImageBounds().width();
            float previewHeight = getFxImageView().getImageBounds().height();
            // Each pass builds two full-size bitmaps: fireworkBitmap holds the photo plus started
            // stickers, and toolBitmap receives the final composite.
            do {
                Bitmap toolBitmap = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Bitmap fireworkBitmap = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas frameCanvas = new Canvas(toolBitmap);
                frameCanvas.drawBitmap(mOriginalBitmap, new Matrix(), mBitmapPaint);
                RectF rectF = new RectF(0, 0, toolBitmap.getWidth(), toolBitmap.getHeight());
                Canvas fireworkcanvas = new Canvas(fireworkBitmap);
                fireworkcanvas.drawBitmap(mOriginalBitmap, new Matrix(), mBitmapPaint);
                drawStaticStickers(rectF, fireworkcanvas, false, iCurrentFrame);
                // Inside the layer the photo and fireworkBitmap are drawn and the mask cuts them
                // with DST_OUT; restoring the layer then shows the plain photo drawn beneath at
                // the erased spots.
                final int count = frameCanvas.saveLayer(rectF.left, rectF.top,
                        rectF.right, rectF.bottom, null, Canvas.ALL_SAVE_FLAG);
                frameCanvas.drawBitmap(mOriginalBitmap, new Matrix(), mBitmapPaint);

                frameCanvas.drawBitmap(fireworkBitmap, new Matrix(), mBitmapPaint);
                if (mMaskBitmap != null) {
                    frameCanvas.drawBitmap(mMaskBitmap, new Matrix(), mMaskXFPaint);
                }
                frameCanvas.restoreToCount(count);

                if (fireworkBitmap != null) {
                    fireworkBitmap.recycle();
                }
                // With an effect, the composite is cropped to the preview crop mapped back to
                // bitmap pixels; the null-effect pass from the play-all task keeps the full image.
                if (effect != null) {
                    RectF cropRectUsed = FxUtility.inverseCrop(effect.mCropRect, toolBitmap, previewWidth, previewHeight);
                    toolBitmap = Bitmap.createBitmap(toolBitmap, (int) cropRectUsed.left, (int) cropRectUsed.top,
                            (int) (cropRectUsed.width()), (int) (cropRectUsed.height()));
                }
                File outputFile = new File(outputFolder, "tmp_" + iCurrentFrame + ".jpg");
                FxUtility.saveBitmap2File(toolBitmap, outputFile, true);
                // Frames are numbered after the one just saved; when no sticker has more frames
                // the loop ends with success.
                if (!isAnyAnimationHasNextFrame(iCurrentFrame)) {
                    result = true;
                    break;
                }
                iCurrentFrame++;
            } while (true);
            // Cleared only after a full sequence, so the next play or save can reuse it.
            mNeedReGenerateFrame = false;
        } else {
            if (forceGenerate) {
                result = generateOneFrame(outputFolder, effect);
            } else {
                Log.d(TAG, "There's no fireworks");
            }
        }
        return result;
    }

    /**
     * Writes the plain photo, cropped when an effect is given, as "tmp_1.jpg", and always returns
     * true.
     */
    public boolean generateOneFrame(File outputFolder, FxImageEffect effect) {

        float previewWidth = getFxImageView().getImageBounds().width();
        float previewHeight = getFxImageView().getImageBounds().height();
        // RGB_565 is enough here because no layer or transparency is involved.
        Bitmap toolBitmap = Bitmap.createBitmap(mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas frameCanvas = new Canvas(toolBitmap);
        frameCanvas.drawBitmap(mOriginalBitmap, 0, 0, mBitmapPaint);

        if (effect != null) {
            RectF cropRectUsed = FxUtility.inverseCrop(effect.mCropRect, toolBitmap, previewWidth, previewHeight);
            toolBitmap = Bitmap.createBitmap(toolBitmap, (int) cropRectUsed.left, (int) cropRectUsed.top,
                    (int) (cropRectUsed.width()), (int) (cropRectUsed.height()));
        }

        File outputFile = new File(outputFolder, "tmp_1.jpg");
        FxUtility.saveBitmap2File(toolBitmap, outputFile, true);
        mNeedReGenerateFrame = false;
        return true;
    }

    /**
     * Generates play-all frames into the inherited temp folder off the UI thread and starts
     * playback when generation returns true.
     */
    private class AsyncAnimationTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startProcessing();
            // Stale frames are deleted on the UI thread before background generation starts.
            if (mNeedReGenerateFrame) {
                FxUtility.deleteFolder(mTmpOutputFolder);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            endProcessing();

            if (result) {
                playAllAnimation();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // Frames are regenerated when marked stale or when the temp folder is missing or
            // empty; otherwise the cached files are reused as they are.
            if (mNeedReGenerateFrame || !mTmpOutputFolder.exists()
                    || mTmpOutputFolder.listFiles().length == 0) {
                result = generateAllFrame(mTmpOutputFolder, null);
            } else {
                result = true;
            }
            return result;
        }

    }
}
