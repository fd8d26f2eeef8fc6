/*
 * Draws a template text rotated about its rect's centre, over a background fill, one line per
 * newline-separated piece and aligned by gravity. The constructor maps the template rect into
 * preview coordinates once. Preview drawing and hit tests use that mapped rect, while saving draws
 * in the template rect at the template text size.
 */
package com.teltario.camerafx.object.PipObjects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

/**
 * A magazine text layer: the template's text in its rectangle, colour, size, style and
 * rotation. The rect is mapped into preview coordinates for drawing and back when saving.
 */
public class MagazineText extends MagazineEditable {
    private final StickerText mTextObj;
    private final Matrix mScaleMatrix;
    private final RectF mPreviewTextRect;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint();

    public MagazineText(Context context, StickerText textObj, Matrix previewMatrix) {
        super(context, textObj.mPath);
        mTextObj = textObj;
        // Kept as the same Matrix object. onDraw reads its scale on every call, while
        // mPreviewTextRect is mapped only here.
        mScaleMatrix = previewMatrix;
        mPreviewTextRect = new RectF(textObj.mRect);
        previewMatrix.mapRect(mPreviewTextRect);
        enableSelect(textObj.mIsEditable);
        mTextPaint.setColor(parseColor(textObj.mTextColor, Color.WHITE));
        mBackgroundPaint.setColor(parseColor(textObj.mBackgroundColor, Color.TRANSPARENT));
        int style = (textObj.mTextBold ? Typeface.BOLD : 0) | (textObj.mTextItalic ? Typeface.ITALIC : 0);
        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        // Any other gravity, null included, keeps the paint's default left alignment.
        if ("center".equalsIgnoreCase(textObj.mGravity)) {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        } else if ("right".equalsIgnoreCase(textObj.mGravity)) {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
        }
    }

    private static int parseColor(String hex, int fallback) {
        if (TextUtils.isEmpty(hex)) {
            return fallback;
        }
        return parseHex2Color(hex.startsWith("#") ? hex.substring(1) : hex);
    }

    /** Draws on the preview; the text size is in template pixels, scaled by invertDensity. */
    public void onDraw(Canvas canvas, float invertDensity, boolean enableHighlight) {
        // mapRadius(1f) gives the matrix's average scale. A 40 px template size at preview scale
        // 0.5 with invertDensity 1 draws at 20 px.
        float scale = mScaleMatrix.mapRadius(1f);
        drawText(canvas, mPreviewTextRect, (float) mTextObj.mTextSize * scale * invertDensity, enableHighlight);
    }

    /** Draws on the saved picture in the template's own coordinates. */
    public void onDrawSave(Canvas canvas) {
        drawText(canvas, new RectF(mTextObj.mRect), (float) mTextObj.mTextSize, false);
    }

    private void drawText(Canvas canvas, RectF rect, float textSize, boolean enableHighlight) {
        if (TextUtils.isEmpty(mTextObj.mText)) {
            return;
        }
        canvas.save();
        // The rotation is applied first, so the background, the text and the highlight all turn
        // together. restore() undoes it.
        canvas.rotate((float) mTextObj.mStickerTextRotation, rect.centerX(), rect.centerY());
        canvas.drawRect(rect, mBackgroundPaint);
        mTextPaint.setTextSize(Math.max(1f, textSize));
        float x = mTextPaint.getTextAlign() == Paint.Align.CENTER ? rect.centerX()
                : mTextPaint.getTextAlign() == Paint.Align.RIGHT ? rect.right : rect.left;
        float lineHeight = mTextPaint.getFontSpacing();
        // ascent() is negative, so the first baseline sits one ascent below the rect top and the
        // glyph tops meet it. Each further line moves down by the font spacing and can run past
        // the bottom.
        float y = rect.top - mTextPaint.ascent();
        for (String line : mTextObj.mText.split("\n")) {
            canvas.drawText(line, x, y, mTextPaint);
            y += lineHeight;
        }
        if (enableHighlight) {
            drawSelectRegion(canvas, rect);
        }
        canvas.restore();
    }

    @Override
    public boolean canSelected(int x, int y) {
        // Tests the unrotated preview rect, so a rotated text is hit by its box as it was before
        // rotation.
        return isEnableSelect() && mPreviewTextRect.contains(x, y);
    }

    public void onDestroy() {
    }
}
