package com.teltario.camerafx.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * Dialog that lets the user pick a colour from the colour-mask grid, or two colours (top and
 * bottom) when asked for two. The picks go to {@link ColorMaskChooserDialogCallback#onColorSelected};
 * an unpicked second colour is passed as -1.
 */
public class ColorMaskChooserDialog extends DialogFragment implements ColorMasKChooserActivityCallback {

    public interface ColorMaskChooserDialogCallback {
        String getSelectedThumbnail();
        void onColorSelected(int color, int color2);
        int getSelectedColor();
        boolean isShowRecommendColor();
    }

    private final Context mContext;
    private final ColorMaskChooserDialogCallback mCallback;
    private boolean mShowTwoColors;
    private int mColor;
    private int mColor2 = -1;
    private boolean mFirstPicked;

    public ColorMaskChooserDialog() {
        this(null, null);
    }

    public ColorMaskChooserDialog(Context context, ColorMaskChooserDialogCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void setShowTwoColors(boolean showTwoColors, int color, int color2) {
        mShowTwoColors = showTwoColors;
        mColor = color;
        mColor2 = showTwoColors ? color2 : -1;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ColorMaskGridLayout grid = new ColorMaskGridLayout(getActivity());
        grid.setCallback(this);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(grid);
        return new AlertDialog.Builder(getActivity()).setView(layout).create();
    }

    @Override
    public int getSelectedColor() {
        return mCallback != null ? mCallback.getSelectedColor() : mColor;
    }

    @Override
    public String getSelectedThumbnail() {
        return mCallback != null ? mCallback.getSelectedThumbnail() : null;
    }

    @Override
    public boolean isShowRecommendColor() {
        return mCallback != null && mCallback.isShowRecommendColor();
    }

    /** The first pick sets the top colour; with two colours the second pick sets the bottom one. */
    @Override
    public void onColorSelected(int color, String title) {
        if (mShowTwoColors && mFirstPicked) {
            mColor2 = color;
        } else {
            mColor = color;
        }
        if (mShowTwoColors && !mFirstPicked) {
            mFirstPicked = true;
            return;
        }
        if (mCallback != null) {
            mCallback.onColorSelected(mColor, mShowTwoColors ? mColor2 : -1);
        }
        if (getDialog() != null) {
            dismiss();
        }
    }
}
