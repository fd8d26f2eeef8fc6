/*
 * Runs a sticker store screen: a banner carousel above a ViewPager of grid tabs, filled from the
 * "sticker" lists and banners that the ContentVendor delivers through its callbacks. Startup
 * passes the CheckCTAHelper check and, on some devices, a GET_ACCOUNTS request, then loadSticker
 * sets up or reuses the purchase manager, restores purchases and asks the vendor for the list.
 * onUpdateContentList filters banners, rebuilds the pager and starts one AdapterResumeTask per
 * existing tab grid to build a StickerStoreListAdapter on a worker thread. Fragments and tasks
 * share two SparseArrays keyed by tab index 0 to 2, and a new list replaces the current one only
 * when the last pending task has finished. Detail and no-network screens report back through
 * onActivityResult.
 */
package com.teltario.collage.store;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.collage.R;
import com.teltario.collage.app.CheckPermissionActivity;
import com.teltario.collage.cv.ContentDownloadErrorHelper;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.ui.BitmapRecycledProtectedImageViewForTemplatePicker;
import com.teltario.collage.ui.banner.BannerView;
import com.teltario.collage.ui.banner.IBannerViewListener;
import com.teltario.collage.util.AsyncTaskUtil;
import com.teltario.collage.util.CheckCTAHelper;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.DebugUtils;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.purchase.PurchaseManager;
import com.teltario.lib.purchase.iab.IabResult;

import java.util.ArrayList;

public class StickerStoreMainActivity extends FragmentActivity implements WeakReferenceHandler.MessageHandler, ContentVendor.OnVendorCallback {
    private static final String TAG = StickerStoreMainActivity.class.getSimpleName();
    /**
     * Static flag shared across instances: set true by a swipe refresh and by onDestroy, and false
     * in onResume once the vendor reports its image downloads finished.
     */
    public static boolean sCanDownloadThumbnail = true;
	
    /**
     * Configuration taken in onCreate; onConfigurationChanged compares the new values against it
     * to decide whether to recreate.
     */
    private int mOldOrientation, mOldSmallestScreenWidthDp;
	private BannerView mBannerView;
	/**
	 * Pager index of the page shown: 0 hot, 1 free, 2 paid, the same order that setTabSelect and
	 * AdapterResumeTask use.
	 */
	private int mSelectedTab;
	private ViewPager mListViewPager;
	private ContentVendor mContentVendor;
	/**
	 * Adapter-building tasks still running, keyed by tab index; each task removes its own key when
	 * it finishes, so an empty map means every tab of a new list is built.
	 */
	private SparseArray<AdapterResumeTask> mAdapterResumeTasks = new SparseArray<StickerStoreMainActivity.AdapterResumeTask>();
    /**
     * Built adapters keyed by tab index; StickerFragment reuses an entry instead of starting a
     * task, and a new list clears the whole map.
     */
    private SparseArray<StickerStoreListAdapter> mAdapterSparseArray = new SparseArray<StickerStoreListAdapter>();
    /**
     * Set by onActivityResult and cleared at the end of the following onResume, so the no-network
     * close in onResume applies only to a return from a child screen.
     */
    private boolean mOnActivityResultFlag = false;
    private WeakReferenceHandler mHandler;
    private ArrayList<ContentDataBanner> mBannerList = null;
    /**
     * hasMarket is read once in onCreate; hasPaid comes from the vendor's on-sale region and is
     * kept in default preferences under "hasPaid". Both true gives three tabs, otherwise one.
     * refreshListFlag makes the next onUpdateContentList rebuild even when the list is unchanged;
     * fromHome is copied into every bundle sent to a child screen.
     */
    private boolean hasMarket = false, fromHome=false, refreshListFlag = false, hasPaid = false;

    /**
     * Grid position of the last clicked item, -1 before any click; updateItem finds the cell
     * tagged with this position and scrolls back to it, and a swipe refresh resets it to 0.
     */
    private int mCurrentSelectItemPos = -1;
    /**
     * True while restorePurchase runs; loadSticker refuses to start during it and
     * restoreIABInformation does not start a second restore.
     */
    private boolean mIABRestoring = false;
	/**
	 * Number of cells visible when the first scroll callback with items arrived, shared by every
	 * grid. Swipe refresh turns on only when the grid is at its top: with 4 visible, first
	 * position 0 and last 3 gives 3 + 1 == 4.
	 */
	private int mGridViewVisibleCount = 0;
    /**
     * Last known account state; onResume compares it with the device and refreshes every list when
     * it changed.
     */
    private boolean mHasGoogleAccount = true;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * mTempDownloadStickers holds a newly delivered list while tab adapters are rebuilt;
	 * mDownloadStickers is the list in use after the last task finishes. They are volatile because
	 * AdapterResumeTask reads them in doInBackground on a worker thread.
	 */
	private volatile ArrayList<ContentDataItem> mTempDownloadStickers, mDownloadStickers;

	/**
	 * Returns the first non-null item whose ID equals stickerID ignoring case, or null when the
	 * list is null, empty or has no match.
	 */
	private ContentDataItem getContentDataItemById(String stickerID, ArrayList<ContentDataItem> contentDataItemArrayList){
		if(contentDataItemArrayList!=null && !contentDataItemArrayList.isEmpty()){
			for(ContentDataItem contentDataItem: contentDataItemArrayList){
				if(contentDataItem!=null && contentDataItem.getID().equalsIgnoreCase(stickerID))
						return contentDataItem;
			}
		}
		return null;
	}

	/**
	 * Only a change in smallest screen width or orientation rebuilds the activity; other
	 * configuration changes leave it as it is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuild the activity so the layout matches the new configuration.
		if ((mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp)
				|| (mOldOrientation != newConfig.orientation)) {
			this.recreate();
		}
	}

	/**
	 * Sets refreshListFlag before asking the vendor so that the answer rebuilds the pager even
	 * when its items equal the current ones; a deinited or missing vendor leaves the flag
	 * untouched.
	 */
	private void refreshList() {
		if (mContentVendor != null && !mContentVendor.isDeinited()) {
			refreshListFlag = true;
			mContentVendor.getList("sticker",this, false);
		}
	}

