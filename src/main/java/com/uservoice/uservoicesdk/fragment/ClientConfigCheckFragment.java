/*
 * Base for fragments whose content depends on the client config. The callback is registered in
 * onActivityCreated and unregistered in reset. When the config arrives, the fragment shows one of
 * three views (loading, failed, content) and passes a non-null config to the subclass.
 */
package com.uservoice.uservoicesdk.fragment;

import android.os.Bundle;
import android.view.View;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.bean.ClientConfig;

public abstract class ClientConfigCheckFragment extends UserVoiceBaseFragment {

    private UserVoice.ClientConfigUpdateCallback mClientConfigCallback = new UserVoice.ClientConfigUpdateCallback() {
        @Override
        public void callback(ClientConfig clientConfig) {
            // A null config counts as a failed load, and the subclass is not called.
            if(clientConfig == null){
                updateLayoutView(ClientConfigLoadingStatus.FAILED);
            } else {
                updateLayoutView(ClientConfigLoadingStatus.LOADED);
                // The content view is made visible before the subclass gets the config, so it can
                // fill views that are already shown.
                onClientConfigLoaded(clientConfig);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UserVoice.registerClientConfigUpdateCallback(mClientConfigCallback);
    }

    protected abstract void onClientConfigLoaded(ClientConfig clientConfig);

    final void updateLayoutView(ClientConfigLoadingStatus status){
        View loadingView = findViewById(R.id.uf_sdk_clientconfig_loading);
        View failedView = findViewById(R.id.uf_sdk_clientconfig_failed);
        View contentView = findViewById(R.id.uf_sdk_clientconfig_loaded);
        // The layout must contain all three ids; if any is missing, nothing is changed.
        if(loadingView != null && failedView != null && contentView != null){
            switch (status) {
                case LOADING:
                    loadingView.setVisibility(View.VISIBLE);
                    failedView.setVisibility(View.GONE);
                    contentView.setVisibility(View.GONE);
                    break;
                case FAILED:
                    loadingView.setVisibility(View.GONE);
                    failedView.setVisibility(View.VISIBLE);
                    contentView.setVisibility(View.GONE);
                    break;
                case LOADED:
                    loadingView.setVisibility(View.GONE);
                    failedView.setVisibility(View.GONE);
                    contentView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    protected void reset() {
        // Undoes the registration made in onActivityCreated, so the callback stops touching this
        // fragment's views.
        UserVoice.unregisterClientConfigUpdateCallback(mClientConfigCallback);
    }

    enum ClientConfigLoadingStatus {
        LOADING,
        LOADED,
        FAILED
    }
}
