/*
 * Single entry point that turns download requests into DownloadRunnable tasks, each set up with an
 * option, and hands each to one of five executors kept apart by kind: JSON, images, content zips,
 * banners and samples. Thumbnail, preview, banner and sample requests first check for a file at
 * the local path; when it exists they may answer the callback at once on the calling thread
 * instead of queueing work. The temporary index is fetched on its own thread and returned as a
 * string without being stored. One shared instance lives until release(), which releases every
 * executor and clears the instance so the next get() builds a new one.
 */
package com.teltario.lib.cv.download;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.teltario.lib.cv.Constants;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.TestModeVerifier;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataImage;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentSet;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class Downloader {

	private static final String TAG = Downloader.class.getSimpleName();

	/**
	 * Shared instance; the volatile field plus the synchronized get() keep a single instance
	 * across threads, and release() resets it to null.
	 */
	private static volatile Downloader mDownloader;

	private final ContentVendor.ServerDispatcher mServer;
	private final Context mContext;

	private DownloadExecutor.JSONDownloader mJSONDownloader;
	private DownloadExecutor.ImageDownloader mImageDownloader;
	private DownloadExecutor.ContentDownloader mContentDownloader;
	private DownloadExecutor.BannerDownloader mBannerDownloader;
	private DownloadExecutor.ImageDownloader mSampleDownloader;

	/**
	 * Builds all five executors up front; mSampleDownloader is a second ImageDownloader from its
	 * own getNew() call, separate from mImageDownloader, which is the one
	 * isImageDownloadPoolEmpty() inspects.
	 */
	private Downloader(Context context, ContentVendor.ServerDispatcher server) {
		mContext = context;
		mJSONDownloader = DownloadExecutor.JSONDownloader.getNew();
		mImageDownloader = DownloadExecutor.ImageDownloader.getNew();
		mContentDownloader = DownloadExecutor.ContentDownloader.getNew();
		mBannerDownloader = DownloadExecutor.BannerDownloader.getNew();
		mSampleDownloader = DownloadExecutor.ImageDownloader.getNew();
		mServer = server;
	}

	/**
	 * Lazily creates the shared instance; the context and server from the first call are kept, and
	 * arguments on later calls are ignored until release() clears the instance.
	 */
	public static synchronized Downloader get(Context context,
			ContentVendor.ServerDispatcher server) {
		if (mDownloader == null)
			mDownloader = new Downloader(context, server);
		return mDownloader;
	}

	public void cancelContentDownload(ContentDataItem item) {
		mContentDownloader.cancel(item);
	}

	public void downloadIndexJSON(DownloadCallback callback) {

		// The saved file name is guessed from the index URL and placed in the index folder.
		String url = mServer.getIndexUrl();
		String savePath = CVUtils.getIndexFolder(mContext) + "/"
				+ URLUtil.guessFileName(url, null, null);

		mJSONDownloader.execute(new DownloadRunnable(mContext, callback)
				.setIndexOption(url, savePath));
	}

	public void downloadSetsJSON(ArrayList<ContentSet> sets,
			DownloadCallback callback) {
		for (ContentSet set : sets) {
			LogUtils.d(TAG, "Download set ID=" + set.getID() + " | version="
					+ set.getVersion());
		}

		// Passing false asks SetsOption to fetch both the default and the locale file for every
		// set; the loop above only logs.
		mJSONDownloader.execute(new DownloadRunnable(mContext, callback)
				.setSetsOption(mContext, mServer, sets, false));
	}

	public void downloadThumbnail(final ContentDataItem item,
			final DownloadCallback callback, boolean callbackExist) {
		// With no local path there is nothing to check or save to, so the method returns without
		// calling the callback.
		if (TextUtils.isEmpty(item.getThumbnail().getLocalPath()))
			return;
		
		boolean isFileExist = new File(item.getThumbnail().getLocalPath())
				.exists();			

		if (isFileExist) {
			// A cached thumbnail is reported with FROM_CACHE only when callbackExist is true;
			// otherwise an existing file means the call does nothing.
			if(callbackExist)
				callback.callbackSUCCESS(new DownloadResult()
					.setSuccess(item.getThumbnail().getLocalPath()).getResult(), true, Constants.DOWNLOAD_TYPE.FROM_CACHE);
			
		} else {
			// Thumbnails pass true as ImageOption's callback flag, while previews below pass
			// false.
			mImageDownloader.execute(new DownloadRunnable(mContext, callback)
					.setImageOption(item.getThumbnail(), true));
		}
	}

	public void downloadPreview(final ContentDataItem item,
			final DownloadCallback callback) {

		final String path = item.getPreview().getLocalPath();
		// Unlike downloadThumbnail, an empty path does not stop the request; it falls through to
		// the image executor.
		boolean isFileExist = !TextUtils.isEmpty(path) && new File(path).exists();

		if (isFileExist) {
			callback.callbackSUCCESS(new DownloadResult().setSuccess(path).getResult());
		} else {
			mImageDownloader.execute(new DownloadRunnable(mContext, callback)
					.setImageOption(item.getPreview(), false));
		}
	}

	public void downloadBanner(final ContentDataBanner banner, final DownloadCallback callback) {
		final String path = banner.getLocalPath();

		// A banner already on disk is reported as success at once; otherwise BannerOption
		// downloads it to that path.
		if (new File(path).exists()) {
			callback.callbackSUCCESS(new DownloadResult().setSuccess(path).getResult());
		} else {
			mBannerDownloader.execute(new DownloadRunnable(mContext, callback)
			.setBannerOption(banner));
		}
	}

	/**
	 * currentPosition selects the sample to fetch and must be a valid index into
	 * item.getSamples(); a null entry at that position fails with code 17, the same as a missing
	 * list.
	 */
	public void downloadSample(final ContentDataItem item, final DownloadCallback callback, final int currentPosition) {
		TestModeVerifier testModeVerifier = TestModeVerifier.getInstance();
		int custom_error_code = testModeVerifier.getCustomErrorCode();

		// 17: test-mode "no sample" code, also reported as the sample download error
		ArrayList<ContentDataImage> samples = item.getSamples();
		if(samples == null || samples.isEmpty() || custom_error_code == 17) {
			Bundle data = new Bundle();
			data.putInt("KEY_ERROR_CODE", 17);
			callback.callbackFail(data);
		} else {
			ContentDataImage dataImage = samples.get(currentPosition);
			if(dataImage != null && custom_error_code != 17) {
				final String path = dataImage.getLocalPath();
				boolean isFileExist = new File(path).exists();

				if (isFileExist) {
					callback.callbackSUCCESS(new DownloadResult().setSuccess(path).getResult());
				} else {
					mSampleDownloader.execute(new DownloadRunnable(mContext, callback)
                            .setSampleOption(dataImage));
				}
			} else {
				Bundle data = new Bundle();
				data.putInt("KEY_ERROR_CODE", 17);
				callback.callbackFail(data);
			}
		}
	}

	/**
	 * No cache check here; ContentZipOption downloads and unzips, and the content executor is what
	 * the cancel and status methods below query.
	 */
	public void downloadContent(ContentDataItem item, DownloadCallback callback) {
		mContentDownloader.execute(new DownloadRunnable(mContext, callback)
				.setContentZipOption(item));
	}

	/**
	 * Fetches the index body as a string on a new thread without saving it; results and failures
	 * are delivered to the callback on that thread.
	 */
	public void downloadTemporalIndex(final DownloadCallback callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = mServer.getIndexUrl();

				HttpURLConnection urlConnect = null;
				try {
					urlConnect = (HttpURLConnection) new URL(url).openConnection();
					// Three-second read and connect timeouts; a timeout throws and is reported
					// through callbackFail(null).
					urlConnect.setReadTimeout(3 * 1000);
					urlConnect.setConnectTimeout(3 * 1000);
					int responseCode = urlConnect.getResponseCode();

					// Any status other than 200 fails with a null bundle, so callers get no error
					// code from it.
					if (responseCode != HttpURLConnection.HTTP_OK) {
						callback.callbackFail(null);
					} else {
						InputStream response = urlConnect.getInputStream();
						String temporalIndex = getStringFromInputStream(response);
						if (temporalIndex == null) {
							callback.callbackFail(null);
						} else {
							callback.callbackSUCCESS(new DownloadResult()
									.setSuccess(temporalIndex).getResult());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					callback.callbackFail(null);
				} finally {
					if (urlConnect != null)
						urlConnect.disconnect();
				}
			}
		}).start();

	}

	/**
	 * Reads with the platform default charset; closing the BufferedReader in finally also closes
	 * the wrapped stream.
	 */
	private String getStringFromInputStream(InputStream is) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			// readLine drops line breaks, so lines are joined with no separator. A read error
			// returns null.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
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

	public boolean isContentDownloading(ContentDataItem item) {
		return mContentDownloader.isDownloading(item);
	}
	
	public boolean isContentWaiting(ContentDataItem item) {
		return mContentDownloader.isWaiting(item);
	}

	public boolean isImageDownloadPoolEmpty() {
		return mImageDownloader.isEmpty();
	}

	/**
	 * Releases all five executors, then clears the shared instance so the next get() creates a new
	 * Downloader whose executors come from new getNew() calls.
	 */
	public void release() {
		mJSONDownloader.release();
		mImageDownloader.release();
		mContentDownloader.release();
		mBannerDownloader.release();
		mSampleDownloader.release();
		mDownloader = null;
	}

}
