/*
 * Draws one photo warped onto a four-cornered region of the canvas and lets the user pan,
 * pinch-zoom and rotate it inside that region. draw() records the canvas size and calls
 * drawCubefaceStatePhoto, which lazily decodes the image through reloadPhoto (subsampled,
 * EXIF-rotated, optionally filtered), renders it with the user transform into an offscreen bitmap
 * and maps that onto the corners. onTouch turns one-finger drags into mShift and two-finger
 * pinches into mScale and mAngle, while a GestureDetector reports taps and long presses to a
 * FrameListener. Hit-testing uses the canvas size captured by draw, so touches do nothing useful
 * until draw has run once. The transform, image path, filter and corners round-trip through JSON
 * drafts.
 */
package com.teltario.collage.vr.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.collage.R;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.popmenu.filter.PopMenuFilter;
import com.teltario.collage.popmenu.filter.PopMenuFilter.FILTERTYPE;
import com.teltario.collage.vr.VrException;
import com.teltario.collage.vr.VrUtils;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameElement extends VrElement{
    /**
     * Decoded, EXIF-rotated and possibly filtered photo; reloadPhoto rebuilds it when it is null
     * or recycled, or after a path change or swap.
     */
    private Bitmap mBitmap;
    /**
     * Copy of the decoded photo taken before any filter is applied.
     */
    private Bitmap mOrigBitmap;
    private String mImagePath = "";
    private PopMenuFilter.FILTERTYPE mFilterType = PopMenuFilter.FILTERTYPE.DEFAULT;

    /**
     * Canvas size from the last draw; onTouch needs it to turn normalized corners and drag
     * distances into pixels.
     */
    private int mCanvasWidth;
    private int mCanvasHeight;
    private int mExifOrientation;
    /**
     * Last long-press point, used as the centre of the swap-drag preview.
     */
    private PointF mLocation = new PointF();
    /**
     * Pan offset as a fraction of canvas width and height; drawing multiplies it back by cw and
     * ch.
     */
    private PointF mShift = new PointF();
    /**
     * User zoom on top of the fit scale; touch handling clamps it to the range 0.5 to 5.
     */
    private double mScale = 1;
    /**
     * User rotation in degrees, accumulated from pinch gestures.
     */
    private double mAngle = 0;
    /**
     * Eight values, x and y pairs as fractions of the canvas, in the order top-left, top-right,
     * bottom-right, bottom-left to match the source rectangle in drawPhoto.
     */
    private float[] mCorners;
    private Paint mPaint;
    /**
     * Translucent paint (alpha 192) for the swap-drag preview image; mPaint strokes its outline.
     */
    private Paint mPaintTrans;
    public interface FrameListener{
        void onFilterCompleted(boolean reset);
        void onDoubleTap(FrameElement element);
        void onLongPressed(FrameElement element);
        void onSingleTap(FrameElement element, MotionEvent event);
    }
    private FrameListener mFrameListener;

    public void setFrameListener(FrameListener frameListener) {
        mFrameListener = frameListener;
    }

    public float[] getCorners() {
        return mCorners;
    }

    private boolean mSwapFocused = false;
    /**
     * Forces reloadPhoto to decode again after setImagePath stores a new path.
     */
    private boolean isPathChanged = false;


    public FrameElement(Context context, int cubeTag, float[] desCorners){
        super(context);
        mCubeTag = cubeTag;
        mCorners = desCorners;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5f);
        mPaint.setColor(mContext.getResources().getColor(R.color.main_light));
        mPaintTrans = new Paint();
        mPaintTrans.setAlpha(192);

    }

    public void setBitmap(Bitmap bitmap){
        mBitmap = bitmap;
    }

    public Bitmap getOrigBitmap() {
        return mOrigBitmap;
    }


    public FILTERTYPE getFilterType(){
        return mFilterType;
    }

    public void setFilterType(FILTERTYPE type){
        mFilterType = type;
    }

    public Bitmap getBitmap(){
        return mBitmap;
    }

    public String getImagePath(){
        return mImagePath;
    }

    /**
     * Re-selecting the current path (ignoring case) skips the reload but still reports
     * onFilterCompleted(false) to the listener. A new path resets the transform and only flags the
     * reload; decoding waits for the next draw.
     */
    public void setImagePath(String path){
        if(!TextUtils.isEmpty(mImagePath) && !TextUtils.isEmpty(path)
                && mImagePath.equalsIgnoreCase(path)){
            if(mFrameListener != null){
                mFrameListener.onFilterCompleted(false);
            }
            return;
        }
        mImagePath = path;
        resetSize();
        isPathChanged = true;

        if(!TextUtils.isEmpty(mImagePath)){
            mExifOrientation = VrUtils.readMetadataOrientation(mContext, Uri.fromFile(new File(mImagePath)));
        }
    }

    /**
     * Restores the identity transform; called for a new path and on double tap.
     */
    public void resetSize(){
        mShift.set(0, 0);
        mAngle = 0;
        mScale = 1;
    }

    public void setLocation(float x, float y){
        mLocation.set(x, y);
    }

    @Override
    public void draw(Canvas canvas){
        // Stored before drawing so later touch hit-tests use the size of the latest canvas.
        mCanvasWidth = canvas.getWidth();
        mCanvasHeight = canvas.getHeight();
        drawCubefaceStatePhoto(canvas);
    }

    public void setIsEditing(boolean isEditing){
        mIsEditing = isEditing;
    }

    /**
     * After recycling, the isRecycled checks in reloadPhoto make the next draw decode the file
     * again.
     */
    public void recycleFrame(){
        if(mBitmap != null && !mBitmap.isRecycled()){
            mBitmap.recycle();
        }
        if(mOrigBitmap != null && !mOrigBitmap.isRecycled()){
            mOrigBitmap.recycle();
        }
    }

    //only use in draw
    private void drawCubefaceStatePhoto(Canvas canvas){
        int cw = canvas.getWidth();
        int ch = canvas.getHeight();

        // Normalized corners become pixels: with cw 1000 and ch 500, the pair (0.25, 0.5) becomes
        // (250, 250).
        float[] desCorners = new float[8];
        for (int i = 0; i < desCorners.length; i += 2) {
            desCorners[i] = cw * mCorners[i];
            desCorners[i+1] = ch * mCorners[i+1];
        }

        // Axis-aligned bounding box of the quadrilateral; the offscreen bitmap is this size plus a
        // 5 pixel margin on each side.
        float l = minimum(desCorners[0], desCorners[2], desCorners[4], desCorners[6]);
        float t = minimum(desCorners[1], desCorners[3], desCorners[5], desCorners[7]);
        float r = maximum(desCorners[0], desCorners[2], desCorners[4], desCorners[6]);
        float b = maximum(desCorners[1], desCorners[3], desCorners[5], desCorners[7]);
        RectF rectDraw = new RectF(l - 5, t - 5, r + 5, b + 5);//extra margin around the edge

        //real draw
        mBitmap = reloadPhoto(cw, ch);
        if(mBitmap != null){
            // For a box from (250,100) to (750,400) the margin gives a 510 by 310 offscreen
            // bitmap.
            Bitmap bm = Bitmap.createBitmap((int) rectDraw.width(), (int) rectDraw.height(), Bitmap.Config.ARGB_8888);
            float refX = bm.getWidth()/2;
            float refY = bm.getHeight()/2;
            // Picks the larger fit ratio so the photo covers the box on both axes, then applies
            // the user zoom; a 1020 by 1240 photo in a 510 by 310 box gives max(0.5, 0.25) = 0.5,
            // so the height overflows and is cropped.
            float fitScale = (float) (mScale * Math.max(rectDraw.width() / mBitmap.getWidth(), rectDraw.height() / mBitmap.getHeight()));
            Canvas c = new Canvas(bm);
            // Scale and rotation are about the bitmap centre; the translation comes last, so it
            // acts in the rotated frame, and dividing by fitScale cancels the scale so mShift
            // stays in canvas fractions.
            c.scale(fitScale, fitScale, refX, refY);
            c.rotate((float) mAngle, refX, refY);
            c.translate(mShift.x * cw / fitScale, mShift.y * ch / fitScale);
            c.drawBitmap(mBitmap, refX - mBitmap.getWidth()/2, refY - mBitmap.getHeight()/2, null);

            // The offscreen rectangle's corners, clockwise from top-left, are paired with
            // desCorners in the same order, so mCorners must keep that order or the photo appears
            // mirrored.
            drawPhoto(canvas, bm, new float[]{0, 0, bm.getWidth(), 0, bm.getWidth(), bm.getHeight(), 0, bm.getHeight()}, desCorners);
            // The offscreen bitmap is rebuilt on every draw, so it is freed as soon as it has been
            // drawn.
            bm.recycle();
        }

    }

    /**
     * Draws a translucent, outlined thumbnail of the photo centred on mLocation while the frame is
     * being dragged for a swap.
     */
    public void drawSwapDraggingPhoto(Canvas canvas){
        int cw = canvas.getWidth();
        int ch = canvas.getHeight();

        mBitmap = reloadPhoto(cw, ch);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            int bw = mBitmap.getWidth();
            int bh = mBitmap.getHeight();
            int bmSize = Math.max(bw, bh);

            // Half-extents are a sixth of the canvas, shrunk by the photo's aspect: canvas
            // 1200x600 with a 800x400 photo gives shiftX 200 and shiftY 50, a 400 by 100 preview.
            int shiftX = (cw * bw / bmSize) / 6;
            int shiftY = (ch * bh / bmSize) / 6;

            mRectDragging.set(mLocation.x - shiftX, mLocation.y - shiftY, mLocation.x + shiftX, mLocation.y + shiftY);

            canvas.drawBitmap(mBitmap, null, mRectDragging, mPaintTrans);
            canvas.drawRect(mRectDragging, mPaint);
        }
    }



    /**
     * The array is kept by reference; the swap flag makes the next draw decode and filter the
     * photo again.
     */
    public void setCorners(float[] corners) {
        mCorners = corners;
        mIsSwapped = true;
    }

    @Override
    public void setCubeTag(int cubeTag) {
        super.setCubeTag(cubeTag);
        mIsSwapped = true;
    }

    /**
     * Decodes only when the cached bitmap is missing, recycled or invalidated; otherwise the
     * cached bitmap is returned.
     */
    private Bitmap reloadPhoto(int cw, int ch){
        if(mBitmap == null || mBitmap.isRecycled() || isPathChanged || mIsSwapped) {

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // First pass reads only the image dimensions.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mImagePath, opt);

            // Integer division floors each ratio, and the loop doubles the sample size until the
            // rate is at most 1: a 4000x3000 image on a 1000x800 canvas gives rate 4 and
            // inSampleSize 4, while an image smaller than the canvas keeps 1.
            float rate = Math.max(opt.outWidth/cw, opt.outHeight/ch);
            opt.inSampleSize = 1;
            while(rate > 1){
                rate /= 2;
                opt.inSampleSize*= 2;
            }

            opt.inJustDecodeBounds = false;
            mBitmap = BitmapFactory.decodeFile(mImagePath, opt);

            // If decoding fails, the flags stay set, so the next draw tries again.
            if (mBitmap != null) {
                mBitmap = VrUtils.rotateBitmap(mBitmap, mExifOrientation);
                mOrigBitmap = Bitmap.createBitmap(mBitmap);
                // While editing, a non-default filter runs on an AsyncTask and the unfiltered
                // photo is shown until it finishes; outside editing the filter runs synchronously
                // on the drawing thread.
                if (mIsEditing) {
                    if (getFilterType() != FILTERTYPE.DEFAULT) {
                        new CollageApplyFilterTask(getFilterType(), mBitmap).execute();
                    } else if (mFrameListener != null) {
                        mFrameListener.onFilterCompleted(false);
                    }
                } else {
                    if (this.getFilterType() != FILTERTYPE.DEFAULT) {
                        int[] mOriginPixels = new int[mBitmap.getWidth() * mBitmap.getHeight()];
                        mBitmap.getPixels(mOriginPixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                        mBitmap = PopMenuFilter.getInstance().applyFilter(mContext.getResources(), getFilterType(), mOriginPixels.clone(), mBitmap.getWidth(), mBitmap.getHeight());
                    }
                }
                isPathChanged = false;
                mIsSwapped = false;
            }
        }

        return mBitmap;
    }

    /**
     * Four point pairs make setPolyToPoly a perspective mapping of the rectangle onto the
     * quadrilateral.
     */
    private void drawPhoto(Canvas canvas, Bitmap bm, float[] srcCorners, float[] desCorners){
        Matrix m = new Matrix();
        m.setPolyToPoly(srcCorners, 0, desCorners, 0, (srcCorners.length/2));
        canvas.drawBitmap(bm, m, null);

    }

    /**
     * Current gesture mode; a pinch and a drag are never both active.
     */
    private boolean isDrag = false;
    private boolean isZoom = false;
    /**
     * Shift at touch-down; drag deltas are measured from the down point and added to this, so
     * moves do not accumulate error.
     */
    private PointF mBasePoint = new PointF();
    private PointF mStartPoint = new PointF();
    private double mBaseScale;
    /**
     * Finger-pair angle from the previous pinch step, updated on each move so only the change is
     * added to mAngle.
     */
    private double mStartAngle;
    private double mStartDistance;
    private boolean mIsSwapped = false;
    private RectF mRectDragging = new RectF();
    /**
     * True by default, selecting the asynchronous filter path in reloadPhoto.
     */
    private boolean mIsEditing = true;

    @Override
    public boolean onTouch(View v, MotionEvent event){
        float x = event.getX();
        float y = event.getY();
        // The hit area spans from corner 0 to corner 2 only; before the first draw the canvas size
        // is zero, the area is empty and every event is declined so other handlers can take it.
        RectF rectF = new RectF(mCorners[0] * mCanvasWidth, mCorners[1] * mCanvasHeight,
                                mCorners[4] * mCanvasWidth, mCorners[5] * mCanvasHeight);
        if(!rectF.contains(x, y)){
            return false;
        }

        // The gesture detector sees each in-area event first; when it consumes one, drag and zoom
        // tracking skip it.
        if(mGestureDetector.onTouchEvent(event)){
            return true;
        }

        switch(event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch starts only with exactly two pointers, at least one inside the area; it
                // records the scale, finger spacing and angle at that moment.
                if (event.getPointerCount() == 2) {
                    float x0 = MotionEventCompat.getX(event, 0);
                    float y0 = MotionEventCompat.getY(event, 0);
                    float x1 = MotionEventCompat.getX(event, 1);
                    float y1 = MotionEventCompat.getY(event, 1);
                    if (rectF.contains(x0, y0) || rectF.contains(x1, y1)) {
                        isZoom = true;
                        isDrag = false;
                        mBaseScale = mScale;
                        mStartDistance = Math.sqrt(Math.pow((x0 - x1), 2) + Math.pow((y0 - y1), 2));
                        mStartAngle = calAngle(event);

                        return true;
                    }
                } else if (rectF.contains(x, y)) {
                    isDrag = true;
                    mBasePoint.set(mShift.x, mShift.y);
                    mStartPoint.set(x, y);

                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isZoom) {
                    if (event.getPointerCount() == 2) {
                        float x0 = MotionEventCompat.getX(event, 0);
                        float y0 = MotionEventCompat.getY(event, 0);
                        float x1 = MotionEventCompat.getX(event, 1);
                        float y1 = MotionEventCompat.getY(event, 1);
                        double nowDistance = Math.sqrt(Math.pow((x0- x1), 2) + Math.pow((y0 - y1), 2));
                        // Zoom is relative to the pinch start: base 1, start distance 200 and
                        // current distance 300 give 1.5, while 40 gives 0.2, which is clamped to
                        // 0.5.
                        mScale = mBaseScale * nowDistance / mStartDistance;
                        if (mScale < 0.5) {
                            mScale = 0.5;
                        } else if (mScale > 5) {
                            mScale = 5;
                        }

                        double nowAngle = calAngle(event);
                        double diffAngle = nowAngle - mStartAngle;
                        mStartAngle = nowAngle;
                        mAngle += diffAngle;
                    }

                    return true;
                } else if (isDrag) {
                    float dx = x - mStartPoint.x;
                    float dy = y - mStartPoint.y;

                    // The finger delta is taken back into the photo's frame before it is stored,
                    // so the photo follows the finger at any rotation.
                    float[] aa = mappingCoordination(dx, dy);

                    // Dividing by the canvas size stores the shift as a fraction, matching how
                    // drawCubefaceStatePhoto multiplies it back.
                    mShift.set(mBasePoint.x + aa[0] / mCanvasWidth, mBasePoint.y + aa[1] / mCanvasHeight);

                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (isZoom) {
                    isZoom = false;
                    if (event.getPointerCount() == 2) {
                        float x0 = MotionEventCompat.getX(event, 0);
                        float y0 = MotionEventCompat.getY(event, 0);
                        float x1 = MotionEventCompat.getX(event, 1);
                        float y1 = MotionEventCompat.getY(event, 1);
                        double nowDistance = Math.sqrt(Math.pow((x0- x1), 2) + Math.pow((y0 - y1), 2));
                        mScale = mBaseScale * nowDistance / mStartDistance;
                        if (mScale < 0.5) {
                            mScale = 0.5;
                        } else if (mScale > 5) {
                            mScale = 5;
                        }
                    }

                    return true;
                } else if (isDrag) {
                    isDrag = false;
                    float dx = x - mStartPoint.x;
                    float dy = y - mStartPoint.y;

                    float[] aa = mappingCoordination(dx, dy);

                    mShift.set(mBasePoint.x + aa[0] / mCanvasWidth, mBasePoint.y + aa[1] / mCanvasHeight);

                    return true;
                }

                break;
        }
        return false;
    }

    /**
     * Inverts rotate-then-scale and applies it to a delta vector: with angle 90, scale 2 and delta
     * (10, 0), scaling gives (5, 0) and rotating by -90 gives (0, -5).
     */
    private float[] mappingCoordination(float dx, float dy){
        Matrix m = new Matrix();
        m.postRotate((float)mAngle);
        m.postScale((float)mScale, (float)mScale);
        m.invert(m);

        float[] temptTouchPoint = new float[]{dx, dy};
        float[] aa = new float[2];
        m.mapPoints(aa, temptTouchPoint);
        return  aa;
    }

    /**
     * Angle in degrees of the vector from pointer 1 to pointer 0, e.g. (100,100) minus (0,0) gives
     * 45; with any other pointer count the current mAngle is returned.
     */
    private double calAngle(MotionEvent event) {
        double angle = mAngle;
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            double radians = Math.atan2(y, x);
            angle = Math.toDegrees(radians);
        }
        return angle;
    }

    private GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
        @Override
        public void onLongPress(MotionEvent e) {
            if(mBitmap != null && !mBitmap.isRecycled()) {
                AsusTracker.sendEvents(mContext, "360 Collage",
                        "Gesture", "Long Press", null);
                if(mFrameListener!=null) {
                    setLocation(e.getX(), e.getY());
                    mFrameListener.onLongPressed(FrameElement.this);
                }
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            RectF rectF = new RectF(mCorners[0] * mCanvasWidth, mCorners[1] * mCanvasHeight,
                    mCorners[4] * mCanvasWidth, mCorners[5] * mCanvasHeight);
            if(mFrameListener!=null && rectF.contains(e.getX(), e.getY())) {

                mFrameListener.onSingleTap(FrameElement.this, e);

            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean isContain = false;
            if(mBitmap != null && !mBitmap.isRecycled()) {
                RectF rectF = new RectF(mCorners[0] * mCanvasWidth, mCorners[1] * mCanvasHeight,
                        mCorners[4] * mCanvasWidth, mCorners[5] * mCanvasHeight);
                if(rectF.contains(e.getX(), e.getY())) {
                    AsusTracker.sendEvents(mContext, "360 Collage", "Gesture", "Double Click", null);
                    resetSize();
                    if(mFrameListener!=null)
                        mFrameListener.onDoubleTap(FrameElement.this);
                    isContain = true;
                }
            }
            return isContain;
        }

    });

    /**
     * Returns Float.MAX_VALUE when called with no values.
     */
    private float minimum(float... values){
        float min = Float.MAX_VALUE;
        for(float a : values)
            min = min > a ? a : min;
        return min;
    }

    private float maximum(float... values){
        float max = Float.MIN_VALUE;
        for(float a : values)
            max = max < a ? a : max;
        return max;
    }

    /**
     * Filters the photo off the UI thread and swaps in the result on it; its own mBitmap shadows
     * the outer field and remembers which bitmap the task started from.
     */
    private class CollageApplyFilterTask extends AsyncTask<Void, Void, Bitmap> {
        private FILTERTYPE mType;
        private Bitmap mBitmap;

        public CollageApplyFilterTask(FILTERTYPE type, Bitmap origBitmap){
            mType = type;
            mBitmap = origBitmap;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Reads every pixel row by row, with the bitmap width as stride, into one int array
            // for the filter.
            int[] mOriginPixels = new int[mBitmap.getWidth() * mBitmap.getHeight()];
            mBitmap.getPixels(mOriginPixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            return PopMenuFilter.getInstance().applyFilter(mContext.getResources(), mType,
                                                            mOriginPixels.clone(), mBitmap.getWidth(), mBitmap.getHeight());
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Log.d("FrameElement", "RecentFilteType: " + mType);
            // The filtered bitmap replaces mBitmap, and the listener is then told
            // onFilterCompleted(true). The result for a photo reloaded meanwhile is dropped.
            if (FrameElement.this.mBitmap != mBitmap) {
                return;
            }
            setBitmap(result);

            if(mFrameListener != null){
                mFrameListener.onFilterCompleted(true);
            }

            Log.d("FrameElement", "Filter process of " + mFilterType.name() + " on collage image view has been finished");

        }
    }

    @Override
    public void loadDraftContent(JSONObject jsonObject) {
        try {
            mImagePath = jsonObject.getString("image_path");

            mShift.set(Float.parseFloat(jsonObject.getString("location_x")), Float.parseFloat(jsonObject.getString("location_y")));

            mScale = Float.parseFloat(jsonObject.getString("scale"));

            mAngle = Float.parseFloat(jsonObject.getString("angle"));

            // The filter is matched by its string resource id; an unknown id falls back to
            // DEFAULT.
            int filterId = jsonObject.getInt("filter");
            mFilterType = FILTERTYPE.DEFAULT;
            for(int i=0; i<FILTERTYPE.values().length; i++){
                if(FILTERTYPE.values()[i].getStringRes() == filterId){
                    mFilterType = FILTERTYPE.values()[i];
                    break;
                }
            }

            JSONArray corners = jsonObject.getJSONArray("corners");
            // Corners are written into the existing array in place, so the JSON array must not be
            // longer than mCorners.
            for (int i = 0; i < corners.length(); i++) {
                mCorners[i] = Float.parseFloat(corners.getString(i));
            }

            try{
                // If the tag cannot be mapped, mCubeTag keeps its current value.
                mCubeTag = VrUtils.mappingCubefaceTagToCubeIndex(jsonObject.getString("cube_tag"));
            } catch(VrException e) {
                e.printStackTrace();
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject saveDraftContent() {
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("image_path", mImagePath);
            jsonObject.put("location_x", String.format(Locale.ROOT, "%.3f", mShift.x));
            jsonObject.put("location_y", String.format(Locale.ROOT, "%.3f", mShift.y));
            jsonObject.put("scale", String.format(Locale.ROOT, "%.3f", mScale));
            jsonObject.put("angle", String.format(Locale.ROOT, "%.3f", mAngle));
            jsonObject.put("filter", mFilterType.getStringRes());
            JSONArray corners = new JSONArray();
            for (float mCorner : mCorners)
                corners.put(String.format(Locale.ROOT, "%.3f", mCorner));
            jsonObject.put("corners", corners);
            try{
                jsonObject.put("cube_tag", VrUtils.mappingCubeIndexToCubeTag(mCubeTag));
            } catch(VrException e){
                // A cube index that cannot be mapped is saved as tag "2".
                jsonObject.put("cube_tag", "2");
            }
        }catch(JSONException e){
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }
}
