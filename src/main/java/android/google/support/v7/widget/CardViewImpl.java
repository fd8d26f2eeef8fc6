/*
 * Declares the operations a card view implementation supplies: static setup, per-view
 * initialization with color, radius and elevations, compat padding changes, and minimum width and
 * height.
 */
package android.google.support.v7.widget;

import android.content.Context;

interface CardViewImpl {
    public void initialize(CardViewDelegate cardViewDelegate, Context context, int backgroundColor, float radius, float elevation, float maxElevation);

    public void initStatic();

    public void onCompatPaddingChanged(CardViewDelegate cardViewDelegate);

    public float getMinWidth(CardViewDelegate cardViewDelegate);

    public float getMinHeight(CardViewDelegate cardViewDelegate);
}
