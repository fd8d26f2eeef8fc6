/*
 * Builds a grid of color swatches from resource-defined row and column counts, lets the user pick
 * one, and reports the pick through a callback. The constructor loads the color list, first
 * writing any stored user-defined color into the last grid slot, and keeps one ColorInfo per
 * swatch, with that last slot titled "customize". After inflation, the first layout pass supplies
 * the view's size. initGrids then sizes and adds the ColorMaskGrid children, marks the one
 * matching the callback's current color, and schedules a second pass that switches this view to
 * wrap content. Clicks move the single selection between children and update the static
 * sUserDefined flag.
 */
package com.teltario.camerafx.colorpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.teltario.camerafx.R;

import java.util.ArrayList;

public class ColorMaskGridLayout extends GridLayout implements View.OnClickListener {
    private static final String TAG = "ColorMaskGridLayout";
    private final boolean DEBUG = false;
    /**
     * One entry per swatch, filled in the constructor and read by index in initGrids, so entry i
     * becomes child view i.
     */
    private ArrayList<ColorInfo> mColorInfos = new ArrayList<ColorInfo>();
    private int mLayoutWidth;
    private int mLayoutHeight;
    private int mMaxRow;
    private int mMaxColumn;
    /**
     * The highlighted child, replaced on each click and by setFocusToUserDefinedButton, so that at
     * most one swatch shows as selected.
     */
    private View mSelectedView = null;
    /**
     * These snapshots are taken from the callback at the start of initGrids, so a callback set
     * after that pass is not reflected in them and they keep the no-callback defaults.
     */
    private int mCurrentColor;
    private String mCurrentThumbnail;
    private boolean mShowText;
    private boolean mShowRecommend;
    private ColorMasKChooserActivityCallback mCallback;
    private Context mContext;
    /**
     * Static, so it is shared by every instance; it is true when the last (custom) slot holds the
     * selection.
     */
    public static boolean sUserDefined = false;

    public ColorMaskGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (DEBUG)
            Log.e(TAG, "3");

        mContext = context;

        Resources r = mContext.getResources();
        mMaxRow = r.getInteger(R.integer.color_mask_grid_row);
        if (DEBUG)
            Log.e(TAG, "3-1");
        mMaxColumn = r.getInteger(R.integer.color_mask_grid_column);
        setColumnCount(mMaxColumn);
        setRowCount(mMaxRow);
        if (DEBUG)
            Log.e(TAG, "3-2");
        mShowText = r.getBoolean(R.bool.color_mask_grid_show_text);

        String spKey = PickerUtilities.getColorMaskSharedPreferenceKey();
        if (DEBUG)
            Log.e(TAG, "3-3");

        // The stored user-defined color is kept under a key that differs between phone and
        // non-phone devices.
        SharedPreferences sp = mContext.getSharedPreferences(spKey, Context.MODE_MULTI_PROCESS);
        String userDefinedSpName = null;

        if (PickerUtilities.isPhone(mContext)) {
            userDefinedSpName = "USER_DEFINED_COLOR";
        } else {
            userDefinedSpName = "USER_DEFINED_COLOR_PAD";
        }

        if (DEBUG)
            Log.e(TAG, "3-4");

        // 0 doubles as "nothing stored", so a stored color value of 0 is treated the same as
        // having no custom color.
        int userDefinedColor = sp.getInt(userDefinedSpName, 0);

        if (userDefinedColor != 0) {
            // Index rows*columns-1 is the last cell; with 3 rows and 5 columns the custom color is
            // written to index 14 before the list is read below.
            ColorMaskColor.updateColor(mContext, userDefinedColor, mMaxRow * mMaxColumn - 1);
        }

