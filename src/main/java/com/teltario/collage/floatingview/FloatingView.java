/*
 * A movable, selectable collage overlay: a RelativeLayout inflated from a fixed layout that shows
 * a text child or an image child. Its control buttons live in the activity's root FrameLayout, not
 * inside this view. Selecting the view adds cancel, adjust and, for text, edit buttons there and
 * centers each over a tagged anchor button inside this view; deselecting or starting a drag
 * removes them. Dragging the adjust button scales and rotates the view about its on-screen center,
 * and when the drag ends the new state is written back to the activity's info list through
 * FloatingViewUtils. Cancel removes the view, its info entry and its reflections and recycles
 * their bitmaps; edit starts a text editor for result.
 */
package com.teltario.collage.floatingview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.app.CollageFloatingViewInfo;
import com.teltario.collage.MultiTouch.MultiTouchListener;
import com.teltario.collage.R;
import com.teltario.collage.ui.FloatingImageView;
import com.teltario.collage.ui.InnerIDTable;

import java.util.ArrayList;

public class FloatingView extends RelativeLayout {

    public static final int TYPE_TEXT = 55;
    public static final int TYPE_STICKER = 66;
    public static final int TYPE_PHOTO = 77;

    /**
     * Stays -1 until the constructor sets it. It is compared with TYPE_TEXT and TYPE_STICKER to
     * decide which content child is shown, which control buttons are added and which save routine
     * runs after a gesture.
     */
    private int mType = -1;
    /**
     * Fixed at construction. True attaches MultiTouchListener to the whole view and lets
     * addControlBtns add the adjust button; false leaves only a click listener, and only when the
     * view is editable.
     */
    public boolean mIsMovable = true;
    /**
     * The scale limits are static and not final, so changing either one affects every FloatingView
     * and both adjust gestures at once.
     */
    public static float minScale = 0.3f;
    public static float maxScale = 4f;

    public static final boolean SINGLE_SIDE_ADJUST = false; // feature flag to
                                                            // control
                                                            // single side
                                                            // adjustable
    private static final boolean DEBUG = false;
    private static final String TAG = "FloatingView";

    public static final int ALIGN_LFT = 1;
    public static final int ALIGN_MID = 2;
    public static final int ALIGN_RIT = 3;
    public static final int BACKGROUND_NONE = 0;
    public static final int BACKGROUND_COLOR = 1;
    public static final int BACKGROUND_PIC = 2;
    /**
     * Selector codes for control buttons, passed as "which" to getBtn, newControlBtn, updateBtnPos
     * and getControlBtnPos. They are not view ids; those come from InnerIDTable.
     */
    public static final int EDIT = 1;
    public static final int CANCEL = 2;
    public static final int ADJUST = 3;
    public static final int ADJUSTLEFT = 4;
    public static final int ADJUSTTOP = 5;
    public static final int ADJUSTRIGHT = 6;
    public static final int ADJUSTBOTTOM = 7;
    public static final int TEXT_TYPE_HORIZONTAL = 1;
    public static final int TEXT_TYPE_VERTICAL = 2;
    /**
     * Host activity. It supplies the root FrameLayout that holds the control buttons and the info
     * list that gestures save into. Most methods dereference it without a null check, so it must
     * be set before the view is selected or touched.
     */
    AbstractCollageActivity mActivity = null;

    private String mTypefaceName;
    private int mTextBackgroundColorIndex;
    /**
     * setAlphas stores the caller's array itself and getAlphas hands out this same array, so edits
     * made through either side are shared.
     */
    private float[] mAlphas = {1.0f, 255, 1.0f};

    public static final int BACKGROUND_TYPE_TEXT = 1;
    public static final int BACKGROUND_TYPE_BACKGROUND = 2;
    public static final int BACKGROUND_TYPE_VIEW = 3;
    private int mOrientationType = TEXT_TYPE_HORIZONTAL;

    /**
     * Inflates the shared layout into this view and reveals the child that matches the type. It
     * then picks the input mode: a movable view gets MultiTouchListener for direct dragging, a
     * fixed but editable view gets a click listener that raises and selects it, and a fixed,
     * non-editable view gets neither. TYPE_PHOTO reveals nothing here; the five-argument
     * constructor handles it.
     */
    public FloatingView(AbstractCollageActivity activity, int type, boolean isMovable, boolean isEditable) {
        super(activity);
        if (mActivity == null)
            mActivity = activity;
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root and no attach flag, inflate attaches the layout's children directly
        // under this RelativeLayout, so the findViewById calls below resolve the text, image and
        // background children.
        inflater.inflate(R.layout.floating_view, this);

        mType = type;
        if (type == TYPE_TEXT)
            initText(isMovable);
        if (type == TYPE_STICKER)
            initSticker(isMovable);
        mIsMovable = isMovable;
        if (isMovable) {
            setOnTouchListener(new MultiTouchListener(activity, this));
        } else {
            if (isEditable) {
                setOnClickListener(new MyOnClickListener());
            }
        }
    }

