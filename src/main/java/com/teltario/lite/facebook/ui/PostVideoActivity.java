package com.teltario.lite.facebook.ui;

/** The post screen of PostPictureActivity for a video (action 1); the thumbnail shows the video. */
public class PostVideoActivity extends PostPictureActivity {
    @Override
    protected int getAction() {
        return 1;
    }
}
