/*
 * Keeps the shared state for controllers that turn an edited picture into a short frame animation:
 * the frame files, a play/save state in mState and a temporary output folder. Construction empties
 * the temporary folder and creates it again, so each controller starts with no leftover frames.
 * Subclasses supply playing, stopping and saving. The two state queries here only compare mState
 * with the play constants.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.teltario.camerafx.FxConstants;
import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.utils.FxImageLoader;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;

import java.io.File;

public abstract class AnimationController extends CommonController {
    protected File[] mAnimationFrames;
    /**
     * Starts true so the first save renders its frames. resizeImageSizeTo640 sets it again after
     * rewriting any preview file.
     */
    protected boolean mNeedReGenerateFrame = true;
    protected int mTempFrameIndex = 0;

    /**
     * mState holds one of these values. Subclasses switch between them, and the two queries at the
     * end of the class read them.
     */
    protected final int STATE_DEFAULT = 0;
    protected final int STATE_PLAY_SINGLE = 1;
    protected final int STATE_PLAY_ALL = 2;
    protected final int STATE_SAVE = 3;

    protected int mState = STATE_DEFAULT;

    protected final int MSG_PLAY_SINGLE = 1;
    protected final int MSG_PLAY_ALL = 2;
    protected final int MSG_NEXT_FRAME = 3;

    protected File mTmpOutputFolder;

    public abstract boolean hasAnyAnimation();

    public abstract void playAnimation();

    public abstract void stopAnimation();

    public abstract boolean saveAnimation(final FxImageEffect imageEffect, File outputFolder);

    public AnimationController(Context context, Handler h,
            FxImageView imageView) {
        super(context, h, imageView);

        mTmpOutputFolder = FxConstants.getGifTempFolder(context);
        // The folder is deleted before mkdirs so no frames from an earlier session survive.
        FxUtility.deleteFolder(mTmpOutputFolder);
        if (!mTmpOutputFolder.exists()) {
            mTmpOutputFolder.mkdirs();
        }
    }

    /**
     * Rewrites every file in previewFolder in place, loading each one with a downsample factor of
     * 2 and saving it to its own path. It returns without doing anything when the folder is null,
     * missing or not a directory.
     */
    public void resizeImageSizeTo640(File previewFolder) {
        if (previewFolder == null || !previewFolder.exists()
                || !previewFolder.isDirectory()) {
            return;
        }

        File[] imageFiles = previewFolder.listFiles();
        for (File image : imageFiles) {
            Bitmap b = FxImageLoader.loadDownsampledBitmap(getContext(),
                    Uri.fromFile(image), 2);
            File outputFile = new File(image.getPath());
            FxUtility.saveBitmap2File(b, outputFile, true);
            mNeedReGenerateFrame = true;
        }
    }

    public boolean isSingleAnimationPlaying() {
        return mState == STATE_PLAY_SINGLE;
    }

    public boolean isAnimationPlaying() {
        return mState == STATE_PLAY_ALL;
    }
}
