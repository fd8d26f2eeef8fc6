package com.teltario.mediapicker;

import java.util.ArrayList;

/** What the picker's grid adapters ask of the picker: the candidate pool and what a tap means. */
public interface ImageAdapterListener {
    void imageDidClicked(String url);

    /** Thumbnails in the pool; a photo picked twice is there twice. */
    ArrayList<String> candidateList();

    /** Image ids in the pool. */
    ArrayList<String> candidateIDList();

    /** Adds (selected) or removes the image; false when the pool refuses it. */
    boolean selectedButtonSelected(boolean selected, String imageID, String thumbnailID, String sourceID);

    void showDetailButtonDidClicked(String thumbnail, String source);
}
