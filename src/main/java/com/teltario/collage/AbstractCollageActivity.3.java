/*
 * Base screen of a photo collage editor. init binds the template, text, sticker and text-style
 * controls, and reLoad rebuilds the collage from the picked photo paths held in mOriginalReturnIds
 * after clearData has dropped the old images and floating views. Back presses first close whatever
 * overlay is open (pop menu, selected floating view, template or corner panel) and otherwise
 * return to the photo picker, whose result (request 100) feeds reLoad again. Stickers and text are
 * tracked in mFloatingViewInfoList, re-attached when the window regains focus and saved with the
 * instance state. onDestroy snapshots the image state before clearing it, so a later
 * onSaveInstanceState can still write it.
 */
package com.teltario.collage;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FontAdapter;
import com.teltario.collage.popmenu.ui.PopMenu;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.DragView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.GeoInfo;
import com.teltario.collage.util.MessageHandler;
import com.teltario.collage.util.TypefaceUtil;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.ViewController;
import java.io.IOException;
import java.util.ArrayList;

public abstract class AbstractCollageActivity extends FragmentActivity implements View.OnClickListener, TemplatesContainerLayout.OnClickTemplateListener, MessageHandler, FloatingViewBuilder {
    /**
     * Starts at 1, and reLoad sets it back to 1 each time the collage is rebuilt.
     */
    protected int mCurrentPagerState = 1;
    public Menu mMenu;
    protected TemplatesContainerLayout mTemplatesContainerLayout;
    protected HorizontalScrollView mHorizontalScrollView;
    protected HorizontalScrollView mTextColorHorizontalScrollView;
    protected HorizontalScrollView mTextBackgroundColorHorizontalScrollView;
    protected HorizontalScrollView mTextShadowColorHorizontalScrollView;
    protected Bundle mSavedInstanceState;
    /**
     * Filled by onDestroy before clearData wipes the live views; onSaveInstanceState copies it
     * once and then nulls it, so the next save reads the live image views again.
     */
    protected Bundle mImageViewsState;
    private FrameLayout mImageBackgroundLayout;
    protected LinearLayout mBackgroundShadowLayout;
    /**
     * Read in step with mReturnIds by saveImageViewsState, so whenever both are non-null it must
     * have at least as many slots as mReturnIds has paths.
     */
    protected CollageImageView[] mImageViews = null;

    protected MyHandler mHandler;
    protected View mTemplateLayout;

    protected int mTotalTemplateCount;
    protected int mTapImageIndex;

    /**
     * Null or empty after resetImagePaths makes reLoad leave the screen; clearData sets it back to
     * null.
     */
    protected String[] mReturnIds = null;
    /**
     * Paths returned by the picker under request 100; each reload rebuilds from them, and
     * startPicker sends them back to the picker as the FilePath extra.
     */
    protected ArrayList<String> mOriginalReturnIds;
    protected boolean isSaved = false;
    protected boolean mFirstTimeVisible = true;

    private boolean mFromGallery = false;

    private ProgressDialog mSavingProgressDialog;
    private HandlerThread mSavingHandlerThread;
    private Handler mSavingHandlerThreadHandler;

    protected DragView dragview;

    protected GridView list_font;
    protected LinearLayout text_font_layout, text_textcolor_layout, text_align_layout, text_shadow_layout, text_textbackground_layout;

    public LinearLayout mFunctionMenuLayout;
    public RelativeLayout mFunctionDetailLayout;
    public LinearLayout mTextLayout, mTextFunctionMenuLayout;

