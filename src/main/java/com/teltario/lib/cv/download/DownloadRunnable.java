/*
 * Fetches one piece of content over HTTP into a ".temp" file next to the target path and renames
 * it into place only when the fetch succeeds. One of the set...Option methods must run first,
 * because run(), cancel() and getID() all go through the stored option. download(url, savePath)
 * locks the temp file and calls startDownload. startDownload retries by calling itself and turns
 * each failure into a numeric error code in a result Bundle. Encrypted options are read as text,
 * encrypted to disk and kept in mContentInfo; other content is streamed to disk under a daily byte
 * quota kept in SharedPreferences, and zip content also reports progress and can be cancelled.
 */
package com.teltario.lib.cv.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.lib.cv.Constants;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.TestModeVerifier;
import com.teltario.lib.cv.crypto.CVCryptoManager;
import com.teltario.lib.cv.crypto.CryptoException;
import com.teltario.lib.cv.download.option.BannerOption;
import com.teltario.lib.cv.download.option.ContentZipOption;
import com.teltario.lib.cv.download.option.ImageOption;
import com.teltario.lib.cv.download.option.IndexOption;
import com.teltario.lib.cv.download.option.SampleOption;
import com.teltario.lib.cv.download.option.SetsOption;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataImage;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentSet;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectStreamException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.util.ArrayList;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 進行一個 ContentData 的下載
 * 會執行到 download(url, savePath)
 * 再根據情況跑到 startDownload(...)
 */
public class DownloadRunnable implements Runnable {

    private static final String TAG = DownloadRunnable.class.getSimpleName();
    private Context mContext;
    private DownloadOption mOption;
    private DownloadCallback mCallback;
    /**
     * Read timeout in ms. Each socket-timeout retry adds 1000 to it and nothing resets it, so
     * later fetches on this instance start with the raised value.
     */
    private int mSocketTimeOut = Constants.Download.SOCKET_TIMEOUT;
    /**
     * Connect timeout in ms. Each connect-timeout retry adds 1000 to it, and it is never reset
     * either.
     */
    private int mConnectTimeOut = Constants.Download.CONNECT_TIMEOUT;
    /**
     * Volatile so that a cancel() from another thread is seen inside the zip read loop of
     * downloadFile.
     */
    private volatile boolean mCancelDownload = false;
    /**
     * Plain text of the last encrypted download, set before encryption runs; it stays empty until
     * downloadAndEncryptString reads a body.
     */
    private String mContentInfo = "";


    /**
     * run() delegates to this. isNeedEncrypto picks the text-and-encrypt path in startDownload,
     * and getSuccessResult builds the Bundle returned when a fetch succeeds.
     */
    public interface DownloadOption {

        String getID();

        void runOption();

        String getTag();

        boolean isNeedEncrypto();

        Bundle getSuccessResult(DownloadRunnable self);
    }

    public DownloadRunnable(Context context, DownloadCallback callback) {
        this.mContext = context;
        // The instance must exist before any fetch, because startDownload reads its forced error
        // code through TestModeVerifier.getInstance().
        TestModeVerifier.createInstance(context);
        this.mCallback = callback;
    }

    public DownloadRunnable setIndexOption(String url, String savePath) {
        // Each setter replaces the current option, so the last call wins. The setter returns this
        // so the runnable can be built and submitted in one expression.
        this.mOption = new IndexOption(url, savePath, this);
        return this;
    }

    public Runnable setSetsOption(Context context, ContentVendor.ServerDispatcher server, ArrayList<ContentSet> sets, boolean isExpandAll) {
        mOption = new SetsOption(context, server, sets, this, isExpandAll);
        return this;
    }

    public Runnable setImageOption(ContentDataImage imageData, boolean isExpandAll) {
        this.mOption = new ImageOption(imageData, this, isExpandAll);
        return this;
    }

    public Runnable setBannerOption(ContentDataBanner banner) {
        this.mOption = new BannerOption(banner, this);
        return this;
    }

