package android.google.support.v7.widget;

import android.graphics.drawable.Drawable;

/**
 * What a CardViewImpl may do to the card it draws.
 */
interface CardViewDelegate {
    void setCardBackground(Drawable drawable);

    Drawable getCardBackground();

    boolean getUseCompatPadding();

    void setShadowPadding(int left, int top, int right, int bottom);

    void setMinWidthHeightInternal(int width, int height);
}