    /**
     * Returning true consumes every touch, so touches on the text color, shadow, align and
     * background panels are not passed to views underneath.
     */
    public View.OnTouchListener controlListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return true;
        }
    };

    protected FontAdapter mFontAdapter;

    Rect colorPatetteBound = null;

    private Bitmap mColorPaletteBmp;

    private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList = new ArrayList<CollageFloatingViewInfo>();

    /**
     * Selected palette entries for text color, text background and shadow; clearData restores
     * these same defaults of 0, 0 and 1.
     */
    private int mCurrentFloatingTextSelectColorIndex = 0;
    private int mCurrentFloatingTextBackgroundSelectColorIndex = 0;
    private int mCurrentFloatingTextShadowSelectColorIndex = 1;

    /**
     * Must run after the content view is set: every findViewById result is cast and used without a
     * null check, so a missing id throws at once.
     */
    protected void init() {
        findViewById(R.id.pop_menu_control_layout)
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        PopMenu.dismissPopWindow();
                        return false;
                    }
                });

        ((Button) findViewById(R.id.templateButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.templateButton)).setSelected(false);
        ((Button) findViewById(R.id.textButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.textButton)).setSelected(false);
        ((Button) findViewById(R.id.stickerButton)).setOnClickListener(this);
        ((Button) findViewById(R.id.stickerButton)).setSelected(false);
        ((Button) findViewById(R.id.fontButton)).setOnClickListener(text_style_OCL);
        ((Button) findViewById(R.id.fontButton)).setSelected(false);
        ((Button) findViewById(R.id.textcolorButton)).setOnClickListener(text_style_OCL);
        ((Button) findViewById(R.id.textcolorButton)).setSelected(false);
        ((Button) findViewById(R.id.shadowButton)).setOnClickListener(text_style_OCL);
        ((Button) findViewById(R.id.shadowButton)).setSelected(false);
        ((Button) findViewById(R.id.alignButton)).setOnClickListener(text_style_OCL);
        ((Button) findViewById(R.id.alignButton)).setSelected(false);
        ((Button) findViewById(R.id.textbackgroundButton)).setOnClickListener(text_style_OCL);
        ((Button) findViewById(R.id.textbackgroundButton)).setSelected(false);
        ((Button) findViewById(R.id.nobackgroundButton)).setOnClickListener(text_style_OCL);
        ((Button) findViewById(R.id.nobackgroundButton)).setSelected(false);
        ((Button) findViewById(R.id.closeShadowButton)).setOnClickListener(text_style_OCL);
        ((Button) findViewById(R.id.closeShadowButton)).setSelected(true);
        ((Button) findViewById(R.id.align_lft)).setOnClickListener(text_style_OCL);
        ((Button) findViewById(R.id.align_lft)).setSelected(false);
        ((Button) findViewById(R.id.align_mid)).setOnClickListener(text_style_OCL);
        ((Button) findViewById(R.id.align_mid)).setSelected(false);
        ((Button) findViewById(R.id.align_rit)).setOnClickListener(text_style_OCL);
        ((Button) findViewById(R.id.align_rit)).setSelected(false);

        // The text sub-menu starts hidden; only the template strip is visible after init.
        mFunctionMenuLayout = (LinearLayout) findViewById(R.id.functionMenuLayout);
        mFunctionDetailLayout = (RelativeLayout) findViewById(R.id.functionDetailLayout);
        mTextFunctionMenuLayout = (LinearLayout) findViewById(R.id.textFunctionMenuLayout);

        mTextFunctionMenuLayout.setVisibility(View.GONE);

        mTemplateLayout = findViewById(R.id.template_selector);
        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scrollview);
        mHorizontalScrollView.setVisibility(View.VISIBLE);
        mTextColorHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scrollview_textcolor);
        // The three color strips are emptied here and again in reLoad, so palette views are never
        // carried over from an earlier collage.
        mTextColorHorizontalScrollView.removeAllViews();
        mTextBackgroundColorHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scrollview_textbackgroundcolor);
        mTextBackgroundColorHorizontalScrollView.removeAllViews();
        mTextShadowColorHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scrollview_textshadowcolor);
        mTextShadowColorHorizontalScrollView.removeAllViews();
        mTextLayout = (LinearLayout) findViewById(R.id.text_layout);
        mTextLayout.setVisibility(View.GONE);
        mImageBackgroundLayout = getImageBackgroundLayout();
        mBackgroundShadowLayout = (LinearLayout) findViewById(R.id.grid_image_shadow_layout);
        dragview = (DragView) findViewById(R.id.dragview);

        ((Button) findViewById(R.id.stickerButton)).setOnClickListener(this);
        list_font = (GridView) findViewById(R.id.list_font);

        text_font_layout = (LinearLayout) findViewById(R.id.text_font_layout);
        text_textcolor_layout = (LinearLayout) findViewById(R.id.text_textcolor_layout);
        text_shadow_layout = (LinearLayout) findViewById(R.id.text_shadow_layout);
        text_align_layout = (LinearLayout) findViewById(R.id.text_align_layout);
        text_textbackground_layout = (LinearLayout) findViewById(R.id.text_textbackground_layout);

        // Font picks, alpha sliders and the shadow slider each share one listener across their
        // controls, so those listeners must tell the source view apart.
        list_font.setOnItemClickListener(font_OICL);

        ((SeekBar) findViewById(R.id.seekbar_text_alpha)).setOnSeekBarChangeListener(alpha_OSBCL);
        ((SeekBar) findViewById(R.id.seekbar_text_alpha)).setOnTouchListener(alpha_OTL);
        ((SeekBar) findViewById(R.id.seekbar_textbackground_alpha)).setOnSeekBarChangeListener(alpha_OSBCL);
        ((SeekBar) findViewById(R.id.seekbar_textbackground_alpha)).setOnTouchListener(alpha_OTL);
        ((SeekBar) findViewById(R.id.seekbar_shadow)).setOnSeekBarChangeListener(shadow_OSBCL);
        ((SeekBar) findViewById(R.id.seekbar_shadow)).setOnTouchListener(shadow_OTL);
        initFontList();

        findViewById(R.id.pop_menu_control_layout).setOnTouchListener(new ViewController(this));
        findViewById(R.id.textColorLayout).setOnTouchListener(controlListener);
        findViewById(R.id.shadowLayout).setOnTouchListener(controlListener);
        findViewById(R.id.alignLayout).setOnTouchListener(controlListener);
        findViewById(R.id.textbackgroundLayout).setOnTouchListener(controlListener);
    }

    /**
     * Rebuild order matters: clearData frees the old bitmaps first, resetImagePaths then loads the
     * saved paths, and only then is the template strip rebuilt for the current count.
     */
    protected void reLoad() {
        clearData();
        System.gc();
        // With no saved paths there is nothing to rebuild, so the base back handling runs
        // directly, skipping this class's own leaveCheck and picker logic.
        if (mOriginalReturnIds != null) {
            String[] paths = mOriginalReturnIds.toArray(new String[mOriginalReturnIds.size()]);
            resetImagePaths(paths);
        } else {
            super.onBackPressed();
        }

        // resetImagePaths is expected to fill mReturnIds; if it leaves it null or empty the screen
        // is also left.
        if (mReturnIds == null || mReturnIds.length == 0) {
            super.onBackPressed();
        }
        mTotalTemplateCount = getCurrentTemplateCount();
        // Puts the UI on the template tab: template button selected, template layout shown, the
        // other two hidden, pager state 1.
        setSelectButton(true, false, false);
        setLayoutState(View.VISIBLE, View.GONE, View.GONE);
        mCurrentPagerState = 1;
        mTemplatesContainerLayout = getTemplatesContainerLayout(1);
        // A HorizontalScrollView accepts only one direct child, so the old container must be
        // removed before the new one is added or addView throws.
        mHorizontalScrollView.removeAllViews();

        if (mTemplatesContainerLayout != null) {
            mTemplatesContainerLayout.updateImages();
            mHorizontalScrollView.addView(mTemplatesContainerLayout);
        }
        mTextColorHorizontalScrollView.removeAllViews();
        mTextBackgroundColorHorizontalScrollView.removeAllViews();
        mTextShadowColorHorizontalScrollView.removeAllViews();
        setCurrentScrollPosition(mTemplatesContainerLayout);
        // The rebuilt collage counts as unsaved and not yet shown, which onWindowFocusChanged
        // reads on the next focus gain.
        isSaved = false;
        mFirstTimeVisible = true;

    }

    /**
     * Called by reLoad before rebuilding and by onDestroy after the state snapshot; it frees image
     * bitmaps, forgets the loaded paths, removes floating views and resets the palette selections.
     */
    protected void clearData() {

        if (mImageViews != null) {
            for (CollageImageView i : mImageViews) {
                Utils.recycleBitmapFromImageView(i);
            }
            // Nulling the array after recycling keeps saveImageViewsState from touching recycled
            // views.
            mImageViews = null;
        }

        if (mReturnIds != null) {
            mReturnIds = null;
        }
        removeFloatingViews();
        mCurrentFloatingTextSelectColorIndex = 0;
        mCurrentFloatingTextBackgroundSelectColorIndex = 0;
        mCurrentFloatingTextShadowSelectColorIndex = 1;
    }

    /**
     * Each image view writes its own state keyed by its slot index, so three paths produce entries
     * for slots 0, 1 and 2, followed by the path lists under "originalreturnid" and "returnid".
     * With nothing loaded it re-emits the restored bundle unchanged, so a state that was restored
     * but not yet rebuilt survives another save.
     */
    protected void saveImageViewsState(Bundle outState) {
        int i = 0;
        if (mReturnIds != null && mImageViews != null) {
            for (i = 0; i < mReturnIds.length; i++) {
                if (mImageViews[i] != null) {
                    mImageViews[i].onSaveInstanceState(outState, i);
                }
            }
            outState.putStringArrayList("originalreturnid", mOriginalReturnIds);
            outState.putStringArray("returnid", mReturnIds);
        } else if (mSavedInstanceState != null) {
            outState.putAll(mSavedInstanceState);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mImageViewsState != null) {
            outState.putAll(mImageViewsState);
            mImageViewsState = null;
        } else {
            saveImageViewsState(outState);
        }

        outState.putInt("tapimageindex", mTapImageIndex);
        // Whether the template tab was open is taken from the template button's selected flag.
        outState.putBoolean("template_visible", ((Button) findViewById(R.id.templateButton)).isSelected());
        // The selected template index is saved under INTENT_TEMPLATE_INDEX alongside the tapped
        // image index.
        outState.putInt("INTENT_TEMPLATE_INDEX", getCurrentSelectTemplateIndex());

        // Floating view info is written only when at least one sticker or text exists; an empty
        // list adds nothing to the bundle.
        if (mFloatingViewInfoList != null && mFloatingViewInfoList.size() > 0) {

            saveFloatingViewInfoList(outState, mFloatingViewInfoList);
        }
    }

    /**
     * The drag view is always hidden, then the first matching case handles the press: a showing
     * pop menu is dismissed, else a selected floating view is deselected, else an open template or
     * corner panel is closed. True means the press was used up and the screen must stay; for
     * example, with a sticker selected and no pop menu open, the sticker is deselected and true is
     * returned.
     */
    protected boolean leaveCheck() {
        boolean isDispatched = true;
        hideDragView();
        if (PopMenu.dismissPopWindow()) {
            isDispatched = true;
        } else if (getCurrentSelectedFloatingViewId(getFloatingViewInfoList()) != -1) {
            getFloatingViewUtils().clearAllSelected();
            isDispatched = true;
        } else if (isFunctionDetailLayoutVisible()) {
            isDispatched = true;
        } else {
            isDispatched = false;
        }

        return isDispatched;
    }

    /**
     * Request code 100 is matched by onActivityResult, which reloads the collage with the new
     * picks or leaves the screen on cancel.
     */
    protected void startPicker() {
        if (mOriginalReturnIds != null) {
            // All five text-menu buttons are deselected before handing over to the picker.
            setTextFunctionMenuSelectState(false, false, false, false, false);
            Intent pickIntent = Utils.getBasePickerIntent(this, getMaxPhotoLimit());
            pickIntent.putStringArrayListExtra("FilePath",
                    mOriginalReturnIds);
            startActivityForResult(pickIntent, 100);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When leaveCheck closed an overlay nothing more happens; otherwise the screen either returns
     * to the picker or, when opened from the gallery, finishes through the base handling.
     */
    @Override
    public void onBackPressed() {
        if (leaveCheck()) {

        } else if (mFromGallery) {
            super.onBackPressed();
        } else {
            startPicker();
        }
    }

    /**
     * Besides testing, this closes the panel it finds: the template button is checked first, then
     * the corner button, and a selected one hides all three layouts and clears the selection
     * before true is returned.
     */
    protected boolean isFunctionDetailLayoutVisible() {
        boolean isVisible = false;

        View view = findViewById(R.id.templateButton);

        if (view != null && view.isSelected()) {
            setLayoutState(View.GONE, View.GONE, View.GONE);
            setSelectButton(false, false, false);
            isVisible = true;
        } else {
            view = findViewById(R.id.cornerButton);
            if (view != null && view.isSelected()) {
                setLayoutState(View.GONE, View.GONE, View.GONE);
                setSelectButton(false, false, false);
                isVisible = true;
            }
        }

        return isVisible;
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideDragView();
        PopMenu.dismissPopWindow();
    }



    /**
     * Floating views are re-added on every focus gain, and the selected one gets its control
     * buttons back against the current root layout.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            reAddFloatingView(getFloatingViewInfoList(), getFloatingViewRootLayout());
            if (mFirstTimeVisible) {
                mFirstTimeVisible = false;
            }

            FloatingView fv = getCurrentSelectedFloatingView(getFloatingViewInfoList());
            if (fv != null) {
                fv.addControlBtns(this, getFloatingViewRootLayout());
            }
        }
    }

    /**
     * Walks the list from the end so that remove(i) never shifts an entry not yet visited. An
     * entry is removed even when its view is no longer found, and any reflection views are removed
     * from the root and recycled along with it.
     */
    protected void removeFloatingViews() {
        int size = mFloatingViewInfoList.size();
        for (int i = size - 1; i >= 0; i--) {
            CollageFloatingViewInfo floatingViewInfo = mFloatingViewInfoList.get(i);
            FloatingView floatingView = (FloatingView) findViewById(floatingViewInfo.getId());
            if (floatingView != null) {

                // The view may already be detached, so it is removed only when the root still
                // holds it.
                if (getFloatingViewRootLayout().indexOfChild(floatingView) != -1) {
                    getFloatingViewRootLayout().removeView(floatingView);
                }
                // text floating views hold no bitmap to recycle
                if (floatingViewInfo.getId() != 256104) {
                    Utils.recycleBitmapFromImageView(floatingView.getImageView());

                }
            }
            mFloatingViewInfoList.remove(i);

            CollageFloatingViewInfo[] reflections = floatingViewInfo.getReflections();
            if (reflections != null) {
                for (CollageFloatingViewInfo reflection : reflections) {
                    floatingView = (FloatingView) findViewById(reflection.getId());
                    if (floatingView != null) {
                        getFloatingViewRootLayout().removeView(floatingView);
                        Utils.recycleBitmapFromImageView(floatingView.getImageView());
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSavingProgressDialog != null && mSavingProgressDialog.isShowing()) {
            mSavingProgressDialog.dismiss();
        }
        // The snapshot must come before clearData, which nulls the image views and paths that
        // saveImageViewsState reads.
        mImageViewsState = new Bundle();
        saveImageViewsState(mImageViewsState);

        clearData();
        FontAdapter.clear();
        mFontAdapter = null;

        mHandler = null;
        // Quitting stops the saving thread's looper; both references are dropped so nothing posts
        // to the dead thread.
        if (mSavingHandlerThread != null) {
            mSavingHandlerThread.quit();
            mSavingHandlerThread = null;
            mSavingHandlerThreadHandler = null;
        }

        // The palette bitmap is recycled only once; the isRecycled check and nulling guard against
        // a second call.
        if (mColorPaletteBmp != null && !mColorPaletteBmp.isRecycled()) {
            mColorPaletteBmp.recycle();
            mColorPaletteBmp = null;
        }

        if (colorPatetteBound != null) {
            colorPatetteBound = null;
        }

        TypefaceUtil.clear();

        System.gc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.asus_collage_menu, menu);
        // Under either GeoInfo condition the two share-style menu items are hidden; the menu is
        // shown either way.
        if (GeoInfo.isCNSku() || GeoInfo.isCTA()) {
            MenuItem tellFriendMenu = menu.findItem(R.id.menu_Tell_friend);
            tellFriendMenu.setVisible(false);
            MenuItem encouragerMenu = menu.findItem(R.id.menu_encourage_us);
            encouragerMenu.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful result for request 6 ends the screen before any other handling.
        if (requestCode == 6
                && resultCode == RESULT_OK) {
            finish();
        } else if (!checkImageViewsOK() && mHandler != null) {
            // image views are not ready yet: deliver the result again later
            Message msg = Message.obtain(mHandler, 2);
            msg.arg1 = requestCode;
            msg.arg2 = resultCode;
            msg.obj = data;
            mHandler.sendMessageDelayed(msg, 1);
        } else {

            super.onActivityResult(requestCode, resultCode, data);
            Uri uri = null;

            // Request 3 adds a sticker, 4 adds text, 5 edits text, 100 reloads from the picker and
            // 291 replaces the tapped photo; other codes are ignored.
            switch (requestCode) {
                case 3:
                    if (resultCode == RESULT_OK) {
                        requestAddSticker(data);
                    }
                    break;

                case 4:
                    if (resultCode == RESULT_OK) {
                        requestAddText(data);
                    }
                    break;

                case 5:
                    if (resultCode == RESULT_OK) {
                        requestEditText(data);
                    }
                    break;

                case 100:
                    if (resultCode == RESULT_OK) {

                        // An OK result without data changes nothing, while a cancelled pick leaves
                        // the screen.
                        if (data != null) {
                            String[] paths = data.getStringArrayExtra("FilePath");

                            if (mOriginalReturnIds != null) {
                                mOriginalReturnIds.clear();
                            } else {
                                // Sized to the returned paths, and the same list object is kept
                                // afterwards so later picks only clear and refill it.
                                mOriginalReturnIds = new ArrayList<String>(paths.length);
                            }
                            for (String path : paths) {
                                mOriginalReturnIds.add(path);
                            }

                            reLoad();
                        }
                    } else {

                        super.onBackPressed();
                    }
                    break;
                // The returned content URI is resolved to a file path, and that path replaces the
                // photo in the slot last tapped, mTapImageIndex.
                case 291:
                    if (resultCode == RESULT_OK) {
                        uri = data.getData();
                        String path = Utils
                                .getMediaItemPathFromProvider(this, uri.toString());
                        Log.d("AbstractCollageActivity", "data: " + Utils.toFileURI(this, Uri.parse(uri.toString())));
                        replacePhotoAndApplyFilter(mTapImageIndex, path);
                    } else {
                        Log.d("AbstractCollageActivity", "User cancel without finish");
                    }
                    break;


                default:

            }

        }
    }

    /**
     * Builds a sticker from the returned image path and selects it. An empty path or a path type
     * of 0 does nothing, and an IOException while building is only printed, so no view is added.
     */
    private void requestAddSticker(Intent data) {
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null && !bundle.isEmpty()) {
                String imagePath = bundle.getString("imagePath", "");
                int pathType = bundle.getInt("pathType");
                View view = null;
                // Types 1 and 2 each build a sticker of that type; any other non-zero type leaves
                // the view null.
                if (!imagePath.isEmpty() && pathType != 0) {
                    try {
                        switch (pathType) {
                            case 1:

                                view = newSticker(imagePath, 1);
                                break;
                            case 2:

                                view = newSticker(imagePath, 2);
                                break;

                            default:
                                view = null;
                        }
                        // A view already attached to the root is not added again, so a reused view
                        // is not attached twice.
                        if (getFloatingViewRootLayout().indexOfChild(view) == -1) {
                            getFloatingViewRootLayout().addView(view);
                        }
                        getFloatingViewUtils().setFloatingViewSelect(view.getId(), true);

                        FloatingView fv = (FloatingView) view;
                        // From API 21 the control buttons are placed after a delay; older versions
                        // place them at once.
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            delayUpdateControlBtns(fv);
                        } else {
                            updateControlBtns(fv);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds a text floating view from the "after" extra, attaches it if needed and selects it; an
     * empty string or missing extras do nothing.
     */
    private void requestAddText(Intent data) {
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null && !bundle.isEmpty()) {
                String textContent = bundle.getString("after", "");
                View view = null;
                if (!textContent.isEmpty()) {

                    view = newText(textContent);

                    if (getFloatingViewRootLayout()
                            .indexOfChild(view) == -1) {
                        getFloatingViewRootLayout().addView(view);
                    }
                    getFloatingViewUtils().setFloatingViewSelect(view.getId(), true);

                    FloatingView fv = (FloatingView) view;

                    // Unlike stickers, text always uses the delayed control-button update whatever
                    // the API level.
                    delayUpdateControlBtns(fv);

                }
            }
        }
    }
}