    /**
     * isDefault: the view came with the template rather than from the user.
     */
    public FloatingView(AbstractCollageActivity activity, int type, boolean isMovable, boolean isEditable, boolean isDefault) {
        // Delegates first, so listeners and text or sticker setup are done before the default flag
        // is stored. A TYPE_PHOTO view then reveals the same background and image child as a
        // sticker.
        this(activity, type, isMovable, isEditable);
        mIsDefault = isDefault;
        if (type == TYPE_PHOTO)
            initSticker(isMovable);
    }

    /**
     * Set only through the five-argument constructor; it stays false for views built with the
     * four-argument one.
     */
    private boolean mIsDefault = false;

    /**
     * The activity that now shows this view and hears its touches.
     */
    public void setListener(AbstractCollageActivity activity) {
        mActivity = activity;
    }

    /**
     * Both init methods make the shared background visible and then one content child: the text
     * view here, the image view in initSticker. Other children keep the visibility the layout
     * gives them.
     */
    private void initText(boolean isMovable) {
        findViewById(R.id.floating_content_bg).setVisibility(View.VISIBLE);
        findViewById(R.id.tv).setVisibility(View.VISIBLE);
    }

    private void initSticker(boolean isMovable) {
        findViewById(R.id.floating_content_bg).setVisibility(View.VISIBLE);
        findViewById(R.id.iv).setVisibility(View.VISIBLE);
    }

    /**
     * The cast assumes the layout declares this id with this class; if it does not, the call
     * throws ClassCastException.
     */
    public FloatingTextView getTextView() {
        return (FloatingTextView) findViewById(R.id.tv);
    }

    public FloatingImageView getImageView() {
        return (FloatingImageView) findViewById(R.id.iv);
    }

    public RelativeLayout getBackgroundView() {
        return (RelativeLayout) findViewById(R.id.floating_content_bg2);
    }

    /**
     * Looks the button up inside this view's own inflated layout, not the root layout.
     * addControlBtns tags these buttons and uses them as position anchors. An unknown code returns
     * null.
     */
    public Button getBtn(int which) {
        Button btn = null;
        switch (which) {
            case EDIT:
                btn = (Button) findViewById(R.id.edit);
                break;
            case CANCEL:
                btn = (Button) findViewById(R.id.cancel);
                break;
            case ADJUST:
                btn = (Button) findViewById(R.id.adjust);
                break;
            case ADJUSTLEFT:
                btn = (Button) findViewById(R.id.adjustLeft);
                break;
            case ADJUSTTOP:
                btn = (Button) findViewById(R.id.adjustTop);
                break;
            case ADJUSTRIGHT:
                btn = (Button) findViewById(R.id.adjustRight);
                break;
            case ADJUSTBOTTOM:
                btn = (Button) findViewById(R.id.adjustBottom);
                break;
            default:
                break;
        }
        return btn;
    }

    @Override
    public void setSelected(boolean isSelected) {
        // Adds the control buttons to the activity's root layout before the selected state is
        // applied. Deselecting removes every control button there, whichever view they were made
        // for, because their ids are fixed.
        if (isSelected) {
            addControlBtns(mActivity, mActivity.getFloatingViewRootLayout());
        } else {
            removeControlBtns(mActivity.getFloatingViewRootLayout());
        }
        // Passes the state to the background so that a state-based drawable on it can react.
        findViewById(R.id.floating_content_bg).setSelected(isSelected);
        super.setSelected(isSelected);
    }

    /**
     * Gesture baselines for the rotate-and-scale drag: set on ACTION_DOWN, read on ACTION_MOVE and
     * cleared on ACTION_UP and ACTION_CANCEL. viewCenter is the view's center in screen
     * coordinates and is shared with the stretch listener.
     */
    float preLength = 0;
    float preScale = 0;
    float preRotate = 0;
    float preDegree = 0;
    Point viewCenter = null;

