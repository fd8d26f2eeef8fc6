package android.google.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame drawn as a white card with rounded corners. With compat padding the content is inset by
 * the card's largest elevation on every side, so cards in a list keep apart.
 */
public class CardView extends FrameLayout implements CardViewDelegate {
    private static final float DEFAULT_RADIUS_DP = 2f;
    private static final float DEFAULT_ELEVATION_DP = 2f;

    private static final CardViewImpl IMPL = new RoundRectImpl();

    static {
        IMPL.initStatic();
    }

    private boolean mCompatPadding;
    private int mShadowLeft, mShadowTop, mShadowRight, mShadowBottom;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        IMPL.initialize(this, context, Color.WHITE, DEFAULT_RADIUS_DP * density,
                DEFAULT_ELEVATION_DP * density, DEFAULT_ELEVATION_DP * density);
    }

    public void setUseCompatPadding(boolean useCompatPadding) {
        if (mCompatPadding != useCompatPadding) {
            mCompatPadding = useCompatPadding;
            IMPL.onCompatPaddingChanged(this);
        }
    }

    @Override
    public boolean getUseCompatPadding() {
        return mCompatPadding;
    }

    @Override
    public void setCardBackground(Drawable drawable) {
        setBackground(drawable);
    }

    @Override
    public Drawable getCardBackground() {
        return getBackground();
    }

    /**
     * Moves the content by the change in shadow inset, keeping the padding set in the layout.
     */
    @Override
    public void setShadowPadding(int left, int top, int right, int bottom) {
        setPadding(getPaddingLeft() - mShadowLeft + left, getPaddingTop() - mShadowTop + top,
                getPaddingRight() - mShadowRight + right, getPaddingBottom() - mShadowBottom + bottom);
        mShadowLeft = left;
        mShadowTop = top;
        mShadowRight = right;
        mShadowBottom = bottom;
    }

    @Override
    public void setMinWidthHeightInternal(int width, int height) {
        setMinimumWidth(width);
        setMinimumHeight(height);
    }

    /**
     * Draws the card as a rounded rectangle that remembers its largest elevation.
     */
    private static class RoundRectImpl implements CardViewImpl {
        private static class Background extends GradientDrawable {
            float radius;
            float maxElevation;
        }

        @Override
        public void initStatic() {
        }

        @Override
        public void initialize(CardViewDelegate card, Context context, int backgroundColor, float radius,
                               float elevation, float maxElevation) {
            Background background = new Background();
            background.setColor(backgroundColor);
            background.setCornerRadius(radius);
            background.radius = radius;
            background.maxElevation = Math.max(elevation, maxElevation);
            card.setCardBackground(background);
            card.setMinWidthHeightInternal((int) Math.ceil(getMinWidth(card)), (int) Math.ceil(getMinHeight(card)));
            onCompatPaddingChanged(card);
        }

        @Override
        public void onCompatPaddingChanged(CardViewDelegate card) {
            int inset = card.getUseCompatPadding() ? (int) Math.ceil(((Background) card.getCardBackground()).maxElevation) : 0;
            card.setShadowPadding(inset, inset, inset, inset);
        }

        @Override
        public float getMinWidth(CardViewDelegate card) {
            Background background = (Background) card.getCardBackground();
            return 2 * (background.radius + background.maxElevation);
        }

        @Override
        public float getMinHeight(CardViewDelegate card) {
            return getMinWidth(card);
        }
    }
}
