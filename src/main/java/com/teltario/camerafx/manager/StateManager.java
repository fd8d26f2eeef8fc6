/*
 * Tracks with one boolean per view whether each of five UI views is being touched. A shared
 * instance is created lazily by getInstance, but the public constructor also allows separate
 * instances with their own flags. Per-view setters write the flags, isOtherViewTouching combines
 * them so a caller can tell whether any tracked view is busy, and reset clears them all.
 */
package com.teltario.camerafx.manager;

public class StateManager {
    private boolean mFxImageViewTouching;
    private boolean mWatershedViewTouching;
    private boolean mRotationBarTouching;
    private boolean mSeekBarTouching;
    private boolean mDrosteControllerViewTouching;

    /**
     * Stays null until the first getInstance call, which creates the instance and reuses it
     * afterwards.
     */
    private static StateManager mStateManager = null;

    /**
     * Starts with every flag false by going through reset, so a new instance reports no touches.
     */
    public StateManager() {
        reset();
    }

    public static StateManager getInstance() {
        if (mStateManager == null) {
            mStateManager = new StateManager();
        }
        return mStateManager;
    }

    public void reset() {
        mFxImageViewTouching = false;
        mWatershedViewTouching = false;
        mRotationBarTouching = false;
        mSeekBarTouching = false;
        mDrosteControllerViewTouching = false;
    }

    /**
     * Lists the flags in a fixed order, FxImageView, Watershed, RotationBar, SeekBar,
     * DrosteController; a fresh instance gives five false values separated by commas.
     */
    public String dumpStatus() {
        StringBuilder builder = new StringBuilder();
        builder.append(mFxImageViewTouching);
        builder.append(", ");
        builder.append(mWatershedViewTouching);
        builder.append(", ");
        builder.append(mRotationBarTouching);
        builder.append(", ");
        builder.append(mSeekBarTouching);
        builder.append(", ");
        builder.append(mDrosteControllerViewTouching);
        return builder.toString();
    }

    /**
     * Returns true if any of the tracked views is being touched.
     */
    public boolean isOtherViewTouching() {
        // True as soon as one flag is set; after reset all five are false, so this returns false.
        return mFxImageViewTouching || mWatershedViewTouching || mRotationBarTouching || mSeekBarTouching || mDrosteControllerViewTouching;
    }

    public void setFxImageViewTouchStatus(boolean status) {
        mFxImageViewTouching = status;
    }

    public void setWatershedViewTouchStatus(boolean status) {
        mWatershedViewTouching = status;
    }

    public void setRotationBarTouchStatus(boolean status) {
        mRotationBarTouching = status;
    }

    public void setSeekBarTouchStatus(boolean status) {
        mSeekBarTouching = status;
    }

    public void setDrosteControllerViewTouchStatus(boolean status) {
        mDrosteControllerViewTouching = status;
    }
}