	/**
	 * Dispatches results by code: 11 redraws the selected item, 14 reloads the list, 15 updates a
	 * purchase flag, and the no-network result replays the blocked action. super runs last, after
	 * all branches.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mOnActivityResultFlag = true;
		// Request 11 is the detail page. When it answers 11 with data, that data is passed to this
		// activity's caller and the screen finishes; the later updateItem still runs because
		// finish only schedules the close.
		if (requestCode == 11 && resultCode == 11) {
			if (data != null) {
				setResult(requestCode, data);
				finish();
				refreshListFlag = true;
			} else {
				setResult(requestCode);
			}
		}
		// Result 14 forces a full list reload through refreshList.
		if (resultCode == 14) {
			refreshList();
		}
		if (resultCode == 11) {
			updateItem();
		}
		// The action codes match the bundles built in this class: 5 comes from a sticker banner
		// and reopens its detail page, 3 from an external banner link and reopens the web view, 4
		// from a grid click and restarts the detail page with request 11.
		if (resultCode == NoNetworkAlertActivity.RESULT_NETWORK_BACK && data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				int action = bundle.getInt("action", -1);
				String url = bundle.getString("url");
				if (action == 5 && bundle.getParcelable("StickerDetailPageContentDataItem") != null) {
					BannerUtils.goStickerDetailPage(bundle, this);
				}

				if (action == 3 && url != null) {
					BannerUtils.goWebView(bundle, this);
				}

				if (action == 4) {
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(this, StickerStoreDetailPageActivity.class);
					startActivityForResult(intent, 11);
				}
			}
		}
		// Result 15 carries a sticker id and its purchase state; only the current page's adapter
		// item is updated, and no redraw is requested here.
		if (resultCode == 15 && data != null) {
			final String id = data.getStringExtra("sticker_id");
			boolean isPurchase = data.getBooleanExtra("sticker_purchase_state",false);
			updateItemPurchase(id, isPurchase);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept for onConfigurationChanged, which recreates the activity when either value changes.
		Configuration configuration = this.getResources().getConfiguration();
		mOldOrientation = configuration.orientation;
		mOldSmallestScreenWidthDp = configuration.smallestScreenWidthDp;

		// requestFeature must run before setContentView, otherwise the platform throws.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_sticker_store_main);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.asusres_ic_actionbar_back);
        actionBar.setTitle("");

		hasMarket = Utils.hasMarket(this);

		Intent intent = getIntent();
		if (intent != null) {
			// A missing intent or extra leaves fromHome false.
			fromHome = intent.getBooleanExtra("fromhome", false);
		}

		// The handler reaches handleMessage through a weak reference; onResume makes a new one if
		// it was cleared.
		mHandler = new WeakReferenceHandler(this);
		
		findViewById(R.id.tab_hot).setOnClickListener(tab_onClickListener);
		findViewById(R.id.tab_paid).setOnClickListener(tab_onClickListener);
		findViewById(R.id.tab_free).setOnClickListener(tab_onClickListener);

		mListViewPager = (ViewPager) findViewById(R.id.list_pager);
		mBannerView = (BannerView) findViewById(R.id.banner);

		// This view stays hidden without a market; onUpdateContentList shows it again only when
		// both hasMarket and hasPaid are true.
		if (!hasMarket) {
			findViewById(2131755846).setVisibility(View.GONE);
		}

		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		// A pull reloads only when there is a network and the vendor has finished its image
		// downloads; reload=true skips initBanner. Without a network a toast appears, and in every
		// other case the spinner just stops.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!Utils.hasNetwork(getApplicationContext())) {
					stopShowRefreshAnimation();
					Toast.makeText(getApplicationContext(), R.string.please_connect, Toast.LENGTH_SHORT)
							.show();
				} else if (mContentVendor != null && mContentVendor.isImagesDownloadFinish()) {
					sCanDownloadThumbnail = true;
					mCurrentSelectItemPos = 0;
					loadSticker(true);
				} else {
					stopShowRefreshAnimation();
				}
			}
		});

		// The vendor lives until onDestroy hands it back to ContentVendorHelper.deinit; every
		// vendor callback in this class comes from it.
		mContentVendor = ContentVendorHelper.getInstance(this, null);
		// After the CTA check passes, GET_ACCOUNTS is requested with code 4 only on M or later,
		// when it is not held and "ShowContactPermissionWindow" is still true;
		// onRequestPermissionsResult then continues the load. Otherwise the store loads at once.
		Runnable runnablePassCTA = new Runnable(){
			@Override
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences("SHARE_PREF", Activity.MODE_PRIVATE);
				boolean showIntroduction = sharedPreferences.getBoolean("ShowContactPermissionWindow", true);

				if (showIntroduction && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Utils.hasGetAccountsPermission(StickerStoreMainActivity.this)) {
						CheckPermissionHelper.checkPermission(StickerStoreMainActivity.this
								, Manifest.permission.GET_ACCOUNTS
								, 4);
                	} else {
						initSticker();
                	}
			}
		};
		// Refusing the CTA check closes the store.
		Runnable runnableDeniedCTA = new Runnable() {
			@Override
			public void run() {
				finish();
			}
		};
		CheckCTAHelper checkCTAHelper =	new CheckCTAHelper();
		checkCTAHelper.checkCTA(this, "CTA-shareprefs-Templates", runnablePassCTA, runnableDeniedCTA);
	}

	/**
	 * First load: reload is false, so loadSticker also shows cached banners.
	 */
	private void initSticker() {
		loadSticker(false);
	}

	/**
	 * Refreshes the account state, shows the spinner, then either reuses a ready purchase manager
	 * or sets it up; both paths end in a "sticker" list request whose answer arrives in
	 * onUpdateContentList.
	 */
	private void loadSticker(final boolean reload) {
		Log.d(TAG, "[loadSticker] reload" + reload);
		mHasGoogleAccount = Utils.deviceHasGoogleAccount(this);
		startShowRefreshAnimation();
		// No network, a failed CTA permission check or a running restore each stop the spinner and
		// show the connect toast.
		if (!Utils.checkNetworkConnected(this)||!Utils.checkCTAPermission(this)||mIABRestoring) {
			stopShowRefreshAnimation();
			Toast.makeText(this, getString(R.string.please_connect), Toast.LENGTH_SHORT)
			.show();
			return;
		}
		
		// When purchases are already set up, restoring runs at once; banners are shown only on a
		// first load, not on a swipe refresh.
		if (mContentVendor.checkIabState()) {
			Log.d(TAG, "initSticker, IabState = true");
			restoreIABInformation();
			if (!reload) {
				initBanner();
			}
		} else {
			Log.d(TAG, "initSticker, IabState = false");
			// Setup is asynchronous; a failed or null result still requests the list, so the store
			// loads without restored purchases.
			mContentVendor.setupIab(new PurchaseManager.OnIabSetupListener() {
				@Override
				public void OnIabSetup(IabResult result) {
					if (result != null && result.isSuccess()) {
						restoreIABInformation();
						Log.d(TAG, "initSticker, OnIabSetup, result = true");
					} else {
						mContentVendor.getList("sticker", StickerStoreMainActivity.this, true);
						Log.d(TAG, "initSticker, OnIabSetup, result = false");
					}
					if (!reload) {
						initBanner();
					}
				}
			});
		}
	}

