/*
 * Shows share targets as rows of an icon and a label, read from each map under the keys "IMAGE"
 * and "TEXT", and reports a tap on an icon to the owner as a list position through
 * shareAppListenerAction. Each bound holder is stored as the tag of its own views, so the one
 * click listener shared by every row can work out which row was tapped.
 */
package com.teltario.collage.share;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.collage.R;

import java.util.List;
import java.util.Map;

public class ShareAppRecyclerAdapter extends RecyclerView.Adapter<ShareAppRecyclerAdapter.ViewHolder> {
    private static final String TAG = ShareAppRecyclerAdapter.class.getSimpleName();

    private shareAppListenerAction mShareAppListenerAction;
    /**
     * Held by reference, not copied, so the caller's later edits show up at the next bind; each
     * map must hold a Drawable under "IMAGE" and a String under "TEXT", or the casts in
     * onBindViewHolder throw ClassCastException.
     */
    private List<Map<String, Object>> mDataset;

    public ShareAppRecyclerAdapter(List<Map<String, Object>> myDataset, shareAppListenerAction sentShareAppListenerAction) {
        mDataset = myDataset;
        mShareAppListenerAction = sentShareAppListenerAction;
    }

    @Override
    public ShareAppRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.share_channel_app_view, parent, false);
        return new ViewHolder(v);
    }

    /**
     * One listener instance serves every row; it reads the holder back from the view tag set in
     * onBindViewHolder. getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a
     * removal is pending, and that value is passed on unchanged.
     */
    View.OnClickListener ShareAppIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder)v.getTag();
            int pos = holder.getAdapterPosition();

            mShareAppListenerAction.sendToActivity(pos);
        }
    };

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.appIcon.setImageDrawable((Drawable) mDataset.get(position).get("IMAGE"));
        holder.appName.setText((String) mDataset.get(position).get("TEXT"));
        // Only the icon gets the click listener; the name view gets the holder tag but no
        // listener, so taps on the label are not reported.
        holder.appIcon.setOnClickListener(ShareAppIconListener);

        holder.appIcon.setTag(holder);
        holder.appName.setTag(holder);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView appIcon;
        public TextView appName;

        public ViewHolder(View v) {
            super(v);

            appIcon = (ImageView) v.findViewById(R.id.share_app_img_icon);
            appName = (TextView) v.findViewById(R.id.share_app_txt_app_name);
        }
    }

    public interface shareAppListenerAction {
        void sendToActivity(int index);
    }
}
