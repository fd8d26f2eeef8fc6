/*
 * A fragment that shows saved works read from MyWorkDatabaseHelper, either as a list backed by
 * MyWorkAdapter or, when there are no rows, as an empty-view text. It registers itself with the
 * static listener lists of AbstractTemplate, AbstractCollageActivity, CollageMainTabActivity and
 * ShareActivity, whose callbacks reload, patch or re-sync the list, and it unregisters from all
 * four in onDestroy. A long press, or a select request from the host tab, starts a modal
 * multi-select mode whose custom action bar offers select-all, delete and share; the host can also
 * hand the selection to an external movie app. Share and movie both copy the selected thumbnails
 * on a background SaveImageTask, then resolve content URIs, media-scanning any file that has none.
 * Before Lollipop, a delayed runnable polls a CustomListView until its real height is known and
 * then requests a layout.
 */
package com.teltario.collage.draft.mywork;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ListPopupWindow;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.collage.R;
import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.app.CheckPermissionActivity;
import com.teltario.collage.app.CollageMainTabActivity;
import com.teltario.collage.draft.customview.CustomListView;
import com.teltario.collage.draft.model.DraftUtils;
import com.teltario.collage.draft.model.Interfaces;
import com.teltario.collage.draft.recommand.RecommendItem;
import com.teltario.collage.draft.recommand.Template.AbstractTemplate;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.minimovie.MiniMovieUtils;
import com.teltario.collage.share.ShareActivity;
import com.teltario.collage.template.TemplateActivity;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.GeoInfo;
import com.teltario.collage.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MyWorkListFragment extends Fragment implements AbstractCollageActivity.UpdateListListener, CollageMainTabActivity.UpdateSelectListener, Interfaces.ContentVendorCallBack, Interfaces.SyncItemCallBack, AbstractTemplate.UpdateMyWorkListListener,  ShareActivity.UpdateAdapterListener {
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode. A non-null value means
     * selection mode is active, and most click, sync and launch paths check it.
     */
    private ActionMode mActionMode;
    private ActionModeCallback mActionModeCallBack;
    /**
     * Obtained with the application context, so it does not hold on to the hosting activity.
     */
    private MyWorkDatabaseHelper mDbHelper;
    private ListView mListView;
    private MyWorkItemClickListener mItemClickListener;
    private MyWorkItemLongClickListener mItemLongClickListener;
    /**
     * Backing list handed to MyWorkAdapter when the adapter is built. getWorkItem appends to it,
     * so every reload clears it first.
     */
    private List<MyWorkItem> mWorkItems;
    private MyWorkAdapter mWorkAdapter;
    private TextView mTextView;
    private ProgressDialog mProgressDialog;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment. Used only for the pre-Lollipop layout polling.
     */
    private Handler mHandler = new Handler();

    // True while the first item is checked only as a placeholder to start the action mode.
    private boolean mFakeChecked = false;
    /**
     * The list and empty views are found by the framework ids list and empty. Nested scrolling is
     * turned on from API 21 so the list can cooperate with a scrolling parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mywork_list, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mTextView = (TextView) view.findViewById(android.R.id.empty);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mListView.setNestedScrollingEnabled(true);
        }
        return view;
    }
    /**
     * The helper and the item list must exist before getWorkItem runs. The listeners are
     * registered last, after the list state is in place, so a callback never sees an uninitialised
     * fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        mDbHelper = MyWorkDatabaseHelper.getInstance(getContext().getApplicationContext());
        mWorkItems = new ArrayList<MyWorkItem>();
        mItemClickListener = new MyWorkItemClickListener();
        mItemLongClickListener = new MyWorkItemLongClickListener();
        mActionModeCallBack = new ActionModeCallback();

        getWorkItem();

        // With no rows, no adapter or click listeners are attached, so mWorkAdapter stays null
        // until onUpdateList or onUpdateMyWorkList builds one.
        if (mWorkItems.size() == 0) {
            mListView.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);
            mWorkAdapter = new MyWorkAdapter(getContext(), getActivity(), this, this, mWorkItems);
            mListView.setAdapter(mWorkAdapter);
            mListView.setOnItemClickListener(mItemClickListener);
            mListView.setOnItemLongClickListener(mItemLongClickListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mListView.setNestedScrollingEnabled(true);
            }
        }

        // Each static registration is matched by a removeListener call in onDestroy; without that,
        // the registries would keep calling a destroyed fragment.
        AbstractTemplate.addListener(this);
        AbstractCollageActivity.addListener(this);
        CollageMainTabActivity.addListener(this);
        ShareActivity.addListener(this);
    }

    /**
     * Before Lollipop, the height check is scheduled 1700 ms after resume. onPause removes it, so
     * it never runs while the fragment is paused.
     */
    @Override
    public void onResume() {
        Log.d("MyWorkListFragment", "onResume");
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mHandler.postDelayed(mListViewUpdateRunnable, 1700);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MyWorkListFragment", "onPause");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mHandler.removeCallbacks(mListViewUpdateRunnable);
        }
        // Resets the single-tap guard so that, after returning from MyWorkInfoActivity, a tap can
        // open an item again.
        mItemClickListener.setItemClicked(false);
    }

    @Override
    public void onDestroy() {
        Log.d("MyWorkListFragment", "onDestroy");
        super.onDestroy();
        AbstractTemplate.removeListener(this);
        AbstractCollageActivity.removeListener(this);
        CollageMainTabActivity.removeListener(this);
        ShareActivity.removeListener(this);
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Appends every row to mWorkItems in descending order of the column at index 2 of getColumn().
     * It reads columns 0–3 and 7–11 into the MyWorkItem constructor and maps column 12 through
     * mappingDraftType; columns 4–6 are not read. If any exception occurs, it is printed and the
     * rows read before it stay in the list. The cursor is closed in finally on every path.
     */
    private void getWorkItem() {
        Cursor cursor  = mDbHelper.query(null, null, null, mDbHelper.getColumn()[2] + " DESC");
        try
        {
            // moveToFirst returns false for an empty result, which leaves the list unchanged.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                String[] columns = mDbHelper.getColumn();
                do {
                    MyWorkUtils.DraftType draftType = MyWorkUtils.mappingDraftType(cursor.getInt(cursor.getColumnIndex(columns[12])));
                    mWorkItems.add(new MyWorkItem(
                            cursor.getInt(cursor.getColumnIndex(columns[0])),
                            cursor.getString(cursor.getColumnIndex(columns[1])),
                            cursor.getString(cursor.getColumnIndex(columns[2])),
                            cursor.getString(cursor.getColumnIndex(columns[3])),
                            cursor.getInt(cursor.getColumnIndex(columns[7])),
                            cursor.getString(cursor.getColumnIndex(columns[8])),
                            cursor.getInt(cursor.getColumnIndex(columns[9])),
                            cursor.getString(cursor.getColumnIndex(columns[10])),
                            cursor.getString(cursor.getColumnIndex(columns[11])),
                            draftType));
                }while(cursor.moveToNext());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public void onLoadFinish(boolean isNotExistFile, final Bundle restoreBundle, final int id) {
        if (isNotExistFile) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Intent intent = new Intent();
                    intent.setClass(getContext(), TemplateActivity.class);
                    intent.putExtra("draft", 2);
                    // The restore bundle travels through RestoreMyWork's static setter rather than
                    // as an intent extra.
                    RestoreMyWork.setRestoreBundle(restoreBundle);
                    intent.putExtra("draft_bundle", "mywork");
                    intent.putExtra("draft_id", id);
                    startActivity(intent);
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog = ProgressDialog.show(getContext(), "", getString(R.string.loading), false);
                }
            });
        }
    }

    @Override
    public void onSync(List<RecommendItem> recommendItems, List<MyWorkItem> myWorkItems) {
        mWorkItems = myWorkItems;
        if (mWorkItems.size() == 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                    mListView.setVisibility(View.GONE);
                    mTextView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            if (mActionMode != null) {
                mActionMode.invalidate();
            }
        }
        updateListViewLayout();
    }

    @Override
    public void onUpdateList(int page, final MyWorkItem workItem, RecommendItem recommendItem, final boolean add) {
        if (page == 2) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (workItem != null) {
                        if (add) {
                            // When the list was empty, the adapter may still be null
                            // (onActivityCreated skipped it), so one is built over mWorkItems
                            // before the first item is added.
                            if (mWorkItems.size() == 0) {
                                mListView.setVisibility(View.VISIBLE);
                                mTextView.setVisibility(View.GONE);
                                mWorkAdapter = new MyWorkAdapter(getContext(), getActivity(), MyWorkListFragment.this, MyWorkListFragment.this, mWorkItems);
                                mListView.setAdapter(mWorkAdapter);
                                mListView.setOnItemClickListener(mItemClickListener);
                                mListView.setOnItemLongClickListener(mItemLongClickListener);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    mListView.setNestedScrollingEnabled(true);
                                }
                            }
                            mWorkAdapter.addItem(workItem);
                        } else {
                            // A removal is not applied item by item: the list is cleared and
                            // refilled from the database, then handed back to the adapter.
                            mWorkItems.clear();
                            getWorkItem();
                            mWorkAdapter.setMyWorkItems(mWorkItems);
                            mWorkAdapter.notifyDataSetChanged();
                            if (mWorkItems.size() == 0) {
                                mListView.setVisibility(View.GONE);
                                mTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the media content URI that Utils.getImageContentUri finds for the path, or null.
     * Callers treat null as "this file must be media-scanned first".
     */
    private Uri isUriExist(String path) {
        Uri uri = Utils.getImageContentUri(getContext(), path);
        if (uri == null) {
            uri = null;
        }
        return uri;
    }

    /**
     * Public hook for the host to end selection. finish() leads to onDestroyActionMode, which does
     * the actual cleanup.
     */
    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onUpdateSelect(int page) {
        if (page == 2) {
            startActionMode();
        }
    }

    /**
     * Does nothing if a mode is already running. On an empty list it only shows the no-content
     * toast. In CHOICE_MODE_MULTIPLE_MODAL the action mode starts only when an item becomes
     * checked, so row 0 is checked as a placeholder. mFakeChecked makes the callback show a count
     * of 0 and keep delete and share disabled until the user checks a real row.
     */
    public void startActionMode() {
        if (mActionMode != null || mListView == null || (mListView != null && mListView.getCount() == 0)) {
            if (mListView.getCount() == 0) {
                Toast.makeText(getContext(), getResources().getString(R.string.discard_nocontent), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // check the first item as a placeholder so that the action mode starts
        mFakeChecked = true;
        mListView.setMultiChoiceModeListener(mActionModeCallBack);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // In modal choice mode, this check is what makes the ListView start the action mode
        // through mActionModeCallBack.
        mListView.setItemChecked(0, true);
        mWorkAdapter.updateInfoBtn(false);
        ((CollageMainTabActivity) getActivity()).updateIconAlpha(2, true);
    }

    /**
     * The placeholder check counts too, so this returns true right after startActionMode, even
     * before the user picks anything.
     */
    public boolean isItemsSelected() {
        return (mListView != null && mListView.getCheckedItemCount() > 0);
    }

    /**
     * Works only while selection mode is active. If the movie app is available and can share, a
     * disabled app shows a toast. Otherwise the select limit is refreshed, the checked items are
     * copied by SaveImageTask, URIs are resolved, and the movie activity starts with the copied
     * paths. If the app is unavailable, its store page is opened; when no store can handle that, a
     * toast names the app, with the name chosen by GeoInfo.isCNDevice.
     */
    public void launchMiniMovie() {
        if (mActionMode != null && mActionModeCallBack != null) {
            if (MiniMovieUtils.isMicroFilmAvailable(getContext()) && MiniMovieUtils.isMicroFilmSupportShare(getContext())) {
                boolean enableMicroFilm = MiniMovieUtils.isMicroFilmEnabled(getContext());
                if (!enableMicroFilm) {
                    Log.d("MyWorkListFragment", "!MiniMovieUtils.isMicroFilmEnabled");
                    Toast.makeText(getContext(), getString(R.string.mini_movie_disabled), Toast.LENGTH_SHORT).show();
                    return;
                }
                //update microfilm limit
                MiniMovieUtils.updateMicroFilmSelectLimit(getContext());
                // Buttons are disabled while the copy runs; the over-limit branch re-enables them
                // because no copy starts there.
                mActionModeCallBack.disableBtn();
                List<MyWorkItem> selectedMyWorkItem = new ArrayList<MyWorkItem>();
                // getCheckedItemPositions can keep false entries for rows that were unchecked, so
                // each key's value is tested. Example: check rows 0 and 3, then uncheck 0, giving
                // {0:false, 3:true}; only row 3 is collected.
                SparseBooleanArray checked = mListView.getCheckedItemPositions();
                if (checked != null) {
                    // Example: with a limit of 5 and 6 rows checked, only the limit toast is shown
                    // and nothing is copied.
                    if (mListView.getCheckedItemCount() > MiniMovieUtils.getLimit()) {
                        mActionModeCallBack.enableBtn();
                        Toast.makeText(getContext(), getString(R.string.microfilm_exceeding_limit, MiniMovieUtils.getLimit()), Toast.LENGTH_SHORT).show();
                    } else {
                        for (int i = 0; i < checked.size(); i++) {
                            // Item position in adapter
                            int position = checked.keyAt(i);
                            if (checked.get(position))
                                selectedMyWorkItem.add(mWorkAdapter.getItem(position));
                        }
                        SaveImageTask imageTask = new SaveImageTask() {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                if (!result) {
                                    String message = getResources().getQuantityString(R.plurals.sns_share_fail_toast, mCount);
                                    Toast.makeText(getContext(), String.format(message, mCount), Toast.LENGTH_SHORT).show();
                                } else {
                                    for (String path : mPaths) {
                                        Log.e("aaa", "paths: " + path);
                                    }
                                    final ArrayList<String> mediaFiles = new ArrayList<String>();
                                    for (String path : mPaths) {
                                        Uri uri = isUriExist(path);
                                        if (uri != null) {
                                            mImageUris.add(uri);
                                        } else {
                                            mediaFiles.add(path);
                                        }
                                    }
                                    if (mediaFiles.size() > 0) {
                                        String[] paths = new String[mediaFiles.size()];
                                        paths = mediaFiles.toArray(paths);
                                        MediaScannerConnection.scanFile(mContext, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                                Log.d("MyWorkListFragment", "scan complete, file: " + path + ", URI: " + uri);
                                                mImageUris.add(uri);
                                                // URIs found directly were added before scanning, so
                                                // the counts meet only after the last scan finishes.
                                                // Example: with 3 paths of which 1 already has a
                                                // URI, the activity starts on the second scan
                                                // callback. The movie app receives the file paths,
                                                // not the URIs.
                                                if (mImageUris.size() == mPaths.size()) {
                                                    startMinimoive(mPaths);
                                                }
                                            }
                                        });
                                    } else {
                                        startMinimoive(mPaths);
                                    }
                                }
                            }
                        };
                        // execute runs onPreExecute at once, and that finishes the action mode and
                        // clears the checks. This is why the checked items are collected into a
                        // list before this call.
                        imageTask.execute(selectedMyWorkItem.toArray(new MyWorkItem[selectedMyWorkItem.size()]));
                    }
                }
            } else {
                Log.d("MyWorkListFragment", "!MiniMovieUtils.isMicroFilmAvailable || !MiniMovieUtils.isMicroFilmSupportShare");
                try {
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.teltario.microfilm&referrer=utm_source%3DPhotoCollage"));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    String message = null;
                    if (GeoInfo.isCNDevice()) {
                        message = getString(R.string.market_disable_error_message, getString(R.string.app_name_microfilm_cn));
                    } else {
                        message = getString(R.string.market_disable_error_message, getString(R.string.app_name_microfilm));
                    }
                    Toast.makeText(getContext(), message,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Log.d("MyWorkListFragment", "actionMode == null" + (mActionMode == null) + ", actionModeCallBack == null" + (mActionModeCallBack == null));
        }
    }

    /**
     * Starts the external movie activity by explicit package and class name, passing the file
     * paths in the "FilePath" string-list extra.
     */
    private void startMinimoive(ArrayList<String> mediaFiles){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putStringArrayListExtra("FilePath", mediaFiles);
        intent.setClassName("com.teltario.microfilm", "com.teltario.microfilm.preview.MicroMovieActivity");
        startActivity(intent);
    }

    /**
     * Drives the modal multi-select. It builds a custom action bar view once per mode, turns the
     * row-0 placeholder into a real selection, keeps the count title and select-all state current,
     * and runs delete and share on the checked rows.
     */
    private class ActionModeCallback implements AbsListView.MultiChoiceModeListener {

        /**
         * Null means the next onPrepareActionMode must build the bar view. releaseView nulls it
         * when a mode ends.
         */
        private View mMultiSelectActionBarView;
        private Button mSelectedConvCount;
        private ImageView mSelectedCandidate;
        private ImageView mDeleteItem;
        private ImageView mShareItem;
        /**
         * The popup width is measured once per callback instance; releaseView does not reset it,
         * so later modes reuse the first measurement.
         */
        private boolean mHasContentWidth = false;
        /**
         * Mirrors "every row is checked". It decides whether the popup offers cancel-all or
         * select-items.
         */
        private boolean mSelectionAll = false;
        private int mContentWidth;
        private ListPopupWindow mListPopupWindow;
        private ListAdapter mListAdapter;
        private AlertDialog mDeleteDialog;

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            Log.d("MyWorkListFragment", "onItemCheckedStateChanged");
            if (mFakeChecked && ((position == 0 && !checked) || (position != 0 && checked))) {
                mFakeChecked = false;
                if (position == 0) {
                    mListView.setItemChecked(0, true);
                    checked = true;
                } else {
                    mListView.setItemChecked(0, false);
                }
            }
            if (!mFakeChecked) {
                int checkedCount = mListView.getCheckedItemCount();

                // The plural title follows the real count, e.g. 1 selects the singular form; the
                // placeholder branch always shows the form for 0.
                String text = getResources().getQuantityString(R.plurals.mywork_select_title, checkedCount);
                mSelectedConvCount.setText(String.format(text, checkedCount));

                int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.template_trash_text_title_max);
                mSelectedConvCount.setMaxWidth(maxWidth);

                if (checked) {
                    mWorkAdapter.setNewSelection(position, checked);
                } else {
                    mWorkAdapter.removeSelection(position);
                }

                // mSelectionAll holds while every row is checked.
                mSelectionAll = checkedCount == mListView.getCount();

                enableBtn();
            } else {
                String text = getResources().getQuantityString(R.plurals.mywork_select_title, 0);
                mSelectedConvCount.setText(String.format(text, 0));
            }

            // The movie panel appears only when at least one real row is checked, never for the
            // placeholder alone.
            if (mListView.getCheckedItemCount() == 0 || mFakeChecked) {
                 ((CollageMainTabActivity) getActivity()).getMiniMoviePanel().hide(true);
            } else {
                 ((CollageMainTabActivity) getActivity()).getMiniMoviePanel().show(true);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.d("MyWorkListFragment", "onCreateActionMode");
            mActionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {
            Log.d("MyWorkListFragment", "onPrepareActionMode");
            final ListPopWindowClickListener listPopListener = new ListPopWindowClickListener();
            if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.item_multiphoto_select_title, null);

                mListAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1,
                        new String[]{getResources().getString(R.string.select_items)});

                //Select number of items.
                mSelectedConvCount = (Button) mMultiSelectActionBarView.findViewById(R.id.multiphoto_select_title);
                mSelectedConvCount.setOnClickListener(listPopListener);

                //Select images popup list icon.
                mSelectedCandidate = (ImageView) mMultiSelectActionBarView.findViewById(R.id.multiphoto_select_candidate);

                //Delete icon.
                mDeleteItem = (ImageView) mMultiSelectActionBarView.findViewById(R.id.multiphoto_select_delete);
                mDeleteItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Buttons stay disabled while the dialog is up. The dismiss listener
                        // re-enables them whether the user confirms or cancels.
                        disableBtn();
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getContext(),
                                        AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        builder.setTitle(R.string.leave_confirm);

                        if (mListView.getCheckedItemCount() == 1) {
                            builder.setMessage(R.string.discard_message_for_item);
                        } else {
                            builder.setMessage(R.string.discard_message_for_items);
                        }
                        builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int i) {

                                // All items are collected before any is removed, because each
                                // removal shifts adapter positions and the checked positions would
                                // then point to the wrong rows.
                                int deleteCount = 0;
                                List<MyWorkItem> selectedMyWorkItem = new ArrayList<MyWorkItem>();
                                SparseBooleanArray checked = mListView.getCheckedItemPositions();

                                if (checked != null) {
                                    for (int it = 0; it < checked.size(); it++) {
                                        // Item position in adapter
                                        int position = checked.keyAt(it);
                                        if (checked.get(position))
                                            selectedMyWorkItem.add(mWorkAdapter.getItem(position));
                                    }
                                    for (MyWorkItem myWorkItem : selectedMyWorkItem) {
                                        mWorkAdapter.removeItem(myWorkItem);
                                        ++deleteCount;
                                    }
                                    if (selectedMyWorkItem.size() - deleteCount == 0) {
                                        Toast.makeText(getContext(), R.string.delete_succeed, Toast.LENGTH_SHORT).show();
                                        updateListViewLayout();
                                    } else {
                                        Toast.makeText(getContext(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getContext(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
                                }
                                ((CollageMainTabActivity) getActivity()).updateTabNewIcon();
                                mode.finish();
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                        });

                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                enableBtn();
                            }
                        });

                        mDeleteDialog = builder.create();
                        mDeleteDialog.show();
                    }
                });

                //Share icon.
                mShareItem = (ImageView) mMultiSelectActionBarView.findViewById(R.id.multiphoto_select_share);
                mShareItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without read-storage permission, the selection UI is torn down.
                        // Permission is then requested through CheckPermissionHelper with code 2
                        // when a rationale should be shown; otherwise CheckPermissionActivity
                        // opens with the NeedStoragePermission flag. In both cases nothing is
                        // shared on this tap.
                        disableBtn();

                        if (!Utils.hasReadExternalStoragePermission(getContext())) {
                            onDestroyActionMode(mActionMode);
                            if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                CheckPermissionHelper.checkPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, 2);
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(getActivity().getApplicationContext(), CheckPermissionActivity.class);
                                intent.putExtra("NeedStoragePermission", true); 
                                startActivity(intent);
                            }
                            return;
                        }
                        List<MyWorkItem> selectedMyWorkItem = new ArrayList<MyWorkItem>();
                        SparseBooleanArray checked = mListView.getCheckedItemPositions();
                        if (checked != null) {
                            for (int i = 0; i < checked.size(); i++) {
                                // Item position in adapter
                                int position = checked.keyAt(i);
                                if (checked.get(position))
                                    selectedMyWorkItem.add(mWorkAdapter.getItem(position));
                            }

                            // Follows the same copy and scan flow as launchMiniMovie but ends in
                            // MyWorkShareDialog: exactly one URI uses ACTION_SEND with that URI,
                            // and two or more use ACTION_SEND_MULTIPLE with the list. From the
                            // scan callback, the dialog is posted to the UI thread.
                            SaveImageTask imageTask = new SaveImageTask() {
                                @Override
                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    if (!result) {
                                        String message = getResources().getQuantityString(R.plurals.sns_share_fail_toast, mCount);
                                        Toast.makeText(getContext(), String.format(message, mCount), Toast.LENGTH_SHORT).show();
                                    } else {
                                        final ArrayList<String> mediaFiles = new ArrayList<String>();
                                        for (String path : mPaths) {
                                            Uri uri = isUriExist(path);
                                            if (uri != null) {
                                                mImageUris.add(uri);
                                            } else {
                                                mediaFiles.add(path);
                                            }
                                        }
                                        if (mediaFiles.size() > 0) {
                                            String[] paths = new String[mediaFiles.size()];
                                            paths = mediaFiles.toArray(paths);
                                            MediaScannerConnection.scanFile(mContext, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                                                public void onScanCompleted(String path, Uri uri) {
                                                    Log.d("MyWorkListFragment", "scan complete, file: " + path + ", URI: " + uri);
                                                    mImageUris.add(uri);
                                                    if (mImageUris.size() == mPaths.size()) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (mImageUris.size() == 1) {
                                                                    new MyWorkShareDialog(getActivity(), mImageUris.get(0), Intent.ACTION_SEND).show();
                                                                } else {
                                                                    new MyWorkShareDialog(getActivity(), mImageUris, Intent.ACTION_SEND_MULTIPLE).show();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        } else {
                                            if (mImageUris.size() == 1) {
                                                new MyWorkShareDialog(getActivity(), mImageUris.get(0), Intent.ACTION_SEND).show();
                                            } else {
                                                new MyWorkShareDialog(getActivity(), mImageUris, Intent.ACTION_SEND_MULTIPLE).show();
                                            }
                                        }
                                    }
                                }
                            };
                            imageTask.execute(selectedMyWorkItem.toArray(new MyWorkItem[selectedMyWorkItem.size()]));
                        }
                    }
                });
                // A mode that starts on the placeholder, or on an empty list, begins with delete
                // and share disabled.
                if (mFakeChecked || mListView.getCount() == 0) {
                    disableBtn();
                }
            }
            // The custom view is set on every prepare, so invalidate keeps the same bar in place.
            mode.setCustomView(mMultiSelectActionBarView);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Returns false because no menu items exist; all actions are wired in
            // onPrepareActionMode.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.d("MyWorkListFragment", "onDestroyActionMode");
            mWorkAdapter.clearSelection();
            mWorkAdapter.updateInfoBtn(true);
            ((CollageMainTabActivity) getActivity()).updateIconAlpha(2, false);
            ((CollageMainTabActivity) getActivity()).getMiniMoviePanel().hide(true);
            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            releaseView();
            mActionMode = null;
        }

        /**
         * Resets the select-all and placeholder flags and drops the bar view, so the next mode
         * builds fresh views. The popup and the delete dialog are dismissed only if they are
         * showing.
         */
        private void releaseView() {
            mSelectionAll = false;
            mFakeChecked = false;

            if (mSelectedConvCount != null) {
                mSelectedConvCount.setOnClickListener(null);
                mSelectedConvCount = null;
            }


            if (mListPopupWindow != null && mListPopupWindow.isShowing()) {
                mListPopupWindow.dismiss();
                mListPopupWindow = null;
            }

            if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
                mDeleteDialog.dismiss();
                mDeleteDialog = null;
            }
            mMultiSelectActionBarView = null;
        }

        /**
         * Half alpha (127 of 255) plus unclickable. This needs mDeleteItem and mShareItem, which
         * the first onPrepareActionMode assigns.
         */
        private void disableBtn() {
            mDeleteItem.getDrawable().setAlpha(127);
            mDeleteItem.setClickable(false);

            mShareItem.getDrawable().setAlpha(127);
            mShareItem.setClickable(false);
        }

        private void enableBtn() {
            mDeleteItem.getDrawable().setAlpha(255);
            mDeleteItem.setClickable(true);

            mShareItem.getDrawable().setAlpha(255);
            mShareItem.setClickable(true);
        }

        /**
         * Opens a one-entry popup anchored to the count button. The entry is cancel-all when every
         * row is checked, and select-items otherwise.
         */
        private class ListPopWindowClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                mListPopupWindow = new ListPopupWindow(getContext());

                if (!mHasContentWidth) {
                    mContentWidth = Utils.measureContentWidth(getContext(), mListAdapter);
                    mHasContentWidth = true;
                }
                if (mSelectionAll) {
                    mListAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1,
                            new String[]{getResources().getString(R.string.cancel_all)});
                } else {
                    mListAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1,
                            new String[]{getResources().getString(R.string.select_items)});
                }

                mListPopupWindow.setAdapter(mListAdapter);
                mListPopupWindow.setAnchorView(v);
                mListPopupWindow.setModal(true);
                mListPopupWindow.setContentWidth(mContentWidth);
                mListPopupWindow.setOnItemClickListener(new ListItemClickLister());
                mListPopupWindow.show();
            }

            private class ListItemClickLister implements AdapterView.OnItemClickListener {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    boolean shouldSelect = true;

                    if (mListPopupWindow != null && mListPopupWindow.isShowing()) {
                        mListPopupWindow.dismiss();
                        mListPopupWindow = null;
                    }

                    if (!mSelectionAll) {
                        mSelectionAll = true;
                        if (mListView.getCheckedItemCount() == mListView.getCount()) {
                            shouldSelect = false;
                        }
                        for (int i = 0; i < mListView.getCount(); i++) {
                            // the placeholder check on the first item is dropped
                            if (i == 0 && mFakeChecked) {
                                mListView.setItemChecked(i, false);
                            } else {
                                mListView.setItemChecked(i, shouldSelect);
                            }
                        }
                    } else {
                        mSelectionAll = false;
                        if (mListView.getCheckedItemCount() != 0) {
                            for (int i = 0; i < mListView.getCount(); i++) {
                                mListView.setItemChecked(i, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Outside selection mode, a tap sends a tracking event and opens MyWorkInfoActivity with the
     * tapped item in the "DB_ITEM" extra. mItemClicked blocks further taps from opening a second
     * activity until onPause resets it. Inside the mode, the ListView toggles the check itself,
     * and the tap only invalidates the mode.
     */
    private class MyWorkItemClickListener implements AdapterView.OnItemClickListener {

        boolean mItemClicked = false;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mActionMode != null) {
                mActionMode.invalidate();
            } else if (!getItemClicked()) {
                setItemClicked(true);
                AsusTracker.sendEvents(getContext(), "InstantPhoto",
                        "Action_MyWork",
                        "Label: Click MyWork_Listview_photo", null);
                Intent intent = new Intent();
                intent.setClass(getContext(), MyWorkInfoActivity.class);
                intent.putExtra("DB_ITEM", (MyWorkItem) parent.getAdapter().getItem(position));
                startActivity(intent);
            }
        }

        public void setItemClicked(boolean itemClicked) {
            mItemClicked = itemClicked;
        }

        public boolean getItemClicked() {
            return mItemClicked;
        }
    }

    private class MyWorkItemLongClickListener implements AdapterView.OnItemLongClickListener {

        /**
         * Starts the mode with the pressed row really checked, so no placeholder is used, and
         * shows the movie panel right away. It returns true to consume the press only when it
         * started the mode.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean result = false;
            if (mActionMode == null) {
                mListView.setMultiChoiceModeListener(mActionModeCallBack);
                mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                mListView.setItemChecked(position, true);
                mWorkAdapter.updateInfoBtn(false);
                CollageMainTabActivity mainActivity = ((CollageMainTabActivity) getActivity());
                mainActivity.updateIconAlpha(2, true);
                mainActivity.getMiniMoviePanel().show(true);
                result = true;
            }
            return result;
        }
    }

    @Override
    public void onUpdateMyWorkList() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWorkItems.clear();
                getWorkItem();
                if (mListView.getVisibility() == View.VISIBLE) {
                    mWorkAdapter.setMyWorkItems(mWorkItems);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    mTextView.setVisibility(View.GONE);
                    mWorkAdapter = new MyWorkAdapter(getContext(), getActivity(), MyWorkListFragment.this, MyWorkListFragment.this, mWorkItems);
                    mListView.setAdapter(mWorkAdapter);
                    mListView.setOnItemClickListener(mItemClickListener);
                    mListView.setOnItemLongClickListener(mItemLongClickListener);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mListView.setNestedScrollingEnabled(true);
                    }
                }
                updateListViewLayout();
                mWorkAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Copies each item's thumbnail and collects the copied paths. onPreExecute finishes the action
     * mode, so it needs one to be active; both callers start it only while the mode is live.
     * mCount keeps the item count for the plural failure toast. Subclasses call
     * super.onPostExecute first so the progress dialog is dismissed before they act.
     */
    public class SaveImageTask extends AsyncTask<MyWorkItem, Void, Boolean> {
        protected Context mContext;
        protected ProgressDialog mSharingDialog;
        protected ArrayList<Uri> mImageUris;
        protected ArrayList<String> mPaths;
        protected int mCount = 0;

        @Override
        protected void onPreExecute() {
            mActionMode.finish();
            ((CollageMainTabActivity) getActivity()).getMiniMoviePanel().hide(true);
            mContext = getContext();
            mSharingDialog = new ProgressDialog(mContext);
            mSharingDialog.setMessage(mContext.getResources().getString(R.string.share_processing));
            mSharingDialog.show();
            mImageUris = new ArrayList<Uri>();
            mPaths = new ArrayList<String>();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(MyWorkItem... params) {
            Boolean result;
            try {
                // Set before copying, so a failure part-way still reports the full number
                // requested.
                mCount = params.length;
                for (MyWorkItem item:params) {
                    String outputFile = item.getThumbnail();
                    // The file name is the last path segment, e.g. "/a/b/c.jpg" gives "c.jpg".
                    String[] temp = outputFile.split("/");
                    String fileName = temp[temp.length-1];

                    String filePath = DraftUtils.copyToPhotoCollage(outputFile, fileName);
                    mPaths.add(filePath);
                }
                result = true;
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mSharingDialog.dismiss();
        }

    }

    @Override
    public void onUpdateAdapter() {
        mWorkItems.clear();
        getWorkItem();
        if (mWorkAdapter != null) {
            mWorkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Pre-Lollipop only. It re-posts itself every 500 ms until the CustomListView reports its real
     * height as calculated, then requests a layout if the view asks for one. For any other
     * ListView it does nothing.
     */
    private Runnable mListViewUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListView != null && mListView instanceof CustomListView) {
                CustomListView listView = (CustomListView) mListView;
                if (!listView.isRealHeightCalculated()) {
                    mHandler.postDelayed(mListViewUpdateRunnable, 500);
                } else {
                    if (listView.shouldRequestLayout()) {
                        listView.requestLayout();
                    }
                }
            }
        }
    };

    /**
     * Resets the measured height and restarts polling 1700 ms later. It removes pending posts
     * first, so repeated calls leave only one runnable queued.
     */
    private void updateListViewLayout() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mListView != null && mListView instanceof CustomListView) {
                CustomListView listView = (CustomListView) mListView;
                listView.resetRealHeight();
                mHandler.removeCallbacks(mListViewUpdateRunnable);
                mHandler.postDelayed(mListViewUpdateRunnable, 1700);
            }
        }
    }
}
