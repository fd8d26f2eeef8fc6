/*
 * Supplies the rows of the static photo-effect picker, each showing an effect title, a before
 * thumbnail and an after thumbnail. Three static arrays of 19 entries are read by the same
 * position index. getView reuses ViewHolders, clears both images, then runs an AsyncTask that
 * loads the two drawables off the UI thread. The before image is published as progress and the
 * after image as the result. Each is applied only if the holder still shows the position the task
 * was started for. A click on a row passes the holder's stored position to the FxPickerListener.
 */
package com.teltario.collage.fx;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltario.collage.R;
import com.teltario.mediapicker.SquareImageView;

public class FxPickerAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * fx, beforeFx and afterFx are indexed together, and getCount comes from fx.length, so all
     * three arrays must stay the same length and order.
     */
    private static int[] fx = {
            R.string.collage_photo_effect_black_white,
            R.string.collage_photo_effect_color_appreciation,
            R.string.collage_photo_effect_blur_color,
            R.string.collage_photo_effect_pastel,
            R.string.collage_photo_effect_elegant,
            R.string.collage_photo_effect_classic,
            R.string.collage_photo_effect_antique,
            R.string.collage_photo_effect_matte,
            R.string.collage_photo_effect_gray_glow,
            R.string.collage_photo_effect_light_film,
            R.string.collage_photo_effect_comic,
            R.string.collage_photo_effect_crayon,
            R.string.collage_photo_effect_lomo_color,
            R.string.collage_photo_effect_pencil,
            R.string.collage_photo_effect_whiteboard_drawing,
            R.string.collage_photo_effect_film_1980,
            R.string.collage_photo_effect_old_days,
            R.string.collage_photo_effect_paint,
            R.string.collage_photo_effect_sunny
    };
    /**
     * Delivered first, through publishProgress, into imgBefore.
     */
    private static int[] beforeFx = {
            R.drawable.lut_black_and_white_start,
            R.drawable.lut_dodgy_yellow_red_start,
            R.drawable.lut_blur_color_start,
            R.drawable.lut_pastel_start,
            R.drawable.lut_elegant_start,
            R.drawable.lut_classic_start,
            R.drawable.lut_antique_start,
            R.drawable.lut_matte_start,
            R.drawable.lut_gray_glow_start,
            R.drawable.lut_8mm_film_start,
            R.drawable.lut_comic_start,
            R.drawable.lut_crayon_start,
            R.drawable.lut_lmo_color_start,
            R.drawable.lut_pencil_start,
            R.drawable.lut_whiteboard_drawing_start,
            R.drawable.lut_film_1980_start,
            R.drawable.lut_old_days_start,
            R.drawable.lut_paint_start,
            R.drawable.lut_sunny_start
    };

    /**
     * Delivered last, as the task result, into imgAfter.
     */
    private static int[] afterFx = {
            R.drawable.lut_black_and_white,
            R.drawable.lut_dodgy_yellow_red,
            R.drawable.lut_blur_color,
            R.drawable.lut_pastel,
            R.drawable.lut_elegant,
            R.drawable.lut_classic,
            R.drawable.lut_antique,
            R.drawable.lut_matte,
            R.drawable.lut_gray_glow,
            R.drawable.lut_8mm_film,
            R.drawable.lut_comic,
            R.drawable.lut_crayon,
            R.drawable.lut_lmo_color,
            R.drawable.lut_pencil,
            R.drawable.lut_whiteboard_drawing,
            R.drawable.lut_film_1980,
            R.drawable.lut_old_days,
            R.drawable.lut_paint,
            R.drawable.lut_sunny
    };
    private FxPickerListener mFxPickerListener;

    public interface FxPickerListener {
        void onFxSelected(int pos);
    }

    public FxPickerAdapter(Context context, FxPickerListener l) {
        mContext = context;
        mFxPickerListener = l;
    }

    @Override
    public int getCount() {
        return fx.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // The click listener is attached once per inflated view and reads the position from the
        // tag at click time, so a recycled view reports its current row.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.adapter_fx_image, null);
            holder = new ViewHolder();
            holder.imgBefore = (SquareImageView) convertView
                    .findViewById(R.id.fxPickBeforeImage);
            holder.imgAfter = (SquareImageView) convertView
                    .findViewById(R.id.fxPickAfterImage);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.imgNew = convertView.findViewById(R.id.img_new);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFxPickerListener != null) {
                        int pos = ((ViewHolder) v.getTag()).pos;
                        mFxPickerListener.onFxSelected(pos);
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both images are cleared so a recycled row shows no stale effect while the new drawables
        // load.
        holder.imgBefore.setImageResource(0);
        holder.imgAfter.setImageResource(0);
        holder.title.setText(mContext.getString(fx[position]));
        // Set before the task starts; the task's callbacks compare holder.pos against this
        // position.
        holder.pos = position;

        // The "new" badge is hidden on every row.
        holder.imgNew.setVisibility(View.GONE);

        // One task is started per bind, so earlier tasks for the same recycled view may still be
        // running. THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of one after
        // another.
        new AsyncTask<ViewHolder, Drawable, Drawable>() {
            ViewHolder holder;

            @Override
            protected Drawable doInBackground(ViewHolder... params) {
                // The holder is saved in a task field here on the background thread, and the
                // UI-thread callbacks read it later.
                holder = params[0];
                publishProgress(mContext.getResources().getDrawable(
                        FxPickerAdapter.beforeFx[holder.pos]));
                return mContext.getResources().getDrawable(
                        FxPickerAdapter.afterFx[holder.pos]);
            }

            protected void onProgressUpdate(Drawable... values) {
                // check so fast scoller not be in trouble
                // view same time can show different pos view.
                if (holder.pos == position) {
                    if (values[0] != null)
                        holder.imgBefore.setImageDrawable(values[0]);
                }
            }

            protected void onPostExecute(Drawable bitmap) {
                // Same stale-result check as onProgressUpdate, applied to the after image.
                if (holder.pos == position) {
                    if (bitmap != null)
                        holder.imgAfter.setImageDrawable(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);

        return convertView;
    }

    private class ViewHolder {
        public SquareImageView imgAfter;
        public SquareImageView imgBefore;
        public TextView title;
        public View imgNew;
        public int pos;
    }
}
