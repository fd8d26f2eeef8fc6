/*
 * Draws editable text either as normal horizontal TextView text or as vertical columns read right
 * to left, chosen by mOrientationType, which every draw, measure and text accessor checks. In
 * horizontal mode the work is mostly handed to TextView, with the stored shadow applied to its
 * paint before each draw. In vertical mode the view keeps its own copy of the text and limits.
 * GetTextInfo works out the column width, character height and column count, lowering the text
 * size in 0.5 steps until the block fits mMaxWidth and mMaxHeight, then resizes the view;
 * drawVerticalText uses those numbers to place each character. Call setOrientationType before
 * setting text, size or limits, because init swaps which paints exist and clears the text.
 */
package com.teltario.collage.floatingview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.collage.R;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.VariableUtils;

public class FloatingTextView  extends TextView {
    private static final String TAG = FloatingTextView.class.getSimpleName();

    // common
    private int mOrientationType = FloatingView.TEXT_TYPE_HORIZONTAL;
    /**
     * Fill color for vertical characters; setTextColor keeps it in step with TextView's color.
     */
    int textColor;
    /**
     * Stored by setStroke together with strokeColor, which stays null until setStroke is called.
     */
    float strokeWidth = -1;
    Integer strokeColor;
    /**
     * Shadow values are kept here instead of in TextView and applied to a paint at each draw, with
     * the offsets multiplied by mSaveScale.
     */
    float shadowRadius, shadowDx, shadowDy;
    int shadowColor;
    /**
     * Size limits used by GetTextInfo in vertical mode; in horizontal mode the setters also pass
     * them to TextView.
     */
    private int mMaxWidth, mMaxHeight;
    /**
     * Pen position while drawing vertically: x is the center of the current column (the paint is
     * center-aligned) and y is the current character's row.
     */
    private int mTextPosx = 0, mTextPosy = 0;
    /**
     * Size of the vertical block set by GetTextInfo; a width of zero means no measurement yet,
     * which setText and onMeasure check.
     */
    private int mTextWidth = 0, mTextHeight = 0;
    /**
     * Distance y moves down per character, taken from the paint's font spacing.
     */
    private int mFontHeight = 0;
    private int mRealLine = 0;
    /**
     * Width of one column in pixels.
     */
    private int mLineWidth = 0;
    /**
     * Character count of mText, used as the vertical draw loop bound; only vertical setText
     * updates it.
     */
    private int TextLength = 0;
    private int oldwidth = 0;
    private String mText = "";
    /**
     * Multiplier applied to the vertical text size and to both shadow offsets.
     */
    private float mSaveScale = 1.0f;

    // horizontalism only
    private Paint horizontalTextPaint, horizontalStrokePaint;

    // verticalism only
    private Paint verticalTextPaint, verticalStrokePaint;
    /**
     * Base text size in pixels from the font size resource; GetTextInfo lowers it while fitting
     * and then restores it.
     */
    float defaultTextSize = 0;

    /**
     * mOrientationType is horizontal during construction, so each constructor sets up the
     * horizontal paints.
     */
    public FloatingTextView(Context context) {
        super(context);
        init(mOrientationType);
    }

