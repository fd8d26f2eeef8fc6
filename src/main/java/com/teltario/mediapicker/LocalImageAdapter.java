/*
 * Feeds a grid with local image paths, giving each cell an image view and a selection button. The
 * adapter listens to both and passes their events on to an ImageAdapterListener, using the path as
 * every identifier. Each button's count comes from how many times its path occurs in the
 * listener's candidate list.
 */
package com.teltario.mediapicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class LocalImageAdapter extends BaseAdapter implements SquareImageView.SquareImageListener, SelectedButton.SelectedButtonListener {
    private LayoutInflater layoutInflater;
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private ImageAdapterListener listener = null;

    public LocalImageAdapter(Context context) {
        this.layoutInflater = LayoutInflater.from(context);
    }

    public void setImageData(ArrayList<String> imagePaths) {
        // The caller's list is kept as given, not copied, so later changes to it show up after the
        // next refresh.
        this.imagePaths = imagePaths;
        this.notifyDataSetChanged();
    }
    
    public void setLocalImageAdapterListener(ImageAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object getItem(int i) {
        return imagePaths.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The ID is the path's hash, so duplicate paths share an ID.
        return imagePaths.get(i).hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        ViewHolder holder;

        // Recycled cells reuse the ViewHolder stored in their tag, which skips the view lookups.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.row_grid, viewgroup, false);
            holder = new ViewHolder();
            holder.image = (SquareImageView) view.findViewById(R.id.image);
            holder.button = (SelectedButton) view.findViewById(R.id.selected_button);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        String filePath = imagePaths.get(i);
        holder.image.loading(filePath);
        holder.image.setSquareImageListener(this);
        // Set data for holder.button here.
        holder.button.setImageData(filePath);
        holder.button.setIndex(i);
        holder.button.setSelectedButtonListener(this);

        if (listener != null) {
            ArrayList<String> candidateList = listener.candidateList();
            if (candidateList != null) {
                // The count is the number of times this path occurs among the candidates, for
                // example 2 if it was picked twice. Setting it without a callback keeps binding
                // from firing the selection listener.
                int count = Collections.frequency(candidateList, filePath);
                holder.button.setSelectedWithNotCallBack(count);
            }
        }

        return view;
    }

    static class ViewHolder {
        SquareImageView image;
        SelectedButton button;
    }

    @Override
    public void onSquareImageClicked(SquareImageView imageView, Object imageData) {
    }

    @Override
    public boolean onSelectedButtonStateChange(boolean selected, Object imageData) {
        // With no listener the state change is allowed by default.
        boolean result = true;
        String path = null;

        if (imageData instanceof String) {
            path = (String) imageData;
        }

        if (listener != null) {
            // The same path fills all three identifier arguments, and it is null if the data is
            // not a String.
            result = this.listener.selectedButtonSelected(selected, path, path, path);
        }

        return result;
    }

    @Override
    public void showDetailButtonDidClicked(Object imageData) {
        if (imageData instanceof String) {
            String imagePath = (String) imageData;

            if (listener != null) {
                listener.showDetailButtonDidClicked(imagePath, imagePath);
            }
        }
    }
}
