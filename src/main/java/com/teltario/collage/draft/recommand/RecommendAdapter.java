/*
 * Shows the saved moments in a list and handles deleting and reopening them. Each row shows a
 * style title, a formatted date and a thumbnail decoded from disk. Each row also has an info
 * button that opens a one-entry popup; choosing it and confirming a dialog deletes the moment's
 * files and database row. Reopening a moment runs restoreRecommend, after a content-vendor check
 * if the style is a magazine. The list passed to the constructor is kept and changed in place, and
 * each add or delete is reported through mSyncCallBack.onSync.
 */
package com.teltario.collage.draft.recommand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.draft.customview.CustomImageView;
import com.teltario.collage.draft.model.DraftUtils;
import com.teltario.collage.draft.model.Interfaces;
import com.teltario.collage.draft.recommand.Template.AbstractTemplate;
import com.teltario.collage.draft.recommand.Template.Magazine.MagazineUtils;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RecommendAdapter extends BaseAdapter{

    private Context mContext;
    private Activity mActivity;
    private Interfaces.ContentVendorCallBack mCallBack;
    private Interfaces.SyncItemCallBack mSyncCallBack;
    private List<RecommendItem> mRecommendItems;

    /**
     * Selection is keyed by list position. getView only tests whether a key is present, so an
     * entry stored with false still draws the row as selected.
     */
    private HashMap <Integer, Boolean> mSelection = new HashMap<Integer, Boolean> ();
    /**
     * One flag for all rows: the info button is made INVISIBLE rather than GONE, so row layout
     * does not shift when it is hidden.
     */
    private boolean mInfoShow = true;
    /**
     * Makes sure the tracker event for opening the delete popup is sent at most once per adapter
     * instance.
     */
    private boolean mHaveBeenDeleteBefore = false;
    /**
     * Held on the adapter rather than the row listener so that notifyDataSetChanged and the item
     * click can dismiss whichever popup is open.
     */
    private ListPopupWindow mListPopupWindow;

    public RecommendAdapter(Context context, Activity activity,
            Interfaces.ContentVendorCallBack callBack,
            Interfaces.SyncItemCallBack syncCallBack,
            List<RecommendItem> recommendItems) {
        mContext = context;
        mActivity = activity;
        mCallBack = callBack;
        mSyncCallBack = syncCallBack;
        mRecommendItems = recommendItems;
    }

    @Override
    public int getCount() {
        return mRecommendItems.size();
    }

    @Override
    public RecommendItem getItem(int position) {
        return mRecommendItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to the item at this position, so it matches
        // position unless an equal item appears earlier in the list.
        return mRecommendItems.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertview, ViewGroup parent) {

        ViewHolder holder = null;

        // A recycled view without a ViewHolder tag is not reused; a fresh row is inflated instead.
        if(convertview == null || convertview.getTag() == null){
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertview = inflater.inflate(R.layout.draft_recommend_listitem, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertview.findViewById(R.id.title);
            holder.date = (TextView) convertview.findViewById(R.id.date);
            holder.thumbnail = (CustomImageView) convertview.findViewById(R.id.thumbnail);
            holder.info = (ImageView) convertview.findViewById(R.id.info);
            holder.layout = (RelativeLayout) convertview.findViewById(R.id.thumbnail_layout);
            convertview.setTag(holder);

        }else{
            holder = (ViewHolder) convertview.getTag();
        }

        if(mInfoShow){
            holder.info.setVisibility(View.VISIBLE);
        }else{
            holder.info.setVisibility(View.INVISIBLE);
        }

        // Positions are not remapped when items are added or removed, so a stored selection stays
        // on the same index, not on the same moment.
        if(mSelection.get(position) != null){
            holder.layout.setBackgroundColor(mContext.getResources().getColor(R.color.template_item_border_selected));
        }else{
            holder.layout.setBackgroundColor(mContext.getResources().getColor(R.color.template_item_border));
        }

        try {
            final RecommendItem item = mRecommendItems.get(position);
            holder.title.setText(AbstractTemplate.getStyle(mContext, item.getStyle()));
            holder.date.setText(getDateText(item.getDate()));
            // inSampleSize goes 1, 2, 4, 8, 16, 32 on successive OutOfMemoryErrors. If decoding at
            // 32 still fails, the loop stops without setting a bitmap, so a recycled row keeps its
            // previous image.
            int scaleFactor = 1;
            // retry with a larger sample size while decoding runs out of memory
            while (true) {
                try {
                    holder.thumbnail.setImageBitmap(getImageBitmap(AbstractTemplate.getImageName(mContext, item.getThumbnail()), scaleFactor));
                    break;
                } catch (OutOfMemoryError e) {
                    Log.e("RecommendAdapter", "OutOfMemoryError = " + e.getMessage());
                    if (scaleFactor < 32) {
                        scaleFactor *= 2;
                    } else {
                        break;
                    }
                }
        }

            holder.info.setOnClickListener(new InfoClickListener(item));
        } catch (Exception e) {
            Log.e("RecommendAdapter", "database may have wrong columns");
            e.printStackTrace();
            deleteFailedItem(mRecommendItems.get(position).getId());
            mRecommendItems.remove(position);
            notifyDataSetChanged();                    
            ((CollageMainTabActivity) mActivity).updateTabNewIcon();
        }

        return convertview;
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw.
     */
    protected void setRecommendItems(List<RecommendItem> items){
        mRecommendItems = items;
    }

    /**
     * A sample size of 2 decodes at half width and half height, a quarter of the pixels.
     * decodeFile returns null for a missing or unreadable file, which leaves the ImageView empty.
     */
    private Bitmap getImageBitmap(String path, int scaleFactor){
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = scaleFactor;
        return BitmapFactory.decodeFile(path, bitmapOptions);
    }

    /**
     * The boolean is stored but never read; calling this with either value marks the position as
     * selected.
     */
    public void setNewSelection(int position, boolean value){
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    public void removeSelection(int position){
        mSelection.remove(Integer.valueOf(position));
        notifyDataSetChanged();
    }
    
    public void clearSelection(){
        // A new map is used instead of clearing the old one; the effect is the same, since nothing
        // else keeps a reference to it.
        mSelection = new HashMap<Integer, Boolean>();
        notifyDataSetChanged();
    }

    /**
     * Reads the part before the first underscore as yyyyMMdd. Characters 0–3 are the year, 4–5 the
     * month and 6–7 the day. It is formatted with the default locale's medium date style.
     */
    private String getDateText(String date){

        // A string shorter than 8 characters here throws StringIndexOutOfBoundsException, and
        // non-digits throw NumberFormatException; both are caught in getView, which then deletes
        // the item.
        String partDate = date.split("_")[0];

        String dateText = "";

        int year = Integer.valueOf(partDate.substring(0, 4));
        int mon = Integer.valueOf(partDate.substring(4, 6));
        int day = Integer.valueOf(partDate.substring(6, 8));

        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, hence mon - 1; for example "03" becomes 2 (March). The
        // time of day stays at the current time, but it is not shown.
        cal.set(year, mon - 1, day);

        Date d = new Date(cal.getTimeInMillis());
        DateFormat dateFormat = DateFormat.getDateInstance();
        dateText = dateFormat.format(d);

        return dateText;
    }

    /**
     * A new listener is created on every getView call, so its cached popup width is reused only
     * when the same bound row's button is clicked again.
     */
    private class InfoClickListener implements View.OnClickListener{

        private RecommendItem mRecommendItem;
        private ListAdapter mListAdapter;
        private boolean mHasContentWidth = false;
        private int mContentWidth;

        private InfoClickListener(RecommendItem recommendItem){
            mRecommendItem = recommendItem;
        }

        @Override
        public void onClick(View v) {

            // A new popup is built on every click and stored in the adapter field, replacing any
            // earlier one.
            mListPopupWindow = new ListPopupWindow(mContext);
            mListAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, new String[]{mContext.getResources().getString(R.string.delete_moment)});
            mListPopupWindow.setAdapter(mListAdapter);
            mListPopupWindow.setAnchorView(v);
            mListPopupWindow.setModal(true);
            // Measuring inflates the adapter's rows, so it is done once per listener and reused on
            // later clicks.
            if(!mHasContentWidth) {
                mContentWidth = Utils.measureContentWidth(mContext, mListAdapter);
                mHasContentWidth = true;
            }
            mListPopupWindow.setContentWidth(mContentWidth);
            mListPopupWindow.setOnItemClickListener(new ListItemClickLister());
            mListPopupWindow.show();
            if(!mHaveBeenDeleteBefore) {
                mHaveBeenDeleteBefore = true;
                AsusTracker.sendEvents(mContext, "InstantPhoto", "Action_Moment", "Label: Click Moment_ListItem_DeleteButton", null);
            }
        }

        /**
         * The popup has a single entry, so any click on it means delete; pos and id are not
         * checked.
         */
        private class ListItemClickLister implements android.widget.AdapterView.OnItemClickListener
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                    long id)
            {
                // The popup is closed and released before the confirmation dialog opens, so the
                // two are never on screen together.
                if (mListPopupWindow != null && mListPopupWindow.isShowing()) {
                    mListPopupWindow.dismiss();
                    mListPopupWindow = null;
                }
                new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(R.string.delete_moment)
                .setMessage(R.string.sure_to_delete_confirmation)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The moment is removed from the list only if its database row was
                        // actually deleted. It is removed by equality, not by position, so it is
                        // still found if the list shifted while the dialog was open.
                        int id = mRecommendItem.getId();
                        boolean delResult = deleteItem(id, true);
                        if(delResult){
                            mRecommendItems.remove(mRecommendItem);
                            mSyncCallBack.onSync(mRecommendItems, null);
                            notifyDataSetChanged();

                            ((CollageMainTabActivity) mActivity).updateTabNewIcon();

                            Toast.makeText(mContext, R.string.delete_success, Toast.LENGTH_SHORT).show();

                        }else {
                            Toast.makeText(mContext, R.string.delete_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
            }
        }
    }

    /**
     * Calling the constructor starts an asynchronous list request that uses this object as its
     * callback; of all the callbacks, only onUpdateContentList acts.
     */
    private class CheckContentExist implements ContentVendor.OnVendorCallback{

        private boolean mExist = false;
        private RecommendItem mItem;

        public CheckContentExist(RecommendItem item){
            mItem = item;
            ContentVendorHelper.getInstance(mContext, null).getList("Magazine", this, false);
        }

        @Override
        public void onUpdateIndexFinish() {
        }

        @Override
        public void onUpdateContentList(Bundle data) {
            ArrayList<ContentDataItem> contentData = data.getParcelableArrayList("KEY_ITEMS_DATA");
            if(contentData == null){
                Toast.makeText(mContext, mContext.getResources().getString(R.string.magazine_error), Toast.LENGTH_SHORT).show();
            } else {
                /*
                 * Get magazines
                 */
                if (contentData != null) {
                    for (int i = 0 ; i < contentData.size(); i++){
                        if(contentData.get(i) != null) {
                            JsonObject jObj = contentData.get(i).getJSON();
                            if (jObj != null) {
                                JsonElement jEleId = jObj.get("id");
                                if (jEleId != null) {
                                    // MAGAZINES.get returns a boxed value that is unboxed here;
                                    // loadItemInfo only creates this checker when the style key is
                                    // present, so the lookup is not null.
                                    if (jEleId.getAsInt() == MagazineUtils.MAGAZINES.get(mItem.getStyle())) {
                                        // The first item whose id matches ends the loop. The
                                        // magazine counts as available if its content file is
                                        // already on the device or a network connection exists
                                        // right now.
                                        if (contentData.get(i).isContentFileExist() || Utils.hasNetwork(mContext)) {
                                            mExist = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // A matching magazine that is neither downloaded nor reachable gives the same
                // error toast as one that is missing from the list.
                if (mExist) {
                    restoreRecommend(mItem);
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.magazine_error), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onUpdateThumbnail(ContentDataItem item) {
        }

        @Override
        public void onUpdatePreview(ContentDataItem item) {
        }

        @Override
        public void onUpdateBanner(ContentDataBanner banner) {
        }

        @Override
        public void onUpdateSample(ContentDataItem item, int index) {
        }

        @Override
        public void onErrorOfList(Bundle data) {
        }

        @Override
        public void onErrorOfThumbnail(ContentDataItem item, Bundle data) {
        }

        @Override
        public void onErrorOfPreview(ContentDataItem item, Bundle data) {
        }

        @Override
        public void onErrorOfBanner(ContentDataBanner banner, Bundle data) {
        }

        @Override
        public void onErrorOfSample(ContentDataItem item, Bundle data,
                int index) {
        }

    }

    /**
     * Opens a moment: a magazine moment first checks that its magazine can still be had.
     */
    protected void loadItemInfo(RecommendItem item){
        // Styles that are not magazines are restored at once; magazine styles wait for the
        // asynchronous vendor list before restoreRecommend runs.
        if (MagazineUtils.MAGAZINES.containsKey(item.getStyle())) {
            new CheckContentExist(item);
        } else {
            restoreRecommend(item);
        }
    }

    /**
     * Does nothing, and shows nothing, if the database row is missing or its draft column is
     * empty. Otherwise it clears the row's new flag before reading the draft file from
     * item.getPath(), not from the filename it just looked up.
     */
    private void restoreRecommend(RecommendItem item){
        int id = item.getId();
        String filename = getFileNameById(id);
        if(!TextUtils.isEmpty(filename)){

            // update to db -new
            updateDBNew(id);

            // get object<HashMap>
            HashMap<String, Object> recommends = DraftUtils.readDraftFile(mContext, item.getPath());

            // The RestoreRecommend instance is not kept; the adapter only constructs it with the
            // restored data, id, image count and style title.
            new RestoreRecommend(mContext, mCallBack, recommends, id, item.getImageCount(), AbstractTemplate.getStyle(mContext, item.getStyle()));
        }

    }

    /**
     * New moments go to the top, index 0, which shifts every stored selection position by one.
     */
    protected void addItem(RecommendItem item){
        mRecommendItems.add(0, item);
        mSyncCallBack.onSync(mRecommendItems, null);
        notifyDataSetChanged();
    }

    /**
     * Whether the files were deleted is only logged; the list changes only when the database
     * delete removed at least one row.
     */
    protected void removeItem(RecommendItem item, boolean deleteFile){
        boolean result = deleteItem(item.getId(), deleteFile);
        Log.d("RecommendAdapter", "removeItem = " + result);
        if(result) {
            mRecommendItems.remove(item);
            mSyncCallBack.onSync(mRecommendItems, null);
            notifyDataSetChanged();
        }
    }

    /**
     * The draft and thumbnail names are read from the database row before that row is deleted; the
     * other order would find no row and delete no files. The result depends only on the database
     * delete count.
     */
    private boolean deleteItem(int id, boolean deleteFile){
        boolean result = true;

        if(deleteFile){
            // delete file - path
            String name = getFileNameById(id);
            boolean delFile = deleteFile(name, true);
            Log.d("RecommendAdapter", "delFile = " + delFile);

            // delete file - thumbnail
            String thumb = getThumbnailNameById(id);
            boolean delThumb = deleteFile(thumb, false);
            Log.d("RecommendAdapter", "delThumb = " + delThumb);

            // delete file - image
            String img = AbstractTemplate.getImageName(mContext, thumb);
            boolean delImg = deleteFile(img, false);
            Log.d("RecommendAdapter", "delImage = " + delImg);
        }

        // delete db item
        RecommendDatabaseHelper mDbHelper = RecommendDatabaseHelper.getInstance(mContext.getApplicationContext());
        // The selection is built by concatenation with an int id, for example "_id = 7", so no
        // quoting or arguments are needed.
        int count = mDbHelper.delete(mDbHelper.getColumn()[0] + " = " + id, null);
        if(count <= 0){
            result = false;
        }

        return result;
    }

    /**
     * Used when a row cannot be displayed: only the database row is removed, and any files are
     * left on disk.
     */
    private boolean deleteFailedItem(int id){
        boolean result = true;
        RecommendDatabaseHelper mDbHelper = RecommendDatabaseHelper.getInstance(mContext.getApplicationContext());
        int count = mDbHelper.delete(mDbHelper.getColumn()[0] + " = " + id, null);
        if(count <= 0){
            result = false;
        }
        return result;
    }

    // Get Recommend file name by id
    private String getFileNameById(int id){

        Cursor cursor = null;
        String filename = null;

        RecommendDatabaseHelper mDbHelper = RecommendDatabaseHelper.getInstance(mContext.getApplicationContext());

        cursor = mDbHelper.query(null, mDbHelper.getColumn()[0] + " = " + id, null, null);

        try {
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                filename = cursor.getString(cursor.getColumnIndex(mDbHelper.getColumn()[6]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return filename;
    }

    // Get Recommend thumbnail name by id
    private String getThumbnailNameById(int id){

        Cursor cursor = null;
        String filename = null;

        RecommendDatabaseHelper mDbHelper = RecommendDatabaseHelper.getInstance(mContext.getApplicationContext());

        cursor = mDbHelper.query(null, mDbHelper.getColumn()[0] + " = " + id, null, null);

        try {
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                filename = cursor.getString(cursor.getColumnIndex(mDbHelper.getColumn()[3]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return filename;
    }

    /**
     * With isPath true the name is resolved inside the app's private files directory; otherwise it
     * is used as a full path. A null or empty name returns false without touching the disk.
     */
    private boolean deleteFile(String filename, boolean isPath){

        boolean result = false;

        if(!TextUtils.isEmpty(filename)){
            File file;
            if(isPath){
                file = new File(mContext.getFilesDir(), filename);
            }else{
                file = new File(filename);
            }
            result = file.delete();
        }

        return result;
    }

    /**
     * Sets the new column (index 7) to false for one _id; the number of updated rows is only
     * logged.
     */
    private void updateDBNew(int id){

        RecommendDatabaseHelper mDbHelper = RecommendDatabaseHelper.getInstance(mContext.getApplicationContext());
        String[] COLUMNS = mDbHelper.getColumn();

        ContentValues values = new ContentValues(1);
        values.put(COLUMNS[7], false);
        int count = mDbHelper.update(values, COLUMNS[0] + " = " + id, null);
        Log.d("RecommendAdapter", "count = " + count);
    }

    /**
     * Applied to every row on the next redraw, which notifyDataSetChanged triggers at once.
     */
    protected void updateInfoBtn(boolean show){
        mInfoShow = show;
        notifyDataSetChanged();
    }

    static class ViewHolder{

        public TextView title;
        public TextView date;
        public CustomImageView thumbnail;

        public RelativeLayout layout;

        public ImageView info;
    }

    /**
     * Every data change, including selection changes, also closes any open delete popup, so it
     * cannot stay attached to a row that has been rebound or removed.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if(mListPopupWindow != null) {
            mListPopupWindow.dismiss();
            mListPopupWindow = null;
        }
    }
}
