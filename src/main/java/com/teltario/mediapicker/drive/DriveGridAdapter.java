/*
 * Adapts one Drive folder's images to grid cells. Each cell's SquareImageView loads the thumbnail,
 * and its SelectedButton shows how often the image id is in the picker's candidate pool. Button
 * taps come back to this adapter as SelectedButtonListener, which forwards the image's id,
 * thumbnail and source url to the ImageAdapterListener.
 */
package com.teltario.mediapicker.drive;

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

/** Grid adapter over the images of one Drive folder, as LocalImageAdapter is for local photos. */
public class DriveGridAdapter extends BaseAdapter implements SelectedButton.SelectedButtonListener {
    private final LayoutInflater layoutInflater;
    private ArrayList<DriveImage> images = new ArrayList<DriveImage>();
    private ImageAdapterListener listener;

    public DriveGridAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    public void setGridAdapterListener(ImageAdapterListener listener) {
        this.listener = listener;
    }

    public void setImageData(DriveAlbum album) {
        // Shares the album's own list, so the grid shows exactly the images in that list.
        images = album.getImages();
        notifyDataSetChanged();
    }

    /**
     * Linear scan by file id over the folder shown.
     */
    public boolean containsImageID(String id) {
        for (DriveImage image : images) {
            if (image.getId().equals(id)) {
                return true;
            }
        }
        return false;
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
        // Derived from the file id's hashCode, so the same image keeps its item id when the list
        // is rebuilt.
        return images.get(i).getId().hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // A recycled cell is rebound in full: image, button data, index and listener are all set
        // again for the new position.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.row_grid, parent, false);
        }
        DriveImage image = images.get(i);
        ((SquareImageView) view.findViewById(R.id.image)).loading(image.getThumbnailUrl(), image.getId());
        SelectedButton button = (SelectedButton) view.findViewById(R.id.selected_button);
        button.setImageData(image);
        button.setIndex(i);
        button.setSelectedButtonListener(this);
        if (listener != null) {
            // For example, an id found twice in candidateIDList gives a count of 2, shown selected
            // with the text "2".
            button.setSelectedWithNotCallBack(Collections.frequency(listener.candidateIDList(), image.getId()));
        }
        return view;
    }

    @Override
    public boolean onSelectedButtonStateChange(boolean selected, Object imageData) {
        DriveImage image = (DriveImage) imageData;
        // With no listener the change is accepted, so the button updates its own count.
        return listener == null
                || listener.selectedButtonSelected(selected, image.getId(), image.getThumbnailUrl(), image.getSourceUrl());
    }

    @Override
    public void showDetailButtonDidClicked(Object imageData) {
        // A long press hands the thumbnail and the download url to the picker for the full-screen
        // view.
        DriveImage image = (DriveImage) imageData;
        if (listener != null) {
            listener.showDetailButtonDidClicked(image.getThumbnailUrl(), image.getSourceUrl());
        }
    }
}
