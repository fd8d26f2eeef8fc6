/*
 * Lists the saved recommended collages, read from the recommend database in descending order of
 * its third column, and lets the user open one or pick several in a multi-choice action mode to
 * delete them or save them to the gallery and the my-work database. The fragment registers with
 * three listener registries and the database observable in onActivityCreated and unregisters in
 * onDestroy; those callbacks reload, replace or append items and switch between the list and the
 * empty text. A non-null mActionMode marks selection mode: onCreateActionMode sets it and
 * onDestroyActionMode clears it. On pre-Lollipop devices a handler runnable polls the
 * CustomListView until its real height is known, then requests a layout.
 */
package com.teltario.collage.draft.recommand;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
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

import com.teltario.collage.AsusThemeUtility;
import com.teltario.collage.R;
import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.app.CollageMainTabActivity;
import com.teltario.collage.draft.customview.CustomListView;
import com.teltario.collage.draft.model.DraftUtils;
import com.teltario.collage.draft.model.Interfaces;
import com.teltario.collage.draft.mywork.MyWorkDatabaseHelper;
import com.teltario.collage.draft.mywork.MyWorkItem;
import com.teltario.collage.draft.mywork.MyWorkUtils;
import com.teltario.collage.draft.recommand.Template.AbstractTemplate;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.template.TemplateActivity;
import com.teltario.collage.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class RecommendListFragment extends Fragment implements AbstractCollageActivity.UpdateListListener,
        CollageMainTabActivity.UpdateSelectListener, Interfaces.ContentVendorCallBack, Interfaces.SyncItemCallBack,
        AbstractTemplate.UpdateRecommendListListener, Observer {
    private static final String TAG = "RecommendListFragment";

    /**
     * Shown by onLoadFinish while state is false; the next call with state true dismisses it
     * before opening the template screen.
     */
    private ProgressDialog mProgressDialog;
    private ListView mListView;
    private TextView mTextView;

    /**
     * Singleton taken from the application context, so it is not tied to this fragment's activity.
     */
    private RecommendDatabaseHelper mDbHelper;

    private RecommendAdapter mRecommendAdapter;
    /**
     * Shared with the adapter at construction; updateList clears and refills this same list, while
     * onSync swaps in the list it receives.
     */
    private List<RecommendItem> mRecommendItems;
    private RecommendItemClickListener mItemClickListener;
    private RecommendItemLongClickListener mItemLongClickListener;
    /**
     * Null outside selection mode; click listeners, startActionMode and onSync branch on it.
     */
    private ActionMode mActionMode;
    /**
     * Bound to the looper of the thread that creates the fragment; all mListViewUpdateRunnable
     * posts go through it so they can be removed together.
     */
    private Handler mHandler = new Handler();

    /**
     * True while row 0 is checked only to force the list into modal mode from startActionMode;
     * during that time the shown count is zero and the buttons stay disabled.
     */
    private boolean mFakeChecked = false;

    /**
     * Waits until the CustomListView has calculated its real height,
     * then requests a new layout if needed.
     */
    private Runnable mListViewUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListView != null) {
                if (mListView instanceof CustomListView) {
                    CustomListView customListView = (CustomListView) mListView;
                    Log.d(TAG, "[mListViewUpdateRunnable]: " + customListView.isRealHeightCalculated());
                    if (!customListView.isRealHeightCalculated()) {
                        // not measured yet, check again later
                        mHandler.postDelayed(mListViewUpdateRunnable, 500);
                    } else {
                        if (customListView.shouldRequestLayout()) {
                            customListView.requestLayout();
                        }
                    }
                }
            }
        }
    };

    /**
     * The list and the empty text are found by Android's standard list and empty ids in the
     * inflated layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.moment_list_view, container, false);
        mListView = (ListView) rootView.findViewById(android.R.id.list);
        mTextView = (TextView) rootView.findViewById(android.R.id.empty);
        // setNestedScrollingEnabled exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mListView.setNestedScrollingEnabled(true);
        }
        return rootView;
    }

    /**
     * The database helper must be ready before getRecommendItem, and the click listeners must
     * exist before an adapter may be attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDbHelper = RecommendDatabaseHelper.getInstance(getContext().getApplicationContext());

        mRecommendItems = new ArrayList<>();
        mItemClickListener = new RecommendItemClickListener();
        mItemLongClickListener = new RecommendItemLongClickListener();

        // When no rows exist the adapter is not built, so mRecommendAdapter stays null until
        // onUpdateRecommendList creates it; update() checks for that.
        getRecommendItem();
        if (mRecommendItems.size() == 0) {
            mListView.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);
            mRecommendAdapter = new RecommendAdapter(getContext(), getActivity(), this, this, mRecommendItems);
            mListView.setAdapter(mRecommendAdapter);
            mListView.setOnItemClickListener(mItemClickListener);
            mListView.setOnItemLongClickListener(mItemLongClickListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mListView.setNestedScrollingEnabled(true);
            }
        }

        // Each registration here has a matching removal in onDestroy; without it the static
        // registries would keep calling into a destroyed fragment.
        AbstractTemplate.addListener(this);
        AbstractCollageActivity.addListener(this);
        CollageMainTabActivity.addListener(this);
        RecommendDatabaseObservable.getInstance(getActivity().getApplicationContext()).addObserver(this);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Runs on every resume, so the three notifications are dropped whenever the list becomes
        // visible.
        clearNotification();
        // Before Lollipop the list height is checked 1700 ms after resume through
        // mListViewUpdateRunnable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mHandler.postDelayed(mListViewUpdateRunnable, 1700);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Stops a pending or re-posting height check so it does not run while the fragment is
            // paused.
            mHandler.removeCallbacks(mListViewUpdateRunnable);
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        AbstractTemplate.removeListener(this);
        AbstractCollageActivity.removeListener(this);
        CollageMainTabActivity.removeListener(this);
        RecommendDatabaseObservable.getInstance(getActivity().getApplicationContext()).deleteObserver(this);
        // Ends any open selection so its action bar and dialogs are released with the fragment.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Appends one RecommendItem per row to mRecommendItems without clearing it, so callers that
     * reload must clear first as updateList does. Columns 0 to 6 are passed by position to the
     * constructor, with int reads at 0, 4 and 5. A null or closed cursor adds nothing; an
     * exception is printed and leaves the rows already read, and the finally block closes the
     * cursor either way.
     */
    private void getRecommendItem() {
        Cursor cursor = mDbHelper.query(null, null, null, mDbHelper.getColumn()[2] + " DESC");
        try {
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    String[] column = mDbHelper.getColumn();
                    do {
                        mRecommendItems.add(new RecommendItem(cursor.getInt(cursor.getColumnIndex(column[0])),
                                cursor.getString(cursor.getColumnIndex(column[1])),
                                cursor.getString(cursor.getColumnIndex(column[2])),
                                cursor.getString(cursor.getColumnIndex(column[3])),
                                cursor.getInt(cursor.getColumnIndex(column[4])),
                                cursor.getInt(cursor.getColumnIndex(column[5])),
                                cursor.getString(cursor.getColumnIndex(column[6]))));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * UI work goes through runOnUiThread, so this callback can be invoked from any thread. state
     * false shows the loading dialog; state true dismisses it and opens TemplateActivity for the
     * given id.
     */
    @Override
    public void onLoadFinish(boolean state, final Bundle restoreBundle, final int id) {
        if (state == true) {//load success
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Intent intent = new Intent();
                    intent.setClass(getContext(), TemplateActivity.class);
                    intent.putExtra("draft", 1);
                    // The restore bundle goes through a static setter rather than the intent and
                    // is set before startActivity; the intent only carries draft=1, the
                    // "recommend" tag and the id.
                    RestoreRecommend.setRestoreBundle(restoreBundle);
                    intent.putExtra("draft_bundle", "recommend");
                    intent.putExtra("draft_id", id);
                    startActivity(intent);
                }
            });

        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog = ProgressDialog.show(getContext(), "", getString(R.string.loading_image), false);
                }
            });

        }

    }

    /**
     * Null items are ignored. When the list is empty it rebuilds the adapter and listeners exactly
     * as onActivityCreated does, so the first item added after an empty start gets a working list,
     * then the item is appended and the layout rechecked.
     */
    @Override
    public void onUpdateRecommendList(final RecommendItem recommendItem) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (recommendItem != null) {
                    if (mRecommendItems.size() == 0) {
                        mListView.setVisibility(View.VISIBLE);
                        mTextView.setVisibility(View.GONE);
                        mRecommendAdapter = new RecommendAdapter(getContext(), getActivity(), RecommendListFragment.this, RecommendListFragment.this, mRecommendItems);
                        mListView.setAdapter(mRecommendAdapter);
                        mListView.setOnItemClickListener(mItemClickListener);
                        mListView.setOnItemLongClickListener(mItemLongClickListener);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mListView.setNestedScrollingEnabled(true);
                        }
                    }
                    mRecommendAdapter.addItem(recommendItem);
                    updateListViewLayout();
                }
            }
        });
    }

    /**
     * Replaces mRecommendItems with the given list. An empty list finishes selection and shows the
     * empty text on the UI thread; otherwise the action mode is refreshed and the pre-Lollipop
     * layout check restarted on the calling thread.
     */
    @Override
    public void onSync(List<RecommendItem> recommendItems, List<MyWorkItem> myWorkItems) {
        mRecommendItems = recommendItems;
        if (mRecommendItems.size() == 0) {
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
            updateListViewLayout();
        }
    }

    @Override
    public void onUpdateList(int page, MyWorkItem workItem, final RecommendItem recommendItem, final boolean showTab) {
        // Only page 1 belongs to this fragment; a reload happens only when no item is passed,
        // showTab is false and something is currently listed.
        if (page == 1) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recommendItem == null && !showTab) {
                        if (mRecommendItems.size() != 0) {
                            updateList();
                        }
                    }
                }
            });
        }
    }

    /**
     * Refills from the database and pushes the list to the adapter; when the database is now empty
     * the list is hidden and the empty text shown.
     */
    private void updateList() {
        mRecommendItems.clear();
        getRecommendItem();
        mRecommendAdapter.setRecommendItems(mRecommendItems);
        mRecommendAdapter.notifyDataSetChanged();
        if (mRecommendItems.size() == 0) {
            mListView.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets other screens close selection mode; does nothing when none is open.
     */
    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onUpdateSelect(int page) {
        if (page == 1) {
            startActionMode();
        }
    }

    /**
     * Opens modal selection without a touch by checking row 0 and raising mFakeChecked, so the
     * callback treats that check as a placeholder. It does nothing when a mode is already open; an
     * empty list only shows a toast.
     */
    public void startActionMode() {
        if (mActionMode == null && mListView != null && mListView.getCount() != 0) {
            mFakeChecked = true;
            mListView.setMultiChoiceModeListener(new ActionModeCallback());
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mListView.setItemChecked(0, true);
            // Hides the per-row info buttons and changes the tab icon alpha for page 1 while
            // selecting; onDestroyActionMode reverses both.
            mRecommendAdapter.updateInfoBtn(false);
            ((CollageMainTabActivity) getActivity()).updateIconAlpha(1, true);
        } else if (mListView.getCount() == 0) {
            Toast.makeText(getContext(), getResources().getString(R.string.my_work_empty), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels notifications 2, 5 and 4 through the system NotificationManager.
     */
    private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2);
        notificationManager.cancel(5);
        notificationManager.cancel(4);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (mRecommendAdapter != null) {
            updateList();
        }
    }

    /**
     * On pre-Lollipop devices, resets the CustomListView height and
     * schedules a delayed relayout check.
     */
    private void updateListViewLayout() {

        // resetRealHeight comes first so the runnable waits for a fresh measurement, and pending
        // posts are removed before reposting so only one polling chain runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mListView != null) {
                if (mListView instanceof CustomListView) {
                    CustomListView customListView = (CustomListView) mListView;
                    customListView.resetRealHeight();
                    mHandler.removeCallbacks(mListViewUpdateRunnable);
                    mHandler.postDelayed(mListViewUpdateRunnable, 1700);
                }
            }
        }
    }

    /**
     * In selection mode the modal list toggles the check itself, so the click only refreshes the
     * action mode; otherwise it sends a tracking event and asks the adapter to load the item.
     */
    private class RecommendItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mActionMode != null) {
                mActionMode.invalidate();
            } else {
                AsusTracker.sendEvents(getContext(), "InstantPhoto", "Action_Moment", "Label: Click Moment_Listview_photo", null);
                mRecommendAdapter.loadItemInfo((RecommendItem) parent.getAdapter().getItem(position));
            }
        }
    }

    /**
     * Starts selection with the pressed row as a real check, so mFakeChecked stays false. It
     * returns true only when it opened the mode; during selection it returns false and the list
     * handles the press.
     */
    private class RecommendItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean result = false;
            if (mActionMode == null) {
                mListView.setMultiChoiceModeListener(new ActionModeCallback());
                mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                mListView.setItemChecked(position, true);
                mRecommendAdapter.updateInfoBtn(false);
                ((CollageMainTabActivity) getActivity()).updateIconAlpha(1, true);
                result = true;
            }
            return result;
        }
    }

    /**
     * A fresh instance is made each time selection starts; its action bar views are built lazily
     * in onPrepareActionMode and dropped in releaseView.
     */
    private class ActionModeCallback implements AbsListView.MultiChoiceModeListener {
        private ListPopupWindow mListPopupWindow;
        private ListAdapter mListAdapter;
        private ImageView mSaveItem;
        private ImageView mDeleteItem;
        private ImageView mSelectedCandidate;
        private Button mSelectedConvCount;
        private AlertDialog mDeleteDialog;
        private View mMultiSelectActionBarView;
        /**
         * Measured once from whatever mListAdapter holds at the first popup click and reused for
         * later popups.
         */
        private int mContentWidth;
        private boolean mHasContentWidth = false;
        /**
         * True when every row is checked; it picks the popup label and the popup action.
         */
        private boolean mSelectionAll = false;

        /**
         * While mFakeChecked is set, the first event that unchecks row 0 or checks another row
         * ends the placeholder. Example: a tap on row 0 unchecks it, so row 0 is checked again and
         * the event is treated as a real check, giving selection {0}; a tap on row 3 instead
         * unchecks row 0, leaving {3}. The initial check of row 0 keeps the placeholder and shows
         * a zero count.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            Log.d(TAG, "onItemCheckedStateChanged");
            if (mFakeChecked) {
                if ((position == 0 && checked == false) ||
                        (position != 0 && checked == true)) {

                    mFakeChecked = false;
                    if (position == 0) {
                        // Turn the position 0 to select
                        mListView.setItemChecked(0, true);
                        checked = true;

                    } else {
                        // Turn the position 0 to unselect
                        mListView.setItemChecked(0, false);
                    }
                }
            }

            if (!mFakeChecked) {
                // Read from the list after any placeholder correction, so the shown count matches
                // the real checks.
                int selectedCount = mListView.getCheckedItemCount();

                String selectionStr = getResources().getQuantityString(R.plurals.number_of_selection, selectedCount);
                mSelectedConvCount.setText(String.format(selectionStr, selectedCount));

                int origWidth = getContext().getResources().getDimensionPixelSize(
                        R.dimen.single_tab_upimage_width);
                mSelectedConvCount.setMaxWidth(origWidth);

                // Mirrors the list's check state into the adapter's own selection set.
                if (checked) {
                    mRecommendAdapter.setNewSelection(position, checked);
                } else {
                    mRecommendAdapter.removeSelection(position);
                }

                int allSelectionCount = mListView.getCount();
                // Example: 5 rows with 5 checked gives true, so the popup then offers the all/none
                // label.
                mSelectionAll = selectedCount == allSelectionCount;

                enableBtn();
            } else {
                String selectionStr = getResources().getQuantityString(R.plurals.number_of_selection, 0);
                mSelectedConvCount.setText(String.format(selectionStr, 0));
            }
        }

        /**
         * Storing the mode here is what the rest of the fragment checks to know selection is
         * active.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.d(TAG, "onCreateActionMode");
            mActionMode = mode;
            return true;
        }

        /**
         * Runs at creation and again on every invalidate; the views and listeners are built only
         * on the first call of this instance, while setCustomView runs every time.
         */
        @Override
        public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {
            Log.d(TAG, "onPrepareActionMode");
            ListPopWindowClickListener listener = new ListPopWindowClickListener();
            if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_actionbar_multiselect, null);
                // This first adapter holds the all/none label and is the one the first popup click
                // measures for mContentWidth.
                mListAdapter = new ArrayAdapter<String>(getContext(),
                        android.R.layout.simple_list_item_1, new String[]{
                        getResources().getString(R.string.button_all_none)});

                mSelectedConvCount = (Button) mMultiSelectActionBarView.findViewById(R.id.tab_upimage_big_photo);
                mSelectedConvCount.setOnClickListener(listener);

                mSelectedCandidate = (ImageView) mMultiSelectActionBarView.findViewById(R.id.tab_upimage_small_photo);
                mDeleteItem = (ImageView) mMultiSelectActionBarView.findViewById(R.id.clean_all);
                // Buttons stay disabled while the dialog is up; the dismiss listener re-enables
                // them after OK, cancel or back.
                mDeleteItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        disableBtn();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AsusThemeUtility.THEME_DIALOG_ALERT);
                        builder.setTitle(R.string.delete_dialog_title_5);
                        // Exactly one checked row picks the singular message, any other count the
                        // plural one.
                        if (mListView.getCheckedItemCount() == 1) {
                            builder.setMessage(R.string.delete_dialog_content_one_5);
                        } else {
                            builder.setMessage(R.string.delete_dialog_content_5);
                        }

                        builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // Checked items are gathered before any removal so every
                                    // position still points at the right adapter item.
                                    public void onClick(DialogInterface d, int which) {
                                        List<RecommendItem> recommendItems = new ArrayList<>();
                                        SparseBooleanArray sparseBooleanArray = mListView
                                                .getCheckedItemPositions();
                                        if (sparseBooleanArray != null) {
                                            int removeCount = 0;
                                            // The array can hold entries with false values for
                                            // rows unchecked earlier, so each value is tested, not
                                            // just its key.
                                            for (int i = 0; i < sparseBooleanArray.size(); i++) {
                                                int position = sparseBooleanArray.keyAt(i);
                                                if (sparseBooleanArray.get(position)) {
                                                    recommendItems.add(mRecommendAdapter.getItem(position));
                                                }
                                            }

                                            for (RecommendItem recommendItem : recommendItems) {
                                                mRecommendAdapter.removeItem(recommendItem, true);
                                                removeCount++;
                                            }

                                            if (recommendItems.size() - removeCount == 0) {
                                                Toast.makeText(getContext(), 2131231072,
                                                        Toast.LENGTH_SHORT).show();
                                                updateListViewLayout();
                                            } else {
                                                Toast.makeText(getContext(), 2131231071,
                                                        Toast.LENGTH_SHORT).show();
                                            }

                                        } else {
                                            Toast.makeText(getContext(), 2131231071,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        ((CollageMainTabActivity)getActivity()).updateTabNewIcon();
                                        mode.finish();
                                    }
                                });

                        builder.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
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

                mSaveItem = (ImageView) mMultiSelectActionBarView.findViewById(R.id.saveItem);
                // Collects the checked items the same way as delete and hands them to
                // SaveImageTask, whose onPreExecute ends the action mode.
                mSaveItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        disableBtn();
                        List<RecommendItem> recommendItems = new ArrayList<>();
                        SparseBooleanArray sparseBooleanArray = mListView
                                .getCheckedItemPositions();
                        if (sparseBooleanArray != null) {
                            for (int i = 0; i < sparseBooleanArray.size(); i++) {
                                int position = sparseBooleanArray.keyAt(i);
                                if (sparseBooleanArray.get(position)) {
                                    recommendItems.add(mRecommendAdapter.getItem(position));
                                }
                            }
                            SaveImageTask task = new SaveImageTask();
                            task.execute(recommendItems);
                        }
                    }
                });

                // A placeholder-only selection or an empty list starts with the buttons disabled;
                // the first real check enables them through onItemCheckedStateChanged.
                if (mFakeChecked || mListView.getCount() == 0) {
                    disableBtn();
                }
            }
            mode.setCustomView(mMultiSelectActionBarView);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.d(TAG, "onDestroyActionMode");
            mRecommendAdapter.clearSelection();
            mRecommendAdapter.updateInfoBtn(true);
            ((CollageMainTabActivity) getActivity()).updateIconAlpha(1, false);
            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            releaseView();
            mActionMode = null;
        }

        /**
         * Resets both flags and drops the view, popup and dialog references, closing the popup and
         * dialog if shown.
         */
        private void releaseView() {
            mSelectionAll = false;
            mFakeChecked = false;
            mSelectedConvCount.setOnClickListener(null);
            mSelectedConvCount = null;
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
         * Alpha 127 shows both icons at about half opacity; enableBtn restores 255.
         */
        private void disableBtn() {
            mDeleteItem.getDrawable().setAlpha(127);
            mDeleteItem.setClickable(false);
            mSaveItem.getDrawable().setAlpha(127);
            mSaveItem.setClickable(false);
        }

        private void enableBtn() {
            mDeleteItem.getDrawable().setAlpha(255);
            mDeleteItem.setClickable(true);
            mSaveItem.getDrawable().setAlpha(255);
            mSaveItem.setClickable(true);
        }

        /**
         * onPreExecute runs on the UI thread, ends selection and shows a progress dialog;
         * doInBackground copies each thumbnail into the collage folder and starts a media scan
         * whose completion inserts a my-work row; onPostExecute removes the items from the adapter
         * and reports the result.
         */
        private class SaveImageTask extends AsyncTask<List<RecommendItem>, Void, Boolean> {
            private ProgressDialog mSavingDialog;
            private Context mContext;
            private List<RecommendItem> mRemoveItems;
            /**
             * Number of requested items, used for the plural result text even when saving fails.
             */
            private int mCount = 0;

            @Override
            protected void onPreExecute() {
                mActionMode.finish();
                // The context is captured on the UI thread before background work starts and is
                // reused by the scan callbacks.
                mContext = getContext();
                mSavingDialog = new ProgressDialog(mContext);
                mSavingDialog.setMessage(mContext.getResources().getString(R.string.save_collage));
                mSavingDialog.show();
                mRemoveItems = new ArrayList<>();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(final List<RecommendItem>... rec) {
                try {
                    // Only the first varargs element is used; execute passes one list.
                    mCount = rec[0].size();
                    for (final RecommendItem item : rec[0]) {
                        String cachePath = item.getThumbnail();
                        // The copy keeps the thumbnail's file name, e.g. "/a/b/c.jpg" gives
                        // "c.jpg".
                        String[] s = cachePath.split("/");
                        String file = DraftUtils.copyToPhotoCollage(cachePath, s[s.length - 1]);
                        // The copied path is logged only when the tracker's UserTracker flag is
                        // off.
                        if (!AsusTracker.UserTracker) {
                            Log.d(TAG, "file = " + file);
                        }
                        // scanFile returns before scanning; the callback that inserts into my-work
                        // and notifies template listeners runs later, possibly after
                        // onPostExecute.
                        MediaScannerConnection.scanFile(mContext,
                                new String[]{file}, new String[]{"image/*"},
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        saveToMyWork(item);
                                        AbstractTemplate.notifyUpdate();
                                    }
                                });
                    }
                    // Assigned only when every copy succeeded; after an exception mRemoveItems
                    // stays the empty list from onPreExecute, so nothing is removed from the list.
                    mRemoveItems = rec[0];
                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                for (RecommendItem item : mRemoveItems) {
                    mRecommendAdapter.removeItem(item, false);
                }
                mSavingDialog.dismiss();
                enableBtn();

                ((CollageMainTabActivity)getActivity()).updateTabNewIcon();

                // result picks the done or error plural, each formatted with mCount.
                String savingResultStr = getResources().getQuantityString(result ?
                        R.plurals.saving_done_message : R.plurals.saving_error_message, mCount);

                Toast.makeText(mContext, String.format(savingResultStr, mCount), Toast.LENGTH_SHORT).show();
                super.onPostExecute(null);
            }

            /**
             * Fills the my-work row by column position, so the order of MyWorkDatabaseHelper's
             * column array must match these indexes; style is resolved through AbstractTemplate
             * and the rest are fixed values or item fields.
             */
            private void saveToMyWork(RecommendItem recommendItem) {
                MyWorkDatabaseHelper dbHelper = MyWorkDatabaseHelper.getInstance(mContext.getApplicationContext());
                String[] column = dbHelper.getColumn();

                ContentValues contentValues = new ContentValues();
                contentValues.put(column[1], AbstractTemplate.getStyle(mContext, recommendItem.getStyle()));
                contentValues.put(column[2], recommendItem.getDate());
                contentValues.put(column[3], recommendItem.getThumbnail());
                contentValues.put(column[4], true);
                contentValues.put(column[5], false);
                contentValues.put(column[6], false);
                contentValues.put(column[12], MyWorkUtils.DraftType.DRAFT_TYPE_GRID.getTypeId());
                contentValues.put(column[7], -1);
                contentValues.put(column[8], "");
                contentValues.put(column[9], 1);
                contentValues.put(column[10], recommendItem.getPath());
                contentValues.put(column[11], "");
                dbHelper.insert(contentValues);
            }
        }

        /**
         * The popup's single item toggles selection. When not all are selected, it checks every
         * row unless all are already checked, in which case it unchecks them; row 0 is unchecked
         * while the placeholder is active. Example: 4 rows, 1 checked, so requestToSelectAll is
         * true and all four get checked.
         */
        private class ListItemClickLister implements AdapterView.OnItemClickListener {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mListPopupWindow != null && mListPopupWindow.isShowing()) {
                    mListPopupWindow.dismiss();
                    mListPopupWindow = null;
                }
                if (!mSelectionAll) {
                    mSelectionAll = true;
                    boolean requestToSelectAll = mListView.getCheckedItemCount() == mListView
                            .getCount() ? false : true;

                    for (int i = 0; i < mListView.getCount(); i++) {
                        if (i == 0 && mFakeChecked) {
                            mListView.setItemChecked(i, false);
                        } else {
                            mListView.setItemChecked(i, requestToSelectAll);
                        }

                    }
                } else {
                    // Unchecks every row; with nothing checked it returns early and only the flag
                    // changes.
                    mSelectionAll = false;
                    if (mListView.getCheckedItemCount() == 0) {
                        return;
                    }
                    for (int i = 0; i < mListView.getCount(); i++) {
                        mListView.setItemChecked(i, false);
                    }
                }
            }
        }

        /**
         * Builds a new modal popup on each click, anchored to the count button, with the label
         * chosen from mSelectionAll: all/none when everything is selected, select-all otherwise.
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
                    mListAdapter = new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_list_item_1, new String[]{
                            getResources().getString(R.string.button_all_none)});
                } else {
                    mListAdapter = new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_list_item_1, new String[]{
                            getResources().getString(R.string.button_select_all)});
                }

                mListPopupWindow.setAdapter(mListAdapter);
                mListPopupWindow.setAnchorView(v);
                mListPopupWindow.setModal(true);
                mListPopupWindow.setContentWidth(mContentWidth);
                mListPopupWindow.setOnItemClickListener(new ListItemClickLister());
                mListPopupWindow.show();
            }
        }
    }
}