        if (DEBUG)
            Log.e(TAG, "3-5");
        // Reads 15 entries from the color list; the entry whose index equals the last grid cell
        // gets the title "customize", which later identifies it as the user-defined swatch.
        for (int i = 0; i < 15; i++) {

            if (DEBUG)
                Log.e(TAG, "3-6:" + i);
            int color = ColorMaskColor.getColorList(mContext).get(i);
            if (DEBUG)
                Log.e(TAG, "3-7");

            if (i == mMaxRow * mMaxColumn - 1) {
                if (DEBUG)
                    Log.e(TAG, "3-8");
                mColorInfos.add(new ColorInfo(color, "customize"));
            } else {
                if (DEBUG)
                    Log.e(TAG, "3-9");
                mColorInfos.add(new ColorInfo(color, null));
            }
        }
        if (DEBUG)
            Log.e(TAG, "4");
    }

    public ColorMaskGridLayout(Context context) {
        this(context, null);
        if (DEBUG)
            Log.e(TAG, "1");
    }

    public ColorMaskGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (DEBUG)
            Log.e(TAG, "2");
    }

    @Override
    public void onFinishInflate() {
        if (DEBUG)
            Log.e(TAG, "5");
        super.onFinishInflate();
        // Children can't be sized until this view has a real width and height, so their creation
        // waits for the first layout pass; the listener removes itself so it runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Grid sizes are derived from this view's laid-out size
                mLayoutWidth = getWidth();
                mLayoutHeight = getHeight();
                initGrids();
            }
        });
    }

    private void initGrids() {
        if (DEBUG)
            Log.e(TAG, "6");
        // Cell size is the view size divided by the column and row counts, then forced square:
        // phones take the larger side, other devices the smaller. For example, 600x300 with 5
        // columns and 3 rows gives 120x100, so a phone uses 120x120 and a tablet 100x100.
        int mGridWidth = mLayoutWidth / mMaxColumn;
        int mGridHeight = mLayoutHeight / mMaxRow;
        if (PickerUtilities.isPhone(mContext)) {
            mGridHeight = Math.max(mGridWidth, mGridHeight);
            mGridWidth = mGridHeight;
        } else {
            mGridHeight = Math.min(mGridWidth, mGridHeight);
            mGridWidth = mGridHeight;
        }
        // Reset before the scan below, which sets it again only if the custom slot matches the
        // current color.
        sUserDefined = false;
        mCurrentColor = getCurrentColor();
        mCurrentThumbnail = getSelectedThumb();
        mShowRecommend = isShowColorRecommend();
        // Stops at whichever is smaller, the grid capacity or the number of loaded colors.
        for (int i = 0; i < mMaxRow * mMaxColumn && i < mColorInfos.size(); i++) {
            ColorMaskGrid cmg = new ColorMaskGrid(mContext, mShowText);
            GridLayout.LayoutParams gl = new GridLayout.LayoutParams();
            gl.width = mGridWidth;
            gl.height = mGridHeight;
            cmg.setLayoutParams(gl);
            cmg.setTag(mColorInfos.get(i));
            cmg.setOnClickListener(this);
            // A match on the custom slot only sets the flag; a match on any other slot reports
            // that color to the callback with a null title.
            if (isColorFocused(mColorInfos.get(i).color)) {
                if (i == mMaxRow * mMaxColumn - 1) {
                    sUserDefined = true;
                } else {
                    callbackToDialog(mColorInfos.get(i).color, null);
                }
                cmg.setButtonSelected(true);
                mSelectedView = cmg;
            }

            if (mShowRecommend && isColorRecommend(mColorInfos.get(i).color))
                cmg.showRecommendImage();
            // Each swatch gets its own state drawable, so pressed and selected cells show an
            // outline in their own color.
            cmg.setBg(getStateListDrawable(mColorInfos.get(i).color));
            if (mColorInfos.get(i).title != null) {
                cmg.setTitle(mColorInfos.get(i).title);
            }
            addView(cmg);
        }
        // Once the children are laid out, the size taken from the layout is replaced by wrap
        // content, so the view shrinks to the square cells.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                resetMargin();
            }
        });
    }

    private void resetMargin() {
        if (DEBUG)
            Log.e(TAG, "7");
        // The cast requires the parent to be a LinearLayout; under any other parent this throws
        // ClassCastException.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        setLayoutParams(lp);
    }

    public void setCallback(ColorMasKChooserActivityCallback callback) {
        this.mCallback = callback;
        if (DEBUG)
            Log.e(TAG, "8");
    }

    @Override
    public void onClick(View v) {
        if (DEBUG)
            Log.e(TAG, "9");
        // Clears the previous highlight before the clicked view takes over, keeping a single
        // selection.
        if (mSelectedView != null) {
            if (mSelectedView instanceof ColorMaskGrid) {
                ((ColorMaskGrid) mSelectedView).setButtonSelected(false);
            } else {
                mSelectedView.setSelected(false);
            }
        }
        mSelectedView = v;
        mSelectedView.setSelected(true);
        callbackToDialog(((ColorInfo) mSelectedView.getTag()).color, ((ColorInfo) mSelectedView
                .getTag()).title);
        // Only the custom slot carries a title, so a non-null title means the user-defined swatch
        // was picked.
        sUserDefined = ((ColorInfo) mSelectedView.getTag()).title != null ? true : false;
    }

    private void callbackToDialog(int color, String title) {
        if (DEBUG)
            Log.e(TAG, "10");
        if (mCallback != null) {
            mCallback.onColorSelected(color, title);
        }
    }

    /**
     * Selects the last child without notifying the callback; it requires initGrids to have already
     * added that child.
     */
    public void setFocusToUserDefinedButton() {
        if (DEBUG)
            Log.e(TAG, "11");
        sUserDefined = true;
        ColorMaskGrid cmg = (ColorMaskGrid) getChildAt(mMaxRow * mMaxColumn - 1);
        if (mSelectedView != null) {
            if (mSelectedView instanceof ColorMaskGrid) {
                ((ColorMaskGrid) mSelectedView).setButtonSelected(false);
            } else {
                mSelectedView.setSelected(false);
            }
        }
        cmg.setButtonSelected(true);
        mSelectedView = cmg;
    }

    public boolean isColorFocused(int color) {
        // OR-ing with 0xff000000 forces full alpha on both sides, so 0x00ff0000 and 0xffff0000
        // compare as equal.
        int colorWithAlpha = color | 0xff000000;
        int currentWithAlpha = mCurrentColor | 0xff000000;
        return (currentWithAlpha == colorWithAlpha) ? true : false;
    }

    public boolean isColorRecommend(int color) {
        // Unlike isColorFocused, this compares exactly, alpha bits included, against the color
        // recommended for the selected thumbnail.
        int recommendColor = ColorMaskColor.getRecommendColor(mCurrentThumbnail);
        return (recommendColor == color) ? true : false;
    }

    public boolean isShowColorRecommend() {
        // Without a callback, recommendations default to being shown.
        return (mCallback != null) ? mCallback.isShowRecommendColor() : true;
    }

    public String getSelectedThumb() {
        return (mCallback != null) ? mCallback.getSelectedThumbnail() : null;
    }

    public int getCurrentColor() {
        return (mCallback != null) ? mCallback.getSelectedColor() : 0;
    }

    static class ColorInfo {
        int color;
        String title;

        public ColorInfo(int c, String s) {
            color = c;
            title = s;
        }
    }

    public Drawable getDrawable(int color) {
        if (DEBUG)
            Log.e(TAG, "12");
        GradientDrawable gd = new GradientDrawable();
        // Full alpha is forced, so the swatch is always drawn opaque whatever alpha the stored
        // color has.
        gd.setColor(0xff000000 | color);
        gd.setCornerRadius(3);
        return gd;
    }

    public Drawable getPressedDrawable(int color) {
        if (DEBUG)
            Log.e(TAG, "13");
        GradientDrawable gd = new GradientDrawable();
        // A 3dp stroke is converted to pixels for the current screen density and drawn as a
        // translucent dark outline.
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, mContext
                .getResources().getDisplayMetrics());
        gd.setColor(0xff000000 | color);
        gd.setCornerRadius(3);
        gd.setStroke((int) strokeWidth, Color.parseColor("#66000000"));
        return gd;
    }

    public StateListDrawable getStateListDrawable(int color) {
        if (DEBUG)
            Log.e(TAG, "14");
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so pressed and selected both
        // show the outlined drawable, and the empty set added last is the fallback.
        stateListDrawable.addState(new int[] {
            android.R.attr.state_pressed
        }, getPressedDrawable(color));
        stateListDrawable.addState(new int[] {
            android.R.attr.state_selected
        }, getPressedDrawable(color));
        stateListDrawable.addState(new int[] {}, getDrawable(color));
        return stateListDrawable;
    }

}
