/*
 * Binds each entry of the template JSON list from VrUtils.loadAssetVrList to a row. Each row gets
 * a title picked by position, an id and photo count kept in its tag for the shared click listener,
 * a preview button, and a thumbnail loaded on the thread pool. Thumbnails go through a static LRU
 * cache keyed by thumbnail path, created by the first adapter and shared by later ones until
 * release empties it. Because RecyclerView reuses holders, each load task remembers its position
 * and applies its bitmap only if the holder still shows that position.
 */
package com.teltario.collage.vr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.collage.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VrPickerAdapter extends RecyclerView.Adapter<VrPickerAdapter.VrPickerViewHolder>{
    private JSONArray mVrTemplateList;
    private Context mContext;
    /**
     * Static, so it outlives each adapter and activity; its size is fixed by whichever adapter
     * creates it first.
     */
    private static LruCache<String, Bitmap> mMemoryCache;
    private VrPickerListener mVrPickerListener;

    public static interface VrPickerListener{
        public void onVrSelected(int id, int photoCount);
    }
    public void setVrPickerListener(VrPickerListener l){
        mVrPickerListener = l;
    }

    public VrPickerAdapter(Context context){
        mContext = context;
        mVrTemplateList = VrUtils.loadAssetVrList(context);


        if(mMemoryCache == null){
            // Get max available VM memory in bytes.
            final long maxMemory = Runtime.getRuntime().maxMemory();

            // Cache limit is 1/8th of that value.
            final int cacheSize = (int) (maxMemory / 8);
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize);
        }
    }

    @Override
    public VrPickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vr_picker_item, null);
        return new VrPickerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VrPickerViewHolder holder, int position) {
        try {
            JSONObject item = mVrTemplateList.getJSONObject(position);

            // Set before the task starts, so an older task still running for this holder sees a
            // different position and leaves the row alone.
            holder.pos = position;
            // Clearing the image stops a reused row from showing the previous item's thumbnail
            // while the new one loads.
            holder.thumbnail.setImageBitmap(null);

            String title = getVrTitle(position);
            holder.name.setText(title);
            // Tag layout is {id, photo_count}; mSelectClick reads it back in that order.
            holder.root.setTag(new int[]{item.getInt("id"), item.getInt("photo_count")});
            holder.root.setOnClickListener(mSelectClick);

            LoadVrTemplateTask task = new LoadVrTemplateTask(holder, item.getString("thumbnail"), position);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mVrTemplateList.length();
    }

    private View.OnClickListener mSelectClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mVrPickerListener != null) {
                int[] info = (int[])(view.getTag());
                mVrPickerListener.onVrSelected(info[0], info[1]);
            }
        }
    };

    /**
     * Empties the cache but keeps the object, so later adapters reuse it with the same limit.
     */
    public static void release(){
        if(mMemoryCache != null)
            mMemoryCache.evictAll();
    }


    private final int[] VR_TEMPLATE_TITLES = {R.string.template_vr_1, R.string.template_vr_2, R.string.template_vr_3, R.string.template_vr_4, R.string.template_vr_5};
    private String getVrTitle(int position){
        // Only the first five positions have titles; position 5 or a negative one gets an empty
        // string.
        return position >= 0 && position < VR_TEMPLATE_TITLES.length ? mContext.getString(VR_TEMPLATE_TITLES[position]) : "";
    }

    class VrPickerViewHolder extends RecyclerView.ViewHolder{
        public int pos = -1;
        public View root;
        public ImageView thumbnail;
        public TextView name;
        public View preview;
        public View progress;

        public VrPickerViewHolder(View itemView) {
            super(itemView);

            this.root = itemView;
            thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
            name = (TextView)itemView.findViewById(R.id.name);
            preview = itemView.findViewById(R.id.preview);
            progress = itemView.findViewById(R.id.progress);
        }
    }

    class LoadVrTemplateTask extends AsyncTask<Void, Void, Bitmap> {
        private VrPickerViewHolder viewHolder;
        private int pos;
        private String path;

        public LoadVrTemplateTask(VrPickerViewHolder viewHolder, String path, int pos){
            this.viewHolder = viewHolder;
            this.path = path;
            this.pos = pos;
        }

        @Override
        protected void onPreExecute() {
            viewHolder.progress.setVisibility(View.VISIBLE);
            // The preview listener is replaced on each bind, so it opens the path of the latest
            // item bound to this row.
            viewHolder.preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VrUtils.showAsPanorama(mContext, path, true);
                }
            });
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bm = mMemoryCache.get(path);
            // A failed load returns null and is not cached, so the next bind of that item tries
            // again.
            if(bm == null){
                bm = VrUtils.loadVrTemplateThumbnail(mContext, path);
                if(bm != null)
                    mMemoryCache.put(path, bm);
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if(viewHolder.pos == this.pos && bitmap != null) {
                // The bitmap shown before is recycled before the new one replaces it, unless it is the same bitmap.
                if(viewHolder.thumbnail.getDrawable() instanceof BitmapDrawable){
                    BitmapDrawable drawable = (BitmapDrawable)viewHolder.thumbnail.getDrawable();
                    if(drawable.getBitmap() != null && drawable.getBitmap() != bitmap && !drawable.getBitmap().isRecycled()){
                        drawable.getBitmap().recycle();
                    }
                }
                viewHolder.thumbnail.setImageBitmap(bitmap);
            }

            // The spinner is hidden in every case, including when the bitmap is stale or null.
            viewHolder.progress.setVisibility(View.GONE);
        }
    }
}
