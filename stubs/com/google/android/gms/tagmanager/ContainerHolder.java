// Stand-in for Google Tag Manager ContainerHolder (play-services-tagmanager): it holds the default
// container; with no tag server no newer container ever arrives, so the availability listener is
// kept but never called, and refresh() has nothing to fetch.
package com.google.android.gms.tagmanager;

public class ContainerHolder {
    private final Container mContainer;
    private ContainerAvailableListener mListener;

    ContainerHolder(Container container) {
        mContainer = container;
    }

    public Container getContainer() {
        return mContainer;
    }

    public void refresh() {
    }

    public void setContainerAvailableListener(ContainerAvailableListener listener) {
        mListener = listener;
    }

    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }
}
