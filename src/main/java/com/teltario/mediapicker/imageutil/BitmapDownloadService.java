/*
 * Downloads cloud sources to local files for the picker through a bound AIDL interface. A client
 * registers one callback with the notification title and message. startDownload then works through
 * a copy of the source list on a new thread: http sources are fetched into the public Downloads
 * folder unless the file is already there, and other sources pass through as local paths. Progress
 * goes to the callback and to the notification. At the end the notification is removed, and
 * finishDownload receives the paths in source order.
 */
package com.teltario.mediapicker.imageutil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import com.teltario.mediapicker.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the cloud photos the user picked into local files, one after the other, reporting
 * progress to the picker and showing it in a notification. A Drive source carries its account as
 * "&drive_account=..." and is fetched with the account's access token.
 */
public class BitmapDownloadService extends Service {
    /**
     * Marks the account part of a Drive url; fetch cuts it off, with everything after it, before
     * connecting.
     */
    private static final String DRIVE_ACCOUNT = "&drive_account=";
    private static final int NOTIFICATION_ID = 0x7e11;

    private IServiceDownloaderCallback callback;
    private String title = "";
    private String message = "";
    /**
     * volatile because the download thread writes it while binder calls read it.
     */
    private volatile boolean downloading;

    /** The local file a cloud source is downloaded to. */
    public static String getCloudImagePath(String url) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        // The name comes from the source url's hashCode, so a given source always maps to the same
        // file and is fetched only once; a negative hash gives a name such as "-42.png".
        return new File(folder, url.hashCode() + ".png").getPath();
    }

    private final IServiceDownloader.Stub binder = new IServiceDownloader.Stub() {
        @Override
        public void registerCallback(IServiceDownloaderCallback cb, String t, String m) {
            // Only the latest registration is kept; a second client replaces the first one's
            // callback and texts.
            callback = cb;
            title = t;
            message = m;
        }

        @Override
        public void startDownload(final List<String> sources) {
            // Set before the thread starts, so isDownloading is already true when startDownload
            // returns.
            downloading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(new ArrayList<String>(sources));
                }
            }).start();
        }

        @Override
        public boolean isDownloading() {
            return downloading;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Reports the local path of each source, leaving out a cloud photo whose download failed. */
    private void download(List<String> sources) {
        List<String> paths = new ArrayList<String>();
        int done = 0;
        // Progress counts only fetch attempts. With three sources, one local, one already on disk
        // and one fetched, the reports are 0/3 and then 1/3.
        report(0, sources.size());
        for (int i = 0; i < sources.size(); i++) {
            String source = sources.get(i);
            String path = source;
            // Only sources starting with "http" are downloaded; any other string is passed on as a
            // local path.
            if (source.startsWith("http")) {
                path = getCloudImagePath(source);
                File file = new File(path);
                if (!file.exists()) {
                    try {
                        fetch(source, file);
                    } catch (Exception e) {
                        Tool.log("Download failed: " + source + " " + e);
                        // A failed fetch deletes the partial file, so a later run fetches the
                        // source again instead of finding it present.
                        file.delete();
                        path = null;
                    }
                    report(++done, sources.size());
                }
            }
            if (path != null) {
                paths.add(path);
            }
        }
        // Cleared before finishDownload, so a client that checks isDownloading inside the callback
        // sees false.
        downloading = false;
        notification(null);
        try {
            if (callback != null) {
                callback.finishDownload(paths.toArray(new String[0]));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void fetch(String source, File file) throws Exception {
        String url = source;
        String token = null;
        // For example, a Drive source url with "&drive_account=..." appended is cut back to the
        // plain download url and sent with a bearer token from Tool.restoreAccessToken.
        int account = source.indexOf(DRIVE_ACCOUNT);
        if (account >= 0) {
            url = source.substring(0, account);
            token = Tool.restoreAccessToken(this);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        // Both streams close before disconnect. An HTTP error status makes getInputStream throw,
        // which download treats as a failed fetch.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        // Sent only after a complete write; asks the media scanner to index the new file.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    private void report(int position, int total) {
        notification(position + "/" + total);
        try {
            if (callback != null) {
                // A RemoteException from a gone client is printed, and the download continues.
                callback.progress(position, total);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** Shows the progress, or removes the notification when progress is null. */
    private void notification(String progress) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (progress == null) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        Notification.Builder builder = new Notification.Builder(this);
        // From Android O on, a notification needs a channel, so the channel is created before each
        // notify and named with the registered title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("picker_download", title,
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "picker_download");
        }
        // The fixed id makes each report replace the previous notification, and cancel with the
        // same id removes it.
        manager.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(message + " " + progress)
                .build());
    }
}
