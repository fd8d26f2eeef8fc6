/*
 * Adapts the photos of one Facebook album to grid cells. Each cell loads the photo's thumbnail and
 * marks the SelectedButton with how often the photo id appears in the candidate pool. Taps on the
 * button return here as SelectedButtonListener calls and go on to the ImageAdapterListener with
 * the photo's id, thumbnail and source url. setFBAlbum swaps the whole data set.
 */
package com.teltario.mediapicker.facebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltario.mediapicker.ImageAdapterListener;
import com.teltario.mediapicker.R;
import com.teltario.mediapicker.SelectedButton;
import com.teltario.mediapicker.SquareImageView;

import java.util.ArrayList;
import java.util.Collections;

/** Grid adapter over the photos of one Facebook album, as LocalImageAdapter is for local photos. */
public class FBImageGridAdapter extends BaseAdapter implements SelectedButton.SelectedButtonListener {
    private final LayoutInflater layoutInflater;
    /**
     * Starts with a new FBAlbum, so containsImageID has an album to ask before setFBAlbum is
     * called.
     */
    private FBAlbum album = new FBAlbum();
    private ArrayList<FBImage> images = new ArrayList<FBImage>();
    private ImageAdapterListener listener;

    public FBImageGridAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    public void setFBImageGridAdapterListener(ImageAdapterListener listener) {
        this.listener = listener;
    }

    public void setFBAlbum(FBAlbum album) {
        this.album = album;
        // images comes from the album set here, so getCount, getItem and getView follow the album
        // last set.
        images = album.getImages();
        notifyDataSetChanged();
    }

    public void clear() {
        // Clearing sets a new FBAlbum and refreshes the grid through setFBAlbum.
        setFBAlbum(new FBAlbum());
    }

    public boolean containsImageID(String id) {
        return album.containsImageID(id);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int i) {
        return images.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Derived from the photo id's hashCode, so a photo keeps its item id across album reloads.
        return images.get(i).getId().hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // Recycled cells get image, button data, index and listener set again for the new
        // position.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.row_grid, parent, false);
        }
        FBImage image = images.get(i);
        ((SquareImageView) view.findViewById(R.id.image)).loading(image.getThumbnailUrl(), image.getId());
        SelectedButton button = (SelectedButton) view.findViewById(R.id.selected_button);
        button.setImageData(image);
        button.setIndex(i);
        button.setSelectedButtonListener(this);
        if (listener != null) {
            // For example, a photo picked three times appears three times in candidateIDList and
            // shows "3".
            button.setSelectedWithNotCallBack(Collections.frequency(listener.candidateIDList(), image.getId()));
        }
        return view;
    }

    @Override
    public boolean onSelectedButtonStateChange(boolean selected, Object imageData) {
        FBImage image = (FBImage) imageData;
        // With no listener the change is accepted, and the button changes its count on its own.
        return listener == null
                || listener.selectedButtonSelected(selected, image.getId(), image.getThumbnailUrl(), image.getSourceUrl());
    }

    @Override
    public void showDetailButtonDidClicked(Object imageData) {
        // A long press passes the thumbnail and the full source url on for the detail view.
        FBImage image = (FBImage) imageData;
        if (listener != null) {
            listener.showDetailButtonDidClicked(image.getThumbnailUrl(), image.getSourceUrl());
        }
    }
}
