/*
 * Loads sticker bitmaps into ImageViews off the UI thread. DisplayImage records which url each
 * view wants and serves the memory cache when it can; otherwise it shows a transparent placeholder
 * and submits a PhotosLoader to a pool with one thread per processor. The loader decodes the
 * image, downsampled toward the requested size, caches it and posts a BitmapDisplayer to the UI
 * handler. Before the decode, before the post and again on the UI thread it checks that the view
 * still wants the same url, so a view rebound to another url is left alone.
 */
package com.teltario.collage.stickerpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import com.teltario.collage.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps bitmap caches and loads bitmaps into ImageViews on a thread pool,
 * resizing them to reduce memory use.
 */
public class ImageLoader {
	/**
	 * Maps each view to the url it last asked for; weak keys let discarded views be collected, and
	 * the map is synchronized because pool threads read it.
	 */
	private Map<ImageView, String> imageViews = 
			Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Created on the thread that builds the loader, so results run on that thread's looper.
	 */
	public Handler handler=new Handler();//handler to display images in UI thread
    public ExecutorService executorService; 

    /**
     * One size shared by all loads: each DisplayImage call overwrites it, and a queued load
     * decodes at the size set most recently.
     */
    int bitmapWidth;
    int bitmapHeight;
    Context mContext = null;
    final int stub_id = android.R.color.transparent;
    
    /**
     * Sets the pool size below, one thread per available processor.
     */
    int num = Runtime.getRuntime().availableProcessors();

    MemoryCache memoryCache = new MemoryCache();
    FileCache fileCache;

    public ImageLoader(Context context){
    	fileCache=new FileCache(context);
        executorService = Executors.newFixedThreadPool(num);
        mContext = context;
    }
    
