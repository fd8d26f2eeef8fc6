/*
 * A text sticker for a canvas, kept as a centre point, scale, angle and text style. Horizontal
 * text is drawn through an off-screen TextView inside a LinearLayout, and vertical text is drawn
 * one character at a time with two Paints. draw rebuilds the inherited matrix on every frame and
 * stores the drawn bounds in mRect. onTouch, the button hit tests and setTextPosition all read
 * those bounds, so draw has to run before any touch is handled. Touches drag, scale or rotate the
 * element, or trigger the edit and delete buttons through a listener. loadDraftContent and
 * saveDraftContent convert the state to and from a JSON draft.
 */
package com.teltario.collage.vr.element;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.collage.R;
import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.floatingview.EditActivity;
import com.teltario.collage.util.TypefaceUtil;
import com.teltario.collage.vr.VrException;
import com.teltario.collage.vr.VrUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TextElement extends VrElement {
    /**
     * Text size as a fraction of canvas width. A 1080-px canvas turns 0.1 into 108-px text in
     * draw.
     */
    private final float TEXT_UNIT_SIZE = 0.1f;

    /**
     * Horizontal text size as a fraction of canvas width. calDefaultSize only ever shrinks it, and
     * drafts store it as "text_size".
     */
    private float mDefaultTextSize;
    private Context context;
    private TextView mTextView;
    private LinearLayout mTextViewLayout;
    private String textContent;
    /**
     * Element centre as fractions of the canvas, starting in the middle. draw multiplies y by the
     * canvas height, while touch, fitting and positioning code multiply it by mCanvasWidth.
     */
    private PointF center;

    private Paint mBorderPaint;

    /**
     * Built as a side effect of findMaxString. It holds the first character of each line, or a
     * space for an empty line, so its length equals the line count.
     */
    private String mFirstCharString;
    /**
     * Button size with a 1.2 margin. It is computed at construction, when mScale is still 1, and
     * is used as padding when fitting and positioning the text.
     */
    private int mBtnSize;
    /**
     * mMaxHeight is the length of the longest line, which is the character count of the tallest
     * vertical column. mMaxWidth is the number of lines, which is the column count in vertical
     * mode.
     */
    private int mMaxHeight, mMaxWidth;

    /**
     * The bounds from the last draw mapped into screen coordinates. It is rebuilt at the start of
     * every onTouch call.
     */
    private RectF mRectF;
    /**
     * Set when a pending scale or rotate step would leave the canvas, so the step is skipped. It
     * is cleared again on the next move.
     */
    private boolean mIsOverVrView = false;
    private GestureDetector mGesture;
    /**
     * 0 means idle, 1 dragging, and 2 scaling or rotating from the adjust handle. setTouchMode
     * lets callers override it.
     */
    private int mTouchMode = 0;
    /**
     * -1 means not yet computed for the current gesture, 0 means no button, and 1, 2 and 3 mean
     * the edit, delete and adjust buttons. It resets to -1 on ACTION_UP or a single tap.
     */
    private int mClickType = -1;

    private TextElementListener mTextElementEditListener;

    /**
     * Palette indexes remembered for the tool panels. The alpha fields are percentages from 0 to
     * 100 that setters convert to 0–255.
     */
    private int mSubtoolColorPos = 0;
    private int mSubtoolShadowPos = 1;
    private int mSubtoolBackgroundPos = 0;
    private int mBackgroundAlpha = 100;
    private int mColorAlpha = 100;
    /**
     * The default of 10 equals shift, so the default slider value gives a horizontal shadow offset
     * of 0.
     */
    private int mShadowAlpha = 10;
    /**
     * mPreAlign keeps the previous alignment so that cancelling the vertical-text dialog can
     * restore it.
     */
    private int mShadowColor, mPreAlign, mAlign = Gravity.CENTER;
    /**
     * 2 selects vertical layout. Every other value is drawn horizontally.
     */
    private int mOrientation = 1, mPreOrientation = 1;
    private boolean mIsTextEdited = false;
    /**
     * Button hit areas in the element's local, untransformed coordinates. drawControlBtn sets
     * them, so they stay null until the element is first drawn while selected.
     */
    private Rect mEditRect, mDeleteRect, mAdjustRect;
    private boolean mIsShadowOn = false;
    private float mScale = 1.0f;
    private int mShadowRadius = 2;
    private int mShadowDx, mShadowDy;
    private boolean mIsMove = false;
    /**
     * A separate size fraction for vertical text, which calDefaultSize shrinks when vertical text
     * overflows.
     */
    private float mVerticalDefaultTextSize = TEXT_UNIT_SIZE;

    /**
     * The last canvas width seen by draw, kept for touch and layout code that has no canvas. While
     * it is 0, calDefaultSize skips fitting.
     */
    private float mCanvasWidth = 0;

    public boolean mIsScale = false;
    private boolean mIsOverScreenText = false;
    private Rect mRect;
    private String mPreTextContent;
    private String mFontName = "DEFAULT";

    /**
     * Subtracted from the shadow slider value to give the horizontal shadow offset.
     */
    private int shift = 10;
    private Paint mVerticalBgPaint;
    /**
     * Vertical layout state written by initVerticalParam and drawVerticalText. mTextPosx is the
     * current column's x, and mLineWidth is the column pitch.
     */
    private int mTextPosx;
    private int mTextPosy;
    private int mTextHeight;
    private int mFontHeight;
    private int mLineWidth;

    private Paint verticalTextPaint, verticalStrokePaint;
    private Bitmap mVerticalTextBackGroundBitmap;

    public void setTextEdited(boolean bool) {
        mIsTextEdited = bool;
    }

    public boolean isTextEdited() {
        return mIsTextEdited;
    }

    public void setIsShadowOn(boolean bool) {
        mIsShadowOn = bool;
    }

    public boolean getIsShadowOn() {
        return mIsShadowOn;
    }

    public String getPreTextContent() {
        return mPreTextContent;
    }

    public void setCanvasWidth(float width) {
        mCanvasWidth = width;
    }

    /**
     * initParams must run first, because setParams uses the TextView and paints it creates.
     */
    public TextElement(Context context, String textContent) {
        super(context);
        initParams(context, textContent);
        setParams();
    }

    private void initParams(Context context, String textContent) {
        this.context = context;

        mDefaultTextSize = TEXT_UNIT_SIZE; // TEXT_UNIT_SIZE = 0.1f
        this.textContent = textContent;
        center = new PointF(0.5f, 0.5f);
        // Default shadow colour. draw applies it only while mIsShadowOn is true.
        mShadowColor = context.getResources().getColor(R.color.cubeha_semitransparence_black_color);
        mTextView = new TextView(context);
        mTextView.setTypeface(Typeface.DEFAULT);
        mTextView.getPaint().setAntiAlias(true);
        mBorderPaint = new Paint();
        verticalTextPaint = new Paint();
        verticalStrokePaint = new Paint();
        mVerticalBgPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mVerticalBgPaint.setAntiAlias(true);
        // Sets the TextView gravity. It also records CENTER as both the previous and the current
        // alignment.
        setPaintAlign(Gravity.CENTER);
        mGesture = new GestureDetector(context, mGestureListener);
        // Initial line metrics, which setTextContent recomputes whenever the text changes.
        mMaxHeight = findMaxLine(textContent);
        mMaxWidth = findLineCount(textContent);
        // mScale is still 1 here, so the division leaves the size unchanged.
        mBtnSize = (int) (context.getResources().getDimensionPixelSize(R.dimen.btn_size) * 1.2f / mScale);

        verticalTextPaint.setStrokeJoin(Paint.Join.ROUND);
        verticalTextPaint.setAntiAlias(true);
        verticalTextPaint.setTextAlign(Paint.Align.CENTER);
        // The stroke paint copies the round join, anti-aliasing and centre alignment, then
        // switches to fill-and-stroke with zero width. drawVerticalText draws it underneath the
        // fill paint.
        verticalStrokePaint.set(verticalTextPaint);
        verticalStrokePaint.setStrokeWidth(0f);
        verticalStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void setParams() {
        mTextView.setText(textContent);
        mTextView.setTextColor(context.getResources().getColor(R.color.cubeha_white_color));
        // This sets the size in scaled-pixel units only as an initial value. draw replaces it with
        // a pixel size on every frame.
        mTextView.setTextSize(mDefaultTextSize);
        mTextView.setBackgroundTintMode(PorterDuff.Mode.DST);
        // A measure spec of 0 is UNSPECIFIED, so the TextView reports its natural text size.
        mTextView.measure(0, 0);
        mTextViewLayout = new LinearLayout(context);
        // Wrapping the TextView in a layout lets draw measure, lay out and render it without
        // attaching it to a window.
        mTextViewLayout.addView(mTextView);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(5);
        // The theme-aware getColor overload only exists from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBorderPaint.setColor(context.getResources().getColor(R.color.cubeha_click_ripcolor,
                    context.getTheme()));
        } else {
            mBorderPaint.setColor(context.getResources().getColor(R.color.cubeha_click_ripcolor));
        }

    }

    /**
     * The position decides whether colorId is read as a plain colour or as a drawable. Positions
     * 1–2, and any past the pattern range, become a solid 100x100 bitmap. Position 0 and the
     * pattern range 3..bgEndPos are decoded as images. With 5 patterns, bgEndPos is 7: position 2
     * gives a colour, 5 a pattern and 8 a colour.
     */
    public void setVerticalTextBackGroundBitmap(int pos, int colorId) {
        Bitmap bitmap;

        int minPos = 0;
        int bgStartPos = 3;
        int bgEndPos = bgStartPos + AbstractCollageActivity.mPatternArray.length - 1;
        boolean condition = (pos > minPos && pos < bgStartPos) || (pos > bgEndPos);

        if (condition) {
            bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(context.getResources().getColor(colorId));
        } else {
            // decodeResource returns null when the resource is not a decodable image, for example
            // a colour. That null clears the shader and makes draw skip the background.
            bitmap = BitmapFactory.decodeResource(context.getResources(), colorId);
        }
        mVerticalTextBackGroundBitmap = bitmap;
        // A repeating BitmapShader tiles the colour or pattern across whatever rectangle it fills.
        mVerticalBgPaint.setShader(bitmap == null ? null
                : new BitmapShader(mVerticalTextBackGroundBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    @Override
    public void draw(Canvas canvas) {

        // Cached so that touch handling, which has no canvas, can use the same scale.
        mCanvasWidth = canvas.getWidth();

        // Converts the size fraction to pixels. 0.1 on a 1080-px canvas gives 108 px, and setting
        // it in PX units avoids density scaling.
        float textSize = mDefaultTextSize * canvas.getWidth();
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The TextView is re-measured after the size change, because the matrix pivots below use
        // its measured size.
        mTextView.measure(0, 0);
        mMatrix.reset();

        // The post-order is scale, then rotate, both about the text's own centre, then translate
        // so that centre lands on center. A 200x60 view at center (0.5, 0.5) on a 1000x800 canvas
        // is shifted by (400, 370).
        mMatrix.postScale(mScale, mScale, mTextView.getMeasuredWidth() / 2,
                mTextView.getMeasuredHeight() / 2);
        mMatrix.postRotate(mAngle, mTextView.getMeasuredWidth() / 2,
                mTextView.getMeasuredHeight() / 2);

        mMatrix.postTranslate(center.x * canvas.getWidth() - mTextView.getMeasuredWidth() / 2,
                center.y * canvas.getHeight() - mTextView.getMeasuredHeight() / 2);
        // save and restore bracket the concat, so this element's transform does not leak into
        // other drawing on the canvas.
        canvas.save();
        canvas.concat(mMatrix);
        // Replaced by the vertical bounds or filled by getHitRect below. This ensures a stale
        // rectangle from an earlier frame is never reused.
        mRect = new Rect();
        if (mOrientation == 2) {
            if (mIsShadowOn) {
                // A shadow colour of 0 is fully transparent, so the layer stays configured but
                // invisible when the shadow is off.
                verticalTextPaint.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
            } else {
                verticalTextPaint.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, 0);
            }
            initVerticalParam(canvas.getWidth());
            // Columns are spread symmetrically around mTextPosx, and the column height is centred
            // on the view's midpoint. With 3 lines, a 40-px pitch and mTextPosx 100, the box spans
            // x from 40 to 160.
            float x1 = -mMaxWidth / 2.0f;
            float x2 = mMaxWidth / 2.0f;
            mRect = new Rect(
                    mTextPosx + (int) (mLineWidth * x1),
                    mTextView.getMeasuredHeight() / 2 - mMaxHeight * mFontHeight / 2,
                    mTextPosx + (int) (mLineWidth * x2),
                    mTextView.getMeasuredHeight() / 2 + mMaxHeight * mFontHeight / 2);
            // Without a decodable background bitmap, only the characters are drawn.
            if (mVerticalTextBackGroundBitmap != null) {
                canvas.drawRect(mRect, mVerticalBgPaint);
            }
            drawVerticalText(canvas);
            // drawVerticalText leaves mTextPosx at the leftmost column, so it is reset to the
            // centre that onTouch's vertical bounds rely on.
            mTextPosx = mTextView.getMeasuredWidth() / 2;
        } else {
            if (mIsShadowOn) {
                mTextView.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
            } else {
                mTextView.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, 0);
            }

            // Horizontal text is laid out at the TextView's measured size, then rendered into the
            // already-transformed canvas.
            mTextViewLayout.measure(canvas.getWidth(), canvas.getHeight());
            mTextViewLayout.layout(0, 0, mTextView.getMeasuredWidth(), mTextView.getMeasuredHeight());
            mTextViewLayout.draw(canvas);
            // Stores the TextView's bounds inside the layout, which are local coordinates starting
            // at 0,0.
            mTextView.getHitRect(mRect);
        }

        // The border and buttons are drawn in local coordinates, so they rotate and scale with the
        // text.
        if (mRect != null && isSelected) {
            canvas.drawRect(mRect, mBorderPaint);

            // Buttons are hidden while the element is being dragged or adjusted, and reappear when
            // mIsMove is cleared.
            if (!mIsMove) {
                drawControlBtn(canvas);
            }
        }

        canvas.restore();
    }

    /**
     * Draws the edit, delete and adjust icons centred on the top-left, top-right and bottom-left
     * corners of mRect, and records their hit rectangles. Sizes are divided by mScale because the
     * canvas is already scaled by mScale. A 48-px button at scale 2 takes 24 local units and still
     * appears 48 px on screen.
     */
    public void drawControlBtn(Canvas canvas) {
        if (isSelected) {
            int btnSize = (int) (context.getResources().getDimensionPixelSize(R.dimen.btn_size) * 1.2f);
            // Each icon is decoded from resources and copied on every call to this method.
            Bitmap oc = Bitmap.createBitmap(
                    BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.control_edit));
            int btnLeft =
                    mRect.left - (int) (btnSize / mScale / 2.0f);
            int btnTop =
                    mRect.top - (int) (btnSize / mScale / 2.0f);
            RectF dstRect = new RectF(btnLeft, btnTop,
                    btnSize / mScale + btnLeft, btnSize / mScale + btnTop);
            canvas.drawBitmap(oc, null, dstRect, null);
            mEditRect = new Rect(btnLeft, btnTop,
                    btnLeft + (int) (btnSize / mScale),
                    btnTop + (int) (btnSize / mScale));

            oc = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.btn_delete));
            btnLeft = mRect.right - (int) (btnSize / mScale / 2.0f);
            btnTop = mRect.top - (int) (btnSize / mScale / 2.0f);
            dstRect = new RectF(btnLeft, btnTop,
                    btnSize / mScale + btnLeft, btnSize / mScale + btnTop);
            canvas.drawBitmap(oc, null, dstRect, null);
            mDeleteRect = new Rect(btnLeft, btnTop,
                    btnLeft + (int) (btnSize / mScale),
                    btnTop + (int) (btnSize / mScale));

            oc = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.round_control_adjust));
            btnLeft =
                    mRect.left - (int) (btnSize / mScale / 2.0f);
            btnTop =
                    mRect.bottom - (int) (btnSize / mScale / 2.0f);
            dstRect = new RectF(btnLeft, btnTop,
                    btnSize / mScale + btnLeft, btnSize / mScale + btnTop);
            canvas.drawBitmap(oc, null, dstRect, null);
            mAdjustRect = new Rect(btnLeft, btnTop,
                    btnLeft + (int) (btnSize / mScale),
                    btnTop + (int) (btnSize / mScale));
        }
    }

    private RectF tmpRectF;

    float startPointX = 0, startPointY = 0;
    double startDistance = 0;
    float startDegree = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Depends on mRect from the most recent draw. Mapping it through the matrix gives the
        // element's screen-space bounds.
        mRectF = new RectF(mRect);
        mMatrix.mapRect(mRectF);
        // Button detection runs only on the first event of a gesture, so moving off a button keeps
        // the original click type until the gesture ends.
        if (mClickType == -1) {
            mClickType = calculateIsClickBtns(event);
        }
        RectF rectf;
        // A local-coordinate box that matches what draw renders for the current orientation.
        // isRectContain tests touches against it after inverting the transform.
        if (mOrientation != 2) {
            rectf = new RectF(0, 0, mTextView.getMeasuredWidth(), mTextView.getMeasuredHeight());
        } else {
            float x1 = -mMaxWidth / 2.0f;
            float x2 = mMaxWidth / 2.0f;
            float rectTop, rectLeft, rectRight, rectBottom;
            rectTop = mTextView.getMeasuredHeight() / 2 - mMaxHeight * mFontHeight / 2;

            rectLeft = mTextPosx + (int) (mLineWidth * x1);
            rectRight = mTextPosx + (int) (mLineWidth * x2);
            rectBottom = mTextView.getMeasuredHeight() / 2 + mMaxHeight * mFontHeight / 2;
            rectf = new RectF(rectLeft, rectTop, rectRight, rectBottom);
        }

        // Events are handled when they land inside the element, while a drag or adjust is in
        // progress, or when the gesture began on a button. This lets a drag continue after the
        // finger leaves the text.
        if (isRectContain(rectf, event) || mTouchMode != 0 || mClickType > 0) {
            // The gesture detector gets first refusal. When it reports a single tap, onTouch
            // returns before the switch, so ACTION_UP does not fire the button a second time.
            if (mGesture.onTouchEvent(event)) {
                return true;
            }
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A press inside the screen bounds starts a drag from this point.
                    if (mRectF.contains((int) event.getX(), (int) event.getY())) {
                        mTouchMode = 1;
                        startPointX = event.getX();
                        startPointY = event.getY();
                        mIsMove = true;
                    }
                    // The adjust handle overrides dragging. It seeds the baseline distance and
                    // angle measured from the element's screen centre.
                    if (mClickType == 3) { // adjust
                        mTouchMode = 2;
                        if (isSelected) {
                            mIsMove = true;
                        }
                        startDistance = calculateDistance(event);
                        startDegree = calculateDegree(event);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Presses that started on the edit or delete button never move or transform
                    // the element.
                    if (mClickType != 1 && mClickType != 2) {
                        if (mTouchMode == 1) {
                            // Each axis is tested on its own, so the element can still slide along
                            // an edge it is touching. Both limits use mCanvasWidth.
                            boolean isOverX = false, isOverY = false;
                            RectF tempRectF = new RectF(mRectF);
                            tempRectF.offset(event.getX() - startPointX, 0);
                            if (tempRectF.right >= mCanvasWidth || tempRectF.left < 0) {
                                isOverX = true;
                            }
                            tempRectF = new RectF(mRectF);
                            tempRectF.offset(0, event.getY() - startPointY);
                            if (tempRectF.bottom >= mCanvasWidth || tempRectF.top < 0) {
                                isOverY = true;
                            }

                            if (!isOverX) {
                                // Moves the centre as a fraction of width and keeps the matrix in
                                // step until the next draw rebuilds it. A 30-px move on a 1000-px
                                // canvas adds 0.03. The start point advances only on an axis that
                                // moved, so blocked motion is not lost.
                                center.x += (event.getX() - startPointX) / mCanvasWidth;
                                float tx = event.getX() - startPointX;
                                mMatrix.postTranslate(tx, 0);
                                startPointX = event.getX();
                            }
                            if (!isOverY) {
                                center.y += (event.getY() - startPointY) / mCanvasWidth;
                                float ty = event.getY() - startPointY;
                                mMatrix.postTranslate(0, ty);
                                startPointY = event.getY();
                            }
                        } else if (mTouchMode == 2) { // scale
                            double atempDistence = calculateDistance(event);

                            // Within 100 px the ratio is held at 1, which keeps the element from
                            // jumping when the handle is near its centre. A distance that grows
                            // from 200 to 250 gives 1.25.
                            double scale = atempDistence > 100 ? atempDistence / startDistance
                                    : 1.0f;
                            float atempAngle = calculateDegree(event);
                            float rotate = atempAngle - startDegree;

                            // Previews the scaled and rotated box at the current top-left to check
                            // whether it would leave the canvas before any state is changed.
                            tmpRectF = new RectF(0, 0, mRectF.width(), mRectF.height());

                            Matrix tempMatrix = new Matrix();
                            tempMatrix.postScale((float) (scale), (float) (scale),
                                    tmpRectF.centerX(), tmpRectF.centerY());
                            tempMatrix.postRotate(rotate, tmpRectF.centerX(), tmpRectF.centerY());
                            tempMatrix.postTranslate(mRectF.left, mRectF.top);
                            tempMatrix.mapRect(tmpRectF);
                            if (tmpRectF.right >= mCanvasWidth || tmpRectF.bottom >= mCanvasWidth
                                    || tmpRectF.left < 0 || tmpRectF.top < 0) {
                                mIsOverVrView = true;
                            }

                            if (!mIsOverVrView) { // scale
                                // The baseline distance advances each step, so each ratio is
                                // incremental. mScale is clamped to the range 0.5–3. The matrix is
                                // only scaled when the product stays inside that range, and
                                // rotation still applies when it does not.
                                mScale *= scale;
                                startDistance = atempDistence;
                                if (mScale > 3.0f) {
                                    mScale = 3.0f;
                                } else if (mScale < 0.5f) {
                                    mScale = 0.5f;
                                } else {
                                    mMatrix.postScale((float) (scale), (float) (scale),
                                            center.x * mCanvasWidth, center.y * mCanvasWidth);
                                }

                                startDegree = atempAngle;
                                mMatrix.postRotate(rotate, center.x * mCanvasWidth,
                                        center.y * mCanvasWidth);

                                // mAngle drives draw's matrix, so the rotation persists after the
                                // next redraw rebuilds the matrix.
                                mAngle += rotate;
                                mAbsoluteDegree += rotate;
                                autoRightAngleRotated(mBorderPaint);
                            } else {
                                mIsOverVrView = false;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (isSelected) {
                        mIsMove = false;
                    }

                    mTouchMode = 0;
                    // A button click fires only when the finger is released over the same button
                    // it pressed.
                    if (mClickType > 0 && mClickType == calculateIsClickBtns(event)) {
                        onClickBtns(mClickType);
                    }
                    mClickType = -1;
                    // When the inherited record is set, the border colour is restored and the
                    // record is cleared.
                    if (mStaticDegreeRecord != -1) {
                        setBorderPaintColor(context, mBorderPaint, false);
                        mStaticDegreeRecord = -1;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                // A second finger reseeds the baseline so the next move does not jump.
                case MotionEvent.ACTION_POINTER_DOWN:
                    startDistance = calculateDistance(event);
                    startDegree = calculateDegree(event);
                    break;
                // Other actions, such as a cancel, are reported as unhandled and leave the touch
                // mode and click type as they are.
                default:
                    return false;
            }
            return true;
        }

        return false;
    }

    private boolean isRectContain(RectF rect, MotionEvent event) {
        return isRectContain(rect, event.getX(), event.getY());
    }

    /**
     * Rebuilds draw's transform using mCanvasWidth for both axes, inverts it in place, and maps
     * the touch point back into local coordinates. This lets rotated and scaled bounds be tested
     * as plain rectangles. Any exception yields false.
     */
    private boolean isRectContain(RectF rectF, float Ex, float Ey) {
        boolean result = false;
        try {
            Matrix matrix = new Matrix();
            matrix.postScale(mScale, mScale,
                    mTextView.getMeasuredWidth() / 2, mTextView.getMeasuredHeight() / 2);
            matrix.postRotate(mAngle, mTextView.getMeasuredWidth() / 2,
                    mTextView.getMeasuredHeight() / 2);

            matrix.postTranslate(center.x * mCanvasWidth - mTextView.getMeasuredWidth() / 2,
                    center.y * mCanvasWidth - mTextView.getMeasuredHeight() / 2);

            matrix.invert(matrix);
            float[] src = new float[2];
            src[0] = Ex;
            src[1] = Ey;
            matrix.mapPoints(src);
            result = rectF.contains(src[0], src[1]);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Checks run in order, so where hit areas overlap, adjust wins over delete and delete wins
     * over edit. An unselected element always reports 0.
     */
    private int calculateIsClickBtns(MotionEvent event) {
        int type = 0;
        if (isSelected) {
            RectF rectF = new RectF(mEditRect);
            if (isRectContain(rectF, event)) {
                type = 1;
            }
            rectF = new RectF(mDeleteRect);
            if (isRectContain(rectF, event)) {
                type = 2;
            }
            rectF = new RectF(mAdjustRect);
            if (isRectContain(rectF, event)) {
                type = 3;
            }
        }
        Log.i("TextElement", "type = :" + type);
        return type;
    }

    /**
     * Type 3, the adjust handle, has no click action. It only works through the touch mode.
     */
    private void onClickBtns(int type) {
        switch (type) {
            case 1:
                editTextIntent(false);
                break;
            case 2:
                if (mTextElementEditListener != null) {
                    mTextElementEditListener.onTextElementDeleted();
                }
                break;
        }
    }

    /**
     * false snapshots the current text as the pre-edit text before opening the editor. true sends
     * that snapshot back instead, and removes the element through the listener when no snapshot
     * exists. In both cases the listener receives an Intent for EditActivity with the text under
     * "before".
     */
    public void editTextIntent(boolean isCancelEdit) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (isCancelEdit == false) {
            setPreTextContent(textContent);
            bundle.putString("before", textContent);
        } else {
            bundle.putString("before", mPreTextContent);
            if (mPreTextContent == null || mPreTextContent.isEmpty()) {
                mTextElementEditListener.onTextElementDeleted();
            }
        }
        intent.putExtras(bundle);
        intent.setClass(context, EditActivity.class);
        if (mTextElementEditListener != null) {
            mTextElementEditListener.onTextElementEditText(intent);
        }
    }

    public void setPaintcolor(int color) {
        mTextView.setTextColor(color);
    }

    /**
     * The slider value minus shift gives the x offset, and y always uses its absolute value. 14
     * gives (4, 4) and 6 gives (-4, 4). The raw value is kept as mShadowAlpha for drafts.
     */
    public void setPaintShadowDxDy(int prograssValue) {
        mShadowDx = prograssValue - shift;
        mShadowDy = Math.abs(mShadowDx);
        mShadowAlpha = prograssValue;

    }

    public int getShadowAlpha() {
        return mShadowAlpha;
    }

    public int getColorAlpha() {
        return mColorAlpha;
    }

    public int getBackgroundAlpha() {
        return mBackgroundAlpha;
    }

    public void setPaintShadowColor(int color) {
        mShadowColor = color;
    }

    public void setPaintShadowRadius(int radius) {
        mShadowRadius = radius;
    }

    /**
     * -1 leaves the gravity untouched but is still recorded. Other values have a fixed flag ORed
     * in. The old alignment moves to mPreAlign so a cancelled vertical switch can restore it.
     */
    public void setPaintAlign(int align) {
        if (align != -1) {
            mTextView.setGravity(align | 0x00000010);
        }

        mPreAlign = mAlign;
        mAlign = align;

    }

    public void setBackground(int res) {
        mTextView.setBackgroundResource(res);
        if (mTextView.getBackground() instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) mTextView.getBackground();
            // mutate gives this view its own drawable state, so the tile mode does not change the
            // drawable other users load from the same resource.
            bd.mutate();
            bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    public void setFont(String fontName, Typeface typeface) {
        if (verticalTextPaint != null) {
            verticalTextPaint.setTypeface(typeface);
        }
        mTextView.setTypeface(typeface);
        // A null name keeps the previously stored font name for drafts, although the new typeface
        // is still applied.
        if (fontName != null) {
            mFontName = fontName;
        }
    }

    /**
     * Converts a 0–100 percentage to 0–255 while keeping the text colour's RGB. 50 gives 127,
     * since 127.5 is truncated. The vertical paints get the same alpha.
     */
    public void setAlpha(int progress) {
        ColorStateList colorList = mTextView.getTextColors();
        int alphaValue = (int) (progress * 2.55);
        colorList = colorList.withAlpha(alphaValue);
        mTextView.setTextColor(colorList);
        verticalTextPaint.setAlpha((int) (progress * 2.55));
        verticalStrokePaint.setAlpha((int) (progress * 2.55));
        mColorAlpha = progress;
    }

    /**
     * Converts a 0–100 percentage to 0–255 and applies it to both the horizontal background
     * drawable and the vertical background paint.
     */
    public void setBackgroundAlpha(int progress) {
        if (mTextView.getBackground() != null) {
            mTextView.getBackground().setAlpha((int) (progress * 2.55));
        }
        if (mVerticalBgPaint != null) {
            mVerticalBgPaint.setAlpha((int) (progress * 2.55));
        }
        mBackgroundAlpha = progress;
    }

    public void setPreTextContent(String content) {
        mPreTextContent = content;
    }

    /**
     * Null is ignored. Line metrics are recomputed before calDefaultSize, which reads them.
     * Positioning is optional because draft loading restores a saved centre.
     */
    public void setTextContent(String content, boolean isNeedSetPosition) {
        if (content != null) {
            mMaxHeight = findMaxLine(content);
            mMaxWidth = findLineCount(content);

            calDefaultSize(content);

            textContent = content;
            mTextView.setText(textContent);
            if (isNeedSetPosition) {
                setTextPosition();
            }
        }
    }

    public String getTextContent() {
        return textContent;
    }

    /**
     * With two fingers this is the distance between them. With one finger on the adjust handle it
     * is the distance to the element's screen centre. Otherwise it returns the previous baseline,
     * which makes the scale ratio 1.
     */
    private double calculateDistance(MotionEvent event) {
        double distance = 0;
        if (event.getPointerCount() > 1) {
            float x2 = event.getX(1) - event.getX(0);
            float y2 = event.getY(1) - event.getY(0);
            distance = Math.sqrt(x2 * x2 + y2 * y2);
        } else if (event.getPointerCount() == 1 && mClickType == 3) {
            float x2 = event.getX(0) - mRectF.centerX();
            float y2 = event.getY(0) - mRectF.centerY();
            distance = Math.sqrt(x2 * x2 + y2 * y2);
        } else {
            distance = startDistance;
        }
        return distance;
    }

    /**
     * Returns the atan2 angle in degrees, from -180 to 180, of the pointer pair or of the
     * handle-to-centre vector. It returns 0 when neither case applies.
     */
    public float calculateDegree(MotionEvent event) {
        float degree = 0;
        if (event.getPointerCount() >= 2) {
            float tx = event.getX(0) - event.getX(1);
            float ty = event.getY(0) - event.getY(1);
            double delta_rad = Math.atan2(ty, tx);
            double delta_deg = Math.toDegrees(delta_rad);
            degree = (float) delta_deg;

        } else if (event.getPointerCount() == 1 && mClickType == 3) {
            float tx = mRectF.centerX() - event.getX(0);
            float ty = mRectF.centerY() - event.getY(0);
            double delta_rad = Math.atan2(ty, tx);
            double delta_deg = Math.toDegrees(delta_rad);
            degree = (float) delta_deg;
        }

        return degree;
    }

    /**
     * 1 switches to horizontal immediately. 2 switches to vertical unless it is already vertical,
     * and text containing emoji-like characters first needs confirmation. The dialog is
     * asynchronous, so the re-layout at the end runs before the user answers, and the confirm
     * handler re-lays out again as vertical.
     */
    public void switchTextOrientation(int mode) {
        if (mode == 1) {
            mOrientation = 1;
        } else if (mode == 2) {
            if (mOrientation == 2) {
                return;
            }
            String tempString = mTextView.getText().toString();
            if (isHaveEmoji(tempString)) {

                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(R.string.ll_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                mOrientation = 2;
                                setTextContent(textContent, true);
                                if (mTextElementEditListener != null) {
                                    mTextElementEditListener.onTextElementRefreshed();
                                }
                            }
                        });
                alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling keeps the text horizontal and restores the alignment
                                // recorded before the last setPaintAlign call.
                                mOrientation = 1;
                                mAlign = mPreAlign;
                                if (mTextElementEditListener != null) {
                                    mTextElementEditListener.onTextElementRefreshed();
                                }

                            }
                        });
                alertDialogBuilder.setMessage(R.string.edit_activity_emoji_cannot_do_vertical);
                alertDialogBuilder.show();
            } else {
                mOrientation = 2;
            }
        }
        setTextContent(textContent, true);

    }

    /**
     * Scans UTF-16 units and stops at the first surrogate half or other-symbol character. Any
     * character outside the basic plane, or a symbol, counts.
     */
    public boolean isHaveEmoji(String tempString) {
        char[] tempChar = tempString.toCharArray();
        boolean result = false;
        int type;
        for (int i = 0; i < tempChar.length; ++i) {
            type = Character.getType(tempChar[i]);
            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Shrinks the size fraction for the active orientation so that the text fits a square of
     * canvas width minus the button size. It only ever shrinks. On a 1000-px canvas with a 60-px
     * button the limit is 940, and a 1200-px widest line scales the size by 940/1200, about 0.78.
     */
    private void calDefaultSize(String content) {
        if (content != null) {
            Rect textRectf = new Rect();
            float maxTextW = mCanvasWidth - mBtnSize;
            float maxTextH = maxTextW;

            String[] tempStr = content.split("\\n");

            // Skipped until draw has recorded a canvas width, because before then the limit is not
            // positive.
            if (tempStr != null && tempStr.length > 0 && maxTextW > 0) {
                Paint paint = new Paint();
                if (mOrientation != 2) {
                    paint.setTextSize(mDefaultTextSize * mCanvasWidth * mScale);
                } else {
                    initVerticalParam((int) mCanvasWidth);
                }

                int widestLine = 0;
                for (String temp : tempStr) {
                    // Only lines as long as the longest line are measured for width.
                    if (temp.length() == mMaxHeight) {
                        if (mOrientation != 2) {
                            paint.getTextBounds(temp, 0, temp.length(), textRectf);

                        } else {
                            textRectf.left = (int) ((center.y * mCanvasWidth) - temp.length()
                                    * mFontHeight
                                    * mScale / 2.0f);
                            textRectf.right = (int) ((center.y * mCanvasWidth) + temp.length()
                                    * mFontHeight
                                    * mScale / 2.0f);
                        }

                        widestLine = Math.max(widestLine, textRectf.width());
                    }
                }
                if (widestLine > maxTextW) {
                    if (mOrientation != 2) {
                        mDefaultTextSize *= (maxTextW / widestLine);
                    } else {
                        mVerticalDefaultTextSize *= (maxTextW / widestLine);
                    }
                }

                // Horizontal height is font spacing times the line count. The vertical check uses
                // the column span derived from mMaxWidth and mFontHeight.
                float mStringHeight = paint.getFontSpacing() * mMaxWidth;
                textRectf.top =
                        (int) ((center.x * mCanvasWidth) - mMaxWidth * mFontHeight * mScale / 2.0f);
                textRectf.bottom =
                        (int) ((center.x * mCanvasWidth) + mMaxWidth * mFontHeight * mScale / 2.0f);
                if (textRectf.height() > maxTextH || mStringHeight > maxTextH) {
                    if (mOrientation != 2) {
                        mDefaultTextSize *= (maxTextH / mStringHeight);
                    } else {
                        mVerticalDefaultTextSize *= (maxTextH / textRectf.height());
                    }
                }
            }
        }
    }

    /**
     * Builds the element's bounds padded by half a button on each side, and takes the axis-aligned
     * box of those bounds rotated by minus the angle. It then nudges center so the box stays
     * within 0..mCanvasWidth on both axes. A left edge at -30 on a 1000-px canvas moves center.x
     * right by 0.03.
     */
    public void setTextPosition() {
        Paint paint = new Paint();
        Matrix matrix = new Matrix();
        Rect textRectf = new Rect();
        RectF rectf;
        if (mOrientation != 2) {
            paint.setTextSize(mDefaultTextSize * mCanvasWidth * mScale);
            String maxTextW, maxTextH;
            // Must run before the next line, because it refills mFirstCharString, which has one
            // character per line.
            maxTextW = findMaxString(mTextView.getText().toString());
            maxTextH = mFirstCharString;
            paint.getTextBounds(maxTextH, 0, maxTextH.length(), textRectf);
            // Per-line height comes from the bounds of the first-character sample, and is
            // multiplied by the line count below.
            float charHeight = textRectf.bottom + textRectf.height();
            float textWidth = paint.measureText(maxTextW);
            float textHeight = maxTextH.length() * charHeight;
            float left = center.x * mCanvasWidth - textWidth / 2.0f - mBtnSize / 2;
            float right = center.x * mCanvasWidth + textWidth / 2.0f + mBtnSize / 2;
            float top = center.y * mCanvasWidth - textHeight / 2.0f - mBtnSize / 2;
            float bottom = center.y * mCanvasWidth + textHeight / 2.0f + mBtnSize / 2;
            rectf = new RectF(left, top, right, bottom);

            // Inverting a rotation gives the opposite rotation. mapRect then returns the
            // axis-aligned bounding box.
            matrix.postRotate(mAngle, center.x * mCanvasWidth, center.y * mCanvasWidth);
            matrix.invert(matrix);
            matrix.mapRect(rectf);
        } else {
            initVerticalParam((int) mCanvasWidth);
            float x1 = -mMaxWidth / 2.0f;
            float x2 = mMaxWidth / 2.0f;
            float left = center.x * mCanvasWidth + (int) (mLineWidth * x1) - mBtnSize / 2;
            float right = center.x * mCanvasWidth + (int) (mLineWidth * x2) + mBtnSize / 2;
            float top = center.y * mCanvasWidth - mMaxHeight * mFontHeight / 2 - mBtnSize / 2;
            float bottom = center.y * mCanvasWidth + mMaxHeight * mFontHeight / 2 + mBtnSize / 2;
            rectf = new RectF(left, top, right, bottom);

            matrix.postRotate(mAngle, center.x * mCanvasWidth, center.y * mCanvasWidth);
            matrix.invert(matrix);
            // Vertical sizes come from unscaled metrics, so mScale is applied here. The horizontal
            // paint size already includes it.
            matrix.postScale(mScale, mScale, center.x * mCanvasWidth,
                    center.y * mCanvasWidth);
            matrix.mapRect(rectf);
        }

        mPreOrientation = mOrientation;

        // Each axis corrects only one side, preferring left over right and top over bottom.
        if (rectf.left < 0) { // overscreen
            center.x += Math.abs(rectf.left) / mCanvasWidth;
        } else if (rectf.right >= mCanvasWidth) {
            center.x -= (rectf.right - mCanvasWidth) / mCanvasWidth;
        }
        if (rectf.top < 0) {
            center.y += Math.abs(rectf.top) / mCanvasWidth;
        } else if (rectf.bottom >= mCanvasWidth) {
            center.y -= (rectf.bottom - mCanvasWidth) / mCanvasWidth;
        }
    }

    /**
     * Sizes the vertical paints from the vertical fraction times the texture size; PX units leave
     * the value unchanged. The column pitch is a reference glyph's width times 1.1 plus 2, rounded
     * up, so a 50-px glyph gives 57. The paints also copy the TextView's typeface and current
     * colour so both orientations match.
     */
    private void initVerticalParam(int textureSize) {
        float[] widths = new float[1];
        float textsize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mVerticalDefaultTextSize * textureSize,
                mContext.getResources().getDisplayMetrics());
        verticalTextPaint.setTextSize(textsize);
        verticalTextPaint.getTextWidths("\u6b63", widths);
        verticalTextPaint.setTypeface(mTextView.getTypeface());

        verticalStrokePaint.setTextSize(textsize);
        verticalStrokePaint.getTextWidths("\u6b63", widths);
        verticalStrokePaint.setTypeface(mTextView.getTypeface());

        verticalTextPaint.setColor(mTextView.getCurrentTextColor());
        verticalStrokePaint.setColor(mTextView.getCurrentTextColor());

        mLineWidth = (int) (Math.ceil((double) widths[0] * 1.1 + 2));
        mFontHeight = (int) verticalTextPaint.getFontSpacing();
        mTextHeight = mFontHeight * mMaxHeight;
        mTextPosx = mTextView.getMeasuredWidth() / 2;
    }

    /**
     * Lays out columns from right to left, starting half a pitch inside mRect's right edge, so
     * draw must set the vertical mRect first. A newline moves one column left and back to the top.
     * Every other character advances one font height and is drawn twice, stroke first and then
     * fill, at the same point.
     */
    private void drawVerticalText(Canvas canvas) {
        int tempTextPostY = mTextView.getMeasuredHeight() / 2 - mMaxHeight * mFontHeight / 2 - mLineWidth / 8;
        mTextPosy = tempTextPostY;
        initVerticalParam(canvas.getWidth());
        mTextPosx = mRect.right - mLineWidth / 2;
        for (int i = 0; i < mTextView.getText().length(); i++) {
            char ch = mTextView.getText().charAt(i);
            if (ch == '\n') {
                mTextPosx = mTextPosx - mLineWidth;
                mTextPosy = tempTextPostY;
            } else {
                mTextPosy = mTextPosy + mFontHeight;
                Paint.FontMetrics fontMetrics = verticalStrokePaint.getFontMetrics();
                float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
                // Shifts the baseline by a quarter of the offset between the glyph box's centre
                // and its bottom, for every character.
                float textBaseY = fontTotalHeight / 2 - fontMetrics.bottom;
                canvas.drawText(String.valueOf(ch), mTextPosx, mTextPosy - textBaseY / 4.0f, verticalStrokePaint);

                fontMetrics = verticalTextPaint.getFontMetrics();
                fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
                textBaseY = fontTotalHeight / 2 - fontMetrics.bottom;
                canvas.drawText(String.valueOf(ch), mTextPosx, mTextPosy - textBaseY / 4.0f, verticalTextPaint);
            }
        }
    }

    /**
     * Returns the length of the longest line. split drops trailing empty strings, so "ab\ncde"
     * gives 3 and "" gives 0, while text made only of newlines splits into nothing and gives 1.
     */
    private int findMaxLine(String strings) {
        int result = 0;

        if (strings != null) {
            String[] tempStr = strings.split("\\n");
            if (tempStr != null && tempStr.length > 0) {
                String temp;
                int tempL = tempStr[0].length();
                for (int i = 0, Length = tempStr.length; i < Length; i++) {
                    temp = tempStr[i];
                    if (tempL < temp.length()) {
                        tempL = temp.length();
                    }
                }

                result = tempL;
            } else if (tempStr != null && tempStr.length == 0) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Returns the first of the longest lines and rebuilds mFirstCharString as a side effect.
     * "ab\n\ncde" returns "cde" and leaves "a c".
     */
    private String findMaxString(String strings) {
        mFirstCharString = new String();
        String result = new String();
        if (strings != null) {
            String[] tempStr = strings.split("\\n");

            if (tempStr != null && tempStr.length > 0) {
                String temp;
                for (int i = 0, Length = tempStr.length; i < Length; i++) {
                    temp = tempStr[i];

                    if (temp.length() > 0) {
                        mFirstCharString = mFirstCharString + temp.charAt(0);
                    } else {
                        mFirstCharString = mFirstCharString + " ";
                    }

                    if (result.length() < temp.length()) {
                        result = temp;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Counts lines after split drops trailing empty lines, so "a\nb\n" gives 2 and newline-only
     * text gives 1.
     */
    private int findLineCount(String strings) {
        int result = 0;

        if (strings != null) {
            String[] tempStr = strings.split("\\n");
            if (tempStr != null && tempStr.length > 0) {
                result = tempStr.length;
            } else if (tempStr != null && tempStr.length == 0) {
                result = 1;
            }
        }
        return result;
    }

    public int getSubtoolColorPos() {
        return mSubtoolColorPos;
    }

    public void setSubtoolColorPos(int position) {
        mSubtoolColorPos = position;
    }

    public int getSubtoolShadowPos() {
        return mSubtoolShadowPos;
    }

    public void setSubtoolShadowPos(int position) {
        mSubtoolShadowPos = position;
    }

    public int getSubtoolBackgroundPos() {
        return mSubtoolBackgroundPos;
    }

    public void setSubtoolBackgroundPos(int position) {
        mSubtoolBackgroundPos = position;
    }

    public int getAlign() {
        return mAlign;
    }

    public TextView getElementTextView() {
        return mTextView;
    }

    public void setTouchMode(int mode) {
        mTouchMode = mode;
    }

    public void setIsScale(boolean value) {
        mIsScale = value;
    }

    public void setTextElementListener(TextElementListener listener) {
        mTextElementEditListener = listener;
    }

    /**
     * Tool state 2 maps to the text colour slot, 3 to the shadow slot and 5 to the background
     * slot. Any other state reads as 0.
     */
    public int getColorPosition(int toolState) {
        int colorPos = 0;
        if (toolState == 2) {
            colorPos = getSubtoolColorPos();
        } else if (toolState == 3) {
            colorPos = getSubtoolShadowPos();
        } else if (toolState == 5) {
            colorPos = getSubtoolBackgroundPos();
        }
        return colorPos;
    }

    /**
     * Uses the same tool-state mapping as getColorPosition. Other states are ignored.
     */
    public void setColorSelectPosition(int toolState, int pos) {
        if (toolState == 2) {
            setSubtoolColorPos(pos);
        } else if (toolState == 3) {
            setSubtoolShadowPos(pos);
        } else if (toolState == 5) {
            setSubtoolBackgroundPos(pos);
        }
    }

    /**
     * The last matching palette entry wins. With no match, the stored position is unchanged.
     */
    private void findColorPosFromTemplate(int color) {
        for (int index = 0; index < AbstractCollageActivity.mColorArray.length; index++) {
            if (color == (AbstractCollageActivity.mColorArray[index])) {
                setSubtoolColorPos(index);
            }
        }
    }

    /**
     * A tap inside the selected element with no button clears mIsMove so the buttons reappear. A
     * tap on a button fires it here, and the adjust handle also clears mIsMove. Returning true
     * makes onTouch skip its own ACTION_UP handling.
     */
    GestureDetector.OnGestureListener mGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    Log.i("TextElement", "onSingleTapUp");

                    mTouchMode = 0;
                    if (mRectF.contains(event.getX(), event.getY())
                            && mClickType == 0 && isSelected) {
                        Log.i("TextElement", "onSingleTapUp: mClickType == 0");
                        mIsMove = false;
                    }
                    if (mClickType > 0) {
                        Log.i("TextElement", "onSingleTapUp: mClickType > 0");
                        onClickBtns(mClickType);
                        if (mClickType == 3) {
                            mIsMove = false;
                        }
                    }
                    mClickType = -1;

                    return true;
                }
            };

    /**
     * location, angle, text_size, text_font and text_content are required. A missing one throws to
     * the outer catch and leaves the remaining fields unloaded. Optional style fields sit in an
     * inner try, so a failure there keeps the required part, and the listener is asked to refresh
     * once they are applied.
     */
    @Override
    public void loadDraftContent(JSONObject jo) {
        try {
            // getString also accepts the plain numbers that saveDraftContent writes for the
            // location.
            center.set(Float.parseFloat(jo.getString("location_x")), Float.parseFloat(jo.getString("location_y")));
            mAngle = Float.parseFloat(jo.getString("angle"));
            mAbsoluteDegree = mAngle;
            mDefaultTextSize = Float.parseFloat(jo.getString("text_size"));

            if (!jo.isNull("text_color")) {
                setPaintcolor(Color.parseColor(jo.getString("text_color")));
                findColorPosFromTemplate(Color.parseColor(jo.getString("text_color")));
            }
            // The two built-in names map to system typefaces. Any other name is loaded from the
            // fonts folder as a .ttf file.
            if (jo.getString("text_font").equalsIgnoreCase("DEFAULT")) {
                this.setFont(jo.getString("text_font"), Typeface.DEFAULT);
            } else if (jo.getString("text_font").equalsIgnoreCase("DEFAULT_BOLD")) {
                this.setFont(jo.getString("text_font"), Typeface.DEFAULT_BOLD);
            } else {
                this.setFont(jo.getString("text_font"), TypefaceUtil.get(context,
                        "fonts/" + jo.getString("text_font") + ".ttf"));
            }

            // false keeps the saved centre instead of re-fitting the position.
            this.setTextContent(jo.getString("text_content"), false);

            try {
                mCubeTag = VrUtils.mappingCubefaceTagToCubeIndex(jo.getString("cube_tag"));
            } catch (VrException e) {
                e.printStackTrace();
            }
            try {
                if (!jo.isNull("scale")) {
                    mScale = Float.parseFloat(jo.getString("scale"));
                }
                if (!jo.isNull("vertical_text_size")) {
                    mVerticalDefaultTextSize = Float.parseFloat(jo.getString("vertical_text_size"));
                }
                if(!jo.isNull("text_orientation")){
                    mOrientation = Integer.parseInt(jo.getString("text_orientation"));
                }
                if (!jo.isNull("texttool_color_pos")) {
                    mSubtoolColorPos = Integer.parseInt(jo.getString("texttool_color_pos"));
                }
                if (!jo.isNull("texttool_shadow_pos")) {
                    mSubtoolShadowPos = Integer.parseInt(jo.getString("texttool_shadow_pos"));
                }
                if (!jo.isNull("texttool_background_pos")) {
                    mSubtoolBackgroundPos = Integer.parseInt(jo.getString("texttool_background_pos"));
                    int drawableID = R.array.backgroundRecource;
                    TypedArray array = mContext.getResources().obtainTypedArray(drawableID);
                    // Position 0 means no background. Other positions resolve a resource id from
                    // the typed array, which is recycled afterwards.
                    if (mSubtoolBackgroundPos != 0) {
                        setBackground(array.getResourceId(mSubtoolBackgroundPos, 0));
                        setVerticalTextBackGroundBitmap(mSubtoolBackgroundPos,
                                array.getResourceId(mSubtoolBackgroundPos, 0));
                    } else {
                        setBackground(android.R.color.transparent);
                        setVerticalTextBackGroundBitmap(0, android.R.color.transparent);
                    }
                    array.recycle();
                }

                if (!jo.isNull("color_alpha")) {
                    mColorAlpha = Integer.parseInt(jo.getString("color_alpha"));
                    setAlpha(mColorAlpha);
                }
                if (!jo.isNull("shadow_alpha")) {
                    mShadowAlpha = Integer.parseInt(jo.getString("shadow_alpha"));
                    // The shadow is turned on only when the saved offset or shadow colour differs
                    // from the defaults of 10 and 1.
                    if (mShadowAlpha != 10 || mSubtoolShadowPos != 1) {
                        setIsShadowOn(true);
                        this.setPaintShadowDxDy(mShadowAlpha);
                        this.setPaintShadowColor(
                                AbstractCollageActivity.mColorArray[mSubtoolShadowPos]);
                    }
                }
                if (!jo.isNull("background_alpha")) {
                    mBackgroundAlpha = Integer.parseInt(jo.getString("background_alpha"));
                    setBackgroundAlpha(mBackgroundAlpha);
                }
                if (!jo.isNull("align")) {
                    mAlign = Integer.parseInt(jo.getString("align"));
                    setPaintAlign(mAlign);
                }
                if (!jo.isNull("text_isEdited")) {
                    mIsTextEdited = Boolean.parseBoolean(jo.getString("text_isEdited"));
                }
                if (mTextElementEditListener != null) {
                    mTextElementEditListener.onTextElementRefreshed();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Numbers are formatted with Locale.ROOT so the decimal separator is always '.', which matches
     * the Float.parseFloat calls in loadDraftContent. Returns null if building the object throws.
     */
    @Override
    public JSONObject saveDraftContent() {
        JSONObject jo;
        try {
            jo = new JSONObject();
            jo.put("element_type", "text");
            jo.put("location_x", center.x);
            jo.put("location_y", center.y);
            jo.put("angle", String.format(Locale.ROOT,"%.3f",mAngle));
            jo.put("scale", String.format(Locale.ROOT,"%.3f",mScale));
            jo.put("text_orientation", String.format(Locale.ROOT,"%d",mOrientation));
            jo.put("text_size", String.format(Locale.ROOT,"%.3f",mDefaultTextSize));
            jo.put("vertical_text_size", String.format(Locale.ROOT,"%.3f",mVerticalDefaultTextSize));
            // Written as hex ARGB with a leading '#', which Color.parseColor reads back on load.
            jo.put("text_color", "#" + Integer.toHexString(mTextView.getTextColors().getDefaultColor()));
            jo.put("texttool_color_pos", String.format(Locale.ROOT,"%d",mSubtoolColorPos));
            jo.put("texttool_shadow_pos", String.format(Locale.ROOT,"%d",mSubtoolShadowPos));
            jo.put("texttool_background_pos", String.format(Locale.ROOT,"%d",mSubtoolBackgroundPos));
            jo.put("color_alpha", String.format(Locale.ROOT,"%d",mColorAlpha));
            jo.put("shadow_alpha", String.format(Locale.ROOT,"%d",mShadowAlpha));
            jo.put("background_alpha", String.format(Locale.ROOT,"%d",mBackgroundAlpha));
            jo.put("align", String.format(Locale.ROOT,"%d",mAlign));
            jo.put("text_content", textContent);
            jo.put("text_font", mFontName);
            // Stored as a JSON boolean. getString in loadDraftContent converts it to "true" or
            // "false" for parseBoolean.
            jo.put("text_isEdited", mIsTextEdited);
            try {
                jo.put("cube_tag", VrUtils.mappingCubeIndexToCubeTag(mCubeTag));
            } catch (VrException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            jo = null;
            e.printStackTrace();
        }
        return jo;
    }
}
