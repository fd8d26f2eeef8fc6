/*
 * Lets the user choose a region of a bitmap for a sticker. A one-finger lasso (mode 0) clears a
 * white cutter mask inside the drawn path, and an eraser stroke (mode 1) paints it back. Up to ten
 * preset shapes (mode 2) can be placed, moved, rotated, scaled and deleted. After each edit,
 * updateMask merges the inverted cutter mask with the shapes into the output mask, derives its
 * contour and reports both through the callback. Touches go to one of three listeners, and a
 * second finger switches to pinch zoom of the shared screenMatrix. memoryList records the kind of
 * each edit, so undo pops either the per-pixel cutter history or the shape history.
 */
package com.teltario.collage.stickerdiy.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.teltario.camerafx.utils.CanvasUtility;
import com.teltario.collage.R;
import com.teltario.collage.stickerdiy.StickerDIYUtils;

import java.util.ArrayList;
import java.util.List;

public class CutterContainer extends View {
    private static final String TAG = CutterContainer.class.getSimpleName();
    /**
     * View size in pixels, saved in onSizeChanged; it is zero until the first layout, which
     * setImage waits for.
     */
    private int viewW, viewH;
    /**
     * Screen pixels per working-image pixel when the image fits the view; checkMatrix keeps the
     * zoom between 1 and 20 times this.
     */
    private float imgScale;
    /**
     * Working image size in pixels; image, cutterMask, mask and cutterMemory all share it.
     */
    private int w, h;
    private Bitmap image;
    private Bitmap mask;
    /**
     * Outline of the current mask, recomputed in updateMask and drawn in image coordinates.
     */
    private Path edge = null;

    /**
     * Maps working-image pixels to view pixels; changed by pinch zoom, and reset or clamped by
     * initMatrix and checkMatrix.
     */
    private Matrix screenMatrix;
    /**
     * Scratch matrix reused by inversions and hit tests; its contents only mean something right
     * after it is set.
     */
    private Matrix tmpMatrix;
    private Paint cutterScreenPaint;
    private Paint cutterMaskPaint;
    private Path cutterPath;
    private Path tmpPath;
    /**
     * Opaque white marks pixels outside the selection: lasso strokes clear it and eraser strokes
     * paint it back. It is drawn at half alpha over the image.
     */
    private Bitmap cutterMask;
    private Canvas cutterCanvas;
    /**
     * One int per pixel, used as a 32-deep bit stack of past cutterMask states with the newest
     * state in the lowest bit.
     */
    private int[] cutterMemory;
    private float eraserWidth = 30;

    /**
     * Screen positions of the focused shape's four box corners, or null when no shape is focused.
     */
    private float[][] corners;
    /**
     * Placed shapes; index 0 is the focused shape that moves, rotates and gets deleted.
     */
    private List<Shape> shapeList;
    private List<ShapeMemory> shapeMemoryList;

    private float edgeWidth = 6;
    private Paint edgePaint;

    private boolean zoom = false;
    private OnTouchListener zoomTouchListener;

    private boolean isShapeFocus = false;

    private Paint alphaPaint;
    private Paint shapePaint;
    private Paint rectPaint;
    /**
     * 0 is lasso select, 1 is eraser, 2 is shape editing; set through setMode or addShape.
     */
    private int mode = 0;

    /**
     * Kind of each undoable step, 0 for cutter and 2 for shape, in time order.
     */
    private List<Integer> memoryList;

    private Bitmap shadow1, shadow2;

    /**
     * Screen centres of the delete and rotate icons, placed on two opposite corners of the focused
     * shape's box.
     */
    private PointF deleteP, rotateP;
    private Bitmap deleteBmp1, deleteBmp2, rotateBmp1, rotateBmp2;
    private boolean isDelTouch = false, isRotTouch = false, isDelConfirm = false;
    private int iconSize;
    /**
     * Half the side of a shape's local box, in the units of the shape path after its initial
     * scaling.
     */
    private float shapeInitSize;

    private CutterCallBack callBack;
    private OnTouchListener cutterTouchListener;
    private OnTouchListener shapeTouchListener;
    /**
     * Centred on-screen rectangle of the fitted image; initMatrix maps the whole image onto it.
     */
    private RectF imgRect;

    public CutterContainer(Context context) {
        super(context);
        init();
    }