    /**
     * Attached to the adjust button by newControlBtn. Scale follows the finger's distance from the
     * view's center and rotation follows its angle around that center, each measured against where
     * the finger first went down.
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            FloatingView parentView = FloatingView.this;
            if (parentView != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The control buttons are hidden for the whole drag, since their positions
                        // would go stale as the view transforms. ACTION_UP re-adds and repositions
                        // them.
                        FloatingView.removeControlBtns(mActivity.getFloatingViewRootLayout());
                        v.setPressed(true);
                        Rect rect = new Rect();
                        // The global visible rect is in screen coordinates, like getRawX and
                        // getRawY, so the center and the finger position can be compared directly.
                        // A partly clipped view gets the center of its visible part.
                        parentView.getGlobalVisibleRect(rect);
                        if (viewCenter == null)
                            viewCenter = new Point();
                        viewCenter.set((rect.right + rect.left) / 2, (rect.top + rect.bottom) / 2);
                        float[] xy = new float[2];
                        xy[0] = event.getRawX();
                        xy[1] = event.getRawY();
                        // Example: with the center at (500, 500) and the finger down at (600,
                        // 500), preLength is 100 and preRotate is 0.
                        preLength = (float) Math.sqrt(Math.pow(viewCenter.x - xy[0], 2)
                                + Math.pow(viewCenter.y - xy[1], 2));
                        preScaleX = parentView.getScaleX();
                        preScaleY = parentView.getScaleY();
                        preRotate = (float) coordinateToDegree(
                                xy[0], xy[1], viewCenter.x, viewCenter.y);
                        preDegree = parentView.getRotation();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float[] moveXY = new float[2];
                        moveXY[0] = event.getRawX();
                        moveXY[1] = event.getRawY();
                        float postLength = (float) Math.sqrt(Math.pow(viewCenter.x - moveXY[0], 2)
                                + Math.pow(viewCenter.y - moveXY[1], 2));
                        // Continuing the example, moving to (500, 700) gives postLength 200, so
                        // both scales double from their ACTION_DOWN values. degree becomes 90, so
                        // the view turns 90 degrees clockwise from its starting rotation.
                        float scale = (postLength / preLength) * preScaleX;
                        float scaleY = (postLength / preLength) * preScaleY;
                        float degree = (float) coordinateToDegree(
                                moveXY[0], moveXY[1], viewCenter.x, viewCenter.y) - preRotate;

                        // update scale & rotation
                        if (scale >= maxScale)
                            scale = maxScale;
                        if (scaleY >= maxScale)
                            scaleY = maxScale;
                        if (scale <= minScale)
                            scale = minScale;
                        if (scaleY <= minScale)
                            scaleY = minScale;
                        // After clamping, a value equal to either limit skips the update entirely.
                        // Once either axis reaches a limit, both axes keep their last applied
                        // scale instead of being set to the limit, while rotation still updates.
                        if (scale != maxScale && scaleY != maxScale && scale != minScale
                                && scaleY != minScale) {
                            parentView.setScaleX(scale);
                            parentView.setScaleY(scaleY);
                        }
                        // coordinateToDegree returns angles in [0, 360), so crossing the positive
                        // x axis makes degree jump by 360. That jump leaves the on-screen angle
                        // unchanged.
                        parentView.setRotation(preDegree + degree);

                        break;
                    case MotionEvent.ACTION_UP:
                        if (viewCenter != null)
                            viewCenter = null;
                        // UP and CANCEL run the same teardown in this order: clear the baselines,
                        // release the pressed state, save the final transform into the info entry
                        // found by this view's id, and restore the buttons if the view is still
                        // selected.
                        preLength = 0;
                        preScaleX = 0;
                        preScaleY = 0;
                        preRotate = 0;
                        preDegree = 0;
                        v.setPressed(false);
                        // Text views are saved with saveTextInfo; every other type, photos
                        // included, goes through saveStickerInfo.
                        if (parentView.mType == TYPE_TEXT) {
                            FloatingViewUtils.saveTextInfo(parentView,
                                    mActivity.getFloatingViewInfoList(),
                                    mActivity
                                            .getFloatingViewInfoListIndexById(parentView.getId()));
                        } else {
                            FloatingViewUtils
                                    .saveStickerInfo(
                                            parentView,
                                            mActivity.getFloatingViewInfoList(),
                                            mActivity.getFloatingViewInfoListIndexById(parentView
                                                    .getId()));
                        }
                        // addControlBtns ends by repositioning, so the restored buttons sit at the
                        // anchors' new positions on the transformed view.
                        if (parentView.isSelected()) {
                            addControlBtns(mActivity, mActivity.getFloatingViewRootLayout());
                        }
                        break;
                    // Same as ACTION_UP, so an interrupted gesture still keeps and saves whatever
                    // transform was applied so far.
                    case MotionEvent.ACTION_CANCEL:
                        if (viewCenter != null)
                            viewCenter = null;
                        preLength = 0;
                        preScaleX = 0;
                        preScaleY = 0;
                        preRotate = 0;
                        preDegree = 0;
                        v.setPressed(false);
                        if (parentView.mType == TYPE_TEXT) {
                            FloatingViewUtils.saveTextInfo(parentView,
                                    mActivity.getFloatingViewInfoList(),
                                    mActivity
                                            .getFloatingViewInfoListIndexById(parentView.getId()));
                        } else {
                            FloatingViewUtils
                                    .saveStickerInfo(
                                            parentView,
                                            mActivity.getFloatingViewInfoList(),
                                            mActivity.getFloatingViewInfoListIndexById(parentView
                                                    .getId()));
                        }
                        if (parentView.isSelected()) {
                            addControlBtns(mActivity, mActivity.getFloatingViewRootLayout());
                        }
                        break;
                    default:
                        break;
                }
            }
            // Always consumes the event, so the button keeps receiving the move and up events of
            // the gesture.
            return true;
        }
    };

    /**
     * Returns the point's angle around the center in degrees, in [0, 360), measured from the
     * positive x axis. Screen y grows downward, so angles increase clockwise on screen, the same
     * direction as View.setRotation. atan alone covers only -90 to 90, so each quadrant adds an
     * offset: (-1, -1) gives 180 + 45 = 225 and (1, -1) gives 360 - 45 = 315. The last branch is
     * reached when the point equals the center, where 0/0 makes the result NaN.
     */
    private double coordinateToDegree(float x, float y, float centerX, float centerY) {
        double degree = 0;
        float x_temp = x - centerX;
        float y_temp = y - centerY;
        if (x_temp > 0 && y_temp == 0)
            degree = 0;
        else if (x_temp > 0 && y_temp > 0)
            degree = Math.toDegrees(Math.atan(y_temp / x_temp));
        else if (x_temp == 0 && y_temp > 0)
            degree = 90;
        else if (x_temp < 0 && y_temp > 0)
            degree = 180 + Math.toDegrees(Math.atan(y_temp / x_temp));
        else if (x_temp < 0 && y_temp == 0)
            degree = 180;
        else if (x_temp < 0 && y_temp < 0)
            degree = 180 + Math.toDegrees(Math.atan(y_temp / x_temp));
        else if (x_temp == 0 && y_temp < 0)
            degree = 270;
        else if (x_temp > 0 && y_temp < 0)
            degree = 360 + Math.toDegrees(Math.atan(y_temp / x_temp));
        else
            degree = Math.toDegrees(Math.atan(y_temp / x_temp));
        return degree;
    }

