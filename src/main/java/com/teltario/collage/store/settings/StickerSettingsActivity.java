/*
 * Hosts one of two sticker list fragments in R.id.content_frame and swaps them through the
 * goto_store menu item. mCurrentFragmentId records which one is shown (0 sorting, 1 download); it
 * is saved under "KEY_FRAGMENT" and drives the action bar title and the menu item's icon and
 * title. Both fragments inherit the store-button and pull-to-refresh handling of
 * ContentDataFragment, which reads the shared ContentVendor from ContentVendorHelper. The activity
 * raises the helper's count in onCreate and lowers it in onDestroy. Going from the sorting page to
 * the download page needs GET_ACCOUNTS on API 23 and later, requested with code 4 and answered in
 * onRequestPermissionsResult.
 */
package com.teltario.collage.store.settings;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.collage.R;
import com.teltario.collage.app.CheckPermissionActivity;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.store.NoNetworkAlertActivity;
import com.teltario.collage.store.StickerStoreDetailPageActivity;
import com.teltario.collage.store.StickerStoreMainActivity;
import com.teltario.collage.ui.BitmapRecycledProtectedImageViewForTemplatePicker;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;

public class StickerSettingsActivity extends FragmentActivity {
    public static final String TAG = StickerSettingsActivity.class.getSimpleName();
    /**
     * Page on screen: 0 is sorting, 1 is download. It is written to the saved state and read back
     * in onCreate, so a recreated activity keeps the same title and menu state.
     */
    private int mCurrentFragmentId = 0;
    /**
     * Set in onCreateOptionsMenu, so it is null until the menu exists; the vendor callback and
     * onResume check for null before touching it.
     */
    public Menu mMenu;

