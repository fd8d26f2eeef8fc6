package com.teltario.collage.app;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import com.teltario.collage.R;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.stickerdiy.StickerDIYUtils;
import com.teltario.collage.stickerpicker.StickerAdapter;
import com.teltario.collage.stickerpicker.StickerTabContainerLayout;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.FloatingViewRootLayoutContainer;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.purchase.PurchaseManager;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractCollageActivity extends AppCompatActivity
        implements View.OnClickListener, MenuHelper.UpdateListener,
        StickerTabContainerLayout.OnClickStickerTabListener,
        TemplatesContainerLayout.OnClickTemplateListener, FloatingViewBuilder,
        WeakReferenceHandler.MessageHandler, FloatingViewRootLayoutContainer, PurchaseManager.OnIabRestore,
        ContentVendor.OnVendorCallback {

    /**
     * -1 means no template is selected yet.
     */
    protected int mCurrentSelectIndex = -1;

    public ActionBar mActionBar;
    public Toolbar mToolbar;

    private int mOldSmallestScreenWidthDp;
    private int mOldOrientation;

    private AlertDialog mSavingDialog;

    private boolean mSavingDialogueFromResolution = false;

    protected int actionBarHeight;

    private LinearLayout tips_layout;
    private Integer tipsTextNum;

    protected void initActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
        if (mActionBar != null && mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.ic_ab_back_material_asus_light);
            mActionBar.setTitle("");
        }
        actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // If the theme does not resolve actionBarSize, actionBarHeight stays 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
    }

    protected void setButtonsLayoutParams() {
        ImageButton mImageButton;
        ViewGroup.LayoutParams mLayoutParams;
        mImageButton = (ImageButton)findViewById(R.id.btnTemplates);
        mLayoutParams = mImageButton.getLayoutParams();
        // Each button is sized to half the bottom bar item, and the int cast truncates; for
        // example, 97 px becomes 48.
        mLayoutParams.width = (int)(getResources().getDimensionPixelSize(R.dimen.bottom_bar_item_width) * 0.5);
        mLayoutParams.height= (int)(getResources().getDimensionPixelSize(R.dimen.bottom_bar_height) * 0.5);
        mImageButton.setLayoutParams(mLayoutParams);

        mImageButton = (ImageButton)findViewById(R.id.btnText);
        mLayoutParams = mImageButton.getLayoutParams();
        mLayoutParams.width = (int)(getResources().getDimensionPixelSize(R.dimen.bottom_bar_item_width) * 0.5);
        mLayoutParams.height= (int)(getResources().getDimensionPixelSize(R.dimen.bottom_bar_height) * 0.5);
        mImageButton.setLayoutParams(mLayoutParams);

        mImageButton = (ImageButton)findViewById(R.id.btnSticker);
        mLayoutParams = mImageButton.getLayoutParams();
        mLayoutParams.width = (int)(getResources().getDimensionPixelSize(R.dimen.bottom_bar_item_width) * 0.5);
        mLayoutParams.height= (int)(getResources().getDimensionPixelSize(R.dimen.bottom_bar_height) * 0.5);
        mImageButton.setLayoutParams(mLayoutParams);
    }

    protected void restoreSavedInstanceState(Bundle savedInstanceState) {
        loadFloatingViewInfoList(savedInstanceState);

        mReturnIds = savedInstanceState.getStringArray("returnid");
        mOriginalReturnIds = savedInstanceState
                .getStringArrayList("originalreturnid");
        mTapImageIndex = savedInstanceState.getInt("tapimageindex", 0);
        // Restoring with the template panel visible puts the pager back on state 1 and shows only
        // the first of the three layouts.
        if (savedInstanceState.getBoolean("template_visible", false)) {
            mCurrentPagerState = 1;
            setSelectButton(true, false, false);
            setLayoutState(View.VISIBLE, View.GONE, View.GONE);
        }

        // A missing key gives 0 here, not the field's initial -1.
        mCurrentSelectIndex = savedInstanceState.getInt("INTENT_TEMPLATE_INDEX", 0);
        ArrayList<String> usedFxList = savedInstanceState.getStringArrayList("USED_FX_LIST_KEY");
        // If the key is absent, the current list is kept, so mUsedFxList is never set to null
        // here.
        if(usedFxList != null)mUsedFxList = usedFxList;
    }

    public int getCurrentSelectTemplateIndex() {
        return mCurrentSelectIndex;
    }

    public void setCurrentSelectTemplateIndex(int index) {
        // This logs only when user tracking is off.
        if(!AsusTracker.UserTracker)Log.d("AbstractCollageActivity","setCurrentSelectTemplateIndex index = " + index);

        mCurrentSelectIndex = index;

        // The template images are refreshed so the new selection is drawn.
        if (mTemplatesContainerLayout != null) {
            mTemplatesContainerLayout.updateImages();
        }
    }

    protected int mCurrentPagerState = 1;
    protected String[] mReturnIds = null;
    protected ArrayList<String> mOriginalReturnIds;
    protected ArrayList<String> mUsedFxList = new ArrayList<String>();

    protected StickerTabContainerLayout mStickerTabContainerLayout;

    protected TemplatesContainerLayout mTemplatesContainerLayout;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity is recreated whenever the new smallest screen width differs from the
        // recorded one, or the recorded orientation is not portrait.
        if (mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp ||
                        mOldOrientation != Configuration.ORIENTATION_PORTRAIT) {
            recreate();
        }
        // Rebuild the saving dialog so it picks up the new configuration
        if(mSavingDialog != null && mSavingDialog.isShowing()){
            mSavingDialog.dismiss();
            // The stored flag is passed again so the rebuilt dialog is built with the same
            // argument as the one it replaces.
            showSavingDialog(mSavingDialogueFromResolution);
            mSavingDialog.show();
        }
    }

    protected int mTapImageIndex;

    private SeekBar.OnSeekBarChangeListener shadow_OSBCL = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags made by the user change the shadow, and only the first selected floating
            // view found receives it.
            if(fromUser) {
                if(mFloatingViewInfoList != null && !mFloatingViewInfoList.isEmpty()) {
                    for(int i = 0 ; i < mFloatingViewInfoList.size() ; i++) {
                        final FloatingView tempFv = (FloatingView) findViewById(mFloatingViewInfoList.get(i).getId());
                        if(tempFv != null && tempFv.isSelected()) {
                            CollageFloatingViewInfo temp = mFloatingViewInfoList.get(i);
                            final CollageFloatingViewInfo info = temp;
                            setTextShadow(info, tempFv, progress);
                            break;
                        }
                    }
                }
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            findViewById(R.id.closeButton).setSelected(false);
            updateCloseShdowButtonState();

        }

        public void onStopTrackingTouch(SeekBar seekBar) {

            FloatingView fv = (FloatingView) findViewById(getCurrentSelectedFloatingViewId(mFloatingViewInfoList));
            if(fv != null) {
                // Only floating views of type 55 have their text info saved when the drag ends.
                if (fv.getType() == 55) {
                    FloatingViewUtils.saveTextInfo(fv, getFloatingViewInfoList(), getFloatingViewInfoListIndexById(fv.getId()));
                }
            }

        }

    };




    /**
     * Floating view ids are taken from this counter. AtomicInteger gives each increment a distinct
     * value, even across threads.
     */
    protected AtomicInteger floatingViewIdStart = new AtomicInteger(256105);

    private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList = new ArrayList<CollageFloatingViewInfo>();

    private StickerAdapter mStickerAdapter = null;
    private UpdateListTask mUpdateListTask = null;

    private AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
            final String imagePath = (String) mStickerAdapter.getItem(position);
            final int pathType = mStickerAdapter.getType();

			// A tap on a type 3 sticker while delete mode is on asks for confirmation and then
			// deletes it. Every other tap adds the sticker, passing its path and type in the
			// intent extras.
			if(pathType == 3 && mStickerAdapter.isShowDelete()) {

                new AlertDialog.Builder(AbstractCollageActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(R.string.remove_diy)
                .setMessage(R.string.remove_diy_msg)
                .setPositiveButton(R.string.commit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                     StickerDIYUtils.saveToDeleteSet(AbstractCollageActivity.this, imagePath);
                     StickerDIYUtils.commitDeleteSet(AbstractCollageActivity.this);

                        // Remove every floating view that still uses the deleted sticker
                        int index;
                        index = getFloatingInfoIndexByImagePath(getFloatingViewInfoList(), imagePath);
                        // The index is looked up again after every removal because removing an
                        // entry shifts the positions of the ones after it.
                        while(index != -1 ) {
                            removeFloatingViews(index, mFloatingViewInfoList.size());
                            index = getFloatingInfoIndexByImagePath(getFloatingViewInfoList(), imagePath);
                        }

                        // When no DIY stickers remain, the DIY tab is hidden and the next tab is
                        // selected.
                        boolean isNoDIY = StickerDIYUtils.getRemainingList(AbstractCollageActivity.this).size() == 0;

                        boolean isReloadDeleteMode = false;
                        if(isNoDIY) {
                            mStickerTabContainerLayout.showStickerDiy(false);
                            isReloadDeleteMode = mStickerTabContainerLayout.clickNextStickerTab();
                        }

                        // The DIY list is reloaded if DIY stickers remain, or if switching to the
                        // next tab returned false.
                        if(!isNoDIY || !isReloadDeleteMode) {

                            String path = Utils.getStickerDIYPath(getApplicationContext());
                            ProgressBar progressBar = mStickerTabContainerLayout.getProgressBar(1);
                            int color = getApplicationContext().getResources().getColor(R.color.backgrond_color_sticker_diy);;
                            int pathType = 3;
                            // Any load still running is cancelled and its progress bar hidden
                            // first, so two tasks never fill the same adapter and progress bar.
                            if (mUpdateListTask != null) {
                                mUpdateListTask.cancel(true);
                                mUpdateListTask.progressBar.setVisibility(View.GONE);
                                mUpdateListTask = null;
                            }
                            mUpdateListTask = new UpdateListTask(path, pathType, progressBar, color);
                            mUpdateListTask.showDelete(true);
                            mUpdateListTask.execute(new Integer[] {1});
                        }
                    }

                })
                .setNegativeButton(R.string.cancel, null)
                .show();

    		} else {
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("imagePath", imagePath);
                bundle.putInt("pathType", pathType);
                data.putExtras(bundle);
                requestAddSticker(data);
            }

		}

	};

    private AdapterView.OnItemLongClickListener OILCL = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The long click is consumed only when delete mode was actually switched on; otherwise
            // it is left to other handlers.
            if (mStickerAdapter.showDelete(true)) {
                mStickerAdapter.notifyDataSetChanged();
                return true;
            }
            return false;
        }
    };

    int preViewId = -1;
    int postViewId = -1 ;
    boolean isMove = false;
    boolean isScale = false;
    int[] dragImageCenterXY = new int[2];
    Rect thumbnailRect = null;
    Rect frameRect = null;

    private int mCurrentFloatingTextSelectColorIndex = 0;
    private int mCurrentFloatingTextBackgroundSelectColorIndex = 0;
    private int mCurrentFloatingTextShadowSelectColorIndex = 1;
    private int mCurrentSelectStickerTabIndex = 1;

    String selectId = "-1";

    /**
     * This counts how often each tip has been shown, with one counter per layout and, on the
     * collage layout, per tip text. It then hides the tips.
     */
    private Runnable runTimerStop = new Runnable() {

        @Override
        public void run() {

            // Mode 0 opens the preferences file as private to the app.
            SharedPreferences sp = getSharedPreferences("tipsData",0);
            if (getContentViewId() == R.layout.collage_activity){
                if (tipsTextNum == 0){
                    int tipsTimes = sp.getInt("tipsOpenTimes_collage_activity_text1",0);
                    tipsTimes++;
                    // commit() writes the value synchronously before the tips are hidden.
                    sp.edit().putInt("tipsOpenTimes_collage_activity_text1",tipsTimes).commit();
                }else{
                    int tipsTimes = sp.getInt("tipsOpenTimes_collage_activity_text2",0);
                    tipsTimes++;
                    sp.edit().putInt("tipsOpenTimes_collage_activity_text2",tipsTimes).commit();
                }

            }else {
                int tipsTimes = sp.getInt("tipsOpenTimes_template_activity",0);
                tipsTimes++;
                sp.edit().putInt("tipsOpenTimes_template_activity",tipsTimes).commit();
            }
            tips_layout.setVisibility(View.GONE);

        }
    };

    /**
     * Tapping the tips hides them and switches them off for this layout for good by storing false.
     */
    private View.OnClickListener onClickListener =  new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            tips_layout.setVisibility(View.GONE);
            SharedPreferences sp = getSharedPreferences("tipsData",0);
            if (getContentViewId() == R.layout.collage_activity) {
                sp.edit().putBoolean("tipsState_collage_activity",false).commit();
            }else {
                sp.edit().putBoolean("tipsState_template_activity",false).commit();
            }
        }
    };

}
