/*
 * Builds the text-editing tool panel: a row of five main tool buttons (font, color, shadow, align,
 * background) whose click listeners lazily create a sub-tool view, cache it in a field and swap it
 * into a single FrameLayout. Each sub-tool edits the shared TextElement given to setmTextElement
 * and reports changes through the outer TextToolViewListener, either directly or via
 * adapterListener. The color, shadow and background tools share initTextSubToolView, which builds
 * a fresh TextSubToolAdpater on every call, so mAdapter and mColorSubtoolPos always describe the
 * most recently opened of those three. setSubToolParams pushes the element's current values back
 * into whichever controls already exist.
 */
package com.teltario.collage.vr.toolview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.teltario.collage.R;
import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.vr.element.TextElement;

public class TextToolView extends RelativeLayout {
    private MainToolView mMainToolView;

    private FrameLayout mToolViewFrameLayout;
    private TextSubFontView mTextSubFontView;
    private TextSubAlignView mTextSubAlignView;
    private RecyclerView mTextSubToolFont;
    private MainToolView mTextSubToolAlign;
    private TextSubToolView mTextSubToolColor;
    /**
     * Lets setTextSubToolPos open the font panel only on its first call.
     */
    private boolean isFirstTimeCreate = true;
    private TextSubToolView mTextSubToolBackground;
    private TextSubToolView mTextSubToolShadow;
    private TextElement mTextElement;
    private TextSubToolAdpater mAdapter;
    private TextSubToolFontAdapter mFontAdapter;
    /**
     * State code of the last sub-tool opened through initTextSubToolView (2 color, 3 shadow, 5
     * background), handed to the adapter by setColorPosition.
     */
    private int mColorSubtoolPos;
    private TextToolViewListener mTextToolViewListener;
    /**
     * Cleared by setSeekBarProgress while it sets progress in code, so seekBarListener does not
     * write those values back into the element as alpha.
     */
    private boolean isNeedSetAlpha = true;
    private Context mContext;

    public TextToolView(Context context) {
        this(context, null);
    }

