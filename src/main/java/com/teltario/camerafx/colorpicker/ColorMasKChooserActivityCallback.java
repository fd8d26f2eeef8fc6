/*
 * Chooser callbacks that read the current selection and report a new color pick.
 */
package com.teltario.camerafx.colorpicker;

interface ColorMasKChooserActivityCallback {
    int getSelectedColor();
    String getSelectedThumbnail();
    boolean isShowRecommendColor();
    void onColorSelected(int index, String s);
}