    public CutterContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CutterContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Creates paints, paths, listeners and icon bitmaps once; setMode at the end configures the
     * paints for the starting mode 0.
     */
    private void init() {
        screenMatrix = new Matrix();
        tmpMatrix = new Matrix();

        cutterScreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cutterScreenPaint.setStyle(Paint.Style.STROKE);
        cutterScreenPaint.setStrokeCap(Paint.Cap.ROUND);
        cutterScreenPaint.setStrokeJoin(Paint.Join.ROUND);

        // Paints edits into cutterMask in image coordinates; setMode switches its style and
        // transfer mode.
        cutterMaskPaint = new Paint();
        cutterMaskPaint.setColor(0xFFFFFFFF);
        cutterMaskPaint.setStrokeWidth(eraserWidth);
        cutterMaskPaint.setStrokeCap(Cap.ROUND);
        cutterMaskPaint.setStrokeJoin(Join.ROUND);

        alphaPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Half alpha keeps the image visible under the cutter mask overlay.
        alphaPaint.setAlpha(128);

        shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shapePaint.setColor(0x7F00FF00);

        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPaint.setColor(0xFFFF7F00);
        rectPaint.setStrokeWidth(5);
        rectPaint.setStrokeCap(Paint.Cap.ROUND);

        edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        edgePaint.setColor(0xFFFFFFFF);
        edgePaint.setStyle(Style.STROKE);
        edgePaint.setStrokeWidth(edgeWidth);
        edgePaint.setStrokeCap(Cap.ROUND);
        edgePaint.setStrokeJoin(Join.ROUND);

        cutterPath = new Path();
        tmpPath = new Path();
        cutterCanvas = new Canvas();

        zoomTouchListener = new ZoomTouchListener();
        cutterTouchListener = new CutterTouchListener();
        shapeTouchListener = new ShapeTouchListener();

        shapeList = new ArrayList<>();
        shapeMemoryList = new ArrayList<>();

        // Caps the history at 30 entries by dropping the oldest when a 31st is added; after 31
        // strokes, for example, the first can no longer be undone.
        memoryList = new ArrayList<Integer>() {
            @Override
            public boolean add(Integer object) {
                if (size() == 30) {
                    remove(0);
                }
                return super.add(object);
            }
        };

        iconSize = getResources().getDimensionPixelSize(
                R.dimen.stickerdiy_contour_shape_icon_size);
        shapeInitSize = getResources().getDimensionPixelSize(
                R.dimen.stickerdiy_shape_inital_size);

        shadow1 = BitmapFactory.decodeResource(getResources(),
                R.drawable.asus_collage_diy_contour_shadow1);
        shadow2 = BitmapFactory.decodeResource(getResources(),
                R.drawable.asus_collage_diy_contour_shadow2);

        deleteBmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.contour_delete2);
        deleteBmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.contour_delete);

        rotateBmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.contour_rotate2);
        rotateBmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.contour_rotate);

        // Icons are scaled to iconSize so their drawn size matches the hit radius iconSize / 2
        // used in ShapeTouchListener.
        deleteBmp1 = Bitmap
                .createScaledBitmap(deleteBmp1, iconSize, iconSize, true);
        deleteBmp2 = Bitmap
                .createScaledBitmap(deleteBmp2, iconSize, iconSize, true);
        rotateBmp1 = Bitmap
                .createScaledBitmap(rotateBmp1, iconSize, iconSize, true);
        rotateBmp2 = Bitmap
                .createScaledBitmap(rotateBmp2, iconSize, iconSize, true);

        setMode(mode);
    }

    public void setCallBack(CutterCallBack callBack) {
        this.callBack = callBack;
    }

    public void setImage(final Bitmap image, final Runnable decodeErrorRunnable) {
        // The fit calculation in initImage needs the view size, so before the first layout the
        // work waits for one global layout pass; the listener removes itself so it runs only once.
        if (viewW * viewH == 0) {
            getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            initImage(image, decodeErrorRunnable);
                        }
                    });
        } else {
            initImage(image, decodeErrorRunnable);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Mode 0 fills the closed path with CLEAR, so the lasso area turns transparent in
        // cutterMask and is therefore kept in mask. Mode 1 strokes opaque white with SRC_OVER,
        // restoring cutterMask and removing that area from mask. Any other value is only stored,
        // as addShape does for 2.
        if (mode == 0) {
            cutterScreenPaint.setColor(0xFF00FF00);
            cutterScreenPaint.setStrokeWidth(5);
            cutterMaskPaint.setStyle(Paint.Style.FILL);
            cutterMaskPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
            isShapeFocus = false;
            updateShapeCorners();
            invalidate();
        } else if (mode == 1) {
            cutterScreenPaint.setColor(0xFFFF0000);
            cutterScreenPaint.setStrokeWidth(eraserWidth);
            cutterMaskPaint.setStyle(Style.STROKE);
            cutterMaskPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
            isShapeFocus = false;
            updateShapeCorners();
            invalidate();
        }
    }

    public int getMode() {
        return mode;
    }

    public boolean addShape(Path shapePath) {
        boolean isAdded = false;
        // Leaving the lasso or eraser discards any stroke in progress.
        if (mode != 2) {
            cutterPath.reset();
            setMode(2);
        }
        // At most ten shapes; once full, the call returns false without placing a shape.
        if (shapeList.size() != 10) {
            Shape shape = new Shape(shapePath, shapeInitSize);
            // The matrix becomes translate-to-centre followed by scale 1 / imgScale, so at the fit
            // zoom one local unit is one screen pixel. For example, with imgScale 2 the box of
            // side 2 * shapeInitSize covers shapeInitSize image pixels.
            shape.getMatrix().postTranslate(w / 2f, h / 2f);
            shape.getMatrix().preScale(1 / imgScale, 1 / imgScale);
            // New shapes go to index 0, so pushShapeStack records them as an Add and they take
            // focus.
            shapeList.add(0, shape);
            pushShapeStack(0);
            isShapeFocus = true;
            updateShapeCorners();
            updateMask();
            invalidate();
            isAdded = true;
        }
        return isAdded;
    }

    public boolean undo() {
        boolean isUndo = false;
        if (memoryList.size() < 1) {
            isUndo = false;
        } else {
            // The newest kind decides which history to pop; the entry is then removed and the mask
            // rebuilt either way.
            switch (memoryList.get(memoryList.size() - 1)) {
                case 0:
                case 1:
                    popCutterStack();
                    break;
                case 2:
                    popShapeStack(true);
                    break;
                default:
                    break;
            }
            memoryList.remove(memoryList.size() - 1);
            updateMask();
            invalidate();
            isUndo = true;
        }
        return isUndo;
    }

    public void clearMemory() {
        // Resets the cutter mask to fully opaque, removes all shapes and forgets every step, then
        // rebuilds the mask.
        clearCutterStack();
        clearShapeStack();
        memoryList.clear();
        updateMask();
        invalidate();
    }

    public void setEraserWidth(float eraserWidth) {
        this.eraserWidth = eraserWidth;
        // The mask paint takes the new width at the end of each stroke, so only the on-screen
        // preview needs it here, and only in eraser mode, where the preview shows the width.
        if (mode == 1) {
            cutterScreenPaint.setStrokeWidth(eraserWidth);
        }
    }

    public void setEdgeWidth(float edgeWidth) {
        this.edgeWidth = edgeWidth;
        edgePaint.setStrokeWidth(edgeWidth);
        invalidate();
    }

    public Bitmap getMask() {
        return mask;
    }

    public Path getEdge() {
        return this.edge;
    }

    public int getEdgeColor() {
        // Same colour as edgePaint uses for the on-screen outline.
        return 0xFFFFFFFF;
    }

    public Bitmap getImage() {
        return image;
    }

    private void initMatrix() {
        // Maps the whole working image onto the centred fit rectangle, which yields scale
        // imgScale.
        screenMatrix.reset();
        screenMatrix.setRectToRect(
                new RectF(0, 0, w, h),
                imgRect,
                Matrix.ScaleToFit.FILL);
    }

    private void updateMask() {
        // There is nothing to build before an image has been set while no shape exists.
        if (shapeList.size() < 1 && cutterMask == null) {
            return;
        }
        // Created lazily at the working size; initImage recycles it, so a new image gets a mask of
        // matching size.
        if (mask == null) {
            mask = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        }
        // Starts fully kept, then DST_OUT removes every pixel where cutterMask is opaque. A pixel
        // with cutterMask alpha 0 stays white; one with alpha 255 becomes transparent.
        mask.eraseColor(0xFFFFFFFF);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint();

        paint.setXfermode(new PorterDuffXfermode(Mode.DST_OUT));
        canvas.drawBitmap(cutterMask, 0, 0, paint);

        // Shapes add their filled area to the kept region in image coordinates, whatever the
        // cutter mask holds there.
        if (shapeList.size() > 0) {
            paint.setColor(0xFFFFFFFF);
            paint.setXfermode(new PorterDuffXfermode(Mode.SRC_OVER));
            for (Shape shape : shapeList) {
                canvas.save();
                canvas.concat(shape.getMatrix());
                canvas.drawPath(shape.getPath(), paint);
                canvas.restore();
            }
        }
        // The contour is recomputed from the finished mask, so the outline and the mask sent to
        // the callback stay in step.
        edge = StickerDIYUtils.getContour(mask);
        if (callBack != null) {
            callBack.onUpdateMask(mask, edge);
        }
    }

    private void initImage(final Bitmap img, final Runnable decodeErrorRunnable) {
        // A null image clears the picture but leaves the cutter mask and shapes as they were.
        if (img == null) {
            image = null;
            screenMatrix.reset();
            invalidate();
            return;
        }

        // The old output mask is freed here, and updateMask recreates it at the new size.
        if (mask != null) {
            mask.recycle();
            mask = null;
        }
        int imgW = img.getWidth(), imgH = img.getHeight();
        int reW, reH;
        // Fits the image inside the view less a 15 pixel margin on each side by comparing aspect
        // ratios. A 1080 x 1920 view gives 1050 x 1890; a 4000 x 3000 image is wider (1.33 >
        // 0.56), so reW is 1050 and reH is 787.
        if ((float) imgW / imgH > (float) (viewW - 30) / (viewH - 30)) {
            reW = viewW - 30;
            reH = (viewW - 30) * imgH / imgW;
        } else {
            reW = (viewH - 30) * imgW / imgH;
            reH = viewH - 30;
        }
        // Larger images are reduced to the fit size; smaller ones keep their pixels and are only
        // enlarged on screen. A 500 x 300 image in the same view keeps w 500 and h 300 with reW
        // 1050, so imgScale is 2.1.
        if (imgW > viewW - 30 || imgH > viewH - 30) {
            w = reW;
            h = reH;
        } else {
            w = imgW;
            h = imgH;
        }
        imgRect = new RectF(
                (viewW - reW) / 2f,
                (viewH - reH) / 2f,
                (viewW + reW) / 2f,
                (viewH + reH) / 2f);
        imgScale = (float) reW / w;
        // On failure the view is left with no image or cutter mask, and the caller's runnable is
        // run.
        try {
            image = Bitmap.createScaledBitmap(img, w, h, true);
            cutterMask = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        } catch (Exception e) {
            image = null;
            cutterMask = null;
            screenMatrix.reset();
            Log.e(TAG, "initImage() failed.", e);
            if (decodeErrorRunnable != null) {
                decodeErrorRunnable.run();
            }
            return;
        }
        // Everything starts unselected: the cutter mask is opaque and every history bit is 1,
        // which stands for an opaque pixel.
        cutterMask.eraseColor(0xFFFFFFFF);
        cutterCanvas.setBitmap(cutterMask);
        cutterMemory = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            cutterMemory[i] = 0xFFFFFFFF;
        }

        initMatrix();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the size is stored; an image already set is not refitted to the new size.
        viewW = w;
        viewH = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean b = false;
        // A second finger cancels the single-finger edit in progress and hands the rest of the
        // gesture, this event included, to pinch zoom.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            dropOperation();
            zoom = true;
        }
        if (zoom) {
            b = zoomTouchListener.onTouch(this, event);
        } else if (mode == 0 || mode == 1) {
            b = cutterTouchListener.onTouch(this, event);
        } else if (mode == 2) {
            b = shapeTouchListener.onTouch(this, event);
        }
        // Zoom ends only when the last finger lifts, so lifting one of two fingers does not return
        // to editing.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            zoom = false;
        }
        return b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layers from bottom to top: shadow frame, image, half-transparent cutter mask,
        // translucent shapes, then contour and eraser preview in image space, then lasso line,
        // focus box and icons in screen space.
        drawShadowRect(canvas);
        canvas.save();
        canvas.concat(screenMatrix);

        if (image != null) {
            canvas.drawBitmap(image, 0, 0, null);
        }
        if (cutterMask != null) {
            canvas.drawBitmap(cutterMask, 0, 0, alphaPaint);
        }
        if (shapeList.size() > 0) {
            for (Shape shape : shapeList) {
                canvas.save();
                canvas.concat(shape.getMatrix());
                canvas.drawPath(shape.getPath(), shapePaint);
                canvas.restore();
            }
        }
        if (edge != null && edgeWidth > 0) {
            canvas.drawPath(edge, edgePaint);
        }
        // The eraser preview is mapped back to image space so its stroke width scales with zoom
        // exactly like the stroke later painted into cutterMask.
        if (!cutterPath.isEmpty() && mode == 1) {
            screenMatrix.invert(tmpMatrix);
            cutterPath.transform(tmpMatrix, tmpPath);
            canvas.drawPath(tmpPath, cutterScreenPaint);
        }
        canvas.restore();
        // The lasso is drawn in screen space with a fixed 5 pixel line, since only its outline
        // matters for the FILL operation.
        if (!cutterPath.isEmpty() && mode == 0) {
            canvas.drawPath(cutterPath, cutterScreenPaint);
        }
        if (corners != null) {
            for (int i = 0; i < 4; i++) {
                float[] corA = corners[i], corB = corners[(i + 1) % 4];
                canvas.drawLine(corA[0], corA[1], corB[0], corB[1], rectPaint);
            }
        }
        if (deleteP != null && rotateP != null && deleteBmp1 != null
                && deleteBmp2 != null && rotateBmp1 != null && rotateBmp2 != null) {
            // Icons are centred on their corners; the delete icon switches image while a deletion
            // is armed, and the rotate icon while rotating.
            float offset = -iconSize / 2f;
            canvas.drawBitmap(isDelConfirm ? deleteBmp1 : deleteBmp2, deleteP.x
                    + offset, deleteP.y + offset, null);
            canvas.drawBitmap(isRotTouch ? rotateBmp1 : rotateBmp2, rotateP.x
                    + offset, rotateP.y + offset, null);
        }
        if (imgRect != null) {
            CanvasUtility.drawImageOutside(canvas, imgRect,
                    getContext().getResources().getColor(R.color.magnifier_background_selected_color));
        }
    }

    private void drawShadowRect(Canvas canvas) {
        // Maps the image corners to the screen and walks the four edges clockwise. Rotating by i *
        // 90 at each start corner turns local negative y outward, so each corner piece and edge
        // strip lies outside the image. screenMatrix holds only scale and translation, so each
        // edge is axis aligned and the sum of absolute deltas is its length.
        float[] p1 = new float[]{0, 0}, p2 = new float[]{w, h};
        float[] pp1, pp2;
        screenMatrix.mapPoints(p1);
        screenMatrix.mapPoints(p2);
        float[][] pp = new float[][]{p1, {p2[0], p1[1]}, p2, {p1[0], p2[1]}};
        for (int i = 0; i < 4; i++) {
            pp1 = pp[i];
            pp2 = pp[(i + 1) % 4];
            canvas.save();
            canvas.translate(pp1[0], pp1[1]);
            canvas.rotate(i * 90);
            canvas.drawBitmap(shadow2, -shadow2.getWidth(),
                    -shadow2.getHeight(), null);
            float len = Math.abs(pp2[0] - pp1[0]) + Math.abs(pp2[1] - pp1[1]);
            // shadow1 is stretched horizontally to span the edge; a 40 pixel strip on a 1050 pixel
            // edge scales by 26.25.
            canvas.scale(len / shadow1.getWidth(), 1);
            canvas.drawBitmap(shadow1, 0, -shadow1.getHeight(), null);
            canvas.restore();
        }
    }

    //////////////////////////////////
    //  Some Cutter Methods
    //////////////////////////////////
    public void dropOperation() {
        // Abandons the current single-finger action. A lasso or eraser path is discarded without
        // touching the mask. In shape mode, icons and focus are released, a snapshot the gesture
        // left unchanged is dropped, and the mask is rebuilt. The view matrix is clamped
        // afterwards.
        if (mode == 0 || mode == 1) {
            cutterPath.reset();
        } else if (mode == 2) {
            isDelConfirm = false;
            isRotTouch = false;
            isDelTouch = false;
            isShapeFocus = false;
            updateShapeCorners();
            checkShapeMemoryUnchanged();
            updateMask();
        }
        checkMatrix();
        zoom = false;
    }

    private void checkMatrix() {
        // mapRadius(1) reads the uniform scale, since screenMatrix holds no rotation or skew.
        float screenScale = screenMatrix.mapRadius(1);
        // Zooming out below the fit size snaps back to the fit.
        if (screenScale < imgScale) {
            initMatrix();
        } else {
            // Above 20 times the fit scale, the scale is set to exactly that limit while the image
            // point under the view centre stays there.
            if (screenScale > imgScale * 20) {
                screenMatrix.invert(tmpMatrix);
                float[] midXY = new float[]{viewW / 2f, viewH / 2f};
                tmpMatrix.mapPoints(midXY);
                screenMatrix.setScale(imgScale * 20, imgScale * 20, midXY[0], midXY[1]);
                screenMatrix.postTranslate(viewW / 2f - midXY[0], viewH / 2f - midXY[1]);
            }
            float[][] corners = new float[][]{new float[]{0, 0}, new float[]{w, h}};
            for (float[] pixel : corners) {
                screenMatrix.mapPoints(pixel);
            }
            // a, b, c and d are the left, top, right and bottom gaps on screen between the image
            // and the view edges, measured against the 15 pixel margin.
            float a = corners[0][0], b = corners[0][1];
            float c = viewW - corners[1][0], d = viewH - corners[1][1];
            // On the axis where the image fills the view at fit, any gap wider than the margin is
            // closed; a left gap of 40 shifts the image 25 pixels left.
            if ((float) w / h > (float) viewW / viewH) {
                if (a - 15 > 0) {
                    screenMatrix.postTranslate(-(a - 15), 0);
                } else if (c - 15 > 0) {
                    screenMatrix.postTranslate(c - 15, 0);
                }
                // On the other axis the image may be smaller than the view. It is shifted only
                // when it sticks out past the margin on one side while a wider gap is open on the
                // other, and by no more than either amount.
                if (b - 15 < 0 && d - 15 > 0) {
                    screenMatrix.postTranslate(0, Math.min(-(b - 15), d - 15));
                } else if (b - 15 > 0 && d - 15 < 0) {
                    screenMatrix.postTranslate(0, -Math.min(b - 15, -(d - 15)));
                }
            } else {
                if (b - 15 > 0) {
                    screenMatrix.postTranslate(0, -(b - 15));
                } else if (d - 15 > 0) {
                    screenMatrix.postTranslate(0, d - 15);
                }
                if (a - 15 < 0 && c - 15 > 0) {
                    screenMatrix.postTranslate(Math.min(-(a - 15), c - 15), 0);
                } else if (a - 15 > 0 && c - 15 < 0) {
                    screenMatrix.postTranslate(-Math.min(a - 15, -(c - 15)), 0);
                }
            }
        }
    }

    //////////////////////////////////
    //  Contour Cutter
    //////////////////////////////////
    private void pushCutterStack() {
        // Shifts each pixel's history left and stores in bit 0 whether the pixel is now
        // non-transparent. It runs after a stroke is painted, so bit 0 holds the current state and
        // bit 1 the state before that stroke.
        if (cutterMask == null || cutterMemory == null) {
            return;
        }
        int[] pixels = new int[w * h];
        cutterMask.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < w * h; i++) {
            cutterMemory[i] = (cutterMemory[i] << 1) | (pixels[i] == 0 ? 0 : 1);
        }
        memoryList.add(0);
    }

    private void popCutterStack() {
        if (cutterMask == null || cutterMemory == null) {
            return;
        }
        int[] pixels = new int[w * h];
        // Shifting right brings the previous state into bit 0 and refills the top bit with 1, so
        // history older than 32 steps reads as unselected. A pixel cleared by the last lasso holds
        // ...10; popping gives ...1, so it is opaque again.
        for (int i = 0; i < w * h; i++) {
            cutterMemory[i] = (cutterMemory[i] >>> 1) | 0x80000000;
            pixels[i] = (cutterMemory[i] & 0x00000001) == 1 ? 0xFFFFFFFF : 0x00000000;
        }
        cutterMask.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private void clearCutterStack() {
        if (cutterMask == null || cutterMemory == null) {
            return;
        }
        // Every bit goes back to 1 and the mask to fully opaque, matching the state initImage
        // creates.
        for (int i = 0; i < w * h; i++) {
            cutterMemory[i] = 0xFFFFFFFF;
        }
        cutterMask.eraseColor(0xFFFFFFFF);
    }

    private class CutterTouchListener implements OnTouchListener {
        float ox, oy;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches are ignored until an image, and so a cutter mask, exists; returning false on
            // the down event stops the rest of that gesture from arriving.
            if (cutterMask == null || cutterMemory == null) {
                return false;
            }

            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    cutterPath.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each move adds a quadratic curve with the previous point as control and the
                    // midpoint as end, which smooths the line; ox and oy still hold the previous
                    // event here.
                    cutterPath.quadTo(ox, oy, (ox + x) / 2, (oy + y) / 2);
                    break;
                case MotionEvent.ACTION_UP:
                    cutterPath.lineTo(x, y);
                    // The screen-space path is converted to image pixels and painted with the
                    // mode's paint: filled clear for the lasso, a white stroke for the eraser. It
                    // is then stored in the history and merged into the mask.
                    screenMatrix.invert(tmpMatrix);
                    cutterPath.transform(tmpMatrix);
                    cutterMaskPaint.setStrokeWidth(eraserWidth);
                    cutterCanvas.drawPath(cutterPath, cutterMaskPaint);
                    cutterPath.reset();
                    pushCutterStack();
                    updateMask();
                    break;
                default:
                    break;
            }
            ox = x;
            oy = y;
            invalidate();
            return true;
        }

    }

    private class ZoomTouchListener implements OnTouchListener {
        /**
         * Centroid and mean finger distance from it at the previous event, the baseline for the
         * next move.
         */
        float[] oldMidXY = new float[2];
        float oldDist = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each new finger resets the baseline, so compared events always have the same
            // pointers.
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                getMidPoint(event, oldMidXY);
                oldDist = getAvgDist(event, oldMidXY);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && event.getPointerCount() > 1) {
                float[] midXY = new float[2];
                getMidPoint(event, midXY);
                float dist = getAvgDist(event, midXY);
                // First pans by the centroid movement, then scales about the image point now under
                // the centroid, so that point stays under the fingers. A mean distance growing
                // from 100 to 120 zooms by 1.2.
                screenMatrix.postTranslate(midXY[0] - oldMidXY[0],
                        midXY[1] - oldMidXY[1]);
                screenMatrix.invert(tmpMatrix);
                float[] picXY = midXY.clone();
                tmpMatrix.mapPoints(picXY);
                screenMatrix.preTranslate(picXY[0], picXY[1]);
                screenMatrix.preScale(dist / oldDist, dist / oldDist);
                screenMatrix.preTranslate(-picXY[0], -picXY[1]);
                oldMidXY[0] = midXY[0];
                oldMidXY[1] = midXY[1];
                oldDist = dist;
                invalidate();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The last finger up clamps zoom and position.
                checkMatrix();
                invalidate();
            }
            return true;
        }

        private void getMidPoint(MotionEvent event, float[] targetXY) {
            // Average position of all current pointers.
            int n = event.getPointerCount();
            float x = 0, y = 0;
            for (int i = 0; i < n; i++) {
                x += event.getX(i);
                y += event.getY(i);
            }
            targetXY[0] = x / n;
            targetXY[1] = y / n;
        }

        private float getAvgDist(MotionEvent event, float[] midXY) {
            // Mean distance of the pointers from the given centroid; with two fingers it is half
            // their separation.
            int n = event.getPointerCount();
            float d = 0;
            for (int i = 0; i < n; i++) {
                float dx = event.getX(i) - midXY[0],
                        dy = event.getY(i) - midXY[1];
                d += (float) Math.sqrt(dx * dx + dy * dy);
            }
            return d / n;
        }
    }

    //////////////////////////////////////////////////
    //  Contour Add Shape
    //////////////////////////////////////////////////
    public static class Shape {
        /**
         * The outline, scaled once by initScale in the constructor; matrix then maps it to image
         * pixels.
         */
        private Path path;
        private Matrix matrix;

        public Shape(Path path, float initScale) {
            // Copies the given path so scaling it leaves the caller's object unchanged.
            this.path = new Path(path);
            this.matrix = new Matrix();
            Matrix m = new Matrix();
            m.setScale(initScale, initScale);
            this.path.transform(m);
        }

        public Matrix getMatrix() {
            return matrix;
        }

        public Path getPath() {
            return path;
        }
    }

    private static class ShapeMemory {
        private int type; // 0/Add, 1/Delete, 2/Change
        private Shape shape;
        /**
         * Copy of the shape's matrix at record time, kept only for Change entries; Add and Delete
         * keep just the shape reference.
         */
        private Matrix matrix;

        public ShapeMemory(int type, Shape shape) {
            this.type = type;
            this.shape = shape;
            if (type == 2) {
                matrix = new Matrix(shape.getMatrix());
            }
        }
    }

    private class ShapeTouchListener implements OnTouchListener {
        float ox, oy;

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            float x = event.getX(), y = event.getY();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Detect touch on the delete/rotate icons
                    if (isShapeFocus && deleteP != null && rotateP != null) {
                        // A hit is any point within iconSize / 2 of an icon centre; delete wins
                        // when both icons overlap.
                        isDelTouch = dist(x, y, deleteP.x, deleteP.y) < iconSize / 2f;
                        isDelConfirm = isDelTouch;
                        isRotTouch = !isDelTouch
                                && dist(x, y, rotateP.x, rotateP.y) < iconSize / 2f;
                    }
                    if (isDelTouch) {
                        // Deletion is confirmed on move and performed on up
                    } else if (isRotTouch) {
                        // Snapshots the matrix before rotating so undo can restore it.
                        pushShapeStack(2);
                    } else {
                        // Otherwise the touch picks a shape, moves it to index 0 so later moves,
                        // icons and deletion target it, and snapshots its matrix. Touching empty
                        // space drops focus.
                        Shape focusShape = getShapeByTouch(x, y);
                        isShapeFocus = focusShape != null;
                        if (isShapeFocus) {
                            shapeList.remove(focusShape);
                            shapeList.add(0, focusShape);
                            pushShapeStack(2);
                        }
                        updateShapeCorners();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isDelTouch) {
                        // Leaving the delete icon once disarms the deletion for the rest of this
                        // gesture, even if the finger returns.
                        isDelConfirm &= dist(x, y, deleteP.x, deleteP.y) < iconSize / 2f;
                    } else if (isRotTouch) {
                        // The rotate icon position is refreshed after every move, so each step
                        // rotates and scales relative to where the icon currently is.
                        rotateShapeMatrix(rotateP.x, rotateP.y, x, y, shapeList.get(0).getMatrix());
                        updateShapeCorners();
                    } else if (isShapeFocus) {
                        // Finger movement is divided by the zoom to give image pixels, since the
                        // shape matrix works in image space; 30 screen pixels at scale 3 move the
                        // shape 10 pixels.
                        float screenScale = screenMatrix.mapRadius(1);
                        shapeList.get(0).getMatrix().postTranslate((x - ox) / screenScale, (y - oy) / screenScale);
                        updateShapeCorners();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap or drag that left the matrix as snapshotted removes its undo entry;
                    // otherwise the mask is rebuilt with the new placement.
                    if (!checkShapeMemoryUnchanged()) {
                        updateMask();
                    }
                    // The deletion is recorded before the removal so undo can put the shape back
                    // at index 0.
                    if (isDelConfirm) {
                        pushShapeStack(1);
                        shapeList.remove(0);
                        isShapeFocus = false;
                        updateMask();
                    }
                    isDelConfirm = false;
                    isDelTouch = false;
                    isRotTouch = false;
                    updateShapeCorners();
                default:
                    break;
            }
            ox = x;
            oy = y;
            invalidate();
            return true;
        }

        Shape getShapeByTouch(float x, float y) {
            // Tests shapes in list order. Each test maps the touch through the inverse of screen
            // times shape matrix into local coordinates and checks the square of half side
            // shapeInitSize. The first match wins, even where the outline itself is not drawn.
            for (Shape shape : shapeList) {
                float[] xyMap = new float[]{x, y};
                tmpMatrix.set(screenMatrix);
                tmpMatrix.preConcat(shape.getMatrix());
                tmpMatrix.invert(tmpMatrix);
                tmpMatrix.mapPoints(xyMap);
                if (xyMap[0] >= -shapeInitSize && xyMap[1] >= -shapeInitSize
                        && xyMap[0] < shapeInitSize && xyMap[1] < shapeInitSize) {
                    return shape;
                }
            }
            return null;
        }

        void rotateShapeMatrix(float ox, float oy, float x, float y, Matrix matrix) {
            // Both points are taken into shape-local coordinates, where the shape's origin is the
            // pivot. The ratio of their distances from the origin gives the scale, and the angle
            // difference gives the rotation. Moving the icon point from local (-s, s) to (-2s, 2s)
            // doubles the size without turning.
            float[] oxy = new float[]{ox, oy};
            float[] xy = new float[]{x, y};
            tmpMatrix.set(screenMatrix);
            tmpMatrix.preConcat(matrix);
            tmpMatrix.invert(tmpMatrix);
            tmpMatrix.mapPoints(oxy);
            tmpMatrix.mapPoints(xy);
            float xyD = dist(xy[0], xy[1]);
            float oxyD = dist(oxy[0], oxy[1]);
            float scale = xyD / oxyD;
            float degree = (float) Math.toDegrees(Math.atan2(xy[1], xy[0]) - Math.atan2(oxy[1], oxy[0]));
            matrix.preRotate(degree);
            // Growing is always allowed; shrinking only while the shape's image-space scale
            // exceeds 0.3 / imgScale, which is 0.3 times the scale addShape starts with.
            if (scale > 1 || matrix.mapRadius(1) > 0.3f / imgScale) {
                matrix.preScale(scale, scale);
            }
        }
    }

    private void pushShapeStack(int memoryType) {
        // Records the shape at index 0; with no shapes, nothing is recorded in either list.
        if (shapeList.size() < 1) {
            return;
        }
        shapeMemoryList.add(new ShapeMemory(memoryType, shapeList.get(0)));
        memoryList.add(2);
    }

    private void popShapeStack(boolean dropFocus) {
        if (shapeMemoryList.size() < 1) {
            return;
        }
        ShapeMemory memory = shapeMemoryList.get(shapeMemoryList.size() - 1);
        switch (memory.type) {
            case 0: // Add-->Delete
                shapeList.remove(memory.shape);
                break;
            case 1: // Delete-->Add
                shapeList.add(0, memory.shape);
                break;
            case 2: // Change
                memory.shape.getMatrix().set(memory.matrix);
                break;
        }
        // Undo drops focus; callers passing false keep the current focus.
        isShapeFocus &= !dropFocus;
        updateShapeCorners();
        shapeMemoryList.remove(memory);
    }

    private void clearShapeStack() {
        shapeList.clear();
        shapeMemoryList.clear();
        isDelConfirm = isDelTouch = isRotTouch = isShapeFocus = false;
        updateShapeCorners();
    }

    private void updateShapeCorners() {
        // Maps the focused shape's local box through screen and shape matrices to screen pixels.
        // Corner 1 (local +s, -s) carries the delete icon and corner 3 (local -s, +s) the rotate
        // icon. The PointF objects are reused while focus lasts.
        if (isShapeFocus && shapeList.size() > 0) {
            corners = new float[][]{new float[]{-shapeInitSize, -shapeInitSize},
                    new float[]{shapeInitSize, -shapeInitSize},
                    new float[]{shapeInitSize, shapeInitSize},
                    new float[]{-shapeInitSize, shapeInitSize}};
            tmpMatrix.set(screenMatrix);
            tmpMatrix.preConcat(shapeList.get(0).getMatrix());
            for (float[] pixel : corners) {
                tmpMatrix.mapPoints(pixel);
            }
            if (deleteP == null) {
                deleteP = new PointF(corners[1][0], corners[1][1]);
            } else {
                deleteP.set(corners[1][0], corners[1][1]);
            }
            if (rotateP == null) {
                rotateP = new PointF(corners[3][0], corners[3][1]);
            } else {
                rotateP.set(corners[3][0], corners[3][1]);
            }
        } else {
            // Without focus, the box and icons disappear and the icon hit test on touch down is
            // skipped.
            deleteP = rotateP = null;
            corners = null;
        }
    }

    private boolean checkShapeMemoryUnchanged() {
        // Only a newest Change entry whose saved matrix equals the focused shape's current one
        // counts as unchanged. It is popped from the shape history, and the newest memoryList
        // entry is removed with it.
        if (shapeMemoryList.size() > 0 && shapeList.size() > 0) {
            ShapeMemory memory = shapeMemoryList.get(shapeMemoryList.size() - 1);
            if (memory.type == 2 && shapeList.get(0).getMatrix().equals(memory.matrix)) {
                popShapeStack(false);
                memoryList.remove(memoryList.size() - 1);
                return true;
            }
        }
        return false;
    }

    private static float dist(float x, float y) {
        // Euclidean length of the vector (x, y).
        return (float) Math.sqrt(x * x + y * y);
    }

    private static float dist(float x1, float y1, float x2, float y2) {
        return dist(x1 - x2, y1 - y2);
    }
}