    /**
     * Shared base for both pages; a subclass must assign adapter and mSwipeRefreshLayout in
     * onCreateView before either listener below can fire.
     */
    public static class ContentDataFragment extends Fragment {
        protected StickerSettingsAdapter adapter;
        protected SwipeRefreshLayout mSwipeRefreshLayout;
        protected ContentVendor mContentVendor;
        /**
         * Both targets get "fromhome" set to true. Offline, the alert is started through the
         * activity with code 2, so the activity's onActivityResult handles its answer. Online, the
         * store is started through the fragment with code 1, so this fragment's onActivityResult
         * reloads the list on return.
         */
        protected View.OnClickListener onStoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    Bundle extras = new Bundle();
                    extras.putBoolean("fromhome", true);
                    ConnectivityManager connManager =
                            (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                    final Intent intent = new Intent();
                    intent.putExtras(extras);

                    // A null NetworkInfo means there is no active network at all, which is treated
                    // the same as a network that is not connecting.
                    if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                        intent.setClass(activity, NoNetworkAlertActivity.class);
                        activity.startActivityForResult(intent, 2);
                    } else {
                        intent.setClass(activity, StickerStoreMainActivity.class);
                        ContentDataFragment.this.startActivityForResult(intent, 1);
                    }
                }
            }
        };

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Code 1 is the store launch above; the list is reloaded whatever resultCode the store
            // returned.
            if (requestCode == 1)
                adapter.refreshContentData();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        /**
         * Pull-to-refresh handler. When no vendor is available or its image download is not
         * finished, the spinner is stopped at once because no update callback would end it.
         */
        protected SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The vendor is looked up again on each refresh rather than kept from creation,
                // and the result is stored back into the shared field.
                mContentVendor = ContentVendorHelper.getInstanceButNotCount(getContext(), null);
                if (mContentVendor != null && mContentVendor.isImagesDownloadFinish()) {
                    FragmentActivity activity = getActivity();
                    // With an empty list the placeholder image gives way to the loading image; the
                    // adapter's update callback hides the loading image again.
                    if (adapter.getCount() == 0) {
                        activity.findViewById(R.id.nogp_image).setVisibility(View.GONE);
                        activity.findViewById(R.id.loading_image).setVisibility(View.VISIBLE);
                    }
                    Log.d(TAG, "onRefresh");
                    // Only the sorting page asks the vendor for a new list. The download page just
                    // reloads its adapter data.
                    if (adapter instanceof StickerSortAdapter) {
                        Context context = getContext();
                        if (Utils.checkNetworkConnected(context)) {
                            // The connection state is passed as the last argument. When offline
                            // the list is still requested with false, and a no-network toast is
                            // also shown.
                            mContentVendor.getList("sticker", adapter, true);
                        } else {
                            mContentVendor.getList("sticker", adapter, false);
                            Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        adapter.refreshContentData();
                    }

                } else {
                    Log.d(TAG, "onRefresh else");
                    // Ends the refresh animation here because this branch starts no work that
                    // would end it later.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        };
    }

    /**
     * Plain list page showing downloadable stickers, with a download-all button whose label and
     * background follow the adapter's downloadable count.
     */
    public static class DownloadFragment extends ContentDataFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.list_of_stickers, container, false);

            final ListView listView = (ListView) v.findViewById(android.R.id.list);

            // Get reference of the SwipeRefreshLayout
            mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);

            final TextView downloadAllView = (TextView) v.findViewById(R.id.btn_download_all);

            // First runnable: the adapter's update callback, which refreshes the download-all
            // button and swaps between the empty placeholder and the list. Second runnable: marks
            // the activity result. The listView and mSwipeRefreshLayout passed here must already
            // be looked up, which is why they are read above.
            adapter = new StickerDownloadAdapter(getActivity(), new Runnable() {
                @Override
                public void run() {
                    // The callback can run before the adapter field is assigned, for example if
                    // the constructor triggers it, so it posts itself again instead of using a
                    // null adapter.
                    if (adapter == null) {
                        WeakReferenceHandler runner = new WeakReferenceHandler(new WeakReferenceHandler.MessageHandler() {
                            @Override
                            public void handleMessage(Message msg) {

                            }
                        });
                        // The handler's message method is empty; the handler is used only to queue
                        // this same runnable for a later retry.
                        runner.post(this);
                    } else {
                        // Clamps the count so the label never shows a negative number: a count of
                        // -1 becomes 0 and selects the disabled background.
                        int downloadableCount = Math.max(((StickerDownloadAdapter) adapter).getDownloadableCount(), 0);
                        FragmentActivity activity = getActivity();
                        // getActivity() is null once the fragment is detached, so a late update
                        // touches no views.
                        if (activity != null) {
                            downloadAllView.setText(String.format(activity.getString(R.string.download_all_content), downloadableCount));
                            if (downloadableCount == 0) {
                                downloadAllView.setBackgroundResource(R.drawable.btn_download_disable);
                            } else {
                                downloadAllView.setBackgroundResource(R.drawable.btn_download);
                            }
                            // An empty adapter shows the no-content image and hides the list;
                            // otherwise the reverse. Either way the loading image is hidden below.
                            if (adapter.getCount() == 0) {
                                activity.findViewById(R.id.nogp_image).setVisibility(View.VISIBLE);
                                activity.findViewById(android.R.id.list).setVisibility(View.GONE);
                            } else {
                                activity.findViewById(R.id.nogp_image).setVisibility(View.GONE);
                                activity.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                            }
                            activity.findViewById(R.id.loading_image).setVisibility(View.GONE);
                        }
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Any change reported by the adapter's second callback sets RESULT_OK, so the
                    // activity that opened this screen receives it when this screen finishes.
                    FragmentActivity activity = getActivity();
                    if (activity != null)
                        activity.setResult(RESULT_OK);
                }
            }, listView, mSwipeRefreshLayout);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position goes straight to the adapter, which opens the detail screen
                    // for that item.
                    adapter.startDetailActivity(position);
                }

            });

            // Set SwipeRefreshLayout's onRefresh listener
            mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);

            // The label is set once right away, with the same clamp, so the button shows a count
            // before the first update arrives. Only the zero case sets a background here; the
            // update callback sets both cases later.
            int downloadableCount = Math.max(((StickerDownloadAdapter) adapter).getDownloadableCount(), 0);
            downloadAllView.setText(String.format(getActivity().getString(R.string.download_all_content), downloadableCount));

            if (downloadableCount == 0) {
                downloadAllView.setBackgroundResource(R.drawable.btn_download_disable);
            }

            downloadAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((StickerDownloadAdapter) adapter).downloadAll();
                }
            });

            // The in-store button uses the shared listener from ContentDataFragment.
            v.findViewById(R.id.btn_instore).setOnClickListener(onStoreClickListener);
            // Starts the first load; its results arrive through the update runnable above.
            adapter.refreshContentData();
            return v;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (adapter != null) {
                // Makes the list rebuild its rows each time the page comes back to the foreground.
                adapter.notifyDataSetInvalidated();
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // getView() still returns the view during onDestroyView, so the list can be detached
            // from the adapter here.
            final ListView listView = (ListView) getView().findViewById(android.R.id.list);
            listView.setAdapter(null);

            WeakReferenceHandler runner = new WeakReferenceHandler(new WeakReferenceHandler.MessageHandler() {
                @Override
                public void handleMessage(Message msg) {

                }
            });
            // The adapter is cleared through a posted runnable rather than inline, and a
            // collection is then requested with System.gc().
            runner.post(new Runnable() {
                @Override
                public void run() {
                    adapter.clear();
                    System.gc();
                }
            });
        }
    }

    /**
     * Drag-reorderable page backed by StickerSortAdapter. Its update callback also reports changes
     * through the activity result.
     */
    public static class SortingFragment extends ContentDataFragment {

        /**
         * Lets the callback skip RESULT_OK on the first update, which is the initial load. It is
         * reset in onCreateView, so a rebuilt view skips its own first load too.
         */
        private boolean firstTimeNotifyDataSetChanged = true;
        private Runnable listUpdateCallback = new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Worked example: the first call only clears the flag; the second and later
                    // calls set RESULT_OK. The view toggling below runs on every call.
                    if (!firstTimeNotifyDataSetChanged)
                        activity.setResult(RESULT_OK);
                    else {
                        firstTimeNotifyDataSetChanged = false;
                    }
                    // The loading image shown by a refresh of an empty list is hidden on every
                    // update.
                    activity.findViewById(R.id.loading_image).setVisibility(View.GONE);
                    if (adapter.getCount() == 0) {
                        activity.findViewById(R.id.nogp_image).setVisibility(View.VISIBLE);
                        activity.findViewById(android.R.id.list).setVisibility(View.GONE);
                    } else {
                        activity.findViewById(R.id.nogp_image).setVisibility(View.GONE);
                        activity.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.list_of_stickers_dragable, container, false);

            // The draggable layout puts a DragSortListView at android.R.id.list, so the cast
            // matches that layout.
            final DragSortListView listView = (DragSortListView) v.findViewById(android.R.id.list);

            // Get reference of the SwipeRefreshLayout
            mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);

            // Reset before the adapter is built, because the adapter may report its first update
            // at any time after construction.
            firstTimeNotifyDataSetChanged = true;
            adapter = new StickerSortAdapter(getActivity(), listUpdateCallback, listView, mSwipeRefreshLayout);

            // Set SwipeRefreshLayout's onRefresh listener
            mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    adapter.startDetailActivity(position);
                }
            });

            v.findViewById(R.id.btn_instore).setOnClickListener(onStoreClickListener);
            // Starts the first load; completion comes back through listUpdateCallback.
            adapter.refreshContentData();
            return v;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Same teardown as the download page: detach the adapter now, then clear it and
            // request a collection from a posted runnable.
            final DragSortListView listView = (DragSortListView) getView().findViewById(android.R.id.list);
            listView.setAdapter(null);

            WeakReferenceHandler runner = new WeakReferenceHandler(new WeakReferenceHandler.MessageHandler() {
                @Override
                public void handleMessage(Message msg) {

                }
            });
            runner.post(new Runnable() {
                @Override
                public void run() {
                    adapter.clear();
                    System.gc();
                }
            });
        }
    }

    /**
     * The window is fullscreen, the layout does not shift for the soft keyboard, and the home
     * button shows a caret used as "up".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sticker_settings_frame);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_home_indicator_caret);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // On restore the fragment manager brings back the fragment itself, so only the page id and
        // title are restored here. A stored value other than 0 or 1 matches no case, leaving the
        // id at 0 and the title unset.
        if (savedInstanceState != null) {
            switch (savedInstanceState.getInt("KEY_FRAGMENT", 0)) {
                case 0: // sorting
                    mCurrentFragmentId = 0;
                    actionBar.setTitle(getString(R.string.sticker_settings_sort_title));
                    break;
                case 1: // download
                    mCurrentFragmentId = 1;
                    actionBar.setTitle(getString(R.string.sticker_settings_download_title));
                    break;
            }
        } else {
            // A fresh start always opens on the sorting page.
            SortingFragment sortingFragment = new SortingFragment();
            fragmentTransaction.add(R.id.content_frame, sortingFragment);
            actionBar.setTitle(getString(R.string.sticker_settings_sort_title));
        }
        // Committed on both paths; on restore the transaction is empty.
        fragmentTransaction.commit();

        // Paired with decrementCount in onDestroy.
        ContentVendorHelper.incrementCount(this);

        // On the sorting page, when the vendor does not yet report an on-sale region and a market
        // is present, a sticker list is requested so that the store item can be revealed if the
        // region turns out to be on sale. onUpdateContentList is the only callback that does
        // anything here.
        if (mCurrentFragmentId == 0 && !ContentVendorHelper.getInstanceButNotCount(getApplicationContext(), null).isOnsaleRegion()) {
            if(Utils.hasMarket(getApplicationContext())) {
                ContentVendorHelper.getInstanceButNotCount(getApplicationContext(), null)
                        .getList("sticker", new ContentVendor.OnVendorCallback() {
                            @Override
                            public void onUpdateContentList(Bundle bundle) {
                                // The region is read again after the list arrives. The item stays
                                // hidden if the region is still not on sale or if the menu has not
                                // been created yet.
                                if (ContentVendorHelper.getInstanceButNotCount(getApplicationContext(), null).isOnsaleRegion()) {
                                    if (mMenu != null) {
                                        mMenu.findItem(R.id.goto_store).setVisible(true);
                                    }
                                }
                            }

                            @Override
                            public void onUpdateIndexFinish() {

                            }

                            @Override
                            public void onUpdateThumbnail(ContentDataItem contentDataItem) {

                            }

                            @Override
                            public void onUpdatePreview(ContentDataItem contentDataItem) {

                            }

                            @Override
                            public void onUpdateBanner(ContentDataBanner contentDataBanner) {

                            }

                            @Override
                            public void onUpdateSample(ContentDataItem contentDataItem, int i) {

                            }

                            @Override
                            public void onErrorOfList(Bundle bundle) {

                            }

                            @Override
                            public void onErrorOfThumbnail(ContentDataItem contentDataItem, Bundle bundle) {

                            }

                            @Override
                            public void onErrorOfPreview(ContentDataItem contentDataItem, Bundle bundle) {

                            }

                            @Override
                            public void onErrorOfBanner(ContentDataBanner contentDataBanner, Bundle bundle) {

                            }

                            @Override
                            public void onErrorOfSample(ContentDataItem contentDataItem, Bundle bundle, int i) {

                            }
                        }, true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only answers carrying NoNetworkAlertActivity's network-back code are forwarded, and only
        // when they carry data, whose extras are copied into the next intent.
        if (resultCode == NoNetworkAlertActivity.RESULT_NETWORK_BACK) {
            if (requestCode == 1 && data != null) {
                final Intent intent = new Intent();
                intent.putExtras(data);
                intent.setClass(this, StickerStoreDetailPageActivity.class);
                this.startActivity(intent);
            } else if (requestCode == 2 && data != null) {
                final Intent intent = new Intent();
                intent.putExtras(data);
                intent.setClass(this, StickerStoreMainActivity.class);
                startActivity(intent);
                setResult(RESULT_OK);
            }
        }

        // Reloads the page currently in content_frame. This relies on the frame always holding a
        // ContentDataFragment, which both pages are.
        if (requestCode == 1 && resultCode == 11) {
            ContentDataFragment fragment = (ContentDataFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            fragment.adapter.refreshContentData();//update all stickers
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Static flag shared by every instance of that image view: drawing is allowed while this
        // activity is resumed and turned off again in onPause.
        BitmapRecycledProtectedImageViewForTemplatePicker.sShouldDraw = true;

        // Shows the store item when the region became on sale while the activity was away. This
        // needs all four conditions: sorting page, market present, on-sale region and an existing
        // menu.
        if (mCurrentFragmentId == 0 && Utils.hasMarket(this) && ContentVendorHelper.getInstanceButNotCount(getApplicationContext(), null).isOnsaleRegion() && mMenu != null) {
            mMenu.findItem(R.id.goto_store).setVisible(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BitmapRecycledProtectedImageViewForTemplatePicker.sShouldDraw = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances incrementCount from onCreate.
        ContentVendorHelper.decrementCount(this, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept so that the vendor callback, onResume and switch2PurchaseHistory can change the
        // item later.
        mMenu = menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.stiker_settings_menu, menu);
        MenuItem switchLayout = menu.findItem(R.id.goto_store);
        if (switchLayout != null) {
            // The item's icon and title name the page it leads to: on the sorting page it carries
            // the download title, and on the download page the sort title.
            switch (mCurrentFragmentId) {
                case 0: // sort
                    switchLayout.setIcon(R.drawable.asus_menu_order);
                    switchLayout.setTitle(R.string.sticker_settings_download_title);
                    break;
                case 1: // download
                    switchLayout.setIcon(R.drawable.asus_menu_download);
                    switchLayout.setTitle(R.string.sticker_settings_sort_title);
                    break;
            }
        }
        // On the sorting page the item is hidden when there is no market or no on-sale region. On
        // the download page it always stays visible, so the user can get back.
        if (mCurrentFragmentId == 0 && (!Utils.hasMarket(this) || !ContentVendorHelper.getInstanceButNotCount(this, null).isOnsaleRegion())) {
            menu.findItem(R.id.goto_store).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_store:
                consumed = true;
                // The item switches between the pages. Sorting to download may first need a
                // permission; download to sorting replaces the fragment directly.
                switch (mCurrentFragmentId) {
                    case 0: // sort
                        // Runtime permissions exist only from API 23 (M). Below that, or when the
                        // permission is already held, the switch happens at once. Otherwise the
                        // answer arrives in onRequestPermissionsResult with code 4.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Utils.hasGetAccountsPermission(this)) {
                            CheckPermissionHelper.checkPermission(this, Manifest.permission.GET_ACCOUNTS, 4);
                        }else {
                            switch2PurchaseHistory();
                        }
                        break;
                    case 1: // download
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        mCurrentFragmentId = 0;
                        fragmentTransaction.replace(R.id.content_frame, new SortingFragment());
                        getActionBar().setTitle(getString(R.string.sticker_settings_sort_title));
                        item.setIcon(R.drawable.asus_menu_order);
                        item.setTitle(R.string.sticker_settings_download_title);
                        // commitAllowingStateLoss avoids an exception when the item is chosen
                        // after the state was saved.
                        fragmentTransaction.commitAllowingStateLoss();
                        break;
                }
                break;
            // Up goes back, but consumed stays false, so this method returns false for home.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return consumed;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to pick the title and page id.
        outState.putInt("KEY_FRAGMENT", mCurrentFragmentId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 4: {
                // A grant array can be empty when the request is interrupted, so its presence is
                // checked before element 0 is read.
                if (CheckPermissionHelper.isGrantResultExist(grantResults) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //switch to download page if permission is granted
                    switch2PurchaseHistory();
                } else {

                    //direct to CheckPermissionActivity if never ask again is checked
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {

                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), CheckPermissionActivity.class);
                        intent.putExtra("NeedContactPermission",true);
                        startActivity(intent);
                        finish();
                    }else{
                        ContentDataFragment fragment = (ContentDataFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    }
                }
                break;
            }
            default:
                // Request codes other than 4 go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows the download page: sets the id to 1, replaces the frame, and flips the menu item so it
     * now leads back to sorting. It reads mMenu directly, so it expects the menu to have been
     * created.
     */
    private void switch2PurchaseHistory(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        mCurrentFragmentId = 1;
        fragmentTransaction.replace(R.id.content_frame, new DownloadFragment());
        getActionBar().setTitle(getString(R.string.sticker_settings_download_title));
        MenuItem item = mMenu.findItem(R.id.goto_store);
        item.setIcon(R.drawable.asus_menu_download);
        item.setTitle(R.string.sticker_settings_sort_title);
        fragmentTransaction.commitAllowingStateLoss();
    }

}