    public FloatingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each constructor initialises the paints for the current orientation type.
        init(mOrientationType);
    }

    public FloatingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(mOrientationType);
    }

    /**
     * The text paint is TextView's own paint from getPaint, so changes to it affect what TextView
     * draws, while the stroke paint is separate. The other mode's paints are set to null, so
     * methods that use a paint only work in the matching mode. The text and hint are then cleared.
     */
    public void init(int newType) {
        switch (newType) {
            case FloatingView.TEXT_TYPE_HORIZONTAL:
                defaultTextSize = Utils.dpTopx(getContext(), getResources().getInteger(R.integer.common_font_size));
                if (horizontalTextPaint == null) {
                    horizontalTextPaint = getPaint();
                }
                if (horizontalStrokePaint == null) {
                    horizontalStrokePaint = new Paint();
                }
                if (verticalTextPaint != null) {
                    verticalTextPaint = null;
                }
                if (verticalStrokePaint != null) {
                    verticalStrokePaint = null;
                }
                break;
            case FloatingView.TEXT_TYPE_VERTICAL:
                defaultTextSize = Utils.dpTopx(getContext(), getResources().getInteger(R.integer.common_font_size));
                if (verticalTextPaint == null) {
                    verticalTextPaint = getPaint();
                }
                // Center alignment makes each drawText x coordinate the middle of a column.
                verticalTextPaint.setTextAlign(Paint.Align.CENTER);
                verticalTextPaint.setAntiAlias(true);
                verticalTextPaint.setStyle(Paint.Style.FILL);
                if (verticalStrokePaint == null) {
                    verticalStrokePaint = new Paint();
                }
                if (horizontalTextPaint != null) {
                    horizontalTextPaint = null;
                }
                if (horizontalStrokePaint != null) {
                    horizontalStrokePaint = null;
                }
                break;
        }
        // setText(CharSequence) goes through the overridden two-argument setText, so the clear
        // follows the current mode.
        setText("");
        setHint("");
    }

    /**
     * set text's type
     * @param type the text's orientation type
     */
    public void setOrientationType(int type) {
        // init clears the text through setText after mOrientationType holds the new type, so the
        // clear follows the new mode's path.
        mOrientationType = type;
        init(type);
    }

    public int getOrientationType() {
        return mOrientationType;
    }

    /**
     * set text's stroke
     * @param strokeWidth the text stroke
     */
    public void setStroke(float strokeWidth, Integer strokeColor) {
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    /**
     * get text's stroke
     * @return text stroke
     */
    public Integer getStrokeColor() {
        return strokeColor;
    }

    /**
     * set text's shadow
     * shadowDx: the layer's horizontal offset
     * shadowDy: the layer's vertical offset
     * shadowRadius: the layer's blur radius
     * @param shadowColor: the color of layer
     * @param shadowDx: the x axial offset
     * @param shadowDy: the y axial offset
     * @param shadowRadius: the blur radius used for the shadow
     */
    public void setShadow(float shadowRadius, float shadowDx, float shadowDy, int shadowColor) {
        setShadowRadius(shadowRadius);
        setShadowXY(shadowDx, shadowDy);
        setShadowColor(shadowColor);
    }

    /**
     * Array order is radius, dx, dy, color, matching getShadowInfo; the color is cast back from
     * float to int.
     */
    public void setShadow(float[] shadowInfo) {
        setShadow(shadowInfo[0], shadowInfo[1], shadowInfo[2], (int)shadowInfo[3]);
    }

    public float[] getShadowInfo() {
        float[] shadowInfo = new float[4];
        shadowInfo[0] = shadowRadius;
        shadowInfo[1] = shadowDx;
        shadowInfo[2] = shadowDy;
        shadowInfo[3] = shadowColor;
        return shadowInfo;
    }

    /**
     * postInvalidate queues a redraw and can be called from threads other than the UI thread.
     */
    public void setShadowRadius(float radius) {
        shadowRadius = radius;
        postInvalidate();
    }

    @Override
    public float getShadowRadius() {
        return shadowRadius;
    }

    public void setShadowXY(float dx, float dy) {
        shadowDx = dx;
        shadowDy = dy;
        postInvalidate();
    }

    public void setShadowColor(int color) {
        shadowColor = color;
        postInvalidate();
    }

    @Override
    public int getShadowColor() {
        return shadowColor;
    }

    @Override
    public int getMaxWidth() {
        return mOrientationType == FloatingView.TEXT_TYPE_HORIZONTAL ? super.getMaxWidth() : mMaxWidth;
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        // Both branches store the limit; only horizontal mode also passes it to TextView so
        // TextView can wrap.
        if (mOrientationType == FloatingView.TEXT_TYPE_HORIZONTAL) {
            mMaxWidth = maxWidth;
            super.setMaxWidth(maxWidth);
        }else {
            mMaxWidth = maxWidth;
        }
    }

    @Override
    public int getMaxHeight() {
        return mOrientationType == FloatingView.TEXT_TYPE_HORIZONTAL ? super.getMaxHeight() : mMaxHeight;
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        if (mOrientationType == FloatingView.TEXT_TYPE_HORIZONTAL) {
            mMaxHeight = maxHeight;
            super.setMaxHeight(maxHeight);
        }else {
            mMaxHeight = maxHeight;
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // text must not be null because toString is called on it. Vertical text is kept only in
        // mText and is never handed to TextView.
        if (mOrientationType == FloatingView.TEXT_TYPE_HORIZONTAL) {
            mText = text.toString();
            super.setText(text, type);
        }else {
            mText = text.toString();
            TextLength = text.length();
            // Vertical text is remeasured only after an earlier measurement has set a non-zero
            // width.
            if (mTextWidth > 0) {
                GetTextInfo();
            }
        }
    }

    @Override
    public CharSequence getText() {
        return mOrientationType == FloatingView.TEXT_TYPE_HORIZONTAL ? super.getText() : mText;
    }

    @Override
    public void setTextColor(int color) {
        textColor = color;
        super.setTextColor(color);
    }

    @Override
    public void setTextSize(int unit, float size) {
        // In vertical mode the size argument is not stored; a changed size only triggers a
        // remeasure, which takes its size from defaultTextSize times mSaveScale.
        if (mOrientationType == FloatingView.TEXT_TYPE_HORIZONTAL) {
            super.setTextSize(unit, size);
        }else {
            if (size != verticalTextPaint.getTextSize()) {
                if (mTextHeight > 0) {
                    GetTextInfo();
                }
            }
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // A new typeface changes the glyph widths, so the vertical columns are measured again
        // before TextView also takes the typeface.
        if (mOrientationType == FloatingView.TEXT_TYPE_VERTICAL) {
            if (tf != verticalTextPaint.getTypeface()) {
                verticalTextPaint.setTypeface(tf);
                GetTextInfo();
            }
        }
        super.setTypeface(tf, style);
        postInvalidate();
    }

    @Override
    public void setTypeface(Typeface tf) {
        if (mOrientationType == FloatingView.TEXT_TYPE_VERTICAL) {
            if (tf != verticalTextPaint.getTypeface()) {
                verticalTextPaint.setTypeface(tf);
                GetTextInfo();
            }
        }
        super.setTypeface(tf);
        postInvalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        postInvalidate();
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        postInvalidate();
    }

    /**
     * Only stores the scale; it takes effect at the next GetTextInfo or draw.
     */
    public void setSaveScale(float scale) {
        mSaveScale = scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mOrientationType == FloatingView.TEXT_TYPE_HORIZONTAL) {
            drawHorizontalText(canvas);
        }else {
            drawVerticalText(canvas);
        }
    }

    /**
     *  【Drawing method of horizontal type】
     *
     *  Sets up the shadow and fill paint, then lets TextView draw itself.
     *
     * @param canvas
     */
    @SuppressLint("WrongCall")
    private void drawHorizontalText(Canvas canvas) {
        horizontalTextPaint.setDither(true);
        horizontalTextPaint.setAntiAlias(true);
        horizontalTextPaint.setSubpixelText(true);
        // The current color is written back through setTextColor so the textColor field matches
        // what TextView draws.
        int textColor = getTextColors().getDefaultColor();
        float scaledShadowDx = shadowDx * mSaveScale;
        float scaledShadowDy = shadowDy * mSaveScale;
        // Draw shadow
        horizontalTextPaint.setShadowLayer(shadowRadius, scaledShadowDx, scaledShadowDy, shadowColor);
        setTextColor(textColor);
        // Reset paint
        horizontalTextPaint.setStrokeWidth(0);
        horizontalTextPaint.setStyle(Paint.Style.FILL);
        // draw super
        super.onDraw(canvas);
    }

    /**
     * 【Drawing method of vertical style】
     *
     *  This method can easy convert the text style from horizontal to vertical
     *
     * @param canvas
     */
    private void drawVerticalText(Canvas canvas) {

        // Columns start at the right. For example, 3 columns of width 30 give mTextWidth 90, so
        // the first column is at x 60, then 30, then 0.
        mTextPosy = 0;
        mTextPosx = mTextWidth - mLineWidth;
        // draw all character on textview
        for (int i = 0; i < TextLength; ++i) {
            char word = mText.charAt(i);
            // A newline starts the next column to the left, back at the top.
            if (word == '\n') {
                mTextPosx -= mLineWidth;
                mTextPosy = 0;
            } else {

                // y moves down before drawing, so the first character of a column sits at one font
                // height.
                mTextPosy += mFontHeight;
                // detect text is to still go over the height
                if (mTextPosy > mTextHeight) {
                    // next line
                    mTextPosx -= mLineWidth;
                    mTextPosy = 0;
                    // Stepping i back retries the same character at the top of the new column.
                    i--;
                } else {

                    // draw stroke
                    verticalStrokePaint.set(verticalTextPaint);
                    verticalStrokePaint.setStrokeWidth(0);
                    verticalStrokePaint.setColor(0);
                    verticalTextPaint.setStrokeJoin(Paint.Join.ROUND);
                    verticalStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    Paint.FontMetrics fontMetrics = verticalStrokePaint.getFontMetrics();
                    final float textHeight = fontMetrics.bottom - fontMetrics.top;
                    // Half the font box height minus bottom; with top -40 and bottom 10 this gives
                    // 25 - 10 = 15, so the glyph is drawn 3.75 px above the row's y.
                    float textBaseY = textHeight / 2 - fontMetrics.bottom;
                    float scaledShadowDx = shadowDx * mSaveScale;
                    float scaledShadowDy = shadowDy * mSaveScale;
                    verticalTextPaint.setShadowLayer(shadowRadius, scaledShadowDx, scaledShadowDy, shadowColor);
                    canvas.drawText(String.valueOf(word), mTextPosx, mTextPosy - textBaseY / 4, verticalStrokePaint);

                    // draw text
                    fontMetrics = verticalTextPaint.getFontMetrics();
                    textBaseY = (fontMetrics.bottom - fontMetrics.top) / 2
                            - fontMetrics.bottom;
                    // Text pass: same position, drawn in the stored fill color with the shadow set
                    // just above.
                    verticalTextPaint.setColor(textColor);
                    canvas.drawText(String.valueOf(word), mTextPosx, mTextPosy - textBaseY / 4, verticalTextPaint);
                }
            }
        }

    }

    /**
     * Get the view that is drawn somes infos also include the text string.<br>
     *  text height <br>and text with<br>,
     * text size<br>,and so forth
     *
     */
    private void GetTextInfo() {
        // The paint size is the current base size times mSaveScale, for example 40 px times 1.5 =
        // 60 px.
        verticalTextPaint.setTextSize(defaultTextSize * mSaveScale);
        verticalTextPaint.setTextAlign(Paint.Align.CENTER);
        float[] widths = new float[1];

        // measure text width
        verticalTextPaint.getTextWidths("正", widths);

        // line width and font height
        mLineWidth = (int) Math.ceil(widths[0] * 1.1 + 2);
        mFontHeight = (int) verticalTextPaint.getFontSpacing();
        mRealLine = 0;
        // get max line length
        int maxLine = findMaxLine(mText);
        // An empty text gives a longest line of 0, so mTextHeight is left as it was.
        if (maxLine != 0) {
            // auto size may over limit width or height
            if (mFontHeight * maxLine > mMaxHeight) {
                // Too tall: lower the base size by half a pixel and measure again from the start.
                defaultTextSize -= 0.5f;
                GetTextInfo();
                return;
            } else {
                mTextHeight = mFontHeight * maxLine;
            }
        }

        // get line count
        mRealLine = findLineCount(mText);
        // One column more than the number of lines: "ab\ncd" splits into 2 lines, giving 3
        // columns.
        mRealLine++;

        // get view width
        mTextWidth = mLineWidth * mRealLine;
        // Too wide: keep shrinking until the block fits or the base size drops to 0.5 or below.
        if (mTextWidth > mMaxWidth && defaultTextSize > 0.5f) {
            defaultTextSize -= 0.5f;
            GetTextInfo();
        } else {
            // The base size is reset so the next measurement starts at full size; the paint keeps
            // the size that fitted.
            defaultTextSize = Utils.dpTopx(getContext(), getResources().getInteger(R.integer.common_font_size));
            // Set view width and height
            int left = getLeft();
            int top = getTop();
            measure(mTextWidth, mTextHeight);
            // The view is laid out at its current top-left with the new size, and the layout
            // params are updated so later layout passes keep it; the parent must be a
            // RelativeLayout for this cast.
            layout(left, top, left + mTextWidth,top +  mTextHeight);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            params.width = mTextWidth;
            params.height = mTextHeight;
            requestLayout();
        }

    }

    /**
     * find max line length
     *
     * @param source
     * @return
     */
    private int findMaxLine(String source) {
        // Returns the length of the longest line. String.split drops trailing empty strings, so
        // "ab\n" gives ["ab"], and text made only of newlines, such as "\n\n", gives an empty
        // array, which counts as 1.
        int result = 0; // default line

        if (source != null) {
            String[] strings = source.split("\\n");
            if (strings != null && strings.length > 0) {
                int maxLine = strings[0].length();
                int size = strings.length;
                for (int i = 0; i < size; i++) {
                    String str = strings[i];
                    if (maxLine < str.length()) {
                        maxLine = str.length();
                    }
                }
                result = maxLine;
            } else if (strings != null && strings.length == 0) {
                result = 1;
            }

        }

        return result;
    }

    /**
     * find text line count
     *
     * @param source
     * @return
     */
    private int findLineCount(String source) {
        // Counts lines with the same splitting rules: "a\n\nb" gives 3, "" gives 1 and "\n" gives
        // 1.
        int result = 0; // default line

        if (source != null) {
            String[] strings = source.split("\\n");
            if (strings != null && strings.length > 0) {
                result = strings.length;
            } else if (strings != null && strings.length == 0) {
                result = 1;
            }

        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mOrientationType == FloatingView.TEXT_TYPE_HORIZONTAL) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {

            // Vertical height comes from the parent's spec. It gets 15 px more when the last
            // character is in VariableUtils.LONGCHARACTER, and the width is mTextWidth, computed
            // first if it is still 0.
            int height = measureHeight(heightMeasureSpec);
            final int lastPosition = TextLength - 1;
            if (lastPosition >= 0) {
                char lastChar = mText.charAt(lastPosition);
                for (char longCh : VariableUtils.LONGCHARACTER) {
                    if (longCh == lastChar) {
                        height += 15;
                        break;
                    }
                }
            }
            if (mTextWidth == 0) {
                GetTextInfo();
            }
            setMeasuredDimension(mTextWidth, height);

            if (oldwidth != getWidth()) {
                oldwidth = getWidth();
            }
        }
    }

    /**
     * AT_MOST and EXACTLY both use the spec size; UNSPECIFIED falls back to 500 px.
     */
    private int measureHeight(int measureSpec) {
        int result = 500;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }

        return result;
    }
    /**
     * try to measure the text size on bitmap in the scenes.
     * @param textPaint
     * @param str
     * @return
     */
    public float getTextWidth(Paint textPaint,String str){
        // Builds a temporary TextView with this view's text size and the given paint's typeface,
        // then adds up the per-character widths. It returns 0 for a null paint or a null or empty
        // string.
        float iRet = 0;
        if ( textPaint!=null ) {
            TextView textview = new TextView(getContext());
            textview.setText(str);
            textview.setTextSize(TypedValue.COMPLEX_UNIT_PX,getTextSize());
            textview.setTypeface(textPaint.getTypeface());
            Paint p = textview.getPaint();
            if( str!=null && str.length()>0 ){
                int len = str.length();
                float[] widths = new float[len];
                p.getTextWidths(str, widths);
                for (int j = 0; j < len; j++) {
                    iRet += widths[j];
                }
            }
        }
        return iRet;
    }

    /**
     * measure the text size size means that the long and wide.
     * @return
     */
    public float getTextMaxWidth(){
        // Width of the widest line in horizontal mode; vertical mode always returns 0.
        float iRet = 0;
        if(mOrientationType == FloatingView.TEXT_TYPE_HORIZONTAL) {
            String[] strings = getText().toString().split("\\n");
            if( strings!=null && strings.length>0 ){
                iRet = getTextWidth(horizontalTextPaint, strings[0]);
                int size = strings.length;
                for(int i = 0; i < size; i++){
                    String str = strings[i];
                    if( iRet<getTextWidth(horizontalTextPaint, str) ){
                        iRet = getTextWidth(horizontalTextPaint, str);
                    }
                }
            }
        }
        return iRet;
    }

}
