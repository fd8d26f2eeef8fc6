/*
 * Provides the shared base for collage editing screens. It holds the template, image and floating
 * text sticker state that subclasses fill in, along with listeners that restyle the selected text
 * sticker or switch background tabs. The text listeners find the selected sticker by scanning
 * mFloatingViewInfoList and resolving each entry's id with findViewById. They then change that
 * view and write its state back with FloatingViewUtils.saveTextInfo. Color and font changes are
 * also copied onto the reflection views listed in the sticker's info entry. Messages posted to
 * MyHandler reach this activity through the MessageHandler interface, and the handler does not
 * keep the activity reachable.
 */
package com.teltario.collage;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltario.collage.GoogleAnalytics.AsusTracker;
import com.teltario.collage.floatingview.BackgroundAdapter;
import com.teltario.collage.floatingview.ColorAdapter;
import com.teltario.collage.floatingview.FloatingColorTemplatesContainerLayout;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.floatingview.FontAdapter;
import com.teltario.collage.floatingview.HorizontalTextView;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.DragView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.MessageHandler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The listeners below are instance fields created with each activity, so they capture this
 * activity and reach its views and lists directly.
 */
public abstract class AbstractCollageActivity extends FragmentActivity implements View.OnClickListener,
        TemplatesContainerLayout.OnClickTemplateListener, MessageHandler, FloatingViewBuilder  {
    /**
     * Forwards messages to a weakly referenced {@link MessageHandler}.
     */
    public static final class MyHandler extends Handler {
        /**
         * Because the target is held weakly, a message still queued after the target is gone does
         * not keep it reachable. Delivering that message then does nothing.
         */
        private final WeakReference<MessageHandler> mMessageHandler;

        public MyHandler(final MessageHandler messageHandler) {
            mMessageHandler = new WeakReference<MessageHandler>(messageHandler);
        }

        @Override
        public void handleMessage(final Message msg) {
            // get() returns null once the referent has been collected, and the message is dropped
            // in that case.
            final MessageHandler messageHandler = mMessageHandler.get();
            if (messageHandler != null) {
                messageHandler.handleMessage(msg);
            }
        }
    }

    public ActionBar mActionBar;
    public Menu mMenu;

    /**
     * These are intent extra keys. TEMPLATE_INDEX_KEY below holds the same string as
     * INTENT_TEMPLATE_INDEX, so both constants read and write one extra.
     */
    public static final String INTENT_TEMPLATE_INDEX = "INTENT_TEMPLATE_INDEX";
    public static final String INTENT_REEDIT = "REEDIT";
    public static final String INTENT_RELOAD = "RELOAD";
    public static final String INTENT_GALLERY = "CollageStringPathArray";
    protected static final int MAX_FACES = 10;

    /**
     * Static, so one value is shared by every instance of every subclass.
     */
    protected static DisplayMetrics sDisplayMetrics;
    private static final boolean DEBUG = false;
    private static final String TAG = "AbstractCollageActivity";

    /**
     * SHARE_PREF names the preferences file, and the SHARE_PREF_KEY_ constants name entries inside
     * it.
     */
    public static final String SHARE_PREF = "SHARE_PREF";
    public static final String SHARE_PREF_KEY_SAVE_COUNT = "SAVE_COUNT";
    public static final String SHARE_PREF_KEY_STYLE = "STYLE";
    public static final String SHARE_PREF_KEY_TEMPLATE_INDEX = "TEMPLATE_INDEX";
    public static final String SHARE_PREF_KEY_TEMPLATE_IMAGE_COUNT = "MaxLimit";
    public static final String SHARE_PREF_KEY_PREFER_PICTURE_RESOLUTION =
            "PREFER_PICTURE_RESOLUTION";
    /**
     * The two style values are distinct ints, 0 and 1, so a stored style can be compared against
     * either.
     */
    public static final int SHARE_PREF_STYLE_GRID = 0;
    public static final int SHARE_PREF_STYLE_MAGAZINE = 1;

    /**
     * These are values for Message.what. They are distinct so a handleMessage implementation can
     * switch on them.
     */
    public static final int MSG_WHAT_GC = 1;
    public static final int MSG_WHAT_ONACTIVITYRESULT = 2;
    public static final int MSG_WHAT_TOAST_SAVING_COMPLETE = 3;
    public static final int MSG_WHAT_TOAST_SAVING_FAIL = 4;

    /**
     * This is a relative directory name. SAVE_PATH below is the absolute form under the public
     * pictures directory, resolved once when the class is initialized.
     */
    protected static String SAVE_DIR_NAME = Environment.DIRECTORY_PICTURES + "/PhotoCollage";

    protected static File SAVE_PATH = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES).getPath() + "/PhotoCollage");

    // Intent attribute
    public static final String RETURNID_KEY = "returnid";
    public static final String ORIGINALRETURNID_KEY = "originalreturnid";
    public static final String TAPIMAGEINDEX_KEY = "tapimageindex";
    public static final String TEMPLATE_VISIBLE_KEY = "template_visible";

    /**
     * The picker request code is 100, which stays apart from the 2 to 6 range used by the other
     * request codes.
     */
    public static final int REQUEST_PHOTO_PICKER = 100;

    public static final int REQUEST_REPLACE_PHOTO = 2;
    public static final int REQUEST_ADD_STICKER = 3;
    public static final int REQUEST_ADD_TEXT = 4;
    public static final int REQUEST_EDIT_TEXT = 5;
    public static final int REQUEST_SHARE_PAGE = 6;

    public static final String TEMPLATE_INDEX_KEY = "INTENT_TEMPLATE_INDEX";
    public static final String CURRENT_TEMPLATEID_KEY = "template_id";
    public static final String CATEGORY_COUNT = "category_count";

    protected int  actionBarHeight;

    protected MyHandler mHandler;

    private Handler mSavingHandlerThreadHandler;
    protected ProgressDialog mProgressDialog;
    private ProgressDialog mSavingProgressDialog;

    protected TemplatesContainerLayout mTemplatesContainerLayout;
    protected View mTemplateLayout;

    /**
     * Saved instance state.
     */
    protected Bundle mSavedInstanceState;
    protected Bundle mImageViewsState;

    protected DragView dragview;

    protected int mTapImageIndex;
    protected int mTotalTemplateCount;

    /**
     * Stays null until a subclass creates the image views for the current template.
     */
    protected CollageImageView[] mImageViews = null;

    private FloatingViewUtils mFloatingViewUtils = null;
    /**
     * Each entry's getId() is the view id of a FloatingView found with findViewById. The position
     * of an entry in this list is the index passed to FloatingViewUtils.saveTextInfo.
     */
    private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList =
            new ArrayList<CollageFloatingViewInfo>();

    private String mRatioType = "collage_1_1";

    public LinearLayout mTextLayout;
    /**
     * Starts at 1. The text style listener sets it to 3, 5 or 4 when it opens the text color,
     * shadow or text background panel. The same numbers are passed to
     * getTextStyleTemplatesContainerLayout.
     */
    protected int mCurrentPagerState = 1;
    protected int mTouchMode = 0;

    protected String[] mReturnIds = null;
    protected int[] mWidthList = null;
    protected int[] mHeightList = null;

    protected int mViewPagerVisibility;
    protected boolean isSaved = false;
    protected boolean mIsReEditing = false;

    protected boolean mFirstTimeVisible = true;
    protected ArrayList<String> mOriginalReturnIds;
    private boolean mFromGallery = false;
    protected int mTextVisibility = View.GONE;

    private int mOldSmallestScreenWidthDp;
    private int mOldOrientation;

    private int mCurrentSelectIndex = 0;
    private ArrayList<String> tagList;

    private FrameLayout mImageBackgroundLayout;
    protected LinearLayout mBackgroundShadowLayout;
    protected ImageView mChooseIcon;

    //Text sticker.
    protected FrameLayout color_chooser_container;
    public LinearLayout mTextFunctionMenuLayout;
    protected HorizontalScrollView mHorizontalScrollView;
    protected ImageView mColorPalette;

    public RelativeLayout mFunctionDetailLayout;
    public LinearLayout mFunctionMenuLayout;

    // Consumes every touch event
    public View.OnTouchListener controlListener = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true reports each event as consumed, so a view given this listener never
            // runs its own touch handling.
            return true;
        }
    };

    //The gridview of color, font, and background.
    protected GridView list_color,list_font,list_background;
    /**
     * These are ten drawable ids. The index into this array, not the number in each resource name,
     * selects a pattern.
     */
    protected int[] mPatternArray = {R.drawable.asus_collage_pattern_006,
            R.drawable.asus_collage_pattern_007, R.drawable.asus_collage_pattern_008,
            R.drawable.asus_collage_pattern_004, R.drawable.asus_collage_pattern_005,
            R.drawable.asus_collage_pattern_002,R.drawable.asus_collage_pattern_001,
            R.drawable.asus_collage_pattern_010,R.drawable.asus_collage_pattern_003,
            R.drawable.asus_collage_pattern_009};

    /**
     * Colors stored as packed int values, the form setTextColor and setBackgroundColor take.
     */
    public int[] mColorArray = {-1, -16777216, -7829368, -9615854,
            -6651541, -1626556, -36352, -16736731, -15953771,
            -14786336, -8251184, -4632962, -301677, -4352,
            -9513122, -12982332, -16405033, -4765771, -2058298, -141608,
            -131680, -3868072, -5113135, -9963020, -1716737,
            -3829582, -593190 };

    // Share Preference Keys
    private static final String SHAR_CTA = "CTA-shareprefs";
    /**
     * These keys belong to a preferences file separate from SHARE_PREF.
     */
    private static final String SHAR_CTA_CHECKBOX = "CTA-CheckBox";
    private static final String SHAR_CTA_PERMISSION = "CTA-Permission";

    private AlertDialog mCTADialog;

    private HandlerThread mSavingHandlerThread;
    private Bitmap mColorPaletteBmp;

    protected HorizontalScrollView mTextColorHorizontalScrollView;
    protected FloatingColorTemplatesContainerLayout mTextColorsContainerLayout;
    protected ColorAdapter mColorAdapter;
    /**
     * Loaded lazily on the first color click. It is indexed by the same position as mColorAdapter,
     * so each color position needs a matching entry here.
     */
    int[] strokeColorId;
    private AdapterView.OnItemClickListener color_OICL = new AdapterView.OnItemClickListener(){
        // Applies a stroke of width 4 in the color at this position, then recurses into each
        // reflection's own reflections, so chained reflections are all updated.
        private void setStrokeColor(HorizontalTextView textView, int position,
                CollageFloatingViewInfo textInfo) {
            if (textView == null || textInfo == null)
                return;
            // A stroke width of -1 skips the stroke for this view, although its reflections are
            // still visited.
            if (textView.getStrokeWidth() != -1) {
                textView.setStroke(4f,
                        strokeColorId[position]);
            }
            CollageFloatingViewInfo[] reflections = textInfo.getReflections();
            if (reflections != null) {
                for (CollageFloatingViewInfo refInfo : reflections) {
                    FloatingView refFloatingView =
                            (FloatingView) findViewById(refInfo.getId());
                    // Reflections whose view cannot be found in the current hierarchy are skipped
                    // rather than ending the loop.
                    if (refFloatingView == null) {
                        continue;
                    }
                    final HorizontalTextView refTextView =
                            refFloatingView.getTextView();
                    if (refTextView == null) {
                        continue;
                    }
                    setStrokeColor(refTextView, position, refInfo);
                }
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The analytics event is sent before any checks, so a click is counted even when no
            // sticker is selected.
            AsusTracker.sendEvents(getApplicationContext(),
                    "Function Select", "Action Select", "Text Color", null);
            if (strokeColorId == null) {
                strokeColorId =
                        getResources().getIntArray(R.array.text_stroke_color_list);
            }
            FloatingView floatingView = null;
            CollageFloatingViewInfo textInfo = null;
            if (mFloatingViewInfoList != null
                    && !mFloatingViewInfoList.isEmpty()) {
                // The scan stops at the first selected view in list order. If several views are
                // selected, only the first one is restyled.
                for (int i = 0; i < mFloatingViewInfoList.size(); i++) {
                    CollageFloatingViewInfo collageFloatingViewInfo =
                            mFloatingViewInfoList.get(i);
                    int viewId = collageFloatingViewInfo.getId();
                    FloatingView fv = (FloatingView) findViewById(viewId);
                    if (fv != null && fv.isSelected()) {
                        floatingView = fv;
                        textInfo = mFloatingViewInfoList.get(i);
                        break;
                    }
                }
            }

            // With no selected sticker, the adapter selection and the color button stay unchanged.
            if (floatingView != null) {
                final HorizontalTextView textView = floatingView.getTextView();
                // getItem returns the boxed color for this position, which is unboxed for
                // setTextColor.
                textView.setTextColor((Integer) mColorAdapter.getItem(position));
                setStrokeColor(textView, position, textInfo);
                getColorBtn().setBackgroundColor((Integer) mColorAdapter.getItem(position));
                mColorAdapter.setCurrentSelect(position);
                // Invalidating the data makes the grid rebuild its items, so the selection
                // highlight moves to the new position.
                mColorAdapter.notifyDataSetInvalidated();
                // Saving happens after the color and stroke are applied, so the stored info holds
                // the new style. The index is looked up from the view id.
                FloatingViewUtils.saveTextInfo(floatingView,
                        getFloatingViewInfoList(),
                        getFloatingViewInfoListIndexById(floatingView.getId()));
            }
        }
    };

    protected HorizontalScrollView mTextBackgroundColorHorizontalScrollView;
    protected FloatingColorTemplatesContainerLayout mTextBackgroundColorsContainerLayout;
    protected HorizontalScrollView mTextShadowColorHorizontalScrollView;
    protected FloatingColorTemplatesContainerLayout mTextShadowColorsContainerLayout;

    protected LinearLayout text_font_layout;
    protected LinearLayout text_textcolor_layout;
    protected LinearLayout text_textbackground_layout;
    protected LinearLayout text_shadow_layout;
    protected LinearLayout text_align_layout;

    protected FontAdapter mFontAdapter;
    protected BackgroundAdapter mBackgroundAdapter;
    private AdapterView.OnItemClickListener font_OICL = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            AsusTracker.sendEvents(getApplicationContext(),
                    "Function Select", "Action Select", "Text Font", null);
            // A negative index means no sticker is selected, and the click does nothing after
            // tracking.
            int index = getCurrentSelectedFloatingViewIndex(mFloatingViewInfoList);
            if (index < 0)
                return;

            final CollageFloatingViewInfo collageFloatingViewInfo =
                    mFloatingViewInfoList.get(index);
            int viewId = collageFloatingViewInfo.getId();
            final FloatingView fv = (FloatingView) findViewById(viewId);
            if (fv != null) {
                if (mFontAdapter != null) {
                    HorizontalTextView mtv = fv.getTextView();
                    String typefaceName = mFontAdapter.getTypefaceName(position);
                    Typeface typeface = mFontAdapter.getTypeface(position);
                    fv.setTypefaceName(typefaceName);
                    mtv.setTypeface(typeface);

                    // The available size is the background layout minus the outside padding on
                    // both sides and one control button. For example, a width of 1080 with a
                    // padding of 24 and a button width of 48 gives 1080 - 48 - 48 = 984.
                    final int outsidePadding = getResources().getDimensionPixelSize(
                            R.dimen.collage_padding_outside_size);
                    final int btnsize = getResources().getDimensionPixelSize(
                            R.dimen.floating_btn_width);
                    setCorrectViewSize(fv,
                            mImageBackgroundLayout.getWidth() - outsidePadding * 2 - btnsize,
                            mImageBackgroundLayout.getHeight() - outsidePadding * 2 - btnsize);
                    /**
                     * Font has changed, initial the control button position so
                     * as to fit the new size.
                     */
                    mFontAdapter.setCurrentSelect(position);
                    mFontAdapter.notifyDataSetInvalidated();

                    // The new typeface changes the text's measured size, and the control button
                    // can only be placed after layout. This listener runs once at the next global
                    // layout and then removes itself.
                    ViewTreeObserver vto = fv.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            FloatingView currentSelectedFloatingView = fv;
                            currentSelectedFloatingView.
                                    updateControlBtnPosition(AbstractCollageActivity.this,
                                            getFloatingViewRootLayout());
                            // API 16 renamed the removal method. Older versions need the
                            // deprecated name, and both remove the same listener.
                            if (Build.VERSION.SDK_INT >= 16) {
                                currentSelectedFloatingView.getViewTreeObserver().
                                        removeOnGlobalLayoutListener(this);
                            } else {
                                currentSelectedFloatingView.getViewTreeObserver().
                                        removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
                    // The info is saved right away, before the layout pass that moves the control
                    // button.
                    FloatingViewUtils.saveTextInfo(fv,
                            mFloatingViewInfoList, index);

                    // Only the direct reflections of this sticker get the new typeface. They are
                    // not resized, and their info is not saved here.
                    CollageFloatingViewInfo[] reflections =
                            collageFloatingViewInfo.getReflections();
                    if (reflections != null) {
                        for (CollageFloatingViewInfo refInfo : reflections) {
                            FloatingView refFloatingView =
                                    (FloatingView) findViewById(refInfo.getId());
                            if (refFloatingView == null) {
                                continue;
                            }
                            HorizontalTextView reftv = refFloatingView.getTextView();
                            refFloatingView.setTypefaceName(typefaceName);
                            reftv.setTypeface(typeface);
                        }
                    }
                }
            }
        }
    };

    private View.OnClickListener text_style_OCL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping no-background clears the background through setTextBackgroundColor, marks
            // the no-background button, and refreshes the background color strip so its highlight
            // matches.
            if (v.getId() == R.id.nobackgroundButton) {
                setTextBackgroundColor(getCurrentSelectedFloatingView(), -1, 1f);
                setNobackgroundButtonState(true);
                mTextBackgroundColorsContainerLayout.updateImages();
            } else if (v.getId() == R.id.closeShadowButton) {
                closeTextShadow();
                findViewById(R.id.closeShadowButton).setSelected(true);
                updateCloseShdowButtonState();
            } else if (v.getId() == R.id.align_lft) {
                // The three align buttons pass 1, 2 and 3 for left, middle and right.
                setTextAlign(1);
            } else if (v.getId() == R.id.align_mid) {
                setTextAlign(2);
            } else if (v.getId() == R.id.align_rit) {
                setTextAlign(3);
            } else if (v.getId() != R.id.vertical_style) {
                // Every other id except vertical_style acts as a panel toggle. Tapping the tab
                // that is already selected closes all five panels, and tapping any other tab opens
                // only its own panel.
                if (v.isSelected()) {
                    setTextFunctionMenuSelectState(false, false, false, false, false);
                    setTextStyleLayoutVisibility(View.GONE, View.GONE, View.GONE,
                            View.GONE, View.GONE);
                } else {
                    // The five booleans and the five visibilities follow one order: font, text
                    // color, shadow, align and text background.
                    switch (v.getId()) {
                    case R.id.fontButton:
                        setTextFunctionMenuSelectState(true, false, false, false, false);
                        setTextStyleLayoutVisibility(View.VISIBLE, View.GONE, View.GONE,
                                View.GONE, View.GONE);
                        break;
                    case R.id.textcolorButton:
                        setTextFunctionMenuSelectState(false, true, false, false, false);
                        setTextStyleLayoutVisibility(View.GONE, View.VISIBLE, View.GONE,
                                View.GONE, View.GONE);
                        mCurrentPagerState = 3;
                        // The color strip is built the first time this panel opens. A child count
                        // of 0 means it is not built yet, and later opens reuse it, so the scroll
                        // position is set only on creation.
                        if (mTextColorHorizontalScrollView != null &&
                                mTextColorHorizontalScrollView.getChildCount() == 0) {
                            mTextColorsContainerLayout = getTextStyleTemplatesContainerLayout(3);
                            mTextColorHorizontalScrollView.addView(mTextColorsContainerLayout);
                            setCurrentScrollPosition(mTextColorsContainerLayout);
                        }
                        // Each time the panel opens, the strip highlights the current text color
                        // of the selected sticker.
                        getFloatingViewUtils().setCurrentTextColor(getFloatingViewRootLayout(),
                                getCurrentSelectedFloatingView().getId());
                        break;
                    case R.id.shadowButton:
                        setTextFunctionMenuSelectState(false, false, true, false, false);
                        setTextStyleLayoutVisibility(View.GONE, View.GONE, View.VISIBLE,
                                View.GONE, View.GONE);
                        mCurrentPagerState = 5;
                        // This uses the same lazy build as the text color strip, with template
                        // type 5 for shadow colors.
                        if (mTextShadowColorHorizontalScrollView != null &&
                                mTextShadowColorHorizontalScrollView.getChildCount() == 0) {
                            mTextShadowColorsContainerLayout = getTextStyleTemplatesContainerLayout(5);
                            mTextShadowColorHorizontalScrollView.addView(
                                    mTextShadowColorsContainerLayout);
                            setCurrentScrollPosition(mTextShadowColorsContainerLayout);
                        }
                        // Marks the selected sticker's current shadow in the strip each time the
                        // panel opens.
                        getFloatingViewUtils().setCurrentShadow(getFloatingViewRootLayout(),
                                getCurrentSelectedFloatingView().getId());
                        break;
                    case R.id.alignButton:
                        setTextFunctionMenuSelectState(false, false, false, true, false);
                        setTextStyleLayoutVisibility(View.GONE, View.GONE, View.GONE,
                                View.VISIBLE, View.GONE);
                        break;
                    case R.id.textbackgroundButton:
                        setTextFunctionMenuSelectState(false, false, false, false, true);
                        setTextStyleLayoutVisibility(View.GONE, View.GONE, View.GONE,
                                View.GONE, View.VISIBLE);
                        mCurrentPagerState = 4;
                        if (mTextBackgroundColorHorizontalScrollView != null &&
                                mTextBackgroundColorHorizontalScrollView.getChildCount() == 0) {
                            // Type 4 builds the background color strip, matching the
                            // mCurrentPagerState value set just above.
                            mTextBackgroundColorsContainerLayout =
                                    getTextStyleTemplatesContainerLayout(4);
                            mTextBackgroundColorHorizontalScrollView.addView(
                                    mTextBackgroundColorsContainerLayout);
                            setCurrentScrollPosition(mTextBackgroundColorsContainerLayout);
                        }
                        // Highlights the selected sticker's current background color whenever this
                        // panel opens.
                        getFloatingViewUtils().setCurrentTextBackgroundColor(
                                getFloatingViewRootLayout(),
                                getCurrentSelectedFloatingView().getId());
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    };

    private View.OnClickListener background_tab_OCL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picture tab passes 2 and the color tab passes 1 to initBackgroundList. Any other
            // view id is ignored.
            switch (v.getId()) {
            case R.id.background_tab_pic:
                initBackgroundList(2);
                break;
            case R.id.background_tab_color:
                initBackgroundList(1);
                break;
            default:
                break;
            }
        }
    };
}
