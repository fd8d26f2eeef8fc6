/*
 * Routes taps on navbar buttons and seekbar changes to the image editing container and the cut-out
 * container. A button tap is remembered in mFoucedNavbarButton and sets the seekbar's range and
 * starting value from the matching getter. Later progress events call the matching setter on the
 * same container. setImageContainer and setCutoutContainer must be called before any tap, because
 * the handlers use both containers without null checks. The view starts in IMAGE mode with the
 * cut-out menu hidden, and changeNavbarMode toggles that menu.
 */
package com.teltario.collage.stickerdiy.container;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltario.collage.R;
import com.teltario.collage.stickerdiy.SeekbarController;
import com.teltario.collage.stickerdiy.button.NavbarButton;
import com.teltario.collage.stickerdiy.button.NavbarButton.TYPE;
import com.teltario.collage.stickerdiy.button.shpae.ShapeMaskButton;

/**
 * Show button to change image
 *
 */
public class NavbarButtonContainer extends LinearLayout implements
        SeekbarController.OnProgressChangedListener, NavbarButton.OnNavBarClickedListener,
        ShapeMaskButton.OnShapeMaskClickedListener {

    private DIYImageContainer mImageContainer;
    private CutoutContainer mCutoutContainer;

    private LinearLayout mOriginEditMenu;
    private LinearLayout mCutOutEditMenu;
    private LinearLayout mShapeMaskMenu;

    private SeekbarController mSeekbarController;
    private FrameLayout mSeekbarLayout;

    // Once a seekbar is shown, it means that one of the buttons in
    // mOriginEditMenu or mCutOutEditMenu is clicked.
    private NavbarButton mFoucedNavbarButton;

    /**
     * IMAGE hides the cut-out edit menu and CUTOUT shows it; see changeNavbarMode.
     */
    public enum MODE {
        IMAGE,
        CUTOUT,
    }

    ;

    private MODE mMode;

    public NavbarButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavbarButtonContainer(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mOriginEditMenu = (LinearLayout) this.findViewById(R.id.OringinEditMenu);
        mCutOutEditMenu = (LinearLayout) this.findViewById(R.id.CutOutEditMenu);
        mShapeMaskMenu = (LinearLayout) this.findViewById(R.id.ShapeMaskMenu);

        mSeekbarController = (SeekbarController) this.findViewById(R.id.SeekbarController);
        mSeekbarLayout = (FrameLayout) this.findViewById(R.id.SeekbarLayout);

        // Each attach restarts in IMAGE mode, which matches the cut-out menu being hidden on the
        // next line.
        mMode = MODE.IMAGE;
        mCutOutEditMenu.setVisibility(LinearLayout.GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the container references that were set from outside. They must be set again before
        // any further taps.
        mImageContainer = null;
        mCutoutContainer = null;
        mFoucedNavbarButton = null;
    }

    @Override
    public void onNavBarClicked(View view) {
        // Hides the seekbar and the shape mask panel first, so that only the controls for the
        // newly tapped button end up visible.
        mSeekbarLayout.setVisibility(FrameLayout.GONE);
        mSeekbarController.setVisibility(SeekbarController.GONE);

        if (mImageContainer.getShapeMaskContainer() != null) {
            mImageContainer.getShapeMaskContainer().setVisibility(View.GONE);
        }
        mShapeMaskMenu.setVisibility(LinearLayout.GONE);

        mFoucedNavbarButton = (NavbarButton) view;
        NavbarButton.TYPE type = mFoucedNavbarButton.getType();
        // Only these six types drive the seekbar. The maximum is the range for that setting, and
        // the starting value is read back from the setting's current state.
        if (type == TYPE.FG || type == TYPE.ERASER || type == TYPE.ZOOMER ||
                type == TYPE.BORDER || type == TYPE.SPREAD || type == TYPE.COLOR) {
            mSeekbarLayout.setVisibility(FrameLayout.VISIBLE);
            mSeekbarController.setVisibility(SeekbarController.VISIBLE);
            switch (type) {
                case FG:
                    mSeekbarController.setMax(20);
                    mSeekbarController.setProgress(mImageContainer.getThickness());
                    break;
                case ERASER:
                    mSeekbarController.setMax(80);
                    mSeekbarController.setProgress(mImageContainer.getEraserThickness());
                    break;
                case ZOOMER:
                    mSeekbarController.setMax(10);
                    // The scale is truncated to an int, so a scale of 2.7 starts the seekbar at 2.
                    mSeekbarController.setProgress((int) mImageContainer.getScale());
                    break;
                case BORDER:
                    mSeekbarController.setMax(21);
                    // Progress is in the halved units returned by getBorderThickness, which
                    // setBorderThickness doubles again.
                    mSeekbarController.setProgress(mCutoutContainer.getBorderThickness());
                    break;
                case SPREAD:
                    mSeekbarController.setMax(21);
                    mSeekbarController.setProgress(mCutoutContainer.getSpread());
                    break;
                case COLOR:
                    // The range runs from 0 through 0xFFFFFF, and the progress value itself is
                    // passed to setBorderColor as the color.
                    mSeekbarController.setMax(0xFFFFFF);
                    mSeekbarController.setProgress(mCutoutContainer.getBorderColor());
                    break;
            }
        } else if (type == TYPE.STEP) {
            mImageContainer.moveStep();
        } else if (type == TYPE.SHAPE) {
            if (mImageContainer.getShapeMaskContainer() != null) {
                mImageContainer.getShapeMaskContainer().setVisibility(View.VISIBLE);
            }
            mShapeMaskMenu.setVisibility(LinearLayout.VISIBLE);
        }
    }

    public void updateShapeMask() {
        // Recomputes the cut-out only when the shape container exists and holds at least one
        // child.
        if (mImageContainer.getShapeContainer() != null &&
                mImageContainer.getShapeContainer().getChildCount() > 0) {
            mImageContainer.cutout(true);
        }
    }

    @Override
    public void onShapeMaskClicked(View v) {
        mImageContainer.shape(v);
    }

    @Override
    public void onProgressChanged(int progress) {
        // Depends on an earlier onNavBarClicked having set mFoucedNavbarButton. Types with no case
        // here, such as STEP or SHAPE, are ignored.
        switch (mFoucedNavbarButton.getType()) {
            case FG:
                mImageContainer.setThickness(progress);
                break;
            case ERASER:
                mImageContainer.setEraserThickness(progress);
                break;
            case ZOOMER:
                mImageContainer.setScaleTo(progress);
                break;
            case BORDER:
                mCutoutContainer.setBorderThickness(progress);
                break;
            case SPREAD:
                mCutoutContainer.setSpread(progress);
                break;
            case COLOR:
                mCutoutContainer.setBorderColor(progress);
                break;
        }
    }

    @Override
    public void onStopTrackingTouch() {
        // Only a border change recomputes the cut-out, and only when the finger lifts, so dragging
        // does not rerun it on every progress step. Other types take effect through
        // onProgressChanged alone.
        switch (mFoucedNavbarButton.getType()) {
            case BORDER:
                mImageContainer.cutout(true);
                break;
        }
    }

    public boolean isFocusOnForeground() {
        return mFoucedNavbarButton != null && mFoucedNavbarButton.getType() == TYPE.FG;
    }

    public boolean isFocusOnEraser() {
        return mFoucedNavbarButton != null && mFoucedNavbarButton.getType() == TYPE.ERASER;
    }

    /**
     * In CUTOUT mode the cut-out menu is shown and takes focus; any other mode hides it and gives
     * focus to the origin menu. Returns the mode now in effect.
     */
    public MODE changeNavbarMode(MODE mode) {
        mMode = mode;
        if (mMode == MODE.CUTOUT) {
            mCutOutEditMenu.setVisibility(LinearLayout.VISIBLE);
            mCutOutEditMenu.requestFocus();
        } else {
            mCutOutEditMenu.setVisibility(LinearLayout.GONE);
            mOriginEditMenu.requestFocus();
        }
        return mMode;
    }

    public void setImageContainer(DIYImageContainer imageContainer) {
        mImageContainer = imageContainer;
    }

    public void setCutoutContainer(CutoutContainer cutoutContainer) {
        mCutoutContainer = cutoutContainer;
    }

    public MODE getMode() {
        return mMode;
    }
}
