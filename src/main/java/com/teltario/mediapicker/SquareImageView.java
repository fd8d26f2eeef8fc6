package com.teltario.mediapicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.mediapicker.imageutil.SmartImageView;

/**
 * A square grid cell image. loading binds the image (a local path or a cloud thumbnail url) and
 * starts its load; the picker stops and reloads the visible cells when scrolling ends.
 */
public class SquareImageView extends SmartImageView implements View.OnClickListener {

    public interface SquareImageListener {
        void onSquareImageClicked(SquareImageView imageView, Object imageData);
    }

    private SquareImageListener listener;
    private String imageData;
    private String cloudImageID = "";

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSquareImageListener(SquareImageListener listener) {
        this.listener = listener;
        setOnClickListener(this);
    }

    /** A local image's id is its path. */
    public void loading(String url) {
        loading(url, url);
    }

    public void loading(String url, String imageID) {
        imageData = url;
        cloudImageID = imageID;
        loadImageMetaData();
    }

    public void loadImageMetaData() {
        setImageUrl(imageData, Integer.valueOf(R.drawable.asus_gallery_photoicon_broken_cameraroll),
                Integer.valueOf(R.drawable.abc_ab_solid_light_holo), null);
    }

    public void stopLoading() {
        cancelLoading();
    }

    public String getCloudImageID() {
        return cloudImageID;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onSquareImageClicked(this, imageData);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
