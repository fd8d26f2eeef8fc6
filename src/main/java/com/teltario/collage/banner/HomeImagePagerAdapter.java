/*
 * Pager adapter for home banners whose items are drawable resource ids. getView reuses the given
 * page or inflates a new one, shows the image with the shared click listener, hides the progress
 * bar, and tags the page with its position.
 */
package com.teltario.collage.banner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.teltario.collage.CollageMainActivity;
import com.teltario.collage.R;

import java.util.List;

public class HomeImagePagerAdapter extends ImagePagerAdapter {

    private CollageMainActivity mActivity;

    public HomeImagePagerAdapter(CollageMainActivity activity, List<Object> imageIdList,
                                 View.OnClickListener onClickListener) {
        super(imageIdList, onClickListener);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(2130968682, container, false);
        }
        ViewHolder holder = new ViewHolder();
        holder.imageView = (ImageView) view.findViewById(R.id.product_list_image);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        holder.imageView.setVisibility(View.VISIBLE);
        holder.imageView.setOnClickListener(onClickListener);
        holder.progressBar.setVisibility(View.GONE);

        // The tag holds the raw pager position, not the wrapped list index.
        view.setTag(position);
        // Items must be Integer resource ids, or the cast throws. getPosition wraps positions in
        // loop mode: with 3 items, position 7 maps to item 1.
        holder.imageView.setImageResource((Integer) imageIdList.get(getPosition(position)));
        return view;
    }


    private static class ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
    }

}
