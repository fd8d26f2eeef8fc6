/*
 * Loads a user's Facebook albums or an album's photos without blocking the caller, using the
 * shared FacebookGraphApi singleton fetched in the constructor. getAlbums and getPhotos each start
 * a new thread that makes the blocking Graph call and then calls the listener from that worker
 * thread. The listener gets either the list with a null message, or a null list with the
 * CloudException message.
 */
package com.teltario.lite.facebook;

import android.content.Context;
import android.os.Handler;

import com.teltario.lite.facebook.Listener.GetAlbumsListener;
import com.teltario.lite.facebook.Listener.GetPhotosListener;
import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.api.FacebookGraphApi;
import com.teltario.lite.facebook.data.Album;
import com.teltario.lite.facebook.data.Photo;
import com.teltario.lite.facebook.exception.CloudException;
import com.teltario.lite.facebook.util.LogUtils;

import java.util.List;

public class Request extends Handler 
{
    private static final String TAG = "Facebook";
    /**
     * Shared process-wide instance; every Request object holds the same one.
     */
    FacebookGraphApi fbapi;

    Context c;
    
    public Request(Context context)
    {
        super();
        c = context;
        // Only the first getInstance call in the process uses this context; later contexts are
        // ignored.
        fbapi = FacebookGraphApi.getInstance(c);
    }

    public interface OnGetCallback extends LoginListener {
        public void onGet(String uid, int count, LoginListener cb);
    }

    public interface OnPostCallback extends LoginListener {
        public void onPost(String picture, String mediaID, String name, String link, int count, LoginListener cb);
    }    
    
    /**
     * Returns at once; the result arrives later on the new thread, and a null listener just drops
     * it.
     */
    protected void getAlbums(final String uid, final GetAlbumsListener listener)
    {
        LogUtils.i(TAG ,  "<API> getAlbums()");
        
        Thread albumThread = new Thread(new Runnable()
        {
            public void run()
            {
                try {
                    List<Album> albums = fbapi.getUserAlbums(uid);
                    if (listener != null) {
                        listener.onResult(albums,null);
                    }
                } catch (CloudException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        // Only a CloudException reaches the listener; any other exception ends the
                        // thread without calling back.
                        listener.onResult(null, e.getMessage());
                    }
                }
            }
        });

        albumThread.start();
    }
    
    /**
     * Same pattern as getAlbums, but lists the photos of album aid.
     */
    protected void getPhotos(final String aid, final GetPhotosListener listener)
    {
        LogUtils.i(TAG , "<API> getPhotos()");
        Thread photoThread = new Thread(new Runnable()
        {
            public void run()
            {
                try {
                    List<Photo> photos = fbapi.getPhotosFromAid(aid);                    
                    if (listener != null) {
                        listener.onResult(photos, null);
                    }
                } catch (CloudException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onResult(null,e.getMessage());
                    }
                }
                
            }
        });
        
        photoThread.start();
    }

}
