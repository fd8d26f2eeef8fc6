/*
 * Shows one image in the VR SDK panorama view in mono mode. onCreate shows a progress dialog and
 * decodes the bitmap on the thread pool, then hands it to the view; either load callback closes
 * the dialog. The bitmap comes from the template loader when the IsAsset extra is true and
 * otherwise from the file at ImagePath. Pause, resume and destroy are forwarded to the view, and
 * the info button is enabled only when a browser can open a web link.
 */
package com.teltario.collage.vr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.teltario.collage.R;
import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import java.util.List;

public class VrPanoramaActivity extends Activity{
    private static final String TAG = VrPanoramaActivity.class.getSimpleName();
    private VrPanoramaView mPanoView;
    private VrPanoramaView.Options mPanoOptions;
    private ProgressDialog mProgress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vr_panorama);

        mPanoView = (VrPanoramaView)findViewById(R.id.pano_view);
        mPanoView.setEventListener(new VrPanoramaEventListener(){
            @Override
            public void onLoadSuccess() {
                super.onLoadSuccess();
                Log.d(TAG, "PanoramaView Load Success");
                // mProgress is assigned after this listener, but the callbacks follow the image
                // load, which starts only after the dialog exists.
                mProgress.dismiss();
            }

            @Override
            public void onLoadError(String errorMessage) {
                super.onLoadError(errorMessage);
                Log.e(TAG, "PanoramaView Load Error: " + errorMessage);
                mProgress.dismiss();
            }
        });
        mPanoOptions = new VrPanoramaView.Options();
        mPanoOptions.inputType = VrPanoramaView.Options.TYPE_MONO;

        mProgress = new ProgressDialog(this);
        mProgress.setMessage(this.getString(R.string.progress_preview));
        // Running on THREAD_POOL_EXECUTOR keeps this decode from waiting behind other AsyncTasks
        // on the default serial executor.
        new AsyncTask<Void, Void, Bitmap>(){
            @Override
            protected void onPreExecute() {
                mProgress.show();
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                Intent intent = getIntent();

                boolean showTemplate = intent.getBooleanExtra("IsAsset", false);
                String imagePath = intent.getStringExtra("ImagePath");
                Bitmap bitmap = showTemplate ? VrUtils.loadVrTemplateThumbnail(VrPanoramaActivity.this, imagePath)
                        : BitmapFactory.decodeFile(imagePath);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                mPanoView.loadImageFromBitmap(bitmap, mPanoOptions);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Helper function to detect if a device has a built in browser **/
    private boolean hasBrowser() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://g.co/vr/view"));
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
        // what startActivity would resolve.
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfoList.size() > 0;
    }
    /** Called when the app is paused **/
    @Override
    protected void onPause() {
        // Rendering is paused before super.onPause and resumed after super.onResume, mirroring
        // each other.
        mPanoView.pauseRendering();
        super.onPause();
    }

    /** Called when the app is resumed **/
    @Override
    protected void onResume() {
        super.onResume();
        mPanoView.resumeRendering();
        if(this.hasBrowser()){
            mPanoView.setInfoButtonEnabled(true);
        }else{
            mPanoView.setInfoButtonEnabled(false);
        }
    }

    /** Called to shutdown the app **/
    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity when the load never
        // finished.
        mProgress.dismiss();
        mPanoView.shutdown();
        super.onDestroy();
    }
}
