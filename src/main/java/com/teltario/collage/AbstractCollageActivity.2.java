/*
 * Serves as the shared base for collage editing screens. onCreate takes image paths either from a
 * fresh path list or from a re-edit intent, applies any saved instance state, and fills a
 * horizontal strip with template thumbnails, backing out when no paths remain. Each floating view
 * on the collage is described by an entry in mFloatingViewInfoList. The background, alpha, shadow
 * and colour palette listeners use that list to find the selected view, apply the change, and
 * write it back through FloatingViewUtils. Messages posted to MyHandler come back through
 * handleMessage on the thread that created the handler in onCreate.
 */
package com.teltario.collage;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import com.teltario.collage.arcsoft.ArcSoftFace;
import com.teltario.collage.floatingview.BackgroundAdapter;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.MessageHandler;
import com.uservoice.uservoicesdk.ConfigInterface;
import com.uservoice.uservoicesdk.UserVoice;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the click, template-click, message and floating-view-builder interfaces so that child
 * views and MyHandler can call straight back into the activity.
 */
public abstract class AbstractCollageActivity extends FragmentActivity
                                            implements View.OnClickListener,
                                                        TemplatesContainerLayout.OnClickTemplateListener,
                                                        MessageHandler,
                                                        FloatingViewBuilder {

    /**
     * Static, so it is shared by every instance; each onCreate overwrites it with the real size of
     * the default display.
     */
    protected static DisplayMetrics sDisplayMetrics;

    protected ImageView mColorPalette;

    protected HorizontalScrollView mHorizontalScrollView;
    protected BackgroundAdapter mBackgroundAdapter;

    public ActionBar mActionBar;

    /**
     * Environment.DIRECTORY_PICTURES is "Pictures", so this reads "Pictures/PhotoCollage". It is
     * the folder named in the save toast in handleMessage.
     */
    protected static String SAVE_DIR_NAME = Environment.DIRECTORY_PICTURES + "/PhotoCollage";

    protected TemplatesContainerLayout mTemplatesContainerLayout;

    /**
     * Index of the highlighted template. It is reset from the "INTENT_TEMPLATE_INDEX" key when
     * saved state is restored.
     */
    private int mCurrentSelectIndex = 0;

    /**
     * Pager state 1 is the one onCreate and restoreSavedInstanceState use for the template layout.
     */
    protected int mCurrentPagerState = 1;

    protected int mTotalTemplateCount;

    protected int mTapImageIndex;

    protected String[] mReturnIds = null;

    protected boolean mIsReEditing = false;

    private boolean mFromGallery = false;
    protected Bundle mSavedInstanceState;

    /**
     * Holds the MessageHandler only weakly, so a pending message does not keep a finished activity
     * from being collected.
     */
    public static final class MyHandler extends Handler {

        private final WeakReference<MessageHandler> mMessageHandler;

        public MyHandler(MessageHandler msgHandler) {
            mMessageHandler = new WeakReference<MessageHandler>(msgHandler);
        }

        /**
         * Once the target has been collected, get() returns null and the message is dropped.
         */
        public void handleMessage(Message msg) {
            MessageHandler handler = mMessageHandler.get();
            if (handler != null) {
                handler.handleMessage(msg);
            }
        }
    }

    /**
     * Applies the tapped background-strip item to the first selected floating view, then records
     * the choice in both the adapter and the info list.
     */
    private AdapterView.OnItemClickListener background_OICL = new AdapterView.OnItemClickListener() {

        // Recursive. It paints this view, then repeats the same position on every linked view
        // listed in info.getReflections() that can still be found by id.
        private void setBackground(CollageFloatingViewInfo info, FloatingView fv, int position) {
            if (fv == null || info == null) {
                return;
            }
            RelativeLayout backgroundView = fv.getBackgroundView();
            int w = backgroundView.getWidth();
            int h = backgroundView.getHeight();

            if (backgroundView != null) {

                // The adapter type decides how an item is read. Any type other than 1 or 2 leaves
                // the background unchanged.
                switch (mBackgroundAdapter.getType()) {
                case 1: // plain colours
                    backgroundView.setBackgroundColor((int) mBackgroundAdapter.getItem(position));
                    break;
                case 2: // tiled images, the first item is a colour
                    // In the tiled set, position 0 holds a colour int and every later position
                    // holds a drawable resource id. For example, position 3 decodes resource item
                    // 3 and tiles it.
                    if (position == 0) {
                        backgroundView.setBackgroundColor((int) mBackgroundAdapter.getItem(position));
                    } else {
                        Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(),
                                (int) mBackgroundAdapter.getItem(position));

                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),
                                backgroundImage);
                        // REPEAT on both axes fills the view with copies of the bitmap instead of
                        // stretching one copy.
                        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT,
                                Shader.TileMode.REPEAT);
                        backgroundView.setBackground(bitmapDrawable);
                    }
                    break;
                }
            }

            // Writes the width and height read before the change back into the layout params. This
            // pins the view to its earlier size whatever the new background is.
            backgroundView.getLayoutParams().width = w;
            backgroundView.getLayoutParams().height = h;

            // set link view
            CollageFloatingViewInfo[] reflections = info.getReflections();

            if (reflections == null) {
                return;
            }

            for (CollageFloatingViewInfo reflection : reflections) {
                FloatingView fv2 = (FloatingView) findViewById(reflection.getId());
                if (fv2 != null) {
                    setBackground(reflection, fv2, position);
                }
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {

            // With no floating views there is nothing to select, so the tap is ignored.
            if (mFloatingViewInfoList == null || mFloatingViewInfoList.isEmpty()) {
                return;
            }

            FloatingView fv;
            CollageFloatingViewInfo info;
            for (int i = 0; i < mFloatingViewInfoList.size(); i++) {
                FloatingView tempfv = (FloatingView) findViewById(
                        mFloatingViewInfoList.get(i).getId());

                if (tempfv != null) {
                    // Only the first selected view found in list order is changed; the break stops
                    // the search there.
                    if (tempfv.isSelected()) {
                        fv = tempfv;
                        info = mFloatingViewInfoList.get(i);
                        setBackground(info, fv, position);
                        mBackgroundAdapter.setCurrentSelect(position);
                        // Invalidating the adapter redraws the strip so that the new current
                        // selection is shown.
                        mBackgroundAdapter.notifyDataSetInvalidated();
                        // Persists the view's new state into its own entry in the info list, found
                        // by view id.
                        FloatingViewUtils.saveTextInfo(fv, getFloatingViewInfoList(), getFloatingViewInfoListIndexById(fv.getId()));
                        break;
                    }
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener alpha_OSBCL = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {

            // Only user drags are applied; setProgress calls made from code do not feed back into
            // the view.
            if (fromUser) {
                FloatingView fv = getCurrentSelectedFloatingView();

                // 55: text view
                if (fv != null && fv.getType() == 55) {
                    float alphas[] = fv.getAlphas();
                    if (seekBar.equals(findViewById(R.id.seekbar_text_alpha))) {
                        // Text alpha is stored as a fraction, so progress 40 becomes 0.4f.
                        alphas[0] = progress / 100f;
                    } else if (seekBar.equals(findViewById(R.id.seekbar_textbackground_alpha))) {
                        alphas[1] = progress;
                    } else if (seekBar.equals(findViewById(R.id.alpha_seekbar_view))) {
                        alphas[2] = progress / 100f;
                    }
                    // The whole alphas array is passed back after one slot has changed.
                    setFloatingViewAlpha(fv, alphas);
                }
            }
        }
    };

    private View.OnTouchListener alpha_OTL = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_UP) {
                // Saving waits until the finger lifts, so a drag writes the info list once instead
                // of on every progress step.
                FloatingView fv = (FloatingView) findViewById(getCurrentSelectedFloatingViewId(mFloatingViewInfoList));
                if (fv != null) {
                    switch (fv.getType()) {
                        case 55: // text
                            FloatingViewUtils.saveTextInfo(fv, getFloatingViewInfoList(), getFloatingViewInfoListIndexById(fv.getId()));
                            break;
                        case 66: // sticker
                            FloatingViewUtils.saveStickerInfo(fv, getFloatingViewInfoList(), getFloatingViewInfoListIndexById(fv.getId()));
                            break;
                    }
                }
            }

            // Returning false leaves the event to the SeekBar, so dragging still works.
            return false;
        }
    };

    /** control of text shadow bar */
    private SeekBar.OnSeekBarChangeListener shadow_OSBCL = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {

            // Same lookup as the background listener: the first selected floating view gets the
            // new shadow value.
            if (fromUser) {
                if (mFloatingViewInfoList == null || mFloatingViewInfoList.isEmpty()) {
                    return;
                }

                FloatingView fv;
                CollageFloatingViewInfo info;
                for (int i = 0; i < mFloatingViewInfoList.size(); i++) {
                    FloatingView tempfv = (FloatingView) findViewById(
                            mFloatingViewInfoList.get(i).getId());
                    if (tempfv != null) {
                        if (tempfv.isSelected()) {
                            fv = tempfv;
                            info = mFloatingViewInfoList.get(i);
                            setTextShadow(info, fv, progress);
                            break;
                        }
                    }
                }
            }
        }
    };

    private View.OnTouchListener shadow_OTL = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();

            // Touching the shadow bar clears the close-shadow button's selected flag and refreshes
            // that button.
            if (action == MotionEvent.ACTION_DOWN) {
                findViewById(R.id.closeShadowButton).setSelected(false);
                updateCloseShdowButtonState();
            }

            if (action == MotionEvent.ACTION_UP) {
                FloatingView fv = (FloatingView) findViewById(getCurrentSelectedFloatingViewId(mFloatingViewInfoList));
                if (fv != null) {
                    int type = fv.getType();
                    // Only text views (type 55) carry shadow info, so only they are saved here.
                    if (type == 55) {

                        FloatingViewUtils.saveTextInfo(fv, getFloatingViewInfoList(), getFloatingViewInfoListIndexById(fv.getId()));
                    }
                }
            }
            // Returns false so the SeekBar still receives the touch.
            return false;
        }
    };

    Rect colorPatetteBound = null;
    /**
     * Turns touches on the palette image into a picked colour, which is applied to the selected
     * text and the colour button while a marker follows the finger.
     */
    private View.OnTouchListener colorpalette_OTL = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The palette bitmap and bounds are set up on the first touch, not when the activity
            // starts.
            if(mColorPaletteBmp == null)
            {
                initImagePosition();
                measureImageSize();
            }

            // Bottom padding is used as the inset on both axes.
            int padding_X = mColorPalette.getPaddingBottom();
            int padding_Y = padding_X;

            float x = event.getX();
            float y = event.getY();

            // keep the picked point a few pixels inside the palette
            int correct = Math.round((float) 0.5 * 10);
            if (event.getX() <= padding_X)
            {
                x = padding_X + correct;
            }
            if (event.getX() >= colorPatetteBound.width() + padding_X)
            {
                x = colorPatetteBound.width() + padding_X - correct;
            }
            if (event.getY() <= padding_Y)
            {
                y = padding_Y + correct;
            }
            if (event.getY() >= colorPatetteBound.height() + padding_Y)
            {
                y = colorPatetteBound.height() + padding_Y - correct;
            }

            // Down, move and up all do the same work, so the colour updates live while dragging
            // and the lift sets the final value.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    updateTextColor(getPixelColor(x, y));
                    updateButtonColor(getPixelColor(x, y));
                    updateChooseIconPosition(x - padding_X, y - padding_Y);
                    break;
                case MotionEvent.ACTION_UP:
                    updateTextColor(getPixelColor(x, y));
                    updateButtonColor(getPixelColor(x, y));
                    updateChooseIconPosition(x - padding_X, y - padding_Y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    updateTextColor(getPixelColor(x, y));
                    updateButtonColor(getPixelColor(x, y));
                    updateChooseIconPosition(x - padding_X, y - padding_Y);
                    break;
            }
            // Consumes every event; without this the view would not receive the MOVE and UP events
            // of the gesture.
            return true;
        }
    };

    private Bitmap mColorPaletteBmp;
    private int mOldOrientation;
    private int mOldSmallestScreenWidthDp;

    protected AtomicInteger floatingViewIdStart = new AtomicInteger(256105);

    protected AtomicInteger floatingTextCounter = new AtomicInteger(0);

    protected AtomicInteger floatingStickerCounter = new AtomicInteger(0);

    /**
     * One info entry per floating view. The listeners look up the live view with
     * findViewById(getId()).
     */
    private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList = new ArrayList<CollageFloatingViewInfo>();

    int preViewId = -1;
    int postViewId = -1;
    boolean isMove = false;
    boolean isScale = false;
    int[] dragImageCenterXY = new int[2];
    Rect thumbnailRect = null;
    Rect frameRect = null;

    private int mCurrentFloatingTextSelectColorIndex = 0;
    private int mCurrentFloatingTextBackgroundSelectColorIndex = 0;
    /**
     * The shadow colour index starts at 1, while the text and text-background indices start at 0.
     */
    private int mCurrentFloatingTextShadowSelectColorIndex = 1;

    protected int actionBarHeight;

    protected MyHandler mHandler;

    protected ArrayList<String> mOriginalReturnIds;

    protected void initActionBar() {
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mActionBar.setTitle("");
        actionBarHeight = 0;

        TypedValue tv = new TypedValue();
        // Resolves the theme's action bar size to pixels for the current display. If the theme
        // does not define it, actionBarHeight stays 0.
        if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, this.getResources().getDisplayMetrics());
        }
    }

    protected void setButtonsLayoutParams() {
        Button button = (Button) findViewById(R.id.templateButton);
        ViewGroup.LayoutParams params = button.getLayoutParams();
        // Each of the three buttons is set to half its dimension resource; a 96 px width becomes
        // 48 px.
        params.width = (int) (0.5 * getResources().getDimensionPixelSize(R.dimen.collage_icon_width));
        params.height = (int) (0.5 * getResources().getDimensionPixelSize(R.dimen.collage_icon_height));
        button.setLayoutParams(params);

        button = (Button) findViewById(R.id.textButton);
        params = button.getLayoutParams();
        params.width = (int) (0.5 * getResources().getDimensionPixelSize(R.dimen.collage_icon_width));
        params.height = (int) (0.5 * getResources().getDimensionPixelSize(R.dimen.collage_icon_height));
        button.setLayoutParams(params);

        button = (Button) findViewById(R.id.stickerButton);
        params = button.getLayoutParams();
        params.width = (int) (0.5 * getResources().getDimensionPixelSize(R.dimen.collage_icon_width));
        params.height = (int) (0.5 * getResources().getDimensionPixelSize(R.dimen.collage_icon_height));
        button.setLayoutParams(params);
    }

    protected void restoreSavedInstanceState(Bundle savedInstanceState) {

        // The floating view list is loaded first, then the paths, the tapped image index and the
        // template state are read from their bundle keys.
        loadFloatingViewInfoList(savedInstanceState);
        mReturnIds = savedInstanceState.getStringArray("returnid");
        mOriginalReturnIds = savedInstanceState.getStringArrayList("originalreturnid");
        mTapImageIndex = savedInstanceState.getInt("tapimageindex", 0);
        // When the template strip was visible, pager state and buttons are put back to template
        // mode.
        if (savedInstanceState.getBoolean("template_visible", false)) {
            mCurrentPagerState = 1;
            setSelectButton(true, false, false);
            setLayoutState(View.VISIBLE, View.GONE, View.GONE);
        }
        mCurrentSelectIndex = savedInstanceState.getInt("INTENT_TEMPLATE_INDEX", 0);
    }

    protected TemplatesContainerLayout getTemplatesContainerLayout() {
        return getTemplatesContainerLayout(mCurrentPagerState);
    }

    public int getCurrentSelectTemplateIndex() {
        return mCurrentSelectIndex;
    }

    public void setCurrentSelectTemplateIndex(int index) {
        mCurrentSelectIndex = index;
        // Refreshes the thumbnails so the new index is highlighted. The strip may not exist yet if
        // this runs before onCreate builds it.
        if (mTemplatesContainerLayout != null) {
            mTemplatesContainerLayout.updateImages();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity is recreated when the new orientation or smallestScreenWidthDp differs from
        // the values recorded in onCreate.
        if (mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp
                || mOldOrientation != newConfig.orientation) {
            // recreate() runs onCreate again, which records the new orientation and width. Any
            // other configuration change is absorbed without a rebuild.
            recreate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration configuration = getResources().getConfiguration();
        mOldOrientation = configuration.orientation;
        mOldSmallestScreenWidthDp = configuration.smallestScreenWidthDp;
        // getRealMetrics reports the full display size, including areas used by system
        // decorations.
        sDisplayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getRealMetrics(sDisplayMetrics);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // ADJUST_NOTHING keeps the soft keyboard from resizing or panning the collage layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // The content view must be set before initActionBar, setButtonsLayoutParams and init,
        // because they look up views by id.
        setContentView(getContentViewId());

        initActionBar();
        // Buttons are only halved when the activity runs on a display other than the default one.
        if (getWindowManager().getDefaultDisplay().getDisplayId() != Display.DEFAULT_DISPLAY) {
            setButtonsLayoutParams();
        }
        init();

        mHandler = new MyHandler(this);

        ArcSoftFace.ArcSoftInit();

        Intent intent = getIntent();
        // A fresh path list takes priority. With 10 paths, only indices 0 to 6 are kept, and a
        // null extra becomes an empty list.
        if (intent.hasExtra("CollageStringPathArray")) {
            mFromGallery = getIntent().getBooleanExtra("AsusGallery", false);
            ArrayList<String> TempOrIds = getIntent()
                    .getStringArrayListExtra("CollageStringPathArray");
            if (TempOrIds == null)
                TempOrIds = new ArrayList<String>();
            // keep at most the first 7 images
            if (TempOrIds.size() > 7)
                mOriginalReturnIds = new ArrayList<String>(TempOrIds.subList(0, 7));
            else
                mOriginalReturnIds = TempOrIds;
            resetImagePaths(mOriginalReturnIds.toArray(new String[mOriginalReturnIds.size()]));
        }
        else if(intent.hasExtra("REEDIT")) {
            mIsReEditing = true;
            reEdit(intent);

            // Copies the paths set by reEdit into mOriginalReturnIds, appending to any list that
            // already exists.
            if(mOriginalReturnIds == null)
                mOriginalReturnIds = new ArrayList<String>(mReturnIds.length);
            for (String path:mReturnIds) {
                mOriginalReturnIds.add(path);
            }
        }
        setSelectButton(true, false, false);
        setLayoutState(View.VISIBLE, View.GONE, View.GONE);

        // Saved state is applied after the intent, so the bundle's paths and template index
        // override the intent values.
        if (savedInstanceState != null) {
            mSavedInstanceState = savedInstanceState;
            restoreSavedInstanceState(savedInstanceState);
        }

        // no images to show: leave the activity
        if(mReturnIds == null) {
            // Replaced with an empty array so the code below sees a non-null value while the
            // activity backs out.
            mReturnIds = new String[0];
            super.onBackPressed();
        }else if(mReturnIds.length == 0) {
            super.onBackPressed();
        }

        // The template strip is always built from pager state 1 and placed as the only child of
        // the scroll view.
        mTotalTemplateCount = getCurrentTemplateCount();

        mTemplatesContainerLayout = getTemplatesContainerLayout(1);
        mTemplatesContainerLayout.updateImages();
        mHorizontalScrollView.removeAllViews();
        if (mTemplatesContainerLayout != null) {
            mHorizontalScrollView.addView(mTemplatesContainerLayout);
        }
        setCurrentScrollPosition(mTemplatesContainerLayout);

        // Supplies the UserVoice feedback SDK with its topic and forum ids from integer resources
        // and with a colour resource.
        ConfigInterface cfg = new ConfigInterface() {
            @Override
            public int getTopicID() {
                return getResources().getInteger(R.integer.user_voice_topic_id);
            }

            @Override
            public int getForumID() {
                return getResources().getInteger(R.integer.user_voice_forum_id);
            }

            @Override
            public int getPrimaryColor() {
                return getResources().getColor(R.color.asus_collage_background);
            }
        };
        UserVoice.init(cfg, this);
    }

    /**
     * Copies the entries into a new array, so later changes to the caller's array do not reach
     * mReturnIds.
     */
    protected void resetImagePaths(String[] images) {
        mReturnIds = new String[images.length];
        for (int i = 0; i < images.length; i++) {
            mReturnIds[i] = images[i];
        }
    }

    @Override
    public void handleMessage(Message paramMessage) {
        // Message codes: 1 requests garbage collection, 2 replays an activity result, 3 shows the
        // save-location toast, and 4 shows the storage-full toast. Any other code is ignored.
        switch (paramMessage.what) {
            default:
                break;
            case 1:
                System.gc();
                break;
            case 2:
                // arg1 carries the request code, arg2 the result code and obj the result Intent,
                // so a posted message can deliver a result through onActivityResult.
                onActivityResult(paramMessage.arg1, paramMessage.arg2, (Intent) paramMessage.obj);
                break;
            case 3:
                Toast.makeText(this, getResources().getString(R.string.save_to) + " " + SAVE_DIR_NAME, Toast.LENGTH_LONG).show();
                break;
            case 4:
                Toast.makeText(this, R.string.storage_full_work_fail, Toast.LENGTH_LONG).show();
                break;
        }
    }

}
