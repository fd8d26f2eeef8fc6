/*
 * Builds its only view in code: a fit-centre ImageView showing the decoded file and finishing on
 * any tap. With no path extra, the view stays empty but still closes on a tap.
 */
package com.teltario.collage.store;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Full-size view of a sticker set's sample, from the local path in "sample_path"; a tap closes it.
 */
public class SampleDetailActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String path = getIntent().getStringExtra("sample_path");
        if (path != null) {
            // The file is decoded at full resolution; if it cannot be decoded, decodeFile returns
            // null and the view stays blank.
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(imageView);
    }
}
