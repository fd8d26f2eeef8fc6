/*
 * Holds everything the editor records for one floating view: its kind and id, text content and
 * styling, geometry (rotation, scale, offsets, size and position ratios), image source, alpha
 * values, reflection copies and flags. Every field except isDefault is public. Each field has a
 * getter and setter that read or write it directly, with no checks. The arrays are stored and
 * returned by reference, so a change made through a getter's result changes this object.
 */
package com.teltario.collage.app;

import android.graphics.Typeface;

/**
 * What the editor keeps of one floating view (text type 55, sticker or photo type 66), for
 * redrawing it, saving the collage and its draft.
 */
public class CollageFloatingViewInfo {
    public int type;
    public int id;
    public String content;
    public int textColor;
    /**
     * font holds a Typeface and fontName a separate string; setting one does not update the other.
     */
    public Typeface font;
    public String fontName;
    public float textSize;
    public boolean textItalic;
    public boolean textBold;
    public int textGravity;
    public float rotate;
    /**
     * The scale and offset fields start at 0, not 1, so a new object has zero scale until they are
     * set.
     */
    public float scaleX;
    public float scaleY;
    public float dx;
    public float dy;
    public int width;
    public int height;
    public boolean isMovable;
    public boolean isEditable;
    public float textLineSpacingExtra;
    /**
     * The line spacing values also default to 0 and are stored as given, with no range check.
     */
    public float textLineSpacingMultiplier;
    public float textStrokeWidth;
    public int textStrokeColor;
    /** Text alpha (0..1), background picture alpha (0..255), text background alpha (0..1). */
    public float[] alphas = {1f, 255f, 1f};
    public int textBackgroundColorIndex;
    /** Shadow radius, x and y offsets and colour; all 0, no shadow, for stickers and photos. */
    public float[] shadowInfo = new float[4];
    public int imageResId;
    public String imagePath;
    public int imagePathType;
    /**
     * A single alpha, separate from the three in alphas; nothing here keeps the two in step.
     */
    public float alpha;
    /**
     * Null until set, and stored by reference like alphas and shadowInfo.
     */
    public CollageFloatingViewInfo[] reflections;
    public boolean isReflection;
    public boolean isFlip;
    /** 1 horizontal, 2 vertical (FloatingView.TEXT_TYPE_*). */
    public int textOrientationType = 1;
    public float xRatio;
    public float yRatio;
    /**
     * The only private field, read through isDefault() and written through setDefault() rather
     * than get/set names.
     */
    private boolean isDefault;
    public boolean isTextEdited;
    /**
     * Defaults to 0; setFilteType stores any int as given.
     */
    public int filteType;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public Typeface getFont() {
        return font;
    }

    public void setFont(Typeface font) {
        this.font = font;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    /**
     * The boolean getters use get rather than is names, for example getTextItalic.
     */
    public boolean getTextItalic() {
        return textItalic;
    }

    public void setTextItalic(boolean textItalic) {
        this.textItalic = textItalic;
    }

    public boolean getTextBold() {
        return textBold;
    }

    public void setTextBold(boolean textBold) {
        this.textBold = textBold;
    }

    public int getTextGravity() {
        return textGravity;
    }

    public void setTextGravity(int textGravity) {
        this.textGravity = textGravity;
    }

    public float getRotate() {
        return rotate;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getDx() {
        return dx;
    }

    public void setDx(float dx) {
        this.dx = dx;
    }

    public float getDy() {
        return dy;
    }

    public void setDy(float dy) {
        this.dy = dy;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean getIsMovable() {
        return isMovable;
    }

    public void setIsMovable(boolean isMovable) {
        this.isMovable = isMovable;
    }

    public boolean getIsEditable() {
        return isEditable;
    }

    public void setIsEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public float getTextLineSpacingExtra() {
        return textLineSpacingExtra;
    }

    public void setTextLineSpacingExtra(float textLineSpacingExtra) {
        this.textLineSpacingExtra = textLineSpacingExtra;
    }

    public float getTextLineSpacingMultiplier() {
        return textLineSpacingMultiplier;
    }

    public void setTextLineSpacingMultiplier(float textLineSpacingMultiplier) {
        this.textLineSpacingMultiplier = textLineSpacingMultiplier;
    }

    public float getTextStrokeWidth() {
        return textStrokeWidth;
    }

    public void setTextStrokeWidth(float textStrokeWidth) {
        this.textStrokeWidth = textStrokeWidth;
    }

    public int getTextStrokeColor() {
        return textStrokeColor;
    }

    /**
     * A boxed null is stored as 0, which as an ARGB colour is fully transparent.
     */
    public void setTextStrokeColor(Integer textStrokeColor) {
        this.textStrokeColor = textStrokeColor == null ? 0 : textStrokeColor;
    }

    /**
     * Called with a plain int, Java picks this overload over the Integer one, so no null check is
     * needed.
     */
    public void setTextStrokeColor(int textStrokeColor) {
        this.textStrokeColor = textStrokeColor;
    }

    /**
     * Returns the stored array itself, so writing alphas[0] through it changes this object's text
     * alpha.
     */
    public float[] getAlphas() {
        return alphas;
    }

    /**
     * Keeps the caller's array rather than a copy, so later changes to that array show up here;
     * null is accepted.
     */
    public void setAlphas(float[] alphas) {
        this.alphas = alphas;
    }

    public int getTextBackgroundColorIndex() {
        return textBackgroundColorIndex;
    }

    public void setTextBackgroundColorIndex(int textBackgroundColorIndex) {
        this.textBackgroundColorIndex = textBackgroundColorIndex;
    }

    /**
     * Shares the array like getAlphas does: the four shadow values can be changed in place through
     * the returned array.
     */
    public float[] getShadowInfo() {
        return shadowInfo;
    }

    public void setShadowInfo(float[] shadowInfo) {
        this.shadowInfo = shadowInfo;
    }

    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getImagePathType() {
        return imagePathType;
    }

    public void setImagePathType(int imagePathType) {
        this.imagePathType = imagePathType;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Returns null if no reflections were set.
     */
    public CollageFloatingViewInfo[] getReflections() {
        return reflections;
    }

    public void setReflections(CollageFloatingViewInfo[] reflections) {
        this.reflections = reflections;
    }

    public boolean getIsReflection() {
        return isReflection;
    }

    public void setIsReflection(boolean isReflection) {
        this.isReflection = isReflection;
    }

    public boolean getIsFlip() {
        return isFlip;
    }

    public void setIsFlip(boolean isFlip) {
        this.isFlip = isFlip;
    }

    public int getTextOrientationType() {
        return textOrientationType;
    }

    /**
     * Accepts any int; the field comment names only 1 and 2, and nothing rejects other values.
     */
    public void setTextOrientationType(int textOrientationType) {
        this.textOrientationType = textOrientationType;
    }

    public float getXRatio() {
        return xRatio;
    }

    public void setXRatio(float xRatio) {
        this.xRatio = xRatio;
    }

    public float getYRatio() {
        return yRatio;
    }

    public void setYRatio(float yRatio) {
        this.yRatio = yRatio;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getFilteType() {
        return filteType;
    }

    public void setFilteType(int filteType) {
        this.filteType = filteType;
    }
}
