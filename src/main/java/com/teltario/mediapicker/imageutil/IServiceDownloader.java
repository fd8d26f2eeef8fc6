package com.teltario.mediapicker.imageutil;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/** BitmapDownloadService's interface; the service runs in the app's own process. */
public interface IServiceDownloader extends IInterface {

    /** title and message are shown in the download notification. */
    void registerCallback(IServiceDownloaderCallback callback, String title, String message) throws RemoteException;

    /** Downloads the http sources not cached yet, then reports each source it has as a local path. */
    void startDownload(List<String> sources) throws RemoteException;

    boolean isDownloading() throws RemoteException;

    abstract class Stub extends Binder implements IServiceDownloader {
        private static final String DESCRIPTOR = "com.teltario.mediapicker.imageutil.IServiceDownloader";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceDownloader asInterface(IBinder binder) {
            return binder == null ? null : (IServiceDownloader) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
