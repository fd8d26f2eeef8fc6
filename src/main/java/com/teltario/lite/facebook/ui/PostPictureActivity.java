/*
 * Builds its screen in code: a thumbnail, a message box prefilled from the intent, and a post
 * button. The listeners sit in static fields, so setLoginListener must run before the activity
 * starts. Pressing post passes the message, the data path and getAction() to the callback listener
 * only when it is a Request.OnPostCallback. The screen finishes either way.
 */
package com.teltario.lite.facebook.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.R;
import com.teltario.lite.facebook.Request;

/**
 * Lets the user write a message for a picture, then hands the post to the callback listener
 * (Request.OnPostCallback, action 2) with the client listener, and closes.
 */
public class PostPictureActivity extends Activity {

    /**
     * Static, so they outlive the activity and are shared with PostVideoActivity. Each
     * setLoginListener call replaces both.
     */
    private static LoginListener mCallbackListener = null;
    private static LoginListener mClientListener = null;

    public static void setLoginListener(LoginListener callbackListener, LoginListener clientListener) {
        mCallbackListener = callbackListener;
        mClientListener = clientListener;
    }

    /** 1 posts a video, 2 a picture. */
    protected int getAction() {
        return 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app name is the screen title, and it is passed to onPost both as the title and as
        // the app name.
        final String appName = getIntent().getStringExtra("com.light.facebook.action.data.app_name");
        final String dataPath = getIntent().getStringExtra("com.light.facebook.action.data.data_path");
        String thumbnail = getIntent().getStringExtra("com.light.facebook.action.data.thumbnail_path");
        setTitle(appName);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView thumbView = new ImageView(this);
        // Without a thumbnail path the image stays empty. An unreadable file also leaves it empty,
        // since decodeFile then returns null.
        if (thumbnail != null) {
            thumbView.setImageBitmap(BitmapFactory.decodeFile(thumbnail));
        }
        final EditText message = new EditText(this);
        message.setHint(R.string.fb_post_hint);
        message.setText(getIntent().getStringExtra("com.light.facebook.action.data.message_tag"));
        Button post = new Button(this);
        post.setText(R.string.fb_post);
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbackListener instanceof Request.OnPostCallback) {
                    ((Request.OnPostCallback) mCallbackListener).onPost(appName, message.getText().toString(),
                            dataPath, appName, getAction(), mClientListener);
                }
                finish();
            }
        });
        // A height of 0 with weight 1 gives the image all the space left after the message box and
        // the button.
        layout.addView(thumbView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(message);
        layout.addView(post);
        setContentView(layout);
    }
}
