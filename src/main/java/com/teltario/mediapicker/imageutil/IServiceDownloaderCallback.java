package com.teltario.mediapicker.imageutil;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** What BitmapDownloadService reports to the picker while it downloads the picked cloud photos. */
public interface IServiceDownloaderCallback extends IInterface {

    /** position files of total are done; position 0 starts a run. */
    void progress(int position, int total) throws RemoteException;

    /** Every picked photo as a local path, in the order they were given, less those that failed to download. */
    void finishDownload(String[] pathes) throws RemoteException;

    /** The picker's side, a binder in the app's own process. */
    abstract class Stub extends Binder implements IServiceDownloaderCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