	/**
	 * Restores purchases at most once at a time and then requests the list; a deinited vendor
	 * makes this a no-op.
	 */
	private void restoreIABInformation() {
		Log.d(TAG, "restoreIABInformation: "+ mIABRestoring);
		if (mContentVendor == null || mContentVendor.isDeinited()) {
			return;
		}
		// An earlier restore that is done or still running skips restoring, but the list is still
		// requested.
		if (mContentVendor.isRestoreDone() || mIABRestoring) {
			Log.d(TAG, "restoreIABInformation, no need to restore");
			mContentVendor.getList("sticker", this, true);
			return;
		}
		mIABRestoring = true;
		startShowRefreshAnimation();
		// The flag is cleared and the list requested whatever the restore result.
		mContentVendor.restorePurchase(new PurchaseManager.OnIabRestore() {
			@Override
			public void OnIabRestoreDone(boolean result) {
				Log.d(TAG, "restoreIABInformation, OnIabRestoreDone, isSuccess = "+result);
				mIABRestoring = false;
				mContentVendor.getList("sticker", StickerStoreMainActivity.this, true);
			}
		});
	}
	
	/**
	 * Shows the vendor's cached banners before the list arrives, filtered with the hasPaid value
	 * stored by the previous onUpdateContentList (false on a first run). setupBannerView(true)
	 * pairs with onUpdateContentList, which later either rebinds with false or calls
	 * noNeed2WaitUpdate.
	 */
	private void initBanner() {
		Log.d(TAG, "initBanner");
		if (mContentVendor != null && !mContentVendor.isDeinited()) {
			ArrayList<ContentDataBanner> tempList = mContentVendor.getBanners("sticker");
			if (tempList != null && !tempList.isEmpty()) {
				if (mBannerList == null) {
					mBannerList = new ArrayList<ContentDataBanner>();
				}
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                hasPaid = defaultSharedPreferences.getBoolean("hasPaid", false);

                // Appends to mBannerList without clearing it first.
                filterBanner(hasPaid, tempList, mBannerList);
                setupBannerView(true);
                Log.d(TAG, "initBanner OK");
			} else {
				Log.d(TAG, "initBanner banner is empty!");
			}
		}
	}

	/**
	 * Appends the kept banners to bannerList in their original order and skips null entries.
	 * Example: types FREE, PAID, ALL with shouldBuy false give FREE, ALL; with a market and
	 * shouldBuy true they give PAID, ALL.
	 */
	private void filterBanner(boolean shouldBuy, ArrayList<ContentDataBanner> tempBannerList
            , ArrayList<ContentDataBanner> bannerList) {
        if (bannerList == null){
            bannerList = new ArrayList<ContentDataBanner>();
        }

        if (!hasMarket || !shouldBuy) {
            for (ContentDataBanner item : tempBannerList) {
                if (item != null && (item.getSupportedType() == ContentDataBanner.SupportedType.FREE
                        || item.getSupportedType() == ContentDataBanner.SupportedType.ALL)) {
                    // Only add free banners or banners for all types.
                    bannerList.add(item);
                }
            }
        } else {
            for (ContentDataBanner item : tempBannerList) {
                if (item != null && (item.getSupportedType() == ContentDataBanner.SupportedType.PAID
                        || item.getSupportedType() == ContentDataBanner.SupportedType.ALL)) {
                    // Only add paid banners or banners for all types.
                    bannerList.add(item);
                }
            }
        }
	}

    /**
     * Precondition: mBannerList is not null; each caller creates it or checks it first.
     */
    private void setupBannerView(boolean waitUpdateBanner) {
        int bannerSize = mBannerList.size();
        // An empty list shows a single default drawable without a click listener; otherwise each
        // banner's local path is shown in list order.
        if (bannerSize == 0) {
            int[] temp = new int[1];
            temp[0] = R.drawable.asusres_defaultview_adbanner;
            mBannerView.setResources(temp, null, false);
        } else {
            String[] paths = new String[bannerSize];
            for (int i = 0; i < bannerSize; i++) {
                paths[i] = mBannerList.get(i).getLocalPath();
            }
            mBannerView.setPaths(paths, iBannerViewListener, true, waitUpdateBanner);
        }
    }

    /**
     * Used when freshly filtered banners equal the shown ones, so the banner view stops waiting
     * for the update requested in initBanner.
     */
    private void noNeed2WaitUpdate() {
        if (mBannerView != null) {
            mBannerView.noWaitUpdate();
        }
    }

	/**
	 * Pager order is 0 hot, 1 free, 2 paid, although the tab views are listed hot, paid, free; any
	 * other value clears all three.
	 */
	private void setTabSelect(int position) {
		boolean selectedHot = false, selectedPaid = false, selectedFree = false;
		switch (position) {
		case 0:
			selectedHot = true;
			selectedPaid = false;
			selectedFree = false;
			break;
		case 1:
			selectedHot = false;
			selectedPaid = false;
			selectedFree = true;
			break;
		case 2:
			selectedHot = false;
			selectedPaid = true;
			selectedFree = false;
			break;
		default:
			break;
		}
		
		findViewById(R.id.tab_hot).setSelected(selectedHot);
		findViewById(R.id.tab_paid).setSelected(selectedPaid);
		findViewById(R.id.tab_free).setSelected(selectedFree);
	}

	/**
	 * Redraws the last clicked item in the current page's grid and scrolls back to it; called
	 * after detail-page results and from handleMessage.
	 */
	private void updateItem() {
        if (mListViewPager == null) {
            return;
        }

		GridView gridview;
		int count = mListViewPager.getChildCount();
		final int currentPagerPosition = mListViewPager.getCurrentItem();
		// Scanning starts at pager child 1, so child 0 is never examined; only the first grid
		// tagged for the current page is handled.
		for (int i = 1; i < count; i++) {
			gridview = (GridView) mListViewPager.getChildAt(i).findViewById(R.id.sticker_gridview);
			// Tags have the form set in StickerFragment.onCreateView, for example
			// "GRDIVIEW_ADAPTER_TAG2" for the paid page; with a single tab both tag and page are
			// 0.
			if (gridview != null && ("GRDIVIEW_ADAPTER_TAG" + currentPagerPosition).equals(gridview.getTag())) {
	            StickerStoreListAdapter adapter = (StickerStoreListAdapter) gridview.getAdapter();
	            if (adapter != null) {
	                View view = gridview.findViewWithTag(mCurrentSelectItemPos);
	                if (view != null) {
	                    view.postInvalidate();
	                    adapter.notifyDataSetChanged();
	                }
	            }
	            // With -1 (no click yet) the grid keeps its scroll position.
	            if (mCurrentSelectItemPos != -1) {
	                mListViewPager.setCurrentItem(currentPagerPosition);
	                gridview.setSelection(mCurrentSelectItemPos);
	            }
				break;
			}
		}
		mListViewPager.postInvalidate();
	}

	/**
	 * Sets the purchase flag of the first item whose ID equals id, case-sensitively, and only in
	 * the current page's adapter; other pages keep their old value.
	 */
	private void updateItemPurchase(final String id, boolean purchase) {
        GridView gridview;
        if (mListViewPager == null) {
            return;
        }

		int count = mListViewPager.getChildCount();
		final int currentPagerPosition = mListViewPager.getCurrentItem();
		for (int i = 1; i < count; i++) {
			gridview = (GridView) mListViewPager.getChildAt(i).findViewById(R.id.sticker_gridview);
			if (gridview != null
					&& ("GRDIVIEW_ADAPTER_TAG" + currentPagerPosition).equals(gridview
							.getTag())) {
				StickerStoreListAdapter adapter = (StickerStoreListAdapter) gridview.getAdapter();
				if (adapter != null) {
					for (ContentDataItem item : adapter.mDownloadItems) {
						if (item.getID().equals(id)) {
	                        if(DebugUtils.isBETAApplication(this)) {
	                            Log.d(TAG, "updateItemPurchase: " + id + " / " + purchase);
	                        }
							item.setIsPurchase(purchase);
							break;
						}
					}
				}
				break;
			}
		}
	}
    
