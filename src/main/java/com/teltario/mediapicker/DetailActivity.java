/*
 * Shows one image full screen, taking a thumbnail path and a source path from the starting intent.
 * A path ending in "gif" is read whole into memory and handed to the zoom view, whose animation
 * starts after a short delay. Any other thumbnail is shown first, and its completion callback
 * starts loading the full source: remote sources go through the view's own URL loading, and local
 * files are decoded on a background thread, downsampled to the screen and rotated by EXIF. The
 * spinner covers the source load. onDestroy frees the decoded bitmap, cancels the pending
 * animation start and stops the animation.
 */
package com.teltario.mediapicker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.teltario.mediapicker.imageutil.SmartImageTask;
import com.teltario.mediapicker.imageutil.TouchImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DetailActivity extends Activity{
    
    /**
     * Stays disabled while only the thumbnail is shown; it is enabled only in the source-load
     * completion paths below.
     */
    private TouchImageView imageView;
    private String thumbnailString;
    private String sourceString;
    private boolean isInCandidate;
    private ProgressBar spinner;
    /**
     * Set only when a local source decodes successfully, so onDestroy has a bitmap to recycle;
     * remote and GIF images never fill it.
     */
    private Bitmap source = null;
    /**
     * Created only on the GIF path and null otherwise, which is why onDestroy checks it before
     * removing callbacks.
     */
    private Handler handler;
    
    public DetailActivity(){
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView adds content, so this has to
        // stay above it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        getActionBar().hide();
        
        this.setContentView(R.layout.activity_detail);
        
        // The bar is hidden, but with up navigation enabled its home item is routed to
        // onOptionsItemSelected if the bar is shown.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        imageView = (TouchImageView)findViewById(R.id.image_view);
        imageView.setEnabled(false);
        
        spinner = (ProgressBar)findViewById(R.id.progress_hint);
        // Hidden until the thumbnail finishes, then shown while the full source loads.
        spinner.setVisibility(View.GONE);
        
        // The intent must carry both path strings; a missing thumbnail string makes the endsWith
        // check below throw.
        Bundle b = getIntent().getExtras();
        thumbnailString = b.getString("THUMBNAIL_DATA");
        sourceString    = b.getString("SOURCE_DATA");
        isInCandidate   = b.getBoolean("IS_IN_CANDIDATE");
        
        // GIF handling depends only on a case-sensitive "gif" suffix of the thumbnail path, and
        // that path is then treated as a local file.
        if (thumbnailString.endsWith("gif")) {
            // Open the specific file.
            File file = new File(thumbnailString);
            // The file length is cast to int and sizes a single buffer that holds the whole file.
            int size = (int) file.length(); 
            byte[] bytes = new byte[size]; 
            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();
            } catch (Exception e) {
                // Any failure to open or read shows the broken-image icon and returns early, so no
                // handler is created and no animation is scheduled.
                e.printStackTrace();
                imageView.setImageResource(R.drawable.asus_gallery_photoicon_broken_cameraroll);
                return;
            }
            
            imageView.setBytes(bytes);
            
            // Kept in a field so onDestroy can remove the delayed start if the activity closes
            // within the delay.
            handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    imageView.startAnimation();
                }
                
            }, 500);
            
        } else {
        
            // The thumbnail loads first, and only its completion starts the source load, so the
            // user sees something at once.
            imageView.setImageUrl(thumbnailString, 
                new SmartImageTask.OnCompleteListener() {
    
                    @Override
                    public void onComplete() {
                    /*
                     *  Show spinner
                     *    Start load source 
                     *    Dismiss spinner 
                     */
                    spinner.setVisibility(View.VISIBLE);
                    
                    // Remote or local handling is chosen from the thumbnail's "http" prefix, not
                    // the source's, so both paths must be of the same kind.
                    if(thumbnailString.startsWith("http")) {
                        
                        if (sourceString.startsWith("https://doc")) {
                            imageView.setSecure(true, Tool.restoreAccessToken(DetailActivity.this));
                        }
                        
                        imageView.setImageUrl(sourceString, 
                            new SmartImageTask.OnCompleteListener() {
        
                                @Override
                                public void onComplete() {
                                    imageView.setEnabled(true);
                                    spinner.setVisibility(View.GONE);
                                }
                                
                            });
                        
                    } else {
                        
                        // If the local source file does not exist, nothing more is done and the
                        // thumbnail stays showing.
                        File imageFile = new File(sourceString);
                        if (imageFile.exists()) {
                        
                            AsyncTask<Void, Void, Bitmap> resourceLoadingTask = new AsyncTask<Void, Void, Bitmap>() {
                                
                                @Override
                                protected Bitmap doInBackground(Void... params) {
                                    
                                    DisplayMetrics metrics = Tool.getDisplayMetrics();
                                    
                                    // Without display metrics there is no target size, and the
                                    // null result makes onPostExecute show the broken-image icon.
                                    if (metrics == null) {
                                        return null;
                                    }
                                    
                                    Bitmap result = null;
                                    
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // A bounds-only decode fills outWidth and outHeight without
                                    // allocating pixels, which supplies the numbers for sizing.
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(sourceString,options);
                                    
                                    // The target's long side is the screen's longer dimension, so
                                    // the image fits either rotation: on a 1080x1920 screen a
                                    // 4000x3000 photo gets 1920x1440, and a 3000x4000 photo gets
                                    // 1440x1920.
                                    int requestedWidth = metrics.widthPixels>metrics.heightPixels?metrics.widthPixels:metrics.heightPixels;
                                    int requestedHeight = 0;
                                    if (options.outWidth>options.outHeight) {
                                        requestedHeight = requestedWidth*options.outHeight/options.outWidth;
                                    } else {
                                        requestedHeight = requestedWidth;
                                        requestedWidth = requestedHeight*options.outWidth/options.outHeight;
                                    }
                                    
                                    // The subsample factor comes from the real bounds and the
                                    // target size just computed, so the real decode below never
                                    // allocates the full resolution.
                                    options.inSampleSize = Tool.calculateInSampleSize(options,requestedWidth, requestedHeight);

                                    // RGB_565 stores two bytes per pixel with no alpha, which
                                    // halves memory against ARGB_8888, and dithering softens its
                                    // banding.
                                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                                    options.inDither = true;
                                    // Must be false again, or the second decode would return only
                                    // bounds and no bitmap.
                                    options.inJustDecodeBounds = false;
                                    options.inPurgeable = true;
                                    Bitmap bitmap = BitmapFactory.decodeFile(sourceString, options);
                                    
                                    if(bitmap!=null){
                                        
                                        Matrix mtx;
                                        
                                        try{
                                            
                                            ExifInterface ei = new ExifInterface(sourceString);
                                            final int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                            
                                            int mRotation = 0;
                                            // Only the three plain rotations are applied; mirrored
                                            // or undefined orientations leave the image as
                                            // decoded.
                                            switch(orientation){
                                                case ExifInterface.ORIENTATION_ROTATE_90:  mRotation = 90;  break;
                                                case ExifInterface.ORIENTATION_ROTATE_270: mRotation = 270; break;
                                                case ExifInterface.ORIENTATION_ROTATE_180: mRotation = 180; break; 
                                                default:                                                    break; 
                                            }
                                            
                                            
                                            if( mRotation != 0 ){
                                                int w = bitmap.getWidth();
                                                int h = bitmap.getHeight();
                                                mtx = new Matrix();
                                                mtx.preRotate(mRotation);
                                                // The matrix rotates the pixels into a new bitmap,
                                                // which swaps width and height for 90 or 270, so the
                                                // decoded copy is recycled to avoid holding both.
                                                result = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
                                                bitmap.recycle();

                                                if (result.getHeight()>result.getWidth()) {
                                                    
                                                    
                                                    
                                                }
                                            } else {
                                                int w = bitmap.getHeight();
                                                int h = bitmap.getWidth();
                                                // With no rotation the decoded bitmap is used
                                                // directly.
                                                result = bitmap;
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    
                                    return result;
                                }
                                
                                @Override
                                protected void onPostExecute(Bitmap result) {
                                    
                                    // Null covers every failure above: missing metrics, a failed
                                    // decode or an unreadable EXIF block.
                                    if(result==null) {
                                        
                                        imageView.setImageResource(R.drawable.asus_gallery_photoicon_broken_cameraroll);
                                        spinner.setVisibility(View.GONE);
                                        
                                    } else {
                                        // Kept in the field so onDestroy can recycle it.
                                        source = result;
                                        
                                        imageView.setImageBitmap(source);
                                        imageView.setEnabled(true);
                                        spinner.setVisibility(View.GONE);
                                    }
                                }
                                
                            };
                            
                            resourceLoadingTask.execute();
                            
                        }
                    }
            
                }
        
            });

        }

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar's up/home item acts like the back key.
        case android.R.id.home:
            // app icon in action bar clicked; go back.
            onBackPressed();
            break;
        }
        return super.onOptionsItemSelected(item);
    } 

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Only the locally decoded bitmap is recycled here; the GIF bytes and remote images are
        // not held in this field.
        if (source != null) {
            source.recycle();
            source = null;
            System.gc();
        }
        
        if (handler != null) {
            // Passing null removes every pending runnable, so the delayed animation start cannot
            // fire on a destroyed view.
            handler.removeCallbacksAndMessages(null);
        }
        
        // Called on every path, including non-GIF images where no animation was started.
        imageView.stopAnimation();
        
        super.onDestroy();
    }
}
