/*
 * Backs a drag-sortable sticker settings list that combines downloaded stickers with the preloaded
 * stickers listed in an asset JSON file. onUpdateContentList rebuilds the parent's parallel
 * per-sticker lists. It also builds mMappingPositionList, which maps each row on screen to an
 * index in those lists, and mSortedIdList, the ids in screen order, which is saved through
 * StickerOrderHelper. getView, getCount and startDetailActivity read rows through the mapping, and
 * drop reorders the mapping and the ids together. deleteData removes an entry and shifts the
 * mapping so it still points at the right indexes after the parent's lists shrink.
 */
package com.teltario.collage.store.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.collage.R;
import com.teltario.collage.stickerpicker.StickerJSONParser;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the adapter for DragListView in this UI.
 * It will display the default sticker and the sticker user downloaded.
 */
public class StickerSortAdapter extends StickerSettingsAdapter
        implements DragSortListView.DragSortListener {
    /**
     * Maps a row on screen to an index in the parent's parallel lists such as mIdList and
     * mTitleList; for example [3, 0, 1, 2] shows the entry at index 3 first.
     */
    private ArrayList<Integer> mMappingPositionList = new ArrayList<>();
    /**
     * Sticker ids in screen order, kept in step with mMappingPositionList and written through
     * StickerOrderHelper.saveOrder when the order or the set of stickers changes.
     */
    private ArrayList<String> mSortedIdList = new ArrayList<>();
    /**
     * Purchase flag per entry, indexed like mIdList rather than by screen row; preloaded stickers
     * always get false.
     */
    private ArrayList<Boolean> mIsPurchasedList = new ArrayList<>();
    public StickerSortAdapter(Activity context, Runnable listUpdateCallback,
            ListView dragListView, SwipeRefreshLayout swipeRefreshLayout) {
        super(context, listUpdateCallback, dragListView);
        // Kept so onUpdateContentList can stop the refresh indicator once the list is rebuilt.
        mSwipeRefreshLayout = swipeRefreshLayout;
    }

    /**
     * Once the data has updated, this method will be invoked to update the sticker list.
     * @param bundle  the update result holding the downloaded items
     */
    @Override
    public void onUpdateContentList(Bundle bundle) {
        ArrayList<ContentDataItem> receiveItemList = bundle.getParcelableArrayList(
                "KEY_ITEMS_DATA");
        // an empty result is ignored while downloaded stickers are listed
        if (null == receiveItemList || receiveItemList.size() == 0) {
            if (mResTypeList.contains("download")) {
                return;
            }
        }
        // We know the previous list item count, after the sticker list clear,
        // we can check if the sticker data we got this time is different with previous time.
        // if no different when list update, there is no need to trigger list update callback.
        int previousListSize = getCount();
        // position counts the entries added in this pass; each entry first maps to itself, so the
        // mapping is the identity until the sort below.
        int position = 0;
        clear();
        if (receiveItemList != null) {
            for (ContentDataItem item : receiveItemList) {
                // Only stickers whose files exist and that are either purchased or not priced are
                // listed.
                if (item.isContentFileExist()
                        && (item.getIsPurchase() || !item.getPrice())){
                    addJsonData(item);
                    mMappingPositionList.add(position++);
                }
            }
        }
        // Preloaded stickers follow the downloaded ones, skipping any whose deleted flag getView
        // stored in the same preferences file.
        JSONArray jsonArray = StickerJSONParser.readAssetFile(mContext.getAssets(),
                StickerJSONParser.getStickerFilePath());
        if (jsonArray != null) {
            SharedPreferences sharedPreferences =
                    mContext.getSharedPreferences("SHARE_PREF_PRELOAD_STICKERS",
                            Context.MODE_PRIVATE);
            for (int index = 0; index < jsonArray.length(); index++) {
                try {
                    JSONObject object = jsonArray.getJSONObject(index);
                    if (!sharedPreferences.getBoolean(
                            "SHARE_PREF_KEY_STICKER_DELETED" + object.opt("id"),
                            false)) {
                        addJsonData(object);
                        mMappingPositionList.add(position++);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed entry stops reading the rest of the asset array.
                    break;
                }
            }
        }

        //Sort the mMappingPositionList by all listed sticker order. And update the sticker order.
        ArrayList<StickerOrderHelper.StickerOrderObject> sortingList = new ArrayList<>(position);
        // Pairs each id with its current index so the sort moves both together; mIdList is still
        // in insertion order here.
        for (int i = 0; i< position; i++) {
            sortingList.add(new StickerOrderHelper.StickerOrderObject(
                    mIdList.get(i), mMappingPositionList.get(i)));
        }
        StickerOrderHelper.sortById(mContext, sortingList);
        // The sorted pairs overwrite both lists in place, which works because both already hold
        // one entry per added sticker. Example: downloaded A, B and preloaded C, D give mapping
        // [0,1,2,3]; if the sort yields D, A, B, C, the mapping becomes [3,0,1,2] and the ids
        // [D,A,B,C].
        for (int i = 0; i< position; i++) {
            StickerOrderHelper.StickerOrderObject sortedObject = sortingList.get(i);
            mMappingPositionList.set(i, (Integer) sortedObject.object);
            mSortedIdList.set(i, sortedObject.id);
        }
        StickerOrderHelper.saveOrder(mContext, mSortedIdList);

        // The overridden notifyDataSetChanged already runs mListUpdateCallback, so when the check
        // below passes the callback runs twice.
        notifyDataSetChanged();
        // Compares with the count taken before clear(), so after the first update the extra
        // callback fires only when the number of stickers changed.
        if (!mFirstTimeUpdateList && previousListSize != getCount()) {
            if (mListUpdateCallback != null) {
                mListUpdateCallback.run();
            }
        }
        // Stops the pull-to-refresh indicator whether or not anything changed.
        mSwipeRefreshLayout.setRefreshing(false);
        super.onUpdateContentList(bundle);
    }

    @Override
    protected void addJsonData(ContentDataItem item) {
        // Appends the id and purchase flag next to the parent's entry; before sorting,
        // mSortedIdList is therefore in the same insertion order as mIdList.
        super.addJsonData(item);
        if (item != null && item.getJSON() != null) {
            mSortedIdList.add(item.getID());
            mIsPurchasedList.add(item.getIsPurchase());
        }
    }

    @Override
    protected void addJsonData(JSONObject jsonObject) {
        super.addJsonData(jsonObject);
        if (jsonObject != null) {
            // Preloaded stickers are identified by the id field of their asset JSON object and are
            // never marked purchased.
            mSortedIdList.add(jsonObject.optString("id"));
            mIsPurchasedList.add(false);
        }
    }

    /**
     * Deletes children before their directory, because File.delete fails on a non-empty directory;
     * listFiles returns null on an I/O error, and that case is skipped.
     */
    private void deleteAll(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                if (fileList != null){
                    for (File f: fileList) {
                        deleteAll(f);
                    }
                }
            }
            file.delete();
        }
    }
    // deleteFile: also remove the sticker's files from storage
    protected void deleteData(String id , boolean deleteFile) {
        // id must be present: indexOf returns -1 otherwise, and the list calls below would throw.
        int originalPosition = mIdList.indexOf(id);
        if (deleteFile) {
            deleteAll(new File(mContentDataItemList.get(originalPosition).getFileFolder()));
        }
        // Screen row of the entry; when it is -1, only the purchase flags and the parent's lists
        // shrink.
        int mappingPosition = mMappingPositionList.indexOf(originalPosition);
        if (mappingPosition >= 0) {
            int listSize = mMappingPositionList.size();
            int tempValue;
            // Indexes above the removed one drop by one to match the parent's lists after
            // super.deleteData shifts them. Example: mapping [3,0,1,2] and deleting index 1 gives
            // [2,0,1,1], then removing row 2 leaves [2,0,1].
            for (int i = 0; i < listSize; i++) {
                tempValue = mMappingPositionList.get(i);
                if (tempValue > originalPosition) {
                    mMappingPositionList.set(i, tempValue - 1);
                }
            }
            mMappingPositionList.remove(mappingPosition);

            // remove data in sorted id  list and  record the sorted id order
            mSortedIdList.remove(mappingPosition);
            StickerOrderHelper.saveOrder(mContext, mSortedIdList);
        }
        // remove data Purchased ID
        mIsPurchasedList.remove(originalPosition);
        super.deleteData(originalPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Converts the screen row to the index in the parent's lists; every lookup below uses that
        // index.
        position = mMappingPositionList.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).
                    inflate(R.layout.activity_sticker_setting_drag_item, parent, false);
        }
        // The id is captured for the click listeners and looked up again at click time, since
        // earlier deletions can shift indexes.
        final String id = mIdList.get(position);
        TextView textView = (TextView) convertView.findViewById(
                R.id.sticker_setting_drag_item_title);
        textView.setText(mTitleList.get(position));
        TextView author = (TextView) convertView.findViewById(
                R.id.sticker_setting_drag_item_author);
        author.setText(mAuthorList.get(position));
        View deleteItem = convertView.findViewById(R.id.sticker_setting_drag_item_delete);
        Drawable drawable;
        ColorStateList colorStateList;
        // API 23 and later use the theme-aware overloads; older versions use the overloads without
        // a theme.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            drawable = mContext.getResources().getDrawable(R.drawable.btn_editor_delete,
                    mContext.getTheme());
            colorStateList = mContext.getResources()
                    .getColorStateList(R.color.colorControlActivated, mContext.getTheme());
        } else {
            drawable = mContext.getResources().getDrawable(R.drawable.btn_editor_delete);
            colorStateList = mContext.getResources()
                    .getColorStateList(R.color.colorControlActivated);
        }
        drawable = DrawableCompat.wrap(drawable);
        // mutate gives this row its own drawable state, so the tint does not change other
        // drawables loaded from the same resource.
        drawable = drawable.mutate();
        DrawableCompat.setTintList(drawable, colorStateList);
        ((ImageView)deleteItem).setImageDrawable(drawable);
        deleteItem.setVisibility(View.VISIBLE);

        // Preloaded asset stickers are only hidden: the flag in SHARE_PREF_PRELOAD_STICKERS makes
        // onUpdateContentList skip them, and deleteData is told not to delete files.
        if ("asset".equals(mResTypeList.get(position))) {
            deleteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setPositiveButton(mContext.getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mContext.getSharedPreferences(
                                            "SHARE_PREF_PRELOAD_STICKERS",
                                            Context.MODE_PRIVATE).edit().putBoolean(
                                            "SHARE_PREF_KEY_STICKER_DELETED" + id,
                                            true).apply();
                                    deleteData(id, false);
                                }
                            });
                    builder.setNegativeButton(mContext.getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder.setMessage(String.format(mContext.getString(R.string.sticker_delete_message),
                                    mContext.getString(R.string.tab_collage_name)));
                    builder.show();
                }
            });
        } else {
            // Other stickers have their folder on storage deleted along with their entry.
            deleteItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setPositiveButton(mContext.getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteData(id, true);
                                }
                            });
                    builder.setNegativeButton(mContext.getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    // Purchased stickers put the remove text into the message; the others name the
                    // collage tab, as preloaded stickers do.
                    boolean isPurchase = mIsPurchasedList.get(mIdList.indexOf(id));
                    builder.setMessage(String.format(mContext.getString(R.string.sticker_delete_message),
                            isPurchase ? mContext.getString(R.string.sticker_remove_message):
                                    mContext.getString(R.string.tab_collage_name)));
                    builder.show();
                }
            });
        }
        convertView.findViewById(R.id.sticker_setting_drag_item_pro_other).setVisibility(View.GONE);

        // Tags the row with its sticker id; refreshThumbnail receives the index in the parent's
        // lists, not the screen row.
        convertView.setTag(mIdList.get(position));
        refreshThumbnail(convertView, position);
        return convertView;
    }

    @Override
    public void drop(int from, int to) {
        // Moves the same row in both lists so the mapping and the ids stay in step. Example:
        // mapping [2,0,1] with drop(0, 2) gives [0,1,2].
        mMappingPositionList.add(to, mMappingPositionList.remove(from));
        mSortedIdList.add(to, mSortedIdList.remove(from));
        notifyDataSetChanged();
        StickerOrderHelper.saveOrder(mContext, mSortedIdList);

    }

    @Override
    public void drag(int from, int to) {
        //do nothing
    }

    @Override
    public int getCount() {
        // Counts mapped rows, so only entries in the mapping are shown.
        return mMappingPositionList.size();
    }
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Runs the list-update callback after every refresh without a null check, so the adapter
        // needs a non-null callback here.
        mListUpdateCallback.run();
    }

    @Override
    public void clear() {
        // Clears the extra lists together with the parent's lists so all of them stay parallel
        // from index 0.
        super.clear();
        mMappingPositionList.clear();
        mSortedIdList.clear();
        mIsPurchasedList.clear();
    }

    @Override
    public void startDetailActivity(int position) {
        // Translates the screen row into the parent's index before opening the details.
        super.startDetailActivity(mMappingPositionList.get(position));
    }
}
