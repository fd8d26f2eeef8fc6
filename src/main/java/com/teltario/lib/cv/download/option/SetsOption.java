/*
 * Downloads the JSON files for a list of content sets, one set after another, into each set's
 * folder, creating the folder first when it is missing. Each set has a default file and a file for
 * the current locale; with mOnlyLocaleSet only the locale file is fetched, otherwise both. A
 * single callback follows the loop and carries only the result kept last, while the success result
 * is the whole set list.
 */
package com.teltario.lib.cv.download.option;

import android.content.Context;
import android.os.Bundle;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.download.DownloadResult;
import com.teltario.lib.cv.download.DownloadRunnable;
import com.teltario.lib.cv.parse.model.ContentSet;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

public class SetsOption implements DownloadRunnable.DownloadOption {
    
    private ArrayList<ContentSet> mSets;
    private Context mContext;
    private ContentVendor.ServerDispatcher mServer;
    private DownloadRunnable mRunnable;
    private boolean mOnlyLocaleSet;
    
    public SetsOption(Context context, ContentVendor.ServerDispatcher server, ArrayList<ContentSet> sets, DownloadRunnable runnable, boolean onlyLocaleSet) {
        mContext = context;
        mServer = server;
        mSets = sets;
        mRunnable = runnable;
        mOnlyLocaleSet = onlyLocaleSet;
    }

    @Override
    public void runOption() {
        Bundle bundle = null;
        // Only the last set's result is kept, since earlier results are overwritten; with an empty
        // list the loop does nothing and the callback receives null.
        for (ContentSet set : mSets) {
            String folderPath = set.getFolder(mContext);
            if(!new File(folderPath).exists())
                new File(folderPath).mkdirs();
            String defaultPath = set.getDefualtPath(mContext);
            // The locale is read again for each set, and the same language picks both the locale
            // URL and the locale path.
            String language = CVUtils.getLocale();
            LogUtils.d(getTag(), "langurage:" + language);
            String localePath = set.getLocalPath(mContext, language);
            if(mOnlyLocaleSet) {
                bundle = mRunnable.download(set.getLocalUrl(mServer, language), localePath);
            } else {
                bundle = mRunnable.download(set.getDefaultUrl(mServer), defaultPath);
                // The locale download's result is discarded, so when both files are fetched the
                // reported bundle reflects only the default file.
                mRunnable.download(set.getLocalUrl(mServer, language), localePath);
            }
        }
        mRunnable.callback(bundle);
    }

    @Override
    public String getTag() {
        return SetsOption.class.getSimpleName();
    }
    
    @Override
    public String getID() {
        // The ID is the first set's type, or an empty string for a null or empty list.
        return (mSets != null && mSets.size() > 0) ? mSets.get(0).getType() : "";
    }

    @Override
    public Bundle getSuccessResult(DownloadRunnable runnable) {
        return new DownloadResult().setSuccess(mSets).getResult();
    }

    @Override
    public boolean isNeedEncrypto() {
        return true;
    }
}
