/*
 * Adapter listing the individual images of the StickerInfo passed to setSticker, with one cell per
 * getImageCount. For asset packs (resType 0), each image path is built as path/NN.webp from the
 * position; other packs index getFilePaths. A tap reports the type and path to StickerSubListener.
 * On a DIY pack, a long press turns on delete mode for every cell; taps then open a confirm dialog
 * that records the file with StickerDIYUtils and removes it from the pack's list. Images decode on
 * the thread pool in LoadStickerTask, guarded by holder.pos against recycled holders.
 */
package com.teltario.collage.vr.toolview.sticker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.collage.R;
import com.teltario.collage.stickerdiy.StickerDIYUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class StickerSubAdapter extends RecyclerView.Adapter<StickerViewHolder> {

    public interface StickerSubListener {
        void onStickerSubSelected(int resType, String stickerPath);
        void onStickerDiyEmpty();
    }

    private Context mContext;
    private StickerInfo mSticker;
    private boolean mIsDiyDeletable = false;    // can delete DIY
    private StickerSubListener mStickerSubListener;
    private BitmapFactory.Options mOptions;
    private int dimenWidth;
    private int dimenHeight;

    public void setStickerSubListener(StickerSubListener listener) {
        mStickerSubListener = listener;
    }

    public StickerSubAdapter(Context context) {
        super();
        mContext = context;
        mOptions = new BitmapFactory.Options();
        mOptions.inSampleSize = 2;

        int dimenRatio = 80;
        // Cells show images at 80% of the sticker cell size; onBindViewHolder makes them square
        // using the width.
        dimenWidth = (int)(context.getResources().getDimensionPixelSize(R.dimen.sticker_item_width) * (dimenRatio / 100f));
        dimenHeight = (int)(context.getResources().getDimensionPixelSize(R.dimen.sticker_item_height) * (dimenRatio / 100f));
    }

    /**
     * A new pack always starts outside delete mode.
     */
    public void setSticker(StickerInfo sticker) {
        mSticker = sticker;
        mIsDiyDeletable = false;
        notifyDataSetChanged();
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.sticker_cell_main, null);
        return new StickerViewHolder(view);
    }
    @Override
    public void onBindViewHolder(final StickerViewHolder holder, final int position) {
        holder.pos = position;
        holder.root.setTag(position);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsDiyDeletable && mSticker.getResType() == 2) {
                    showDeleteDiyStickerDialog(position);
                } else {
                    if(mStickerSubListener != null) {
                        String filePath;
                        if(mSticker.getResType() == 0) {
                            // For example, path "stickers/cat" at position 0 gives
                            // "stickers/cat/01.webp". %02d pads to two digits, and Locale.ROOT
                            // keeps ASCII digits whatever the device locale.
                            filePath = String.format(Locale.ROOT, "%s/%02d.webp", mSticker.getPath(), position + 1);
                        } else {
                            filePath = mSticker.getFilePaths().get(position);
                        }
                        mStickerSubListener.onStickerSubSelected(mSticker.getResType(), filePath);
                    }
                }
            }
        });
        // Returning true only for DIY packs consumes the long press so it is not also handled as a
        // tap. Other packs return false and ignore it.
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean isLongPressed = false;
                if(mSticker.getResType() == 2) {
                    isLongPressed = true;
                    mIsDiyDeletable = true;
                    notifyDataSetChanged();
                }
                return isLongPressed;
            }
        });
        holder.delete.setVisibility(mIsDiyDeletable ? View.VISIBLE : View.INVISIBLE);
        setLayoutSize(holder.img, dimenWidth, dimenWidth);
        new LoadStickerTask(holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getItemCount() {
        // For downloaded packs, getImageCount rescans the folder on every call.
        return (mSticker == null) ? 0 : mSticker.getImageCount();
    }

    public boolean isDiyDeletable() {
        return mIsDiyDeletable;
    }

    /**
     * Leaves delete mode only when it is on and the pack is DIY, so other calls do not redraw.
     */
    public void disableDiyDetetable() {
        if(mIsDiyDeletable && mSticker.getResType() == 2) {
            mIsDiyDeletable = false;
            notifyDataSetChanged();
        }
    }

    private void showDeleteDiyStickerDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.collage_delete_sticker_diy_title);
        builder.setMessage(R.string.collage_delete_sticker_diy_message);

        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The path is recorded in StickerDIYUtils' delete set and committed before it
                // leaves the list, which is the same list the StickerInfo holds. As a result, a
                // DIY pack's getImageCount drops at once. When the last image is removed, the
                // listener is told instead of redrawing.
                String stickerDiyPath = mSticker.getFilePaths().get(position);
                StickerDIYUtils.saveToDeleteSet(mContext, stickerDiyPath);
                StickerDIYUtils.commitDeleteSet(mContext);
                mSticker.getFilePaths().remove(position);

                if(mSticker.getFilePaths().size() > 0) {
                    notifyDataSetChanged();
                } else {
                    if(mStickerSubListener != null) {
                        mStickerSubListener.onStickerDiyEmpty();
                    }
                }
            }
        });

        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        builder.show();
    }

    private void setLayoutSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    private class LoadStickerTask extends AsyncTask<Void, Void, Bitmap> {
        private StickerViewHolder holder;
        private int pos = -1;
        private String filePath;

        /**
         * For non-asset packs, the file path is looked up here, on the thread creating the task,
         * so the background work reads a fixed string rather than the shared list. Asset paths are
         * built later from pos.
         */
        LoadStickerTask(StickerViewHolder holder) {
            this.pos = holder.pos;
            this.holder = holder;
            if(mSticker.getResType() != 0) {
                filePath = mSticker.getFilePaths().get(pos);
            }
        }

        @Override
        protected void onPreExecute() {
            holder.progress.setVisibility(View.VISIBLE);
            holder.img.setImageBitmap(null);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadStickerPhoto();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // If the holder has been rebound to another position, the decoded image is discarded.
            if(holder.pos == pos) {
                holder.img.setImageBitmap(bitmap);
                holder.progress.setVisibility(View.INVISIBLE);
            }
        }

        private Bitmap loadStickerPhoto() {
            Bitmap bitmap = null;
            if(mSticker.getResType() == 0) {
                String filePath = String.format(Locale.ROOT, "%s/%02d.webp", mSticker.getPath(), pos + 1);
                try (InputStream is = mContext.getAssets().open(filePath)){
                    bitmap = BitmapFactory.decodeStream(is, null, mOptions);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                bitmap = BitmapFactory.decodeFile(filePath, mOptions);
            }
            return bitmap;
        }
    }
}