    public void DisplayImage(String url, ImageView imageView, int pathType, int reqWidth,
    		int reqHeight) {
    	bitmapWidth = reqWidth;
    	bitmapHeight = reqHeight;
        // Registered before the cache lookup so any load still queued for an older url on this
        // view is dropped by imageViewReused.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if(bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            queuePhoto(url, imageView, pathType);
            imageView.setImageResource(stub_id);
        }
    }

    private void queuePhoto(String url, ImageView imageView, int pathType) {
        PhotoToLoad p = new PhotoToLoad(url, imageView);
        executorService.submit(new PhotosLoader(p, pathType));
    }

    private Bitmap getBitmapFromAsset(String url, int reqWidth, int reqHeight, File f){

        return decodeFile(url, reqWidth, reqHeight, f, 1);
      }

    private Bitmap getBitmapFromDownload(String url, int reqWidth, int reqHeight, File f) {

    	return decodeFile(url, reqWidth, reqHeight, f, 2);
    }

    private Bitmap getBitmapFromMemoryCache(String url, int reqWidth, int reqHeight, File f) {

        return decodeFile(url, reqWidth, reqHeight, f, 2);
    }
    
    /**
     * pathType 1 opens url from the app assets, 2 opens it as a file path. An open failure is
     * printed and leaves the stream null, and readStream then returns null.
     */
    private Bitmap decodeFile(String url, int reqWidth, int reqHeight, File f, int pathType){

        InputStream inputStream = null;
        switch(pathType){
        case 1:
            try {
                inputStream = mContext.getAssets().open(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
            break;
        case 2:
            try {
                inputStream = new FileInputStream(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
            break;
        }

        //decode bitmap
        byte[] data = readStream(inputStream);
        Bitmap bitmap = null;
        if(data != null){
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only pass fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // Calculate inSampleSize
            if (reqWidth != 0 && reqHeight != 0) {
                options.inSampleSize = Utils.calculateInSampleSize(options, reqWidth, reqHeight);
            } else {
                options.inSampleSize = 1;
            }
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else {
            // Reached only when no stream was opened; decodeStream returns null for a null stream,
            // so the result is null.
            bitmap = BitmapFactory.decodeStream(inputStream);
        }
        
        return bitmap;
    }

    private Bitmap getBitmap(String url, int pathType) {

        File f = fileCache.getFile(url);
        // The first try opens url as a plain file path whatever pathType is; only when that gives
        // null is the pathType-specific read used, so an asset path reaches the asset manager
        // after the file read fails.
        Bitmap b = getBitmapFromMemoryCache(url, bitmapWidth, bitmapHeight, f);
        if(b == null){
            switch(pathType){
            case 1:
                b = getBitmapFromAsset(url, bitmapWidth, bitmapHeight, f);
                break;
            case 2:
                b = getBitmapFromDownload(url, bitmapWidth, bitmapHeight, f);
                break;
            }
        }
        return b;
    }

    //Task for the queue
    private class PhotoToLoad {
        public String url;
        public ImageView imageView;
        public PhotoToLoad(String u, ImageView i){
            url=u; 
            imageView=i;
        }
    }

    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        int pathType;

        PhotosLoader(PhotoToLoad photoToLoad, int pathType){
            this.photoToLoad = photoToLoad;
            this.pathType = pathType;
        }

        @Override
        public void run() {
            try{
                // Skips the decode if the view was rebound to another url while this task waited
                // in the pool.
                if(imageViewReused(photoToLoad))
                    return;
                Bitmap bmp = getBitmap(photoToLoad.url, pathType);
                // Cached before the second check so a later request for this url is served from
                // memory even if this view moved on.
                memoryCache.put(photoToLoad.url, bmp);
                if(imageViewReused(photoToLoad))
                    return;
                BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
                handler.post(bd);
            }catch(Throwable th){
                // Any failure, including running out of memory, is printed and the view keeps its
                // placeholder.
                th.printStackTrace();
            }
        }
    }

    /**
     * True when the view now wants another url or none; comparing against the map set in
     * DisplayImage is what drops stale results.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad) {
        String tag=imageViews.get(photoToLoad.imageView);
        if(tag == null || !tag.equals(photoToLoad.url)) {
            return true;
        }
        return false;
    }

    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){
            bitmap = b; 
            photoToLoad = p;
        }
        public void run() {
            // Checked again on the UI thread because the view may have been rebound between
            // posting and running.
            if (imageViewReused(photoToLoad)) {
                return;
            }
            if (bitmap != null) {
                photoToLoad.imageView.setImageBitmap(bitmap);
            }
            else {
                photoToLoad.imageView.setImageResource(stub_id);
            }
        }
    }

    /**
     * Empties both caches, so later requests decode again.
     */
    public void clearCache() {
        memoryCache.clear();
        fileCache.clear();
    }

    /**
     * Reads the whole stream into memory in 4 KB chunks and closes it. It returns null only for a
     * null stream; after a read error it returns the bytes that came before it.
     */
    public static byte[] readStream(InputStream inStream){
        if(inStream == null){
            return null;
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            byte[] data = new byte[4096];
            int len = 0;
            while ((len = inStream.read(data)) != -1){
                outStream.write(data, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            try{
                if(outStream != null){
                    outStream.close();
                }
                if(inStream != null){
                    inStream.close();
                }
            } catch (IOException e){
                e.printStackTrace();
            }
        }
        return outStream.toByteArray();
    }

    /**
     * Writes a byte array to a cache file on a background thread, then drops its references to
     * both.
     */
    class WriteFileCacheTask extends AsyncTask<Void, Void, Void> {
        File file = null;
        byte[] data = null;

        public WriteFileCacheTask(File f, byte[] byteArray) {
            file = f;
            data = byteArray;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if(data != null){
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // Opening the stream has already created the file, so this check passes for a
                    // normal writable path.
                    if(file != null && file.isFile()){
                        //write the file bitmap
                        fos.write(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally{
                    if(fos != null){
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    data = null;
                    file = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }
}
