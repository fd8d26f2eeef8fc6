/*
 * Backs a grid of saved works in which consecutive items alternate between the left and right
 * side. getView reuses or inflates an item view, sets its sizes and margins from screen metrics
 * and the position's parity, then fills the title, a formatted date, a VR badge and a downsampled
 * thumbnail, and attaches an info-button listener. Selection highlighting is held in a map keyed
 * by position. Deletion goes through deleteItem, which reads file names from the database row,
 * deletes those files and then the row. Only when the row deletion succeeds is the item removed
 * from the list, onSync called and the grid refreshed.
 */
package com.teltario.collage.draft.mywork;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.collage.R;
import com.teltario.collage.app.CollageMainTabActivity;
import com.teltario.collage.draft.customview.CustomImageView;
import com.teltario.collage.draft.model.Interfaces;
import com.teltario.collage.draft.recommand.Template.AbstractTemplate;
import com.teltario.collage.util.Utils;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyWorkAdapter extends BaseAdapter {

    private Context mContext;

    private Activity mActivity;

    private List<MyWorkItem> mWorkItems;

    /**
     * Keys are adapter positions. getView only checks whether a key is present, so the stored
     * Boolean value is never read.
     */
    private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

    private Interfaces.ContentVendorCallBack mCallBack;

    /**
     * Shared by every item view; updateInfoBtn changes it and refreshes the grid.
     */
    private boolean mInfoShow = true;

    private Interfaces.SyncItemCallBack mSyncCallBack;

    /**
     * The list is kept as given rather than copied, so addItem, removeItem and the delete dialog
     * change the caller's list as well.
     */
    public MyWorkAdapter(Context context, Activity activity, Interfaces.ContentVendorCallBack callBack, Interfaces.SyncItemCallBack syncCallBack, List<MyWorkItem> workItems) {
        mContext = context;
        mActivity = activity;
        mCallBack = callBack;
        mSyncCallBack = syncCallBack;
        mWorkItems = workItems;
    }

    @Override
    public int getCount() {
        return mWorkItems.size();
    }

    @Override
    public MyWorkItem getItem(int position) {
        return mWorkItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // MyWorkItem does not override equals, so indexOf finds this same instance and the id
        // equals the position unless the instance occurs earlier in the list.
        return mWorkItems.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled view without a ViewHolder tag is inflated again, the same as a missing one.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.my_work_grid_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.thumbnail = (CustomImageView) convertView.findViewById(R.id.iv_my_work_thumb);
            holder.info = (ImageView) convertView.findViewById(R.id.iv_my_work_item_Info);
            holder.fullLayout = (RelativeLayout) convertView.findViewById(R.id.my_work_full_layout);
            holder.selectLayout = (RelativeLayout) convertView.findViewById(R.id.my_work_item_select_layout);
            holder.imgVr = convertView.findViewById(R.id.iv_my_work_item_vr);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The card is two thirds of the screen width, e.g. 720 px on a 1080 px screen. Even
        // positions align left and odd positions align right.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mContext.getResources().getDisplayMetrics().widthPixels * 2 / 3,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (position % 2 == 0) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        }

        holder.fullLayout.setLayoutParams(params);

        // Title and date are 8/15 of the screen width, e.g. 576 px on a 1080 px screen, so the
        // title ends with an ellipsis instead of wrapping.
        params = new RelativeLayout.LayoutParams(mContext.getResources().getDisplayMetrics().widthPixels * 8 / 15,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        holder.title.setLayoutParams(params);
        holder.title.setSingleLine(true);
        holder.title.setEllipsize(TextUtils.TruncateAt.valueOf("END"));

        params = new RelativeLayout.LayoutParams(mContext.getResources().getDisplayMetrics().widthPixels * 8 / 15,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.tv_title);
        holder.date.setLayoutParams(params);

        // The existing params are modified here, so any rules from the layout file stay in place.
        // Dp values become pixels through density, e.g. at density 3 the margins are 45 px top and
        // bottom and 18 px on the outer side.
        params = (RelativeLayout.LayoutParams) holder.selectLayout.getLayoutParams();
        int tbDp = 15; // top bottom margin
        int rlDp = 6; // left right
        float density = mContext.getResources().getDisplayMetrics().density;
        int tb = (int) (tbDp * density);
        int rl = (int) (rlDp * density);
        if (position % 2 == 0) {
            params.setMargins(rl, tb, 0, tb);
        } else {
            params.setMargins(0, tb, rl, tb);
        }
        holder.selectLayout.setLayoutParams(params);

        if (mInfoShow) {
            holder.info.setVisibility(View.VISIBLE);
        } else {
            holder.info.setVisibility(View.INVISIBLE);
        }

        // Every property is set on both branches because recycled views keep whatever state the
        // previous item left on them.
        if (mSelection.get(position) != null) {
            holder.selectLayout.setBackgroundColor(mContext.getResources().getColor(R.color.my_work_thumbnail_selected_color));
        } else {
            holder.selectLayout.setBackgroundColor(mContext.getResources().getColor(R.color.my_work_thumbnail_normal_color));
        }

        // Any exception while binding, such as a date that cannot be parsed, drops the item.
        try {
            MyWorkItem workItem = mWorkItems.get(position);

            // Show or Hide image for VR mode.
            if (workItem.getDraftType() == MyWorkUtils.DraftType.DRAFT_TYPE_VR) {
                holder.imgVr.setVisibility(View.VISIBLE);
            } else {
                holder.imgVr.setVisibility(View.INVISIBLE);
            }

            holder.title.setText(workItem.getTitle());

            holder.date.setText(getDateText(workItem.getDate()));

            // Retry with a larger sample size when decoding runs out of memory.
            for (int i = 1; ; i *= 2) {
                try {
                    holder.thumbnail.setImageBitmap(getImageBitmap(AbstractTemplate.getImageName(mContext, workItem.getThumbnail()), i));
                    break;
                } catch (OutOfMemoryError e) {
                    Log.e("MyWorkAdapter", "OutOfMemoryError = " + e.getMessage());
                    if (i >= 32) {
                        break;
                    }
                }
            }

            holder.info.setOnClickListener(new InfoClickListener(workItem));
        } catch (Exception e) {
            Log.e("MyWorkAdapter", "database may have wrong columns");
            e.printStackTrace();
            deleteFailedItem(mWorkItems.get(position).getId());
            mWorkItems.remove(position);
            notifyDataSetChanged();
            ((CollageMainTabActivity)mActivity).updateTabNewIcon();
        }

        return convertView;
    }

    /**
     * No notifyDataSetChanged is called here, so the grid shows the new list only after a later
     * refresh.
     */
    protected void setMyWorkItems(List<MyWorkItem> workItems) {
        mWorkItems = workItems;
    }

    /**
     * An inSampleSize of n decodes about 1/n of the width and height, e.g. 4 gives 1/16 of the
     * pixels. BitmapFactory returns null for a file it cannot decode.
     */
    private Bitmap getImageBitmap(String name, int sampleSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(name, opts);
    }

    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    public void removeSelection(int position) {
        mSelection.remove(Integer.valueOf(position));
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // A new map replaces the old one, so no key from the previous selection stays.
        mSelection = new HashMap<Integer, Boolean>();
        notifyDataSetChanged();
    }

    /**
     * The text before the first underscore must start with eight digits: four for the year, then
     * two for the month and two for the day. A shorter or non-numeric prefix throws, and getView's
     * catch then deletes the item.
     */
    private String getDateText(String name) {
        String str = name.split("_")[0];

        int year = Integer.valueOf(str.substring(0, 4));
        int month = Integer.valueOf(str.substring(4, 6));
        int day = Integer.valueOf(str.substring(6, 8));

        Calendar cal = Calendar.getInstance();
        // Calendar months start at zero, so "03" becomes 2. The result is formatted in the default
        // locale's date style.
        cal.set(year, month - 1, day);
        Date date = new Date(cal.getTimeInMillis());
        DateFormat dateFormat = DateFormat.getDateInstance();

        return dateFormat.format(date);
    }

    protected void addItem(MyWorkItem item) {
        // New items go to position 0, so the newest appears first. Existing selection keys are not
        // shifted.
        mWorkItems.add(0, item);
        mSyncCallBack.onSync(null, mWorkItems);
        notifyDataSetChanged();
    }

    protected void removeItem(MyWorkItem item) {
        // File deletion results are only logged; success depends solely on the database row being
        // deleted.
        boolean success = deleteItem(item.getId());
        Log.d("MyWorkAdapter", "removeItem = " + success);
        if (success) {
            mWorkItems.remove(item);
            mSyncCallBack.onSync(null, mWorkItems);
            notifyDataSetChanged();
        }
    }

    /**
     * The draft name and thumbnail path are read from the row before the row is deleted, because
     * both lookups need it. The draft file is resolved under the app files directory, the
     * thumbnail path is used as given, and the image name derived from it is deleted too.
     */
    private boolean deleteItem(int id) {
        String name = getFileNameById(id);
        boolean delFile = deleteFile(name, true);
        Log.d("MyWorkAdapter", "delFile = " + delFile);

        String image = getThumbnailNameById(id);
        boolean delThumb = deleteFile(image, false);
        Log.d("MyWorkAdapter", "delThumb = " + delThumb);

        boolean delImage = deleteFile(AbstractTemplate.getImageName(mContext, image), false);
        Log.d("MyWorkAdapter", "delImage = " + delImage);

        MyWorkDatabaseHelper mDbHelper = MyWorkDatabaseHelper.getInstance(mContext.getApplicationContext());

        // The where clause is built from the integer id, e.g. "_id = 7". A result greater than
        // zero means a row was removed.
        int res = mDbHelper.delete(mDbHelper.getColumn()[0] + " = " + id, null);

        if (res > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes only the database row and leaves the draft and thumbnail files on disk.
     */
    private boolean deleteFailedItem(int id) {
        MyWorkDatabaseHelper mDbHelper = MyWorkDatabaseHelper.getInstance(mContext.getApplicationContext());

        int res = mDbHelper.delete(mDbHelper.getColumn()[0] + " = " + id, null);

        if (res > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads column index 10 ("draft") of the row with this id. Returns null if there is no row or
     * the read throws, and the cursor is closed in finally on every path.
     */
    private String getFileNameById(int id) {
        String ret = null;

        MyWorkDatabaseHelper mDbHelper = MyWorkDatabaseHelper.getInstance(mContext.getApplicationContext());

        Cursor cursor = mDbHelper.query(null, mDbHelper.getColumn()[0] + " = " + id, null, null);
        try {
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getString(cursor.getColumnIndex(mDbHelper.getColumn()[10]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Same lookup as getFileNameById but for column index 3 ("thumbnail").
     */
    private String getThumbnailNameById(int id) {
        String ret = null;

        MyWorkDatabaseHelper mDbHelper = MyWorkDatabaseHelper.getInstance(mContext.getApplicationContext());

        Cursor cursor = mDbHelper.query(null, mDbHelper.getColumn()[0] + " = " + id, null, null);
        try {
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getString(cursor.getColumnIndex(mDbHelper.getColumn()[3]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * With joinFileDir true, the name is taken as relative to the app files directory; otherwise
     * it is used as a path. File.delete returns false when nothing was deleted.
     */
    private boolean deleteFile(String name, boolean joinFileDir) {
        File file = null;

        if (joinFileDir) {
            file = new File(mContext.getFilesDir(), name);
        } else {
            file = new File(name);
        }

        return file != null ? file.delete() : false;
    }

    protected void updateInfoBtn(boolean show) {
        mInfoShow = show;
        notifyDataSetChanged();
    }

    /**
     * getView creates one listener per bind, holding the item bound at that moment. A click opens
     * a one-entry popup, and choosing the entry opens a confirmation dialog whose OK button
     * deletes the item.
     */
    private class InfoClickListener implements View.OnClickListener {
        private ListPopupWindow mListPopupWindow;

        private ListAdapter mListAdapter;

        private int mContentWidth;

        /**
         * The content width is measured only on the first click of this listener and reused after
         * that.
         */
        private boolean mHasContentWidth = false;

        private MyWorkItem mWorkItem;

        private InfoClickListener(MyWorkItem workItem) {
            mWorkItem = workItem;
        }

        @Override
        public void onClick(View v) {
            // A new popup and adapter are built on each click; only the measured width is kept.
            mListPopupWindow = new ListPopupWindow(mContext);

            mListAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1,
                    new String[]{mContext.getResources().getString(R.string.detail_title)});

            mListPopupWindow.setAdapter(mListAdapter);

            mListPopupWindow.setAnchorView(v);

            mListPopupWindow.setModal(true);

            if (!mHasContentWidth) {
                mContentWidth = Utils.measureContentWidth(mContext, mListAdapter);
                mHasContentWidth = true;
            }

            mListPopupWindow.setContentWidth(mContentWidth);

            mListPopupWindow.setOnItemClickListener(new ListItemClickLister());

            mListPopupWindow.show();
        }

        private class ListItemClickLister implements AdapterView.OnItemClickListener {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The popup is dismissed and dropped before the dialog opens, so the two are never
                // shown together.
                if (mListPopupWindow != null && mListPopupWindow.isShowing()) {
                    mListPopupWindow.dismiss();
                    mListPopupWindow = null;
                }

                new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(R.string.detail_title)
                    .setMessage(R.string.detail_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Follows removeItem's path, then also updates the tab icon and shows
                            // a toast with the result.
                            int id = mWorkItem.getId();
                            boolean result = deleteItem(id);
                            if (result) {
                                mWorkItems.remove(mWorkItem);
                                mSyncCallBack.onSync(null, mWorkItems);
                                notifyDataSetChanged();
                                ((CollageMainTabActivity)mActivity).updateTabNewIcon();
                                Toast.makeText(mContext, R.string.detail_delete_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mContext, R.string.detail_delete_fail, Toast.LENGTH_SHORT).show();
                            }
                        }

                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            }
        }
    }

    /**
     * Stored in the view's tag so that recycled views skip the findViewById lookups.
     */
    static class ViewHolder {
        public TextView title;
        public TextView date;
        public CustomImageView thumbnail;
        public ImageView info;
        public RelativeLayout fullLayout;
        public RelativeLayout selectLayout;
        public View imgVr;
    }
}
