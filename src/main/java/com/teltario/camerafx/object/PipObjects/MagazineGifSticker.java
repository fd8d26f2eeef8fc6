/*
 * Sticker that appears only on chosen frames of an animation. The constructor reads the frame
 * numbers from the sticker's file name into a seven-slot visibility table. Both the preview draw
 * and the save draw first ask isFrameVisible for the current frame index and hand off to the
 * parent sticker's drawing only when it is true. Selection is turned off, so touches never pick
 * this sticker.
 */
package com.teltario.camerafx.object.PipObjects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

public class MagazineGifSticker extends MagazineSticker {

    public String TAG = MagazineGifSticker.class.getSimpleName();

    private final String FRAME = "frame";
    private final String FRAME_EXT = ".webp";
    /**
     * One flag per frame for seven frames, all false until parseVisibleFrame sets the ones named
     * in the path.
     */
    private boolean[] mVisibleFrame = new boolean[7];

    public MagazineGifSticker(Context context, StickerText stickerText, int previewSampleSize, Matrix scaleMatrix, Rect previewRect) {
        super(context, stickerText, previewSampleSize, scaleMatrix, previewRect);

        // Disabled so that onTouch never reports a hit on this sticker.
        enableSelect(false);

        parseVisibleFrame(stickerText.mPath);
    }

    /**
     * An index outside 0..6 reports false, so the draw methods skip it instead of throwing.
     */
    public boolean isFrameVisible(int frameIndex) {
        if (frameIndex >= 0 && frameIndex < mVisibleFrame.length) {
            return mVisibleFrame[frameIndex];
        } else {
            return false;// 錯誤的index預設false
        }
    }

    private void parseVisibleFrame(String pathName) {
        // The substring runs from just after the underscore before "frame" up to ".webp". For
        // example, "a_frame_1_3.webp" gives "frame_1_3", which splits into "frame", "1" and "3".
        String frameStr = pathName.substring(pathName.indexOf('_' + FRAME) + 1, pathName.indexOf(FRAME_EXT));
        Log.d(TAG, "[parseVisibleFrame]: " + frameStr);
        String[] frameIndexArray = frameStr.split("_");
        for (String index : frameIndexArray) {
            // The "frame" token itself is skipped; every other token is a 1-based frame number. In
            // the example above, 1 and 3 set slots 0 and 2.
            if (!index.startsWith(FRAME)) {
                int frameIndex = -1;
                try {
                    frameIndex = Integer.parseInt(index) - 1;// 從1開始
                    // A "0" maps to -1 and is clamped to the first slot. A non-numeric token keeps
                    // -1, and numbers above 7 fall outside the table; both are ignored by the
                    // range check below.
                    if (frameIndex < 0) frameIndex = 0;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (frameIndex >= 0 && frameIndex < mVisibleFrame.length) {
                    mVisibleFrame[frameIndex] = true;
                }
            }
        }
    }

    public void onDraw(Canvas canvas, int frameIndex, boolean selectSticker) {
        Log.d(TAG, "isFrameVisible: " + isFrameVisible(frameIndex));
        if (isFrameVisible(frameIndex)) {
            super.drawSticker(canvas, mPreviewSticker, mPreviewStickerRect, selectSticker);
        }
    }

    public void onDrawSave(Canvas canvas, int index, int finalPhotoCanvasWidth, int finalPhotoCanvasHeight) {
        if (isFrameVisible(index)) {
            super.onDrawSave(canvas, finalPhotoCanvasWidth, finalPhotoCanvasHeight);
        }
    }

}