    public Runnable setSampleOption(ContentDataImage sample) {
        this.mOption = new SampleOption(sample, this);
        return this;
    }

    public Runnable setContentZipOption(ContentDataItem imageData) {
        this.mOption = new ContentZipOption(imageData, this);
        return this;
    }

    public void setCallback(DownloadCallback callback) {
        this.mCallback = callback;
    }

    public DownloadCallback getCallback() {
        return this.mCallback;
    }

    public void run() {
        // Throws NullPointerException if no set...Option method was called first.
        this.mOption.runOption();
    }

    /**
     * 開始下載時會執行到這裡
     */
    public Bundle download(String url, String savePath) {
        Bundle result = null;
        LogUtils.d(TAG, "download " + "url = " + url);
        File downloadTemp = new File(savePath + ".temp");
        // Allows at most two attempts, 100 ms apart, to create the parent folders and the temp
        // file. If both fail, the loop still ends, and opening the RandomAccessFile below can then
        // fail with FileNotFoundException, which gives error 14.
        int count = 2;
        while (true) {
            if (count <= 0)
                break;
            try {
                //定義檔案路徑
                downloadTemp.getAbsoluteFile().getParentFile().mkdirs();
                downloadTemp.createNewFile();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                count--;
                LogUtils.e(TAG, "downloadTemp path " + downloadTemp + " mkdirs fail" + e.getMessage());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // 鎖住暫存檔，避免同時下載同一個檔案
        RandomAccessFile raf = null;
        FileLock fl = null;
        try {
            try {
                raf = new RandomAccessFile(downloadTemp, "rw");
                // lock() blocks until this process holds an exclusive lock on the temp file.
                // startDownload gets up to two HTTP attempts; its last argument, 0, would be
                // reported only if no attempt were allowed.
                fl = raf.getChannel().lock();
                //執行下載,並拿到結果
                result = startDownload(url, downloadTemp, 2, 0);
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
                // These handlers catch failures to open or lock the temp file, because
                // startDownload maps its own IO errors. result is still null at that point, so
                // each handler sets a code: 14 for a missing path, 15, 16, or 6 for any other
                // IOException.
                if (result == null) {
                    result = new DownloadResult().setError(14).getResult();
                }
            } catch (EOFException eofe) {
                eofe.printStackTrace();
                if (result == null) {
                    result = new DownloadResult().setError(15).getResult();
                }
            } catch (ObjectStreamException ose) {
                ose.printStackTrace();
                if (result == null) {
                    result = new DownloadResult().setError(16).getResult();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                if (result == null) {
                    result = new DownloadResult().setError(6).getResult();
                }
            } finally {
                //rename to file
                File saveFile = new File(savePath);
                // A missing result, or one holding KEY_ERROR_CODE, deletes the temp file. Because
                // of that, a partial or cancelled download never replaces the file already saved
                // at savePath.
                if (result == null || result.containsKey("KEY_ERROR_CODE")) {
                    if (downloadTemp.exists()) {
                        downloadTemp.delete();
                    }
                }

                // The temp file survives only on success; it then replaces any existing file at
                // savePath. The return value of renameTo is not checked.
                if (downloadTemp.exists()) {
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }
                    downloadTemp.renameTo(saveFile);
                }

            }
        } finally {
            //釋放檔案鎖
            releaseLock(fl, raf);
        }
        // Fallback so that download always returns a Bundle when it returns normally.
        if (result == null) {
            result = new DownloadResult().setError(12).getResult();
        }
        return result;
    }

    /**
     * 實際與 server 要資料
     */
    public Bundle startDownload(String url, File savePath, int retry, int error) {
        // Works recursively: retry is the number of attempts left, and error is the code reported
        // once retry reaches 0. For example, download passes 2; a socket timeout calls (url, path,
        // 1, 1), a second timeout calls (url, path, 0, 1), and that call returns error 1.
        Bundle result = null;
        TestModeVerifier testModeVerifier = TestModeVerifier.getInstance();
        // Test-mode code; 0 means no forced error. The switch below throws after the real response
        // code has been read, so every catch block can be exercised. Codes 3, 4, 7, 12 and 22 are
        // forced further down instead of by an exception.
        int by_force = testModeVerifier.getCustomErrorCode();
        if (retry == 0) {
            result = new DownloadResult().setError(error).getResult();
        } else {
            HttpURLConnection urlConnect = null;
            //url就是真的downlod Url
            int retryRemain = retry - 1;
            try {
                //新建URL物件
                urlConnect = (HttpURLConnection) new URL(url).openConnection();
                //設定讀取與連線逾時
                urlConnect.setReadTimeout(mSocketTimeOut);
                urlConnect.setConnectTimeout(mConnectTimeOut);
                //取得http連線的狀態,str如1xx代表請求已被接受,需要繼續處理。
                int state = urlConnect.getResponseCode();

                // 測試工具指定的錯誤
                switch (by_force) {
                    case 1:
                        throw new SocketTimeoutException();
                    case 2:
                        throw new ConnectTimeoutException();
                    case 5:
                        throw new SSLPeerUnverifiedException("By tool");
                    case 10:
                        throw new UnknownHostException();
                    case 11:
                        throw new IOException();
                    case 14:
                        throw new FileNotFoundException();
                    case 15:
                        throw new EOFException();
                    case 16:
                        throw new ObjectStreamException(){};
                    case 18:
                        throw new SocketException();
                    case 21:
                        throw new FileNotFoundException();
                    case 6:
                        throw new IOException();
                    case 13:
                        throw new CryptoException("By tool");
                }
                //有收到 server 的回應
                if (state == HttpURLConnection.HTTP_OK && by_force != 3) {
                    // getContentLength returns -1 when the server sends no length; checkFile then
                    // accepts a file of any size.
                    int length = urlConnect.getContentLength();
                    // The encrypt path runs only with forced code 0 or 12. Any other forced code
                    // sends even an encrypting option down the plain-file branch below.
                    if (mOption.isNeedEncrypto() && (by_force == 0 || by_force == 12)) {
                        // downloadAndEncryptString either returns true or throws, so the else
                        // branch is reached only when code 12 is forced.
                        if (downloadAndEncryptString(urlConnect, savePath) && by_force != 12) {
                            result = mOption.getSuccessResult(this);
                        } else {
                            return new DownloadResult().setError(12).getResult();
                        }
                    } else if (by_force == 7) {
                        // Forced 7 and 22 return the same results as a cancel and an exceeded
                        // quota.
                        return new DownloadResult().setError(7).getResult();
                    } else if (by_force == 22) {
                        return new DownloadResult().setError(22).getResult();
                    } else {
                        //Normal image download.., 這裡就開始下載圖檔了
                        int download_file_status = downloadFile(urlConnect, savePath, length);
                        if (download_file_status == 7){
                            return new DownloadResult().setError(7).getResult();
                        }else if (download_file_status == 22){
                            return new DownloadResult().setError(22).getResult();
                        }
                        // A size mismatch, or forced code 4, retries over a fresh connection with
                        // error 4. FileOutputStream overwrites the temp file on the next attempt.
                        if (checkFile(savePath, length)
                                && by_force != 4) {
                            result = mOption.getSuccessResult(this);
                        } else {
                            LogUtils.d(mOption.getTag(), "File size incorrect, retry time remain " + retryRemain);
                            result = startDownload(url, savePath, retryRemain, 4);
                        }
                    }
                } else {
                    // server 回應狀態異常
                    result = new DownloadResult().setError(3).setServerStatus(state).getResult();
                }
            } catch (SocketTimeoutException e) {
                //讀超時
                LogUtils.d(mOption.getTag(), "Socket timeout, retry time remain " + retryRemain);
                // Disconnects before the recursive attempt so that the old socket is released
                // first; finally disconnects again afterwards.
                finishConnect(urlConnect);
                mSocketTimeOut += 1000;
                result = startDownload(url, savePath, retryRemain, 1);
            } catch (SocketException se) {
                se.printStackTrace();
                result = new DownloadResult().setError(18).getResult();
            } catch (ConnectTimeoutException e) {
                //連線超時
                LogUtils.d(mOption.getTag(), "Connect timeout, retry time remain " + retryRemain);
                finishConnect(urlConnect);
                mConnectTimeOut += 1000;
                result = startDownload(url, savePath, retryRemain, 2);
            } catch (SSLPeerUnverifiedException sslex) {

                // Only https links are retried after a peer-verification failure. Either way,
                // error 5 is the final code once no retries remain.
                if (url.startsWith("https://")) {
                    //SSL發生錯誤，以同一個 https link 再試一次
                    finishConnect(urlConnect);
                    result = startDownload(url, savePath, retryRemain, 5);
                } else {
                    //SSL發生錯誤，不是 https link 就不再重試，結束這次下載但沒影響其他已下載的圖檔與繼續下載別張
                    LogUtils.d(TAG, "SSL Unverify url=" + url);
                    result = new DownloadResult().setError(5).getResult();
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                result = new DownloadResult().setError(10).getResult();
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
                // An EBUSY message maps to 21 when no code is forced or code 21 is forced.
                // Otherwise the result is 14; for example, the forced 21 exception has a null
                // message and therefore also gives 14.
                if (fnfe.getMessage() != null && fnfe.getMessage().contains("EBUSY") &&
                        (by_force == 0 || by_force == 21)) {
                    result = new DownloadResult().setError(21).getResult();
                } else {
                    result = new DownloadResult().setError(14).getResult();
                }
            } catch (EOFException eofe) {
                eofe.printStackTrace();
                result = new DownloadResult().setError(15).getResult();
            } catch (ObjectStreamException ose) {
                ose.printStackTrace();
                result = new DownloadResult().setError(16).getResult();
            } catch (IOException e) {
                e.printStackTrace();
                // EHOSTUNREACH maps to 11 in the same way, and other IO errors map to 6. This
                // includes the empty-body IOException thrown by downloadAndEncryptString.
                if (e.getMessage() != null && e.getMessage().contains("EHOSTUNREACH") &&
                        (by_force == 0 || by_force == 11)) {
                    result = new DownloadResult().setError(11).getResult();
                } else {
                    result = new DownloadResult().setError(6).getResult();
                }
            } catch (CryptoException e) {
                e.printStackTrace();
                result = new DownloadResult().setError(13).getResult();
            } finally {
                // Runs after any recursive call has returned, so each connection is disconnected
                // at least once.
                finishConnect(urlConnect);
            }
        }
        return result;
    }

    private int downloadFile(HttpURLConnection urlConnect, File savePath, int contentLength) throws IOException {
        // Checking with 0 bytes tests whether today's stored total is already over the limit
        // before reading anything; it also opens a new 24-hour window if the old one has expired.
        if(isExceedDownloadLimit(0)){
            return 22;
        }else {
            InputStream in = null;
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            try {
            in = new BufferedInputStream(urlConnect.getInputStream());
            fos = new FileOutputStream(savePath);
            bos = new BufferedOutputStream(fos);
            byte[] buffer = new byte[8192];
            int len = 0;
            int percent = 0;
            int read_count = 0;
            long downloadSize = 0;

            // Only zip content reports progress and honours cancel(); every other option reads
            // until end of stream.
            if (mOption instanceof ContentZipOption) {
                while ((len = in.read(buffer)) != -1) {
                    downloadSize += len;
                    // The flag is checked after each read. Returning 7 leaves a partial temp file,
                    // which download then deletes because the result holds an error.
                    if (mCancelDownload) {
                        in.close();
                        bos.close();
                        fos.close();
                        return 7;
                    }
                    bos.write(buffer, 0, len);
                    bos.flush();
                    read_count += len;
                    int temp = getPercentage(read_count, contentLength);
                    // Each report sends the previous value before it is updated, so progress runs
                    // one step behind. For example, computed values 25 and 50 produce callbacks of
                    // 0 and 25, and the call after the loop sends 50.
                    if (temp > percent) {
                        callbackProgess(percent);
                        percent = temp;
                    }
                }
                // The return value is ignored here. A file that pushes the total over the limit
                // still completes, and only the next downloadFile call returns 22.
                isExceedDownloadLimit(downloadSize);
                callbackProgess(percent);
            } else {
                while ((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                    bos.flush();
                    downloadSize += len;
                }
                isExceedDownloadLimit(downloadSize);
            }

            // Closes the streams before returning; finally calls finishFile again, and any errors
            // from that second close are swallowed.
            finishFile(in, bos, fos);
            return 0;
            } finally {
                finishFile(in, bos, fos);
            }
        }
    }

    /**
     * synchronized orders calls on this instance only. The window is 86400000 ms, which is 24
     * hours counted from the stored timestamp. A stored timestamp of 0 means no window yet, so one
     * is started with this size.
     */
    private synchronized boolean isExceedDownloadLimit(long downloadSize){
        SharedPreferences sharePreference = mContext.getSharedPreferences("download_limit", Context.MODE_PRIVATE);
        boolean isExceedDownloadLimit = false;
        long preDownloadDate = sharePreference.getLong("download_limit_timestamp", 0);
        long currentDate = System.currentTimeMillis();

        // check data size
        if(preDownloadDate == 0){
            // record current date
            sharePreference.edit().putLong("download_limit_timestamp", currentDate).commit();
            // set pre download size
            sharePreference.edit().putLong("download_limit_size", downloadSize).commit();
            isExceedDownloadLimit = false;
        }else if (currentDate > (preDownloadDate + 86400000L)) {
            // record current date
            sharePreference.edit().putLong("download_limit_timestamp", currentDate).commit();
            //reset download size
            sharePreference.edit().putLong("download_limit_size", downloadSize).commit();
            isExceedDownloadLimit = false;
        } else {
            long preDownloadSize = sharePreference.getLong("download_limit_size", 0);
            long downloadLimitSize = CVUtils.getDownloadLimitMaxSize(mContext);
            // The total is stored even when it goes over the limit. For example, with a limit of
            // 100 MB, a stored 95 MB and a new 10 MB, 105 MB is saved and true is returned.
            if((preDownloadSize + downloadSize) > downloadLimitSize){
                LogUtils.d(mOption.getTag(), String.valueOf((preDownloadSize + downloadSize)) + " was exceed download size " + String.valueOf(downloadLimitSize));
                // update pre download size
                sharePreference.edit().putLong("download_limit_size", (preDownloadSize + downloadSize)).commit();
                isExceedDownloadLimit = true;
            }else{
                // update pre download size
                sharePreference.edit().putLong("download_limit_size", (preDownloadSize + downloadSize)).commit();
                isExceedDownloadLimit = false;
            }
        }

        return isExceedDownloadLimit;
    }

    private boolean downloadAndEncryptString(HttpURLConnection urlConnect, File savePath) throws IOException, CryptoException {
        // A read error or an empty body both end up as an IOException here, which startDownload
        // turns into error 6.
        mContentInfo = getStringFromInputStream(urlConnect.getInputStream());
        if (TextUtils.isEmpty(mContentInfo)) {
            throw new IOException("#Download index string is empty or null.");
        }
        CVCryptoManager cm = new CVCryptoManager();
        int result = cm.encrypt(mContext, mContentInfo, savePath.getAbsolutePath());
        // A return value of 1 means encryption succeeded. Any other value throws CryptoException,
        // which gives error 13. mContentInfo keeps the plain text even when encryption fails.
        if (result != 1) {
            throw new CryptoException("Excrypto error...");
        }
        LogUtils.d(TAG, "encrypt result = " + result);

        return true;
    }

    /**
     * Decodes with the platform default charset. readLine drops line terminators, so lines are
     * joined with nothing between them. A read error clears what was read so far, so the caller
     * sees an empty string.
     */
    private String getStringFromInputStream(InputStream is) {

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {

            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
            sb.setLength(0);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();

    }

    /**
     * Exceptions are ignored because this runs both before retries and again in finally.
     */
    private void finishConnect(HttpURLConnection urlconnection) {
        if (urlconnection != null) {
            try {
                urlconnection.disconnect();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Closes the input, then flushes and closes the buffered output, then the file stream. Any
     * exception is swallowed.
     */
    private void finishFile(InputStream in, BufferedOutputStream bos, FileOutputStream fos) {
        try {
            if (in != null) {
                in.close();
            }

            if (bos != null) {
                bos.flush();
                bos.close();
            }

            if (fos != null) {
                fos.close();
            }
        } catch (Exception e) {
        }
    }

    protected boolean checkFile(File file, int length) {
        LogUtils.d(mOption.getTag(), "Download image file size : " + length);

        // A negative length means the length is unknown, and any existing file passes. For
        // example, an expected 5000 bytes against a 4990-byte file fails and triggers a retry.
        return file.exists() && (length < 0 || file.length() == length);
    }

    public void callback(Bundle result) {
        callback(result, false);
    }

    public void callback(Bundle result, boolean forcePopup) {
        if (mCallback != null) {
            // Success is decided only by the KEY_SUCCESS key. A null result goes to
            // callbackFail(null).
            if (result != null && result.containsKey("KEY_SUCCESS")) {
                // Only forcePopup uses the three-argument success callback, and it tags the result
                // FROM_NETWORK.
                if (forcePopup){
                    mCallback.callbackSUCCESS(result, forcePopup, Constants.DOWNLOAD_TYPE.FROM_NETWORK);
                }else{
                    mCallback.callbackSUCCESS(result);
                }
            } else {
                mCallback.callbackFail(result);
            }
        }
    }

    /**
     * Returns progress unchanged. It does nothing after removeCallback().
     */
    public int callbackProgess(int progress) {
        if (mCallback != null) {
            Bundle result = new Bundle();
            result.putInt("KEY_PROGRESS", progress);
            mCallback.callbackProgress(result);
        }
        return progress;
    }

    /**
     * Unknown or zero size always gives 0. For example, 4096 of 16384 bytes gives 25, and 3000 of
     * 2000 gives 150, which is clamped to 100.
     */
    private int getPercentage(int read, int size) {
        int result = 0;
        if (read == 0 || size <= 0) {
            result = 0;
        } else {
            result = (int) ((float) read / (float) size * 100);
            if (result > 100) {
                result = 100;
            }
        }

        return result;
    }

    /**
     * Releases the lock, then closes the channel. An IOException is printed and not rethrown.
     */
    private void releaseLock(FileLock fl, RandomAccessFile raf) {
        try {
            if (fl != null && fl.isValid()) {
                fl.release();
            }
            if (raf != null && raf.getChannel().isOpen()) {
                raf.getChannel().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sets the flag, which only the zip read loop checks. Throws NullPointerException if no
     * option was set.
     */
    public void cancel() {
        LogUtils.i(mOption.getTag(), "Cancel downloading item:" + mOption.getID());
        mCancelDownload = true;
    }

    public String getID() {
        return mOption.getID();
    }

    /**
     * After this call, results and progress are dropped silently, because callback and
     * callbackProgess check for null.
     */
    public void removeCallback() {
        mCallback = null;
    }

    public String getContentInfo() {
        return mContentInfo;
    }

    @Override
    public boolean equals(Object o) {
        // Two runnables are equal when their options report the same ID. Both need an option set,
        // because getID reads it.
        if (o instanceof DownloadRunnable) {
            return ((DownloadRunnable) o).getID().equals(getID());
        }
        return false;
    }
}
