/*
 * A RecyclerView adapter that shows template thumbnails, highlights the selected position and
 * reports taps to an optional listener. Each bind resets the item's image, sets its highlight
 * colour and starts a background decode on the shared thread pool. The decode reads from app
 * assets when the item's type is "asset" (any case) and from a file path otherwise, always at half
 * size. onCreateViewHolder stores the AssetManager and highlight colour, so both exist before any
 * bind starts a load. When a load finishes, its bitmap is applied only if the holder still shows
 * the same position and item.
 */
package com.teltario.collage.template.function;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.collage.R;

import java.io.InputStream;
import java.util.ArrayList;

public class FuncTemplateAdapter extends RecyclerView.Adapter<FuncTemplateViewHolder> {
    public interface FuncTemplateAdapterListener {
        void onFuncTemplateSelected(int pos, FuncTemplateInfo info);
    }

    private ArrayList<FuncTemplateInfo> mItems = new ArrayList<FuncTemplateInfo>();
    /**
     * Selected adapter position; -1 matches no bound position, so no item is highlighted.
     */
    private int mPosSel = -1;
    private AssetManager mAssetManager;
    private View.OnClickListener templateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position comes from the tag that onBindViewHolder puts on the image, so a tap
            // reports the position last bound to that view.
            int pos = (int) v.getTag();
            if(mFuncTemplateAdapterListener != null)
                mFuncTemplateAdapterListener.onFuncTemplateSelected(pos, mItems.get(pos));
        }
    };
    private FuncTemplateAdapterListener mFuncTemplateAdapterListener;
    private BitmapFactory.Options mOption;
    /**
     * Re-read from resources each time a view holder is created.
     */
    private int mColorSel;

    public void setFuncTemplateAdapterListener(FuncTemplateAdapterListener l) {
        mFuncTemplateAdapterListener = l;
    }

    public FuncTemplateAdapter() {
        this(new ArrayList<FuncTemplateInfo>(), -1);
    }

    public FuncTemplateAdapter(ArrayList<FuncTemplateInfo> items, int position) {
        if(items != null) mItems = items;
        mPosSel = position;
        mOption = new BitmapFactory.Options();
        // A sample size of 2 halves both sides, so a 400x300 image decodes to 200x150, a quarter
        // of the pixels.
        mOption.inSampleSize = 2;
    }

    public void setFuncTemplateInfos(ArrayList<FuncTemplateInfo> items, int position) {
        // The list is stored without copying, so clearing it also empties a list the caller passed
        // in earlier.
        if(items != mItems) mItems.clear();
        // The old list is cleared first unless it is the given list. A null argument leaves the
        // adapter empty; otherwise the given list object becomes the backing list.
        if(items != null) mItems = items;
        mPosSel = position;
        notifyDataSetChanged();
    }

    public void setDefaultPos(int pos) {
        // Re-selecting the current position skips a full rebind.
        if(pos == mPosSel) return;
        mPosSel = pos;
        notifyDataSetChanged();
    }

    @Override
    public FuncTemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Taken from the first parent only; every load uses this manager.
        if(mAssetManager == null) mAssetManager = parent.getContext().getAssets();
        mColorSel = parent.getContext().getResources().getColor(R.color.design_fab_background);
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_function_template, null);
        return new FuncTemplateViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FuncTemplateViewHolder holder, int position) {
        FuncTemplateInfo item = mItems.get(position);
        holder.pos = position;
        holder.img.setTag(position);
        // Clears the recycled view so it does not keep showing an older thumbnail while the new
        // one loads.
        holder.img.setImageBitmap(null);
        holder.img.setBackgroundColor(holder.pos == mPosSel ? mColorSel : Color.LTGRAY);
        holder.img.setOnClickListener(templateClick);
        holder.img.setDownloadVisibility(!item.isDownloaded());
        // Earlier tasks for this holder are not cancelled; the check in onPostExecute drops their
        // results.
        new LoadAsyncTask(holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class LoadAsyncTask extends AsyncTask<FuncTemplateInfo, Void, Bitmap> {
        private FuncTemplateViewHolder holder;
        private int currentPos = -1;
        private FuncTemplateInfo mItem;
        public LoadAsyncTask(FuncTemplateViewHolder holder) {
            this.holder = holder;
            // Snapshot of the bound position; if the holder is rebound from 3 to 7 before the load
            // ends, 7 != 3 and the bitmap is dropped.
            currentPos = this.holder.pos;
        }

        @Override
        protected Bitmap doInBackground(FuncTemplateInfo... params) {
            Bitmap bitmap = null;
            FuncTemplateInfo item = params[0];
            // Kept so onPostExecute can compare item identity and catch a list that changed under
            // the same position.
            mItem = item;
            try
            {
                if(item.getType().equalsIgnoreCase("asset")) {
                    InputStream is = mAssetManager.open(item.getPath());
                    bitmap = BitmapFactory.decodeStream(is, null, mOption);
                    is.close();
                }
                else {
                    bitmap = BitmapFactory.decodeFile(item.getPath(), mOption);
                }
            } catch (Exception ex) {
                // A missing asset or unreadable file leaves the image blank, with only the
                // background colour.
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves the cleared image as it is.
            if (bitmap != null) {
                // The holder may now show another position or item; a stale bitmap is dropped.
                if(holder.pos == currentPos && currentPos < mItems.size() && mItems.get(currentPos) == mItem) {
                    holder.img.setImageBitmap(bitmap);
                }
            }
        }
    }
}
