/*
 * Adapter for the row of sticker packs. Adapter position 0 is a store button and the last position
 * is a settings button. Each position between them shows the thumbnail of the pack at that
 * position minus one. mSelPosition holds the selected index into mStickers, not an adapter
 * position, so redraws add one to it. Tapping a pack or calling setStickers reports the pack to
 * StickerMainListener. Thumbnails are decoded on the thread pool by LoadStickerTask, which checks
 * holder.pos before setting the bitmap so a recycled holder is not given an older image.
 */
package com.teltario.collage.vr.toolview.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.collage.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StickerMainAdapter extends RecyclerView.Adapter<StickerViewHolder> {

    /**
     * onStickerSelected receives null when setStickers is given an empty list.
     */
    public interface StickerMainListener {
        void onStickerSelected(StickerInfo sticker);
        void onStoreSelected();
        void onSettingSelected();
    }
    private Context mContext;
    private ArrayList<StickerInfo> mStickers;
    private StickerMainListener mStickerMainListener;
    private BitmapFactory.Options mOptions;

    private View.OnClickListener mStoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mStickerMainListener != null) {
                mStickerMainListener.onStoreSelected();
            }
        }
    };
    private View.OnClickListener mSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mStickerMainListener != null) {
                mStickerMainListener.onSettingSelected();
            }
        }
    };
    /**
     * The view tag is the pack index set in onBindViewHolder, and +1 turns it into an adapter
     * position because the store cell sits at 0. Tapping the pack that is already selected does
     * nothing. When nothing was selected yet (-1), the first redraw targets position 0, the store
     * cell.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tmpPosition = mSelPosition;
            mSelPosition = (int) v.getTag();
            if(tmpPosition != mSelPosition) {
                notifyItemChanged(tmpPosition + 1);
                notifyItemChanged(mSelPosition + 1);
                if(mStickerMainListener != null) {
                    mStickerMainListener.onStickerSelected(mStickers.get(mSelPosition));
                }
            }
        }
    };

    /**
     * -1 means no pack is selected until setStickers or a tap sets one.
     */
    private int mSelPosition = -1;
    private int colorSel;
    private int colorNonSel;
    private int dimenWidth;
    private int dimenNonSelW;
    private int dimenSelW;
    private int dimenNonSelH;
    private int dimenSelH;
    /**
     * The gray multiply filter dims unselected packs and the store and settings icons. The
     * selected pack has its filter cleared.
     */
    private ColorFilter mColorFilter = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

    public void setStickerMainListener(StickerMainListener listener) {
        mStickerMainListener = listener;
    }

    public StickerMainAdapter(Context context) {
        this(context, new ArrayList<StickerInfo>());
    }

    public StickerMainAdapter(Context context, ArrayList<StickerInfo> stickers) {
        super();
        mContext = context;
        mStickers = stickers;
        mOptions = new BitmapFactory.Options();
        // inSampleSize 2 decodes thumbnails at half width and half height, a quarter of the
        // pixels.
        mOptions.inSampleSize = 2;

        colorSel = Color.parseColor("#FFF9F9F9");
        colorNonSel = Color.parseColor("#FFF0F0F0");

        // An unselected image is 80% of the cell size and a selected one 80% × 0.85 = 68%. For
        // example, a 100 px cell gives 80 px unselected and 68 px selected.
        dimenWidth = context.getResources().getDimensionPixelSize(R.dimen.sticker_item_width);
        int dimenHeight = context.getResources().getDimensionPixelSize(R.dimen.sticker_item_height);
        int dimenRatio = 80;
        dimenSelW = (int)(dimenWidth * (dimenRatio / 100f) * 0.85f);
        dimenSelH = (int)(dimenHeight * (dimenRatio / 100f) * 0.85f);
        dimenNonSelW = (int)(dimenWidth * (dimenRatio / 100f));
        dimenNonSelH = (int)(dimenHeight * (dimenRatio / 100f));
    }

    /**
     * If the new list has the same size, the same default position and case-insensitively equal
     * ids in order, the method returns without redrawing or calling the listener. Otherwise it
     * keeps the caller's list object itself and reports the new selection.
     */
    public void setStickers(ArrayList<StickerInfo> stickers, int defaultPosition) {
        // check if receiving the same stickers: return directly
        if(mStickers.size() == stickers.size() && mSelPosition == defaultPosition) {
            boolean isSame = true;
            for(int i = 0, size = mStickers.size(); i < size; i++) {
                if(!mStickers.get(i).getId().equalsIgnoreCase(stickers.get(i).getId())) {
                    isSame = false;
                    break;
                }
            }
            if(isSame) {
                return;
            }
        }
        // check if the default sticker exists
        mStickers = stickers;
        if(mStickers.size() > 0) {
            // A default at or past the end falls back to 0; for example, 5 with 3 packs selects
            // index 0.
            mSelPosition = (defaultPosition >= mStickers.size()) ? 0 : defaultPosition;
            if(mStickerMainListener != null) {
                mStickerMainListener.onStickerSelected(mStickers.get(mSelPosition));
            }
        } else {
            if(mStickerMainListener != null) {
                mStickerMainListener.onStickerSelected(null);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.sticker_cell_main, null);
        return new StickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {
        setLayoutSize(holder.root, dimenWidth);
        boolean isFunction = false;
        if(position == 0) {
            isFunction = true;
            // store icon
            holder.root.setOnClickListener(mStoreClickListener);
            holder.img.setBackgroundResource(R.drawable.thm_sticker_cat_store);
            // LOLLIPOP_MR1 is API 22, so API 23 and above use the theme-aware getColorStateList,
            // while older releases use the single-argument form.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                holder.img.setBackgroundTintList(mContext.getResources().getColorStateList(R.color.sticker_tint_color,mContext.getTheme()));
            } else {
                holder.img.setBackgroundTintList(mContext.getResources().getColorStateList(R.color.sticker_tint_color));
            }
            setLayoutSize(holder.img, dimenNonSelW, dimenNonSelH);
        } else if(position == getItemCount() - 1) {
            isFunction = true;
            // setting icon
            holder.root.setOnClickListener(mSettingClickListener);
            holder.img.setBackgroundResource(R.drawable.thm_sticker_cat_setting);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                holder.img.setBackgroundTintList(mContext.getResources().getColorStateList(R.color.sticker_tint_color,mContext.getTheme()));
            } else {
                holder.img.setBackgroundTintList(mContext.getResources().getColorStateList(R.color.sticker_tint_color));
            }
            setLayoutSize(holder.img, dimenNonSelW, dimenNonSelH);
        }
        // Button cells get pos -1, so a LoadStickerTask still running from this holder's earlier
        // pack binding fails its pos check and cannot overwrite the icon. The icon is a
        // background, so the image bitmap is cleared.
        if(isFunction) {
            holder.pos = -1;
            holder.progress.setVisibility(View.INVISIBLE);
            holder.img.setImageBitmap(null);
            holder.img.setColorFilter(mColorFilter);
            holder.root.setBackgroundColor(colorNonSel);
        } else {
            // Converts the adapter position into a pack index, because the store cell takes
            // position 0.
            position--;
            StickerInfo sticker = mStickers.get(position);
            holder.pos = position;
            holder.root.setTag(position);
            if(mSelPosition == position) {
                holder.img.clearColorFilter();
                holder.root.setBackgroundColor(colorSel);
                setLayoutSize(holder.img, dimenSelW, dimenSelH);
            } else {
                holder.img.setColorFilter(mColorFilter);
                holder.root.setBackgroundColor(colorNonSel);
                setLayoutSize(holder.img, dimenNonSelW, dimenNonSelH);
            }
            holder.root.setOnClickListener(mClickListener);
            // THREAD_POOL_EXECUTOR lets thumbnails decode in parallel rather than one at a time on
            // AsyncTask's default serial executor.
            new LoadStickerTask(holder, sticker).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Layout params are reassigned only when a size differs, so rebinding an unchanged cell does
     * not request a new layout.
     */
    private void setLayoutSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    private void setLayoutSize(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params.width != width) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    @Override
    public int getItemCount() {
        // The two extra cells are the store and settings buttons, so an empty pack list still
        // shows both.
        return mStickers.size() + 2;
    }

    /**
     * The task records holder.pos when it is created. Later checks compare against that value to
     * tell whether the holder has been rebound since.
     */
    private class LoadStickerTask extends AsyncTask<Void, Void, Bitmap> {
        private StickerViewHolder holder;
        private StickerInfo sticker;
        private int pos = -1;

        LoadStickerTask(StickerViewHolder holder, StickerInfo sticker) {
            this.pos = holder.pos;
            this.holder = holder;
            this.sticker = sticker;
        }

        @Override
        protected void onPreExecute() {
            holder.progress.setVisibility(View.VISIBLE);
            // Clears any store or settings background left on a recycled holder, and clears the
            // old image, before the thumbnail arrives.
            holder.img.setBackgroundResource(0);
            holder.img.setImageBitmap(null);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadStickerPhoto(sticker);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // If the holder was rebound meanwhile, the bitmap is dropped and the progress
            // indicator is left as the newer binding set it.
            if(holder.pos == pos) {
                holder.img.setImageBitmap(bitmap);
                holder.progress.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Asset packs open the thumbnail from the app assets and downloads decode it from a file,
         * both at half size. DIY packs use a fixed drawable decoded without mOptions. A failed
         * asset open or decode, or any other resType, yields null.
         */
        private Bitmap loadStickerPhoto(StickerInfo sticker) {
            if(sticker.getResType() == 0) {
                try (InputStream is = mContext.getAssets().open(sticker.getThumbnailPath())) {
                    return BitmapFactory.decodeStream(is, null, mOptions);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if(sticker.getResType() == 1) {
                return BitmapFactory.decodeFile(sticker.getThumbnailPath(), mOptions);
            } else if(sticker.getResType() == 2) {
                return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.thm_sticker_cat_diy_new);
            }
            return null;
        }
    }
}