    public TextToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Inflates the panel layout into this view itself, so the findViewById calls below can
        // find its main tool row and sub-tool frame.
        LayoutInflater.from(context).inflate(2130968807, this);
        mMainToolView = (MainToolView) findViewById(R.id._rl_text_main_view_);
        mToolViewFrameLayout = (FrameLayout) findViewById(R.id.fl__text_tools_view_);
        initMainToolView();
    }

    public void setTextToolViewListener(TextToolViewListener textToolViewListener) {
        mTextToolViewListener = textToolViewListener;
    }

    /**
     * Switches the edited element; adapters that already exist are repointed, while panels not yet
     * built pick the element up when first opened. The font adapter is skipped on null so its
     * display text is never read from a null element.
     */
    public void setmTextElement(TextElement mTextElement) {
        this.mTextElement = mTextElement;
        if (mAdapter != null)
            mAdapter.setmTextElement(mTextElement);
        if (mFontAdapter != null && mTextElement != null) {
            mFontAdapter.setTextElement(mTextElement);
            mFontAdapter.setDisplayText(mTextElement.getTextContent());
        }
    }

    public TextSubToolFontAdapter getFontAdapter() {
        return mFontAdapter;
    }

    public void initMainToolView() {
        // tools in order: font, color, shadow, align, background
        mMainToolView.setIconResIdsAndClickListeners(
                new int[]{2130838670, 2130837883,
                        2130837894, 2130838667, 2130838668},
                new OnClickListener[]{fontListener, colorListener, shadowListener, alignListener,
                        backgroundListener});
    }

    /**
     * Simulates a click on the font tool the first time only, so the panel opens on fonts; later
     * calls leave the current sub-tool alone.
     */
    public void setTextSubToolPos() {
        if (isFirstTimeCreate) {
            fontListener.onClick(getChildAt(0));
            isFirstTimeCreate = false;
        }
    }

    /**
     * Shows view as the frame's only child. Sub-tool views are only ever added here, so a view
     * that already has a parent is the one on display; tapping the open tool again therefore
     * empties the frame and hides its panel, matching the highlight toggle in
     * setMainToolViewSelected.
     */
    private void switchFrameLayoutView(View view) {
        if (view.getParent() == null) {
            mToolViewFrameLayout.removeAllViews();
            mToolViewFrameLayout.addView(view);
        } else {
            mToolViewFrameLayout.removeAllViews();
        }

    }

    /**
     * Builds the font panel on first click as a two-column grid; later clicks only refresh the
     * sample text in each font cell from the element's current content.
     */
    private OnClickListener fontListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTextSubToolFont == null) {
                mTextSubFontView = new TextSubFontView(mContext);
                mTextSubToolFont = (RecyclerView) mTextSubFontView.findViewById(R.id
                        ._recycle_view_tool);
                GridLayoutManager gridManager = new GridLayoutManager(getContext(), 2);
                mTextSubToolFont.setLayoutManager(gridManager);
                // Without an element the grid gets an adapter with empty text and no listener, and
                // mFontAdapter stays null.
                if (mTextElement != null) {
                    mFontAdapter = new TextSubToolFontAdapter(getContext(), mTextElement
                            .getTextContent(), mTextElement);
                    mTextSubToolFont.setAdapter(mFontAdapter);
                    mFontAdapter.setTextToolViewListener(adapterListener);
                } else {
                    mTextSubToolFont.setAdapter(new TextSubToolFontAdapter(getContext(), ""));
                }
            } else {
                mFontAdapter.setDisplayText(mTextElement.getTextContent());
            }
            switchFrameLayoutView(mTextSubFontView);
            setMainToolViewSelected(0);
        }
    };
    private OnClickListener alignListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the four alignment items once, in the order left, center, right, vertical;
            // setAlignPosition relies on that child order. The element must already be set here,
            // because each item's initial selection reads getAlign.
            if (mTextSubToolAlign == null) {
                mTextSubAlignView = new TextSubAlignView(mContext);
                mTextSubToolAlign = (MainToolView) mTextSubAlignView.findViewById(2131755905);
                mTextSubToolAlign.addIconResIdAndClickListener(2130838667,
                        mTextElement.getAlign() == Gravity.LEFT, new
                        OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Alignment is stored before setAlignPosition so the highlight
                                // follows the new value; the horizontal items then pass 1 to
                                // switchTextOrientation.
                                mTextElement.setPaintAlign(Gravity.LEFT);
                                setAlignPosition();
                                mTextElement.switchTextOrientation(1);
                                if (mTextToolViewListener != null) {
                                    mTextToolViewListener.onTextElementChanged();
                                }
                            }
                        });
                mTextSubToolAlign.addIconResIdAndClickListener(2130838494,
                        mTextElement.getAlign() == Gravity.CENTER, new OnClickListener
                        () {
                    @Override
                    public void onClick(View v) {
                        mTextElement.setPaintAlign(Gravity.CENTER);
                        setAlignPosition();
                        mTextElement.switchTextOrientation(1);
                        if (mTextToolViewListener != null) {
                            mTextToolViewListener.onTextElementChanged();
                        }
                    }
                });
                mTextSubToolAlign.addIconResIdAndClickListener(2130838495,
                        mTextElement.getAlign() == Gravity.RIGHT, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTextElement.setPaintAlign(Gravity.RIGHT);
                        setAlignPosition();
                        mTextElement.switchTextOrientation(1);
                        if (mTextToolViewListener != null) {
                            mTextToolViewListener.onTextElementChanged();
                        }
                    }
                });
                // align -1 stands for vertical (top-to-bottom) text
                mTextSubToolAlign.addIconResIdAndClickListener(2130838671,
                        mTextElement.getAlign() == -1, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The vertical item switches orientation to 2 before storing align -1, the
                        // reverse of the order the horizontal items use.
                        mTextElement.switchTextOrientation(2);
                        mTextElement.setPaintAlign(-1);
                        setAlignPosition();
                        if (mTextToolViewListener != null) {
                            mTextToolViewListener.onTextElementChanged();
                        }
                    }
                });
            }
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(ABOVE, R.id._rl_text_main_view_);
            switchFrameLayoutView(mTextSubAlignView);
            setMainToolViewSelected(3);
        }
    };
    private OnClickListener colorListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Color sub-tool, state 2, over the shared color list; the cached view is passed in
            // and the possibly new one is stored back.
            mTextSubToolColor = initTextSubToolView(mTextSubToolColor, 2,
                    AbstractCollageActivity.mColorArray);
        }

    };

    private OnClickListener shadowListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Shadow sub-tool, state 3; its reset button is shown whenever the element's shadow is
            // off, and its two end icons are reapplied on every open, replacing the images
            // initTextSubToolView set at creation.
            mTextSubToolShadow = initTextSubToolView(mTextSubToolShadow, 3,
                    AbstractCollageActivity.mColorArray);
            ExtendedImageView img = (ExtendedImageView) mTextSubToolShadow.findViewById(R.id
                    .btn_reset);

            if (!mTextElement.getIsShadowOn()) {
                img.setShow(true);
            }

            img.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetShadowPara();
                }
            });

            ImageView mShadowLightImage = (ImageView) mTextSubToolShadow.findViewById(R.id
                    .iv_shadow_light);
            mShadowLightImage.setImageResource(2130837845);

            ImageView mShadowDarkImage = (ImageView) mTextSubToolShadow.findViewById(R.id
                    .iv_shadow_dark);
            mShadowDarkImage.setImageResource(2130837844);
        }
    };
    private OnClickListener backgroundListener = new OnClickListener() {
        // Sized once for patterns followed by colors; each click refills it from a typed-array
        // resource, where getResourceId returns 0 for any index the resource lacks.
        int backgroundArray[] = new int[AbstractCollageActivity.mPatternArray.length +
                AbstractCollageActivity.mColorArray.length];

        @Override
        public void onClick(View view) {
            TypedArray array = getResources().obtainTypedArray(2131623966);
            for (int i = 0; i < backgroundArray.length; i++) {
                backgroundArray[i] = array.getResourceId(i, 0);
            }
            // A TypedArray must be recycled after use so the shared instance can be reused.
            array.recycle();
            // Background sub-tool, state 5.
            mTextSubToolBackground = initTextSubToolView(mTextSubToolBackground,
                    5, backgroundArray);
        }
    };
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // The adapter's state tells which sub-tool owns this seek bar: 2 writes the text
            // alpha, 5 the background alpha. The outer listener is notified even when
            // isNeedSetAlpha suppressed the write.
            if (mAdapter != null) {
                Log.e(getClass().getSimpleName(), "onProgressChanged @ progress:" + progress);
                Log.e(getClass().getSimpleName(), "mAdapter.getSubToolState() @ progress:" +
                        mAdapter.getSubToolState());

                // 2: color sub tool, 5: background sub tool
                if (mAdapter.getSubToolState() == 2 &&
                        isNeedSetAlpha) {
                    mTextElement.setAlpha(progress);
                } else if (mAdapter.getSubToolState() == 5 &&
                        isNeedSetAlpha) {
                    mTextElement.setBackgroundAlpha(progress);
                }
                if (mTextToolViewListener != null) {
                    mTextToolViewListener.onTextElementChanged();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Used only by the shadow seek bar, whose progress (0 to 20) becomes the shadow offset rather
     * than an alpha.
     */
    private SeekBar.OnSeekBarChangeListener shadowSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setShadowOffset(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Any offset change outside the reset state (shadow alpha 10 with shadow position 1, the
     * values resetShadowPara sets) turns the shadow on and hides the reset button. The radius is
     * fixed at 2 and progress is used directly as the x and y offset, so progress 7 gives offset
     * 7. The shadow sub-tool must already be built.
     */
    private void setShadowOffset(int progress) {
        if (mAdapter != null) {
            if (mTextElement.getShadowAlpha() != 10 || mTextElement.getSubtoolShadowPos() !=
                    1) {
                mTextElement.setIsShadowOn(true);
            }
            ExtendedImageView imageview = (ExtendedImageView) mTextSubToolShadow.findViewById(R
                    .id.btn_reset);
            if (imageview != null)
                imageview.setShow(false);
            mTextElement.setPaintShadowRadius(2);
            mTextElement.setPaintShadowDxDy(progress);
            if (mTextToolViewListener != null) {
                mTextToolViewListener.onTextElementChanged();
            }
        }
    }

    /**
     * Shared builder for the color, shadow and background sub-tools. The view and its seek bar
     * wiring are created only when textSubToolView is null, but a new horizontal adapter is built
     * on every call so the swatches match state and array. state minus one is the main tool index:
     * 2 selects index 1 (color), 3 selects index 2 (shadow), 5 selects index 4 (background).
     */
    private TextSubToolView initTextSubToolView(TextSubToolView textSubToolView, int state,
                                                int[] array) {

        mColorSubtoolPos = state;
        if (textSubToolView == null) {

            textSubToolView = new TextSubToolView(getContext());

            LinearLayout ll = (LinearLayout) textSubToolView.findViewById(R.id._ll_bg_seekbar);
            // swallow clicks on the seek bar area
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            ImageView mShadowLightImage = (ImageView) textSubToolView.findViewById(R.id
                    .iv_shadow_light);
            mShadowLightImage.setImageResource(2130837824);

            SeekBar seekBar = (SeekBar) textSubToolView.findViewById(R.id._sb_text_alpha);
            LinearLayout resetlayout = (LinearLayout) textSubToolView.findViewById(R.id
                    .reset_layout);
            ExtendedImageView img = (ExtendedImageView) textSubToolView.findViewById(R.id
                    .btn_reset);
            // Only the shadow panel shows the reset controls and uses a 0 to 20 range for the
            // offset; the others keep the layout's range and start at the element's current alpha.
            if (state == 3) {
                resetlayout.setVisibility(View.VISIBLE);
                img.setVisibility(View.VISIBLE);

                seekBar.setMax(20);
                seekBar.setProgress(mTextElement.getShadowAlpha());
                seekBar.setOnSeekBarChangeListener(shadowSeekBarListener);
            } else {
                if (state == 2) {
                    seekBar.setProgress(mTextElement.getColorAlpha());
                } else if (state == 5) {
                    seekBar.setProgress(mTextElement.getBackgroundAlpha());
                }
                resetlayout.setVisibility(View.GONE);
                img.setVisibility(View.GONE);

                seekBar.setOnSeekBarChangeListener(seekBarListener);
            }


            ImageView mShadowDarkImage = (ImageView) textSubToolView.findViewById(R.id
                    .iv_shadow_dark);
            mShadowDarkImage.setImageResource(2130837825);
        }

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        RecyclerView recyclerView = (RecyclerView) textSubToolView.findViewById(R.id
                ._recycle_view_subtool);
        recyclerView.setLayoutManager(llm);
        // Replaces mAdapter, so seekBarListener and resetShadowPara act on the adapter of the most
        // recently opened sub-tool.
        mAdapter = new TextSubToolAdpater(getContext(), state, array);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setmTextElement(mTextElement);
        mAdapter.setTextToolViewListener(adapterListener);
        switchFrameLayoutView(textSubToolView);
        setColorPosition();
        setMainToolViewSelected(state - 1);
        return textSubToolView;
    }

    public TextSubToolAdpater getAdpater() {
        return mAdapter;
    }

    /**
     * Toggles the chosen tool's highlight, so a second tap on the same tool unhighlights it, and
     * clears every other tool; an index outside the row clears all of them.
     */
    public void setMainToolViewSelected(int index) {
        for (int i = 0; i < mMainToolView.getChildCount(); i++) {
            if (i == index) {
                mMainToolView.getChildAt(i).setSelected(!mMainToolView.getChildAt(i)
                        .isSelected());
            } else {
                mMainToolView.getChildAt(i).setSelected(false);
            }
        }
    }

    /**
     * Restores the default shadow values. Setting progress to 10 can fire shadowSeekBarListener,
     * whose setShadowOffset may turn the shadow on and hide the reset button. The shadow-off flag
     * and the reset button are set after that call, so these later writes win.
     */
    public void resetShadowPara() {
        SeekBar seekBar = (SeekBar) mTextSubToolShadow.findViewById(R.id._sb_text_alpha);
        seekBar.setProgress(10);

        mTextElement.setIsShadowOn(false);

        mTextElement.setPaintShadowColor(Color.BLACK);
        mTextElement.setSubtoolShadowPos(1);
        mAdapter.setColorPosition(3);

        ExtendedImageView imageview = (ExtendedImageView) mTextSubToolShadow.findViewById(R.id
                .btn_reset);
        imageview.setShow(true);
        if (mTextToolViewListener != null) {
            mTextToolViewListener.onTextElementChanged();
        }

    }

    /**
     * Relays change callbacks from the sub-tool adapters to the outer listener, reading it at call
     * time so it can be set after the adapters are built.
     */
    TextToolViewListener adapterListener = new TextToolViewListener() {
        @Override
        public void onTextElementChanged() {
            if (mTextToolViewListener != null) {
                mTextToolViewListener.onTextElementChanged();
            }
        }
    };


    /**
     * Container for the alignment row; inflates its layout into itself.
     */
    class TextSubAlignView extends RelativeLayout {
        public TextSubAlignView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(2130968805, this);
        }
    }

    /**
     * Container for the font grid; inflates its layout into itself.
     */
    class TextSubFontView extends RelativeLayout {
        public TextSubFontView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(2130968806, this);
        }
    }


    /**
     * Resyncs every built sub-tool with the current element: seek bars, font highlight, adapter
     * state and alignment highlight.
     */
    public void setSubToolParams() {
        setSeekBarProgress();
        setFontPosition();
        setColorPosition();
        setAlignPosition();
    }

    /**
     * Sets each existing seek bar from the element. isNeedSetAlpha stays off throughout, so the
     * color and background listeners don't write these same values back; the shadow bar's listener
     * still runs setShadowOffset when its value changes.
     */
    public void setSeekBarProgress() {
        isNeedSetAlpha = false;
        if (mTextSubToolColor != null) {
            SeekBar colorSeekbar = (SeekBar) mTextSubToolColor.findViewById(R.id._sb_text_alpha);
            if (colorSeekbar != null)
                colorSeekbar.setProgress(mTextElement.getColorAlpha());
        }
        if (mTextSubToolBackground != null) {
            SeekBar backgroundSeekbar = (SeekBar) mTextSubToolBackground.findViewById(R.id
                    ._sb_text_alpha);
            if (backgroundSeekbar != null)
                backgroundSeekbar.setProgress(mTextElement.getBackgroundAlpha());
        }
        if (mTextSubToolShadow != null) {
            SeekBar shadowSeekbar = (SeekBar) mTextSubToolShadow.findViewById(R.id
                    ._sb_text_alpha);
            ExtendedImageView img = (ExtendedImageView) mTextSubToolShadow.findViewById(R.id
                    .btn_reset);
            if (shadowSeekbar != null)
                shadowSeekbar.setProgress(mTextElement.getShadowAlpha());

            if (!mTextElement.getIsShadowOn()) {
                img.setShow(true);
            }
        }

        isNeedSetAlpha = true;
    }

    /**
     * Highlights the font cell that matches the typeface currently on the element's text view.
     */
    public void setFontPosition() {
        if (getFontAdapter() != null)
            getFontAdapter().setFontPosition(mTextElement.getElementTextView().getTypeface());
    }

    /**
     * Passes the last sub-tool state code to the current adapter.
     */
    public void setColorPosition() {
        if (getAdpater() != null)
            getAdpater().setColorPosition(mColorSubtoolPos);
    }

    /**
     * Clears the highlight on every alignment item, then marks the item for the element's align
     * value: child 0 for left, 1 for center, 2 for right and 3 for -1. Other values leave none
     * highlighted. Each item must be a RelativeLayout whose first child carries the selection.
     */
    public void setAlignPosition() {
        if (mTextElement != null && mTextSubToolAlign != null) {
            for (int i = 0; i < mTextSubToolAlign.getChildCount(); i++) {
                RelativeLayout child = (RelativeLayout) mTextSubToolAlign.getChildAt(i);
                child.getChildAt(0).setSelected(false);

            }
            switch (mTextElement.getAlign()) {
                case Gravity.LEFT:
                    RelativeLayout left = (RelativeLayout) mTextSubToolAlign.getChildAt(0);
                    left.getChildAt(0).setSelected(true);
                    break;
                case Gravity.CENTER:
                    RelativeLayout center = (RelativeLayout) mTextSubToolAlign.getChildAt(1);
                    center.getChildAt(0).setSelected(true);
                    break;
                case Gravity.RIGHT:
                    RelativeLayout right = (RelativeLayout) mTextSubToolAlign.getChildAt(2);
                    right.getChildAt(0).setSelected(true);
                    break;
                case -1:
                    RelativeLayout top = (RelativeLayout) mTextSubToolAlign.getChildAt(3);
                    top.getChildAt(0).setSelected(true);
                    break;
            }
        }
    }

}
