// Stand-in for the Facebook Android SDK 3.x (com.facebook.internal.PlatformServiceClient): binding to
// the Facebook app's service. The app is not on this device, so the service never binds.
package com.facebook.internal;

import android.content.Context;
import android.os.Bundle;

public class PlatformServiceClient {
    private CompletedListener listener;

    public PlatformServiceClient(Context context) {
    }

    /** Returns whether the Facebook app's service was bound; never here. */
    public boolean start() {
        return false;
    }

    /** Unbinds from the service; nothing is bound here. */
    public void cancel() {
    }

    public void setCompletedListener(CompletedListener listener) {
        this.listener = listener;
    }

    public interface CompletedListener {
        void completed(Bundle result);
    }
}