    /**
     * Notifies every grid's adapter; onResume calls it when the device account state changes.
     */
    private void updateAllListView() {
        GridView gridview;
        if (mListViewPager == null) {
            return;
        }
        int gridViewCount = mListViewPager.getChildCount();
        
        for (int index = 1; index < gridViewCount; index++) {
            gridview = (GridView) mListViewPager.getChildAt(index).findViewById(R.id.sticker_gridview);
            if (gridview != null) {
                StickerStoreListAdapter adapter = (StickerStoreListAdapter) gridview.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Reports this screen to the tracker every time it becomes visible.
		AsusTracker.sendView(getApplicationContext(), getLocalClassName());
	}

	@Override
	protected void onResume() {
        super.onResume();
		// Coming back from a child screen without a network closes the store.
		if (!Utils.hasNetwork(this) && mOnActivityResultFlag) {
			finish();
			return;
		}
		// A failed check with code 0 skips the rest of onResume, including the banner auto-scroll
		// restart.
		if (!Utils.checkNetworkState(this, 0)){
			return;
		}
        // Once the vendor has all images, thumbnail downloading is switched off until a swipe
        // refresh or onDestroy turns it on again.
        if (mContentVendor != null && mContentVendor.isImagesDownloadFinish()) {
        	sCanDownloadThumbnail = false;
        }
        // A cleared handler would drop the delayed messages that onUpdateThumbnail sends.
        if (mHandler.isCleared()) {
            mHandler = new WeakReferenceHandler(this);
        }
        // Either change of account state refreshes all lists once and stores the new state.
        if (Utils.deviceHasGoogleAccount(this) && !mHasGoogleAccount) {
            mHasGoogleAccount = true;
            updateAllListView();
        } else if (!Utils.deviceHasGoogleAccount(this) && mHasGoogleAccount) {
            mHasGoogleAccount = false;
            updateAllListView();
        }
        // onPause turned drawing off and evicted the adapter cache, so the first resume after it
        // turns drawing back on and restarts the image loader of each visible cell of the current
        // grid. Cell tags must be Integer positions, as the cast expects.
        if (!BitmapRecycledProtectedImageViewForTemplatePicker.sShouldDraw) {
            BitmapRecycledProtectedImageViewForTemplatePicker.sShouldDraw = true;
            GridView gridview;
            int count = mListViewPager.getChildCount();
            final int currentPagerPosition = mListViewPager.getCurrentItem();
            for (int i = 1; i < count; i++) {
                gridview = (GridView) mListViewPager.getChildAt(i).findViewById(R.id.sticker_gridview);
                if (("GRDIVIEW_ADAPTER_TAG" + currentPagerPosition).equals(gridview.getTag())) {
                    int childCount = gridview.getChildCount();
                    StickerStoreListAdapter adapter = (StickerStoreListAdapter) gridview.getAdapter();
                    if (adapter != null) {
                        for (int index = 0; index < childCount; index++) {
                            View child = gridview.getChildAt(index);
                            adapter.startLoaderTask(child, (Integer) child.getTag());
                        }
                    }
                    break;
                }
            }
            mListViewPager.invalidate();
        }
        if (mBannerView != null) {
            mBannerView.startAutoScroll();
        }
        // Clearing here limits the no-network close to the resume right after a result.
        if (mOnActivityResultFlag) {
        	mOnActivityResultFlag = false;
        }
	}

	/**
	 * Stops banner scrolling, turns off drawing of the picker image views and empties the shared
	 * adapter cache; onResume undoes the first two and reloads the visible cells.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mBannerView != null) {
			mBannerView.stopAutoScroll();
		}
		BitmapRecycledProtectedImageViewForTemplatePicker.sShouldDraw = false;
        StickerStoreListAdapter.evictAll();
		System.gc();
	}

	/**
	 * Cancels pending adapter tasks, cancels the downloads of the list in use, drops queued
	 * handler messages and releases the vendor.
	 */
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		if (mBannerView != null) {
			mBannerView.stopAutoScroll();
		}
		AdapterResumeTask adapterResumeTask;
        int count = mAdapterResumeTasks.size();
        for (int index = 0; index < count; index++) {
            adapterResumeTask = mAdapterResumeTasks.valueAt(index);
            if (adapterResumeTask != null) {
                adapterResumeTask.cancel(true);
            }
        }
		mAdapterResumeTasks.clear();
        // mDownloadStickers is used when it has items; otherwise a list still waiting to replace
        // it is cancelled instead.
        if (mDownloadStickers != null && mDownloadStickers.size() > 0) {
            for (ContentDataItem item : mDownloadStickers) {
				mContentVendor.cancelContentDownload(item);
            }
        } else if (mTempDownloadStickers != null && mTempDownloadStickers.size() > 0) {
            for (ContentDataItem item : mTempDownloadStickers) {
				mContentVendor.cancelContentDownload(item);
			}
        }
        // Message 1 is the delayed redraw from onUpdateThumbnail; 0 is the other code
        // handleMessage accepts.
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        ContentVendorHelper.deinit(this, mContentVendor);
        mAdapterSparseArray.clear();
        sCanDownloadThumbnail = true;
        System.gc();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("EXTRA_SELECTED_TAB", mSelectedTab);
	}

	/**
	 * The action bar's up arrow acts as back; every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Returns false only when the current list is non-empty and has the same IDs in the same
	 * order, ignoring case. Example: current a, b against A, b gives false; against b, a or just a
	 * gives true; an empty current list always gives true.
	 */
	private boolean needToUpdateBanner(ArrayList<ContentDataBanner> tempBannerList) {
		if (mBannerList != null && !mBannerList.isEmpty()) {
			if (mBannerList.size() == tempBannerList.size()) {
				for (int i = 0; i < tempBannerList.size(); i++) {
					if (!tempBannerList.get(i).getID()
							.equalsIgnoreCase(mBannerList.get(i).getID())) {
						return true;
					}
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Vendor callback with the "sticker" items and banners. Unless a refresh was forced, an
	 * unchanged list only redraws the selected item; otherwise hasPaid is refreshed, banners are
	 * replaced when they differ, and the pager is rebuilt on the UI thread.
	 */
	@Override
	public void onUpdateContentList(final Bundle data) {
		Log.d(TAG, "onUpdateContentList");
		if (mContentVendor != null && !mContentVendor.isDeinited()) {
			mContentVendor.passedNewArrival("sticker");
		}
		final ArrayList<ContentDataItem> tempDownloadItems = data.getParcelableArrayList("KEY_ITEMS_DATA");
		Log.d(TAG,"items: " + ((tempDownloadItems != null) ? tempDownloadItems.size() : " no items"));
		
		final ArrayList<ContentDataBanner> tempBannerList = data
				.getParcelableArrayList("KEY_BANNERS_DATA");
		Log.d(TAG,"banner: "+((tempBannerList != null) ? tempBannerList.size() : " no banner"));
		
		Log.d(TAG, "onUpdateContentList refreshListFlag: " + refreshListFlag);
		// The comparison is against mDownloadStickers, so a list arriving while the tasks of an
		// earlier one are still running is always rebuilt.
		if (!refreshListFlag) {
			if (tempDownloadItems == null) {
				stopShowRefreshAnimation();
				return;
			}
			
			// Items are compared one by one with equals: ten equal items in the same order end the
			// update without a rebuild.
			if (mDownloadStickers != null && mDownloadStickers.size() == tempDownloadItems.size()) {
				int idx = 0;
				while (idx < tempDownloadItems.size() && tempDownloadItems.get(idx).equals(mDownloadStickers.get(idx))){
					idx++;
				}
				if (idx == tempDownloadItems.size()) {
					updateItem();
					stopShowRefreshAnimation();
					return;
				}
			}
		} else {
			// A forced refresh consumes the flag and skips the comparison.
			refreshListFlag = false;
		}

        // The stored value lets initBanner filter cached banners correctly on the next start.
        if (mContentVendor != null && !mContentVendor.isDeinited()) {
			hasPaid = mContentVendor.isOnsaleRegion();
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = defaultSharedPreferences.edit();
			editor.putBoolean("hasPaid", hasPaid);
			editor.apply();
		}

		// When new banners differ they replace mBannerList and are bound with false; otherwise the
		// banner view stops waiting. An empty or missing banner list leaves the shown banners as
		// they are.
		if (tempBannerList != null && !tempBannerList.isEmpty()) {
            ArrayList<ContentDataBanner> tempList = new ArrayList<ContentDataBanner>();
            filterBanner(hasPaid, tempBannerList, tempList);
            if (needToUpdateBanner(tempList)) {
                if (mBannerList == null) {
                    mBannerList = new ArrayList<ContentDataBanner>();
                }
                mBannerList.clear();
                mBannerList.addAll(tempList);
                setupBannerView(false);
                Log.d(TAG, "onUpdateContentList need update banner");
            } else {
                noNeed2WaitUpdate();
            }
            tempList.clear();
		}
		// A list without items keeps whichever list is already shown.
		if (tempDownloadItems == null && (mTempDownloadStickers != null || mDownloadStickers != null)) {
			stopShowRefreshAnimation();
			return;
		} else {
			Log.d(TAG, "update Sticker");
			// runOnUiThread runs the block at once on the UI thread and posts it from any other
			// thread, so the vendor callback may come from either.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The three-tab layout needs both a market and an on-sale region.
					if (hasMarket && hasPaid) {
						findViewById(2131755846).setVisibility(View.VISIBLE);
					} else {
						findViewById(2131755846).setVisibility(View.GONE);
					}
                    final int selectedColor = StickerStoreMainActivity.this.getResources().getColor(R.color.asus_holo_light_blue);
                    final int normalColor = 0xff5f5f5f;
					// A new adapter recreates every page fragment; if the fragment manager throws
					// here, the rest of the rebuild is skipped.
					try {
						mListViewPager.setAdapter(new StickerPagerAdapter(getSupportFragmentManager()));
					} catch (IllegalStateException e) {
						Log.e(TAG, "[runOnUiThread] setAdapter " + e);
						return;
					}
					mListViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							mSelectedTab = position;
							setTabSelect(mSelectedTab);
                            PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagertabstrip);
                            int pagerCount = pagerTabStrip.getChildCount();
                            for (int i = 0; i < pagerCount; i++) {
                                View child = pagerTabStrip.getChildAt(i);
                                if (child instanceof TextView) {
                                    // Only the strip child at index 1 gets the highlight color;
                                    // every other TextView gets the grey one.
                                    if(i == 1) {
                                        ((TextView) child).setTextColor(selectedColor);
                                    } else {
                                        ((TextView) child).setTextColor(normalColor);
                                    }
                                }
                            }
							int count = mListViewPager.getChildCount();
							for (int i = 1; i < count; i++) {
								GridView gridView = (GridView) mListViewPager.getChildAt(i).findViewById(R.id.sticker_gridview);
								if (("GRDIVIEW_ADAPTER_TAG" + position).equals(gridView.getTag())) {
									int childCount = gridView.getChildCount();
									StickerStoreListAdapter adapter = (StickerStoreListAdapter) gridView.getAdapter();
									for (int j = 0; j < childCount; j++) {
										View view = gridView.getChildAt(j);
										adapter.startLoaderTask(view, (Integer) view.getTag());
									}
									// Same top-of-grid test as the scroll listener: first visible
									// position 0 and last visible + 1 equal to
									// mGridViewVisibleCount.
									if (gridView.getFirstVisiblePosition() == 0 
											&& (gridView.getLastVisiblePosition()+1) == mGridViewVisibleCount) {
										mSwipeRefreshLayout.setEnabled(true);
									} else {
										mSwipeRefreshLayout.setEnabled(false);
									}
									break;
								}
							}
						}
						
						@Override
						public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) {

						}
						
						@Override
						public void onPageScrollStateChanged(int state) {
		                    // Any drag or settle disables swipe refresh so that a horizontal swipe
		                    // cannot start it; idle turns it back on only when the shown grid is
		                    // at its top.
		                    if (state == ViewPager.SCROLL_STATE_IDLE) {
		                        int count = mListViewPager.getChildCount();
		                        for (int i = 1; i < count; i++) {
		                            GridView gridView = (GridView) mListViewPager.getChildAt(i).findViewById(R.id.sticker_gridview);
		                            if (!("GRDIVIEW_ADAPTER_TAG" + mSelectedTab).equals(gridView.getTag())) {
		                                continue;
		                            }
		                            
		                            if (gridView.getFirstVisiblePosition() == 0 
		                                    && (gridView.getLastVisiblePosition() + 1) == mGridViewVisibleCount) {
		                                mSwipeRefreshLayout.setEnabled(true);
		                            }
		                            break;
		                        }
		                    } else {
		                        mSwipeRefreshLayout.setEnabled(false);
		                    }
						}
					});

					// A rebuild always returns to the first page.
					mListViewPager.setCurrentItem(0);
					mSelectedTab = 0;
					setTabSelect(mSelectedTab);

					stopShowRefreshAnimation();
					if (mListViewPager != null) {
						mListViewPager.setVisibility(View.VISIBLE);
					}
					// The new list is kept aside and the adapter cache emptied. For tabs 0 to 2 a
					// pending task is cancelled, and a new one starts only for grids that already
					// exist; other tabs build their adapter when their fragment's view is created.
					mTempDownloadStickers = tempDownloadItems;
					mAdapterSparseArray.clear();
					AdapterResumeTask adapterResumeTask;
					// Runs three times even with one tab; missing grids are skipped.
					for (int i = 0; i < 3; i++) {
						adapterResumeTask = mAdapterResumeTasks.get(i);
						if (adapterResumeTask != null) {
							adapterResumeTask.cancel(true);
							mAdapterResumeTasks.remove(i);
						}
						GridView gridView = (GridView) mListViewPager
								.findViewWithTag("GRDIVIEW_ADAPTER_TAG" + i);
						if (gridView != null) {
							adapterResumeTask = new AdapterResumeTask(i);
							mAdapterResumeTasks.put(i, adapterResumeTask);
							AsyncTaskUtil.executeInParallel(adapterResumeTask);
						}
					}
				}
			});
		}
	}

	/**
	 * The first grid whose adapter contains item, by equals, reloads that cell's image if the cell
	 * is on screen. After the vendor's last image a redraw message 1 follows 10 ms later.
	 */
	@Override
	public void onUpdateThumbnail(final ContentDataItem item) {
    	if (mContentVendor.isImagesDownloadFinish()) {
    		mHandler.sendEmptyMessageDelayed(1, 10);
        }
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GridView gridview;
				int count = mListViewPager.getChildCount();
				for (int i = 1; i < count; i++) {
					gridview = (GridView) mListViewPager.getChildAt(i).findViewById(R.id.sticker_gridview);
					if (gridview != null) {
						StickerStoreListAdapter adapter = (StickerStoreListAdapter) gridview.getAdapter();
						if (adapter != null){
							// An adapter without items ends the whole search, including later
							// grids.
							if(adapter.mDownloadItems == null) return;
							int index = adapter.mDownloadItems.indexOf(item);
							if (index >= 0) {
								View view = gridview.findViewWithTag(index);
								if (view != null) {
									adapter.startLoaderTask(view, index, true);
								}
								break;
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void onUpdatePreview(ContentDataItem item) {
		// required, but not used
	}

	@Override
	public void onUpdateIndexFinish() {
		// required, but not used
	}

	/**
	 * Positive codes redraw the selected item through updateItem; 0 or below only request a
	 * collection.
	 */
	@Override
	public void handleMessage(Message msg) {
		if (msg.what > 0) {
			updateItem();
		} else {
			System.gc();
		}
	}
	
    /**
     * Opens the detail page for a clicked cell, using the clicked position as an index into the
     * adapter's items, and remembers the position for updateItem.
     */
    private final class MyOnItemClickListener implements AdapterView.OnItemClickListener {
    	private GridView adapterView;

        public MyOnItemClickListener(GridView adapterView) {
        	this.adapterView = adapterView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	StickerStoreListAdapter adapter = (StickerStoreListAdapter) adapterView.getAdapter();
	    	if (adapter != null) {
		    	ContentDataItem contentDataItem = adapter.mDownloadItems.get(position);
	            Bundle data = new Bundle();
	            data.putBoolean("fromhome", fromHome);
	            data.putParcelable("StickerDetailPageContentDataItem", contentDataItem);
	            data.putInt("action", 4);
				// A failed network check gives the bundle to Utils.checkNetworkState and stops
				// here; onActivityResult replays action 4 when the network is back.
				if (!Utils.checkNetworkState(StickerStoreMainActivity.this, data)){
					return;
				}
	    		Intent intent = new Intent();
	            intent.putExtras(data);
				intent.setClass(StickerStoreMainActivity.this, StickerStoreDetailPageActivity.class);
	            startActivityForResult(intent, 11);
	            AsusTracker.sendEvents(getApplicationContext(), "Sticker Shop", "Action Sticker Item Select"
	                    , "id=" + contentDataItem.getID(), null);
	            AsusTracker.sendStickerStoreEvents(getApplicationContext(),
	                    "Sticker Shop", "Action Sticker Item Select",
	                    "id=" + contentDataItem.getID(), null);
                // Only a click that opened the detail page updates the remembered position.
                mCurrentSelectItemPos = position;
	    	}
        }
    }
    
    /**
     * The support library adds only public static fragment classes; this one carries the activity
     * that StickerFragment belongs to.
     */
    public static class AddableStickerFragment extends StickerFragment {
        /**
         * StickerFragment is an inner class, so its constructor needs an enclosing activity; the
         * qualified super call supplies it.
         */
        public AddableStickerFragment(StickerStoreMainActivity activity) {
            activity.super();
        }
    }

    /**
     * Page fragment that builds one tab's grid from the activity's shared state and owns that
     * tab's adapter until its view is destroyed.
     */
    @SuppressLint("ValidFragment")
	public class StickerFragment extends Fragment {
    	private int type;
        private GridView gridView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// With three tabs the type comes from TAB_TYPE (2 if the argument is missing); with
			// one tab it is always 0.
			type = (hasMarket && hasPaid) ? getArguments().getInt("TAB_TYPE", 2) : 0;
			AdapterResumeTask adapterResumeTask = null;
			StickerStoreListAdapter adapter = mAdapterSparseArray.get(type);
			View rootView = inflater.inflate(R.layout.fragment_main_dummy, container, false);
			gridView = (GridView) rootView.findViewById(R.id.sticker_gridview);
		    gridView.setTag("GRDIVIEW_ADAPTER_TAG" + type);
		    gridView.setNumColumns(1);

			gridView.setOnItemClickListener(new MyOnItemClickListener(gridView));
			// Every grid shares mGridViewVisibleCount, set from the first callback that reports
			// both items and visible cells.
			gridView.setOnScrollListener( new AbsListView.OnScrollListener () {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (mGridViewVisibleCount == 0 && totalItemCount > 0 && visibleItemCount > 0) {
						mGridViewVisibleCount = visibleItemCount;
					}
				}
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// While the count is still 0, an idle grid always allows swipe refresh.
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						if (mGridViewVisibleCount == 0 
								|| (view.getFirstVisiblePosition() == 0 && (view.getLastVisiblePosition()+1) == mGridViewVisibleCount)) {
							mSwipeRefreshLayout.setEnabled(true);
						}
					} else {
						mSwipeRefreshLayout.setEnabled(false);
					}
				}
			});

	        // A cached adapter is attached at once; otherwise a task builds one and onPostExecute
	        // attaches it to the grid found by tag.
	        if (adapter != null) {
	            gridView.setAdapter(adapter);
	        } else {
	            adapterResumeTask = new AdapterResumeTask(type);
	        }

	        // A task already running for this type is cancelled and replaced, so each type has at
	        // most one.
	        if (adapterResumeTask != null) {
	            AdapterResumeTask prevAdapterResumeTask = mAdapterResumeTasks.get(type);
	            if (prevAdapterResumeTask != null) {
	                prevAdapterResumeTask.cancel(true);
	            }
	            mAdapterResumeTasks.put(type, adapterResumeTask);
	            AsyncTaskUtil.executeInParallel(adapterResumeTask);
	        }

            return rootView;
        }
        
        /**
         * Cancels this type's pending task, detaches the adapter and destroys it.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            AdapterResumeTask adapterResumeTask = mAdapterResumeTasks.get(type);
            if (adapterResumeTask != null) {
                adapterResumeTask.cancel(true);
            }
            mAdapterResumeTasks.remove(type);
            StickerStoreListAdapter adapter = (StickerStoreListAdapter) gridView.getAdapter();
            gridView.setAdapter(null);
            gridView = null;
            if (adapter != null) {
                adapter.destroy();
            }
        }
    }

    /**
     * Builds one tab's adapter off the UI thread from the pending list, or the current list when
     * none is pending, and attaches it on the UI thread.
     */
    private final class AdapterResumeTask extends AsyncTask<Void, Void, StickerStoreListAdapter> {
    	private int pagerIndex;
        
        public AdapterResumeTask(int pagerIndex) {
        	this.pagerIndex = pagerIndex;
		}
        
        @Override
        protected StickerStoreListAdapter doInBackground(Void... params) {
        	StickerStoreListAdapter adapter = null;
            if (!isCancelled()) {
    			boolean tabHot = false, tabPaid = false, tabFree = false;
    			switch (pagerIndex) {
    			case 0:
    				tabHot = true;
    				tabPaid = false;
    				tabFree = false;
    				break;
    			case 1:
    				tabHot = false;
    				tabPaid = false;
    				tabFree = true;
    				break;
    			case 2:
    				tabHot = false;
    				tabPaid = true;
    				tabFree = false;
    				break;
    			default:
    				break;
    			}
    	        // Three tabs use the flags for pagerIndex; with one tab the adapter is always
    	        // built as the free tab.
    	        if (hasMarket && hasPaid) {
                    adapter = new StickerStoreListAdapter(StickerStoreMainActivity.this,
                            mTempDownloadStickers != null ? mTempDownloadStickers : mDownloadStickers,
                            tabHot, tabPaid, tabFree, StickerStoreMainActivity.this);
    	        } else {
                    tabFree = true;
                    tabPaid = false;
                    tabHot = false;
                    adapter = new StickerStoreListAdapter(StickerStoreMainActivity.this,
    	        			mTempDownloadStickers != null ? mTempDownloadStickers : mDownloadStickers,
    	        			tabHot, tabPaid, tabFree, StickerStoreMainActivity.this);
    	        }
                // Sorting runs here so that the UI thread only attaches the finished adapter.
                adapter.sortDataList();
            }
	        return adapter;
        }

        /**
         * AsyncTask calls this only for tasks that were not cancelled, so a cancelled build never
         * reaches the cache.
         */
        @Override
        protected void onPostExecute(StickerStoreListAdapter result) {
        	mAdapterSparseArray.put(pagerIndex, result);
            mAdapterResumeTasks.remove(pagerIndex);
        	// While a new list is pending, adapters are only cached; when the last task ends, the
        	// list is promoted and all three grids switch together.
        	if (mTempDownloadStickers != null) {
        		if (mAdapterResumeTasks.size() == 0) {
        			mDownloadStickers = mTempDownloadStickers;
        			mTempDownloadStickers = null;
        			GridView adapterView;
		    		for (int i = 0; i < 3 ; i++) {
		    			adapterView = (GridView) mListViewPager.findViewWithTag("GRDIVIEW_ADAPTER_TAG" + i);
		    			if (adapterView != null) {
		    				adapterView.setAdapter(mAdapterSparseArray.get(i));
		    			}
		    		}
        		}
        	} else {
        		// Without a pending list, only this task's grid gets its adapter.
        		GridView adapterView = (GridView) mListViewPager.findViewWithTag("GRDIVIEW_ADAPTER_TAG" + pagerIndex);
				if (adapterView != null) {
					adapterView.setAdapter(result);
				}
        	}
        }
    }

	/**
	 * Creates one fragment per tab from the activity's counts and titles.
	 */
	private final class StickerPagerAdapter extends FragmentStatePagerAdapter {
		public StickerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * An IllegalStateException from removing a page is logged instead of thrown.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			try {
				super.destroyItem(container, position, object);
			} catch (IllegalStateException e) {
				Log.e("StickerPagerAdapter", "[destroyItem] " + e);
			}
		}

		/**
		 * The tab index travels to the fragment as the TAB_TYPE argument.
		 */
		@Override
		public Fragment getItem(int i) {
			Fragment fragment = new AddableStickerFragment(StickerStoreMainActivity.this);
			Bundle args = new Bundle();
			args.putInt("TAB_TYPE", i);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Matches the tab layout: three pages only with a market and an on-sale region.
		 */
		@Override
		public int getCount() {
			return (hasMarket && hasPaid) ? 3 : 1;
		}

		/**
		 * Titles follow pager order: hot, free, paid; other positions get an empty title.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
            String title = "";
			switch (position) {
			case 0:
                title = getString(R.string.sticker_store_tab_hot);
				break;
			case 1:
                title = getString(R.string.sticker_store_tab_free);
				break;
			case 2:
                title = getString(R.string.sticker_store_tab_paid);
				break;
			default:
				break;
			}
            return title;
		}

		/**
		 * A NullPointerException from the base class is logged instead of thrown.
		 */
		@Override
		public void finishUpdate(ViewGroup container) {
			try {
				super.finishUpdate(container);
			} catch (NullPointerException e) {
				Log.e(TAG, "Ignore the NPE in StickerPagerAdapter.finishUpdate");
			}
		}
	}

	/**
	 * Reports each tab click to the tracker, then moves the pager; paid goes to page 2 and free to
	 * page 1.
	 */
	private View.OnClickListener tab_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab_hot:
				AsusTracker.sendEvents(getApplicationContext(), "Sticker Shop", "Action Select", "Sticker Shop: Featured Tab", null);
				AsusTracker.sendStickerStoreEvents(getApplicationContext(),
                        "Sticker Shop", "Action Select",
                        "Sticker Shop: Featured Tab", null);
				mListViewPager.setCurrentItem(0);
				setTabSelect(0);
				break;
			case R.id.tab_paid:
				AsusTracker.sendEvents(getApplicationContext(), "Sticker Shop", "Action Select", "Sticker Shop: Paid Tab", null);
				AsusTracker.sendStickerStoreEvents(getApplicationContext(),
                        "Sticker Shop", "Action Select",
                        "Sticker Shop: Paid Tab", null);
				mListViewPager.setCurrentItem(2);
				setTabSelect(2);
				break;
			case R.id.tab_free:
				AsusTracker.sendEvents(getApplicationContext(), "Sticker Shop", "Action Select", "Sticker Shop: Free Tab", null);
				AsusTracker.sendStickerStoreEvents(getApplicationContext(),
                        "Sticker Shop", "Action Select",
                        "Sticker Shop: Free Tab", null);
				mListViewPager.setCurrentItem(1);
				setTabSelect(1);
				break;
			default:
				break;
			}
		}
	};

    /**
     * Opens an external link in a web view, or the detail page of a sticker named in the url, then
     * reports the click.
     */
    private IBannerViewListener iBannerViewListener = new IBannerViewListener() {
        @Override
        public void onBannerClicked(int position) {
            // Any other position is assumed to index mBannerList.
            if (mBannerList == null || mBannerList.isEmpty() || mBannerList.size() <= 0) {
                return;
            }

            ContentDataBanner banner = mBannerList.get(position);
            if (banner != null) {

                String url = banner.getLinkUrl();

                Bundle data;
                if (url != null && !url.isEmpty()) {
                    // External links go to the web view as action 3; a failed network check stops
                    // here and is replayed later by onActivityResult.
                    if (url != null && BannerUtils.isExternalLink(url)) {
                        data = new Bundle();
                        data.putString("url", url);
                        data.putInt("action", 3);
						data.putBoolean("fromhome", fromHome);
						if (!Utils.checkNetworkState(StickerStoreMainActivity.this, data)){
							return;
						}
						BannerUtils.goWebView(data, StickerStoreMainActivity.this);
                    } else if (BannerUtils.isStickerUrl(url, StickerStoreMainActivity.this) && mDownloadStickers != null) {
                        // Sticker links need a loaded list; an id with no matching item opens
                        // nothing.
                        String startTAG = "detail";
                        // The sticker id is the lowercased text after "detail" plus one separator
                        // character. Example: ".../detail/abc12" gives "abc12"; a url ending in
                        // "detail" gives "", which matches no set.
                        String stickerID = url.toLowerCase().substring(Math.min(url.toLowerCase()
                                .indexOf(startTAG.toLowerCase())
                                + startTAG.length() + 1, url.length()), url.length());
                        // Case-insensitive match against the list in use; a pending list is not
                        // searched.
                        ContentDataItem item = getContentDataItemById(stickerID, mDownloadStickers);
                        if (item != null) {
                            data = new Bundle();
                            data.putParcelable("StickerDetailPageContentDataItem", item);
                            data.putInt("action", 5);
							data.putBoolean("fromhome", fromHome);
							if (!Utils.checkNetworkState(StickerStoreMainActivity.this, data)){
								return;
							}
							BannerUtils.goStickerDetailPage(data, StickerStoreMainActivity.this);
                        }
                    }
                }
                // Click events are sent for an empty url or an unmatched sticker too, but not when
                // a network check stopped the click.
                AsusTracker.sendEvents(getApplicationContext(), "Sticker Shop",
                        "Action Banner Select", "id=" + banner.getID(), null);
                AsusTracker.sendStickerStoreEvents(getApplicationContext(),
                        "Sticker Shop", "Action Banner Select",
                        "id=" + banner.getID(), null);
            }
        }
    };

    /**
     * Returns -1 for a null or empty id, the index of the first case-insensitive match, or 0 when
     * the list is missing, empty or has no match. Example: list a, b with "B" gives 1, with "c"
     * gives 0.
     */
    private int getIndexById(String id) {
        if (id == null || id.isEmpty()) {
            return -1;
        }
        // Because 0 also means not found, onUpdateBanner checks the ID at the returned index
        // again.
        if (mBannerList == null || mBannerList.isEmpty()) {
            return 0;
        }
        int size = mBannerList.size();
        for (int i = 0; i < size; i++) {
        	ContentDataBanner banner = mBannerList.get(i);
        	if (banner.getID().equalsIgnoreCase(id)) {
        		return i;
        	}
        }
        return 0;
    }

    @Override
    public void onUpdateBanner(ContentDataBanner content) {
        if (content != null) {
            int index = getIndexById(content.getID());
            // The list comes before the banners' pictures: a shown banner whose picture has
            // arrived is bound again, so the first visit shows it too.
            if (mBannerList != null && index >= 0 && index < mBannerList.size()
                    && mBannerList.get(index).getID().equalsIgnoreCase(content.getID())) {
                // Rebinding all banner paths happens on the UI thread; false means the banner view
                // does not wait for a further update.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupBannerView(false);
                    }
                });
            }
        }
    }

    @Override
    public void onUpdateSample(ContentDataItem item, final int index) {
		// required, but not used
    }

    @Override
    public void onErrorOfSample(final ContentDataItem item, final Bundle result, final int index) {
		// Each error callback passes the item, the vendor, category "sticker" and this activity to
		// ContentDownloadErrorHelper.
		ContentDownloadErrorHelper.getInstance().onErrorOfSample(item, result, this, mContentVendor, "sticker", this, index);
    }

    @Override
    public void onErrorOfList(final Bundle result) {
        // The spinner stops first, since a failed list request never reaches onUpdateContentList.
        stopShowRefreshAnimation();
		ContentDownloadErrorHelper.getInstance().onErrorOfList(result, this, mContentVendor, "sticker", this);
    }

    @Override
    public void onErrorOfThumbnail(ContentDataItem item, Bundle result) {
		ContentDownloadErrorHelper.getInstance().onErrorOfThumbnail(item, result, this, mContentVendor, "sticker", this);
    }

    @Override
    public void onErrorOfPreview(ContentDataItem item, Bundle result) {
		ContentDownloadErrorHelper.getInstance().onErrorOfPreview(item, result, this, mContentVendor, "sticker", this);
    }

    @Override
    public void onErrorOfBanner(ContentDataBanner item, Bundle result) {
		ContentDownloadErrorHelper.getInstance().onErrorOfBanner(item, result, this, mContentVendor, "sticker", this);
    }
	/**
	 * Code 4 is the GET_ACCOUNTS request from onCreate; other codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 4:
				// If request is cancelled, the result arrays are empty.
				if (CheckPermissionHelper.isGrantResultExist(grantResults)) {
					// A denial turns the request off for later starts through the
					// "ShowContactPermissionWindow" preference.
					if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						// No permission
						SharedPreferences sharedPreferences = getSharedPreferences("SHARE_PREF", Activity.MODE_PRIVATE);
						sharedPreferences.edit().putBoolean("ShowContactPermissionWindow", false).apply();
					}
				}
				// When the permission is still missing and the platform shows no rationale, as
				// after choosing not to be asked again, CheckPermissionActivity opens and the
				// store is not loaded; otherwise loading continues.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& !Utils.hasGetAccountsPermission(this)
						&& !this.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), CheckPermissionActivity.class);
					intent.putExtra("NeedContactPermission", true);
					startActivity(intent);
				} else {
					initSticker();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Setting the state through post works from any thread; the check skips the post when the
	 * spinner is already showing.
	 */
	private void startShowRefreshAnimation() {
		if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshLayout.setRefreshing(true);
				}
			});
		}
	}

	/**
	 * Always posted, so a stop queued after an earlier start runs later and leaves the spinner
	 * off.
	 */
	private void stopShowRefreshAnimation() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshLayout.setRefreshing(false);
				}
			});
		}
	}
}
