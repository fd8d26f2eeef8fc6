/*
 * Reacts to a notification broadcast by telling every registered SendPromotionListener to send, in
 * some cases only after fetching the "Magazine" content list first. For notify_id 4 with Wi-Fi and
 * the CTA permission check passing, it asks ContentVendor for the list and notifies once every
 * item's thumbnail file exists, either at once in onUpdateContentList or later through the handler
 * that onUpdateThumbnail triggers; error callbacks lead to bounded retries. Without Wi-Fi, or for
 * any other id except the -1 default, listeners are notified immediately. The listener set is
 * static, so all receiver instances share it under its own lock.
 */
package com.teltario.collage.promotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class NotifyBroadcast extends BroadcastReceiver implements WeakReferenceHandler.MessageHandler, ContentVendor.OnVendorCallback
{
    private ContentVendor mContentVendor;
    /**
     * Keeps a fetch from sending twice; cleared by initGetListVariables and set just before each
     * list-driven send.
     */
    private boolean mFestivalSend = false;
    private Context mContext;
    private Intent mIntent;
    private WeakReferenceHandler mHandler;
    /**
     * tryCount is reset to 0 for each broadcast, and reDownload retries while it is at most
     * MAX_TRY, so up to four retry requests can follow the first one.
     */
    private int tryCount;
    private final int MAX_TRY = 3;
    /**
     * Stays null unless a list has arrived, so listeners may receive null on an immediate send.
     */
    private ArrayList<ContentDataItem> mDownloadMagazines;
    private static final HashSet<SendPromotionListener> mSendPromotionListeners = new HashSet<SendPromotionListener>();

    public static void addListener(SendPromotionListener listener)
    {
        synchronized (mSendPromotionListeners)
        {
            mSendPromotionListeners.add(listener);
        }
    }

    public static void removeListener(SendPromotionListener listener)
    {
        synchronized (mSendPromotionListeners)
        {
            mSendPromotionListeners.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        mIntent = intent;
        mContext = context;
        tryCount = 0;

        int notify_id = intent.getIntExtra("notify_id", - 1);
        Log.d("NotifyBroadcast", "notifyId = " + notify_id);
        if (notify_id == 4)
        {
            if (PromotionUtils.hasWiFiNetwork(context) && Utils.checkCTAPermission(mContext))
            {
                Log.d("NotifyBroadcast", "Connect Wi-Fi");
                initGetListVariables();
                // The Wi-Fi flag is written onto the received intent itself, which is the intent
                // listeners get in onSend.
                mIntent.putExtra("has_wifi", true);
                mContentVendor = ContentVendorHelper.getInstance(context, null);
                mContentVendor.getList("Magazine", this, true);
            }
            else
            {
                mIntent.putExtra("has_wifi", false);
                startSendPromotion();
            }
        }
        else if (notify_id != - 1)
        {
            startSendPromotion();
        }

    }

    private void startSendPromotion()
    {
        HashSet<SendPromotionListener> listenerList;
        synchronized (mSendPromotionListeners)
        {
            // Listeners are called on a copy taken under the lock, so an onSend that adds or
            // removes listeners does not disturb the loop, and the lock is not held during
            // callbacks.
            listenerList = (HashSet<SendPromotionListener>) mSendPromotionListeners.clone();
        }
        for (SendPromotionListener l : listenerList)
        {
            l.onSend(mDownloadMagazines, mIntent);
        }
    }

    private void reDownload()
    {
        initGetListVariables();
        // Once tryCount exceeds MAX_TRY this makes no request, so nothing further is sent from the
        // retry path.
        if (tryCount <= MAX_TRY)
        {
            tryCount++;
            mContentVendor = ContentVendorHelper.getInstance(mContext, null);
            mContentVendor.getList("Magazine", this, true);
        }
    }

    private void initGetListVariables()
    {
        mFestivalSend = false;

        if (mHandler == null)
        {
            mHandler = new WeakReferenceHandler(this);
        }
    }

    @Override
    public void handleMessage(Message msg)
    {
        // Each thumbnail update posts a message, so this can run many times; mFestivalSend lets
        // only the first run that sees all images finished do the send.
        if (! mContentVendor.isDeinited() && mContentVendor.isImagesDownloadFinish() && ! mFestivalSend)
        {
            Log.d("NotifyBroadcast", "All magazines are download!");
            mFestivalSend = true;
            startSendPromotion();
        }
    }

    @Override
    public void onUpdateIndexFinish()
    {
    }

    @Override
    public void onUpdateContentList(Bundle data)
    {
        ArrayList<ContentDataItem> items = data.getParcelableArrayList("KEY_ITEMS_DATA");
        if (items != null)
        {
            mDownloadMagazines = items;
            boolean hasFinish = true;
            // An empty list counts as finished and is sent at once; the first item whose thumbnail
            // file is missing defers the send to handleMessage.
            for (ContentDataItem item : items)
            {
                File thumbnailFile = new File(item.getThumbnail().getLocalPath());
                if(! thumbnailFile.exists())
                {
                    hasFinish = false;
                    break;
                }
            }
            if (hasFinish)
            {
                Log.d("NotifyBroadcast", "All magazines are download, no need to re-download");
                mFestivalSend = true;
                startSendPromotion();
            }
            else
            {
                Log.d("NotifyBroadcast", "wait all magazines to be download");
            }
        }
        else
        {
            reDownload();
        }
    }

    @Override
    public void onUpdateThumbnail(ContentDataItem item)
    {
        if(mHandler != null)
        {
            // Runs the completion check 1000 ms later; handleMessage ignores the message content.
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    @Override
    public void onUpdatePreview(ContentDataItem item)
    {
    }

    @Override
    public void onUpdateBanner(ContentDataBanner banner)
    {
    }

    @Override
    public void onUpdateSample(ContentDataItem item, int sampleIndex)
    {
    }

    /**
     * Every error callback below, for list, thumbnail, preview, banner or sample, feeds the same
     * retry counter.
     */
    @Override
    public void onErrorOfList(Bundle data)
    {
        Log.d("NotifyBroadcast", "onErrorOfList");
        reDownload();
    }

    @Override
    public void onErrorOfThumbnail(ContentDataItem item, Bundle data)
    {
        Log.d("NotifyBroadcast", "onErrorOfThumbnail");
        reDownload();
    }

    @Override
    public void onErrorOfPreview(ContentDataItem item, Bundle data)
    {
        Log.d("NotifyBroadcast", "onErrorOfPreview");
        reDownload();
    }

    @Override
    public void onErrorOfBanner(ContentDataBanner banner, Bundle data)
    {
        Log.d("NotifyBroadcast", "onErrorOfBanner");
        reDownload();
    }

    @Override
    public void onErrorOfSample(ContentDataItem item, Bundle data, int progress)
    {
        Log.d("NotifyBroadcast", "onErrorOfSample");
        reDownload();
    }

    public interface SendPromotionListener
    {
        public void onSend(ArrayList<ContentDataItem> item, Intent intent);
    }
}