    /**
     * Baselines for the single-axis stretch listener. preScaleX and preScaleY also hold the
     * starting scales for the rotate-and-scale listener above.
     */
    float preLengthX = 0;
    float preLengthY = 0;
    float preScaleX = 0;
    float preScaleY = 0;
    
    /**
     * Stretches one axis at a time, chosen by the id of the touched button. Left and right buttons
     * change scaleX and top and bottom change scaleY, each by the ratio of the finger's current
     * distance from the center along that axis to its starting distance. Unlike the adjust
     * listener, a clamped value is applied, so the axis settles at the limit.
     */
    private OnTouchListener mOnTouchListener2 = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            FloatingView parentView = FloatingView.this;
            if (parentView != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        FloatingView.removeControlBtns(mActivity.getFloatingViewRootLayout());
                        Rect rect = new Rect();
                        parentView.getGlobalVisibleRect(rect);
                        if (viewCenter == null)
                            viewCenter = new Point();
                        viewCenter.set((rect.right + rect.left) / 2, (rect.top + rect.bottom) / 2);
                        float[] xy = new float[2];
                        xy[0] = event.getRawX();
                        xy[1] = event.getRawY();
                        switch (v.getId()) {
                            case InnerIDTable.CONTROL_BTN_ADJUSTLEFT_ID: // left adjust button
                            case InnerIDTable.CONTROL_BTN_ADJUSTRIGHT_ID: // right adjust button
                                // Distances are absolute, so dragging either side button away from
                                // the center enlarges the view and dragging toward it shrinks it.
                                // Example: with center x at 400, a touch at 500 gives preLengthX
                                // 100; moving to 550 gives 150, so scaleX becomes 1.5 times its
                                // starting value.
                                preLengthX = Math.abs(viewCenter.x - xy[0]);
                                break;

                            case InnerIDTable.CONTROL_BTN_ADJUSTTOP_ID: // top adjust button
                            case InnerIDTable.CONTROL_BTN_ADJUSTBOTTOM_ID: // bottom adjust button
                                preLengthY = Math.abs(viewCenter.y - xy[1]);
                                break;

                            default:
                                break;
                        }
                        preScaleX = parentView.getScaleX();
                        preScaleY = parentView.getScaleY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float[] moveXY = new float[2];
                        moveXY[0] = event.getRawX();
                        moveXY[1] = event.getRawY();
                        // Any other button id changes nothing on move.
                        switch (v.getId()) {
                            case InnerIDTable.CONTROL_BTN_ADJUSTLEFT_ID:
                            case InnerIDTable.CONTROL_BTN_ADJUSTRIGHT_ID:
                                float postlengthX = Math.abs(viewCenter.x - moveXY[0]);
                                float scX = (postlengthX / preLengthX) * preScaleX;

                                // update scale
                                if (scX >= maxScale)
                                    scX = maxScale;
                                if (scX <= minScale)
                                    scX = minScale;
                                parentView.setScaleX(scX);
                                break;

                            case InnerIDTable.CONTROL_BTN_ADJUSTTOP_ID:
                            case InnerIDTable.CONTROL_BTN_ADJUSTBOTTOM_ID:
                                float postlengthY = Math.abs(viewCenter.y - moveXY[1]);
                                float scY = (postlengthY / preLengthY) * preScaleY;

                                // update scale
                                if (scY >= maxScale)
                                    scY = maxScale;
                                if (scY <= minScale)
                                    scY = minScale;
                                parentView.setScaleY(scY);
                                break;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (viewCenter != null)
                            viewCenter = null;
                        preLengthX = 0;
                        preLengthY = 0;
                        preScaleX = 0;
                        preScaleY = 0;
                        // This listener always saves through saveStickerInfo, whatever the view's
                        // type.
                        FloatingViewUtils
                                .saveStickerInfo(
                                        parentView,
                                        mActivity.getFloatingViewInfoList(),
                                        mActivity.getFloatingViewInfoListIndexById(parentView
                                                .getId()));
                        if (parentView.isSelected()) {
                            addControlBtns(mActivity, mActivity.getFloatingViewRootLayout());
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (viewCenter != null)
                            viewCenter = null;
                        preLengthX = 0;
                        preLengthY = 0;
                        preScaleX = 0;
                        preScaleY = 0;
                        FloatingViewUtils
                                .saveStickerInfo(
                                        parentView,
                                        mActivity.getFloatingViewInfoList(),
                                        mActivity.getFloatingViewInfoListIndexById(parentView
                                                .getId()));
                        if (parentView.isSelected()) {
                            addControlBtns(mActivity, mActivity.getFloatingViewRootLayout());
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    };

    /**
     * Handles the cancel and edit buttons. Both act on the view the activity reports as selected,
     * found through the info list, rather than on this instance directly.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case InnerIDTable.CONTROL_BTN_CANCEL_ID: // cancel button
                    removeFloatingView(mActivity.getFloatingViewInfoList(), mActivity
                            .getCurrentSelectedFloatingViewId(mActivity.getFloatingViewInfoList()),
                            mActivity.getFloatingViewRootLayout());
                    // The buttons are children of the root layout, not of the removed view, so
                    // they are cleared separately after the removal.
                    removeControlBtns(mActivity.getFloatingViewRootLayout());
                    break;
                case InnerIDTable.CONTROL_BTN_EDIT_ID: // edit button
                    editTextIntent(mActivity.getFloatingViewInfoList(), mActivity
                            .getCurrentSelectedFloatingViewId(mActivity.getFloatingViewInfoList()));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Finds the info entry with a matching id by linear search. If one is found and an activity is
     * set, it starts EditActivity for result with the current text under "before" and the id under
     * "viewId". An id of -1, a null or empty list, or no match does nothing.
     */
    public void editTextIntent(ArrayList<CollageFloatingViewInfo> mCollageFloatingViewInfoList,
            int selectedViewId) {
        if (selectedViewId != -1 && (mCollageFloatingViewInfoList != null)
                && (!mCollageFloatingViewInfoList.isEmpty())) {
            CollageFloatingViewInfo mCollageFloatingViewInfo = null;
            int i = 0;
            for (i = 0; i < mCollageFloatingViewInfoList.size(); i++) {
                if (selectedViewId == mCollageFloatingViewInfoList.get(i).getId()) {
                    break;
                }
            }
            // The loop leaves i equal to size only when no entry matched.
            if (i != mCollageFloatingViewInfoList.size()) {
                if (mActivity != null) {
                    mCollageFloatingViewInfo = mCollageFloatingViewInfoList.get(i);
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("before", mCollageFloatingViewInfo.getContent());
                    bundle.putInt("viewId", mCollageFloatingViewInfo.getId());
                    intent.putExtras(bundle);
                    intent.setClass(mActivity, EditActivity.class);
                    // request code for editing text
                    mActivity.startActivityForResult(intent, 5);
                }
            }
        }
    }

    /**
     * Removes, in order: the info entry, the view's bitmaps, the view itself, and then the views
     * of any reflections listed in the removed entry. The index is looked up in the activity's
     * list but removed from the list passed in, so callers must pass that same list. Nothing
     * happens when the root layout is null, the list is null or empty, or no view with viewId is
     * under the root.
     */
    private void removeFloatingView(ArrayList<CollageFloatingViewInfo> mCollageFloatingViewInfoList,
            int viewId, FrameLayout rootlayout) {
        CollageFloatingViewInfo removedCollageFloatingViewInfo;

        if ((rootlayout != null) && (mCollageFloatingViewInfoList != null)
                && !mCollageFloatingViewInfoList.isEmpty()) {
            View view = rootlayout.findViewById(viewId);
            if (view != null) {
                int removeViewId = mActivity.getFloatingViewInfoListIndexById(viewId);
                removedCollageFloatingViewInfo = null;
                if (removeViewId != -1) {
                    removedCollageFloatingViewInfo = mCollageFloatingViewInfoList
                            .remove(removeViewId);
                }

                // The watermark view is removed without recycling its bitmaps.
                if (view.getId() != InnerIDTable.WATERMARKVIEW_ID) {
                    FloatingView.recycleImagesFromView(view);
                }

                if (rootlayout.indexOfChild(view) != -1) {
                    rootlayout.removeView(view);
                }

                mActivity.switchTextStyleLayout(false);

                // Follow the reflection
                if (removedCollageFloatingViewInfo != null) {
                    // Reflections are reached only through the removed info entry. A view with no
                    // list entry therefore loses none of its reflections.
                    CollageFloatingViewInfo[] relections = removedCollageFloatingViewInfo
                            .getReflections();
                    if (relections != null) {
                        for (CollageFloatingViewInfo r : relections) {
                            view = rootlayout.findViewById(r.getId());
                            FloatingView.recycleImagesFromView(view);
                            rootlayout.removeView(view);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the view tree depth first. For each ImageView it recycles a bitmap-backed drawable and
     * clears it from the view, then recycles a bitmap-backed background, which stays attached.
     * Other drawable kinds are left alone. A null view, or one that is neither an ImageView nor a
     * ViewGroup, is ignored.
     */
    public static void recycleImagesFromView(View view) {
        BitmapDrawable bd = null;
        Drawable d = null;
        if (view instanceof ImageView) {
            d = ((ImageView) view).getDrawable();
            if (d != null && d instanceof BitmapDrawable) {
                bd = (BitmapDrawable) d;
                recycleBitmapDrawable(bd);
                ((ImageView) view).setImageDrawable(null);
            }
            d = ((ImageView) view).getBackground();
            if (d != null && d instanceof BitmapDrawable) {
                bd = (BitmapDrawable) d;
                recycleBitmapDrawable(bd);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleImagesFromView(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void recycleBitmapDrawable(BitmapDrawable bd) {
        if (bd != null) {
            Bitmap bitmap = bd.getBitmap();
            recycleBitmap(bitmap);
        }
    }

    private static void recycleBitmap(Bitmap bitmap) {
        // Skipping bitmaps that are already recycled means the same bitmap can be reached twice,
        // for example as both drawable and background, without calling recycle again.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * findViewById searches all descendants, but the indexOfChild check removes a match only when
     * it is a direct child of the root layout. A nested view that happens to use an id in this
     * range stays in place.
     */
    public static void removeControlBtns(FrameLayout rootLayout) {
        // control button ids run from the cancel button to the bottom adjust button
        for (int i = InnerIDTable.CONTROL_BTN_CANCEL_ID; i <= InnerIDTable.CONTROL_BTN_ADJUSTBOTTOM_ID; i++) {
            View view = rootLayout.findViewById(i);
            if (view != null) {
                if (rootLayout.indexOfChild(view) != -1) {
                    rootLayout.removeView(view);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setTypefaceName(String typefaceName) {
        mTypefaceName = typefaceName;
    }

    public String getTypefaceName() {
        return mTypefaceName;
    }

    public void setTextBackgroundColorIndex(int index) {
        mTextBackgroundColorIndex = index;
    }

    public int getTextBackgroundColorIndex() {
        return mTextBackgroundColorIndex;
    }

    public void setAlphas(float[] alphas) {
        mAlphas = alphas;
    }

    public float[] getAlphas() {
        return mAlphas;
    }

    public void setOrientationType(int type) {
        mOrientationType = type;
    }

    public int getOrientationType() {
        return mOrientationType;
    }

    /**
     * For each control button, creates and adds it when the root layout has none with its id;
     * otherwise removes it and adds it back so it becomes the last child and draws on top. Cancel
     * is always handled, adjust only for movable views and edit only for text views. It then tags
     * this view's anchor buttons "<id>.cancel", "<id>.adjust" and "<id>.edit", for example
     * "12.cancel" for view id 12. A null root layout does nothing.
     */
    public void addControlBtns(Context context, FrameLayout rootLayout) {
        if (rootLayout != null) {
            int size = context.getResources().getDimensionPixelSize(R.dimen.floating_btn_width);
            Button btn;
            // Every button created here shares this one LayoutParams instance. With no gravity
            // set, the buttons start at the root layout's top-left corner and are placed purely by
            // translation.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    size, size);
            // CANCEL btn
            btn = (Button) rootLayout.findViewById(InnerIDTable.CONTROL_BTN_CANCEL_ID);
            if (btn == null && rootLayout.indexOfChild(btn) == -1) {
                btn = newControlBtn(context, layoutParams, CANCEL);
                rootLayout.addView(btn);
            } else {
                rootLayout.removeView(btn); // keep btn on the most top
                                            // layer
                rootLayout.addView(btn);
            }
            // ADJUST Btn
            if (mIsMovable) {
                btn = (Button) rootLayout.findViewById(InnerIDTable.CONTROL_BTN_ADJUST_ID);
                if (btn == null && rootLayout.indexOfChild(btn) == -1) {
                    btn = newControlBtn(context, layoutParams, ADJUST);
                    rootLayout.addView(btn);
                } else {
                    rootLayout.removeView(btn); // keep btn on the most top
                                                // layer
                    rootLayout.addView(btn);
                }

            }
            // EDIT Btn
            if (mType == TYPE_TEXT) {
                btn = (Button) rootLayout.findViewById(InnerIDTable.CONTROL_BTN_EDIT_ID);
                if (btn == null && rootLayout.indexOfChild(btn) == -1) {
                    btn = newControlBtn(context, layoutParams, EDIT);
                    rootLayout.addView(btn);
                } else {
                    rootLayout.removeView(btn); // keep btn on the most top
                                                // layer
                    rootLayout.addView(btn);
                }
            }
            if (mType == TYPE_STICKER) {
            }

            // tag the buttons so their positions can be looked up
            btn = getBtn(CANCEL);
            // The tags are built from this view's id, so each view's anchors stay distinct when
            // several floating views share the root layout.
            String btnId = getId() + ".cancel";
            btn.setTag(btnId);

            btn = getBtn(ADJUST);
            btnId = getId() + ".adjust";
            btn.setTag(btnId);

            if (mType == TYPE_TEXT) {
                btn = getBtn(EDIT);
                btnId = getId() + ".edit";
                btn.setTag(btnId);
            }

            if (mType == TYPE_STICKER) {
            }
            // Must run after the tags are set, because positioning finds the anchors by tag.
            updateControlBtnPosition(context, rootLayout);
        }
    }

    /**
     * Builds a button of the given kind with its background, its fixed InnerIDTable id and its
     * listener. Cancel and edit get the click handler, adjust gets the rotate-and-scale touch
     * handler, and the side adjust buttons get no listener here. Returns null when context or
     * layoutParams is null; an unknown code gives a button with id 0 and background resource 0.
     */
    private Button newControlBtn(Context context, FrameLayout.LayoutParams layoutParams, int which) {
        Button btn = null;
        if (context != null && layoutParams != null) {
            btn = new Button(context);
            int bgResource = 0;
            int btnId = 0;
            switch (which) {
                case EDIT:
                    bgResource = R.drawable.floatingview_edit_btn_bg;
                    btnId = InnerIDTable.CONTROL_BTN_EDIT_ID;
                    break;
                case CANCEL:
                    bgResource = R.drawable.floatingview_cancel_btn_bg;
                    btnId = InnerIDTable.CONTROL_BTN_CANCEL_ID;
                    break;
                case ADJUST:
                    bgResource = R.drawable.floatingview_adjust_btn_bg;
                    btnId = InnerIDTable.CONTROL_BTN_ADJUST_ID;
                    break;
                case ADJUSTLEFT:
                    bgResource = R.drawable.asus_collage_resize_lr;
                    btnId = InnerIDTable.CONTROL_BTN_ADJUSTLEFT_ID;
                    break;
                case ADJUSTTOP:
                    bgResource = R.drawable.asus_collage_resize_od;
                    btnId = InnerIDTable.CONTROL_BTN_ADJUSTTOP_ID;
                    break;
                case ADJUSTRIGHT:
                    bgResource = R.drawable.asus_collage_resize_lr;
                    btnId = InnerIDTable.CONTROL_BTN_ADJUSTRIGHT_ID;
                    break;
                case ADJUSTBOTTOM:
                    bgResource = R.drawable.asus_collage_resize_od;
                    btnId = InnerIDTable.CONTROL_BTN_ADJUSTBOTTOM_ID;
                    break;
                default:
                    break;
            }
            btn.setBackgroundResource(bgResource);
            btn.setLayoutParams(layoutParams);
            btn.setId(btnId);
            btn.setVisibility(View.VISIBLE);
            if (which == CANCEL || which == EDIT) {
                btn.setOnClickListener(mOnClickListener);
            } else if (which == ADJUST) {
                btn.setOnTouchListener(mOnTouchListener);
            }
        }
        return btn;
    }

    /**
     * Positions adjust, then edit for text views, then cancel. updateBtnPos skips any button
     * missing from the root layout.
     */
    public void updateControlBtnPosition(Context context, FrameLayout rootLayout) {
        updateBtnPos(context, InnerIDTable.CONTROL_BTN_ADJUST_ID, rootLayout, ADJUST);
        if (mType == TYPE_TEXT) {
            updateBtnPos(context, InnerIDTable.CONTROL_BTN_EDIT_ID, rootLayout, EDIT);
        }
        updateBtnPos(context, InnerIDTable.CONTROL_BTN_CANCEL_ID, rootLayout, CANCEL);
        if (mType == TYPE_STICKER) {
        }
    }

    /**
     * Centers the button on its anchor. The anchor center comes in window coordinates; subtracting
     * the root layout's window origin makes it relative to the root, and subtracting half the
     * button size moves the button's center there. Example: an anchor center at (300, 400), the
     * root at (0, 100) and a 48-pixel button give translation (276, 276). Nothing moves when the
     * button or its anchor is not found. Side adjust buttons use long and short edge sizes that
     * match their orientation and turn with the view's rotation.
     */
    private void updateBtnPos(Context context, int btnId, FrameLayout rootLayout, int which) {
        View button = rootLayout.findViewById(btnId);
        if (button != null) {
            int[] btn_xy = getControlBtnPos(rootLayout, which);
            if (btn_xy != null) {
                int[] rootLayout_xy = new int[2];
                rootLayout.getLocationInWindow(rootLayout_xy);
                int width, height;
                if (which == ADJUSTLEFT || which == ADJUSTRIGHT) {
                    width = context.getResources().getDimensionPixelSize(
                            R.dimen.floating_adjust_btn_short_edge);
                    height = context.getResources().getDimensionPixelSize(
                            R.dimen.floating_adjust_btn_long_edge);
                } else if (which == ADJUSTTOP || which == ADJUSTBOTTOM) {
                    width = context.getResources().getDimensionPixelSize(
                            R.dimen.floating_adjust_btn_long_edge);
                    height = context.getResources().getDimensionPixelSize(
                            R.dimen.floating_adjust_btn_short_edge);
                } else {
                    width = context.getResources().getDimensionPixelSize(R.dimen.floating_btn_width);
                    height = context.getResources().getDimensionPixelSize(R.dimen.floating_btn_width);
                }
                btn_xy[0] = btn_xy[0] - rootLayout_xy[0] - width / 2;
                btn_xy[1] = btn_xy[1] - rootLayout_xy[1] - height / 2;
                button.setTranslationX(btn_xy[0]);
                button.setTranslationY(btn_xy[1]);
                button.setVisibility(View.VISIBLE);
                if (which == ADJUSTLEFT || which == ADJUSTTOP || which == ADJUSTRIGHT
                        || which == ADJUSTBOTTOM) {
                    float degree = getRotation();
                    button.setRotation(degree);
                }
            }
        }
    }

    /**
     * Returns the anchor's center in window coordinates, or null when no view under rootLayout
     * carries the tag, for instance before addControlBtns has tagged it. findViewWithTag searches
     * rootLayout's whole subtree, so it reaches the anchors inside this view only while this view
     * is attached beneath rootLayout.
     */
    private int[] getControlBtnPos(FrameLayout rootLayout, int which) {
        int[] pos = null;
        String btnId = "";
        switch (which) {
            case EDIT:
                btnId = getId() + ".edit";
                break;
            case CANCEL:
                btnId = getId() + ".cancel";
                break;
            case ADJUST:
                btnId = getId() + ".adjust";
                break;
            case ADJUSTLEFT:
                btnId = getId() + ".adjustleft";
                break;
            case ADJUSTTOP:
                btnId = getId() + ".adjusttop";
                break;
            case ADJUSTRIGHT:
                btnId = getId() + ".adjustright";
                break;
            case ADJUSTBOTTOM:
                btnId = getId() + ".adjustbottom";
                break;
            default:
                break;
        }
        View view = rootLayout.findViewWithTag(btnId);
        if (view != null) {
            int[] xy = new int[2];
            view.getLocationInWindow(xy);
            pos = new int[] {
                    xy[0] + view.getWidth() / 2, xy[1] + view.getHeight() / 2
            };
        }
        return pos;
    }

    /**
     * Click handler for fixed, editable views. It brings the clicked view to the top of the root
     * layout and moves its info entry to the end of the list, so list order follows drawing order,
     * then selects the view. The selection runs even when the list is null or empty.
     */
    private final class MyOnClickListener implements OnClickListener {

        public void onClick(View v) {
            ArrayList<CollageFloatingViewInfo> mCollageFloatingViewInfoList = mActivity
                    .getFloatingViewInfoList();
            if ((mCollageFloatingViewInfoList != null) && (!mCollageFloatingViewInfoList.isEmpty())) {
                CollageFloatingViewInfo toEndInfo = mActivity.getFloatingViewUtils()
                        .reAddViewToTop(v.getId(), mActivity.getFloatingViewRootLayout(),
                                mCollageFloatingViewInfoList, null);
                if (toEndInfo != null) {
                    // remove(Object) drops the first equal entry, so add puts that entry at the
                    // end instead of duplicating it.
                    mCollageFloatingViewInfoList.remove(toEndInfo);
                    mCollageFloatingViewInfoList.add(toEndInfo);
                }
            }
            mActivity.getFloatingViewUtils().setFloatingViewSelect(v.getId(), null);
        }
    }
}
