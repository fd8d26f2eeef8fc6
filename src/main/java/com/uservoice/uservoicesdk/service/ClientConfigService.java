/*
 * Fetches the client config with a Retrofit GET and stores each successful result through
 * UserVoice.setClientConfig before passing it to the caller's callback. getClientConfig always
 * loads with the cache flag off. getClientConfigFromCache answers at once from the config
 * UserVoice holds, and loads with the cache flag on only when none is held. Failures are forwarded
 * unchanged and store nothing.
 */
package com.uservoice.uservoicesdk.service;

import android.content.Context;

import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.api.ServiceGenerator;
import com.uservoice.uservoicesdk.bean.ClientConfig;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;

/**
 * Loads the help site's settings; each loaded config is handed to UserVoice, which tells the
 * screens waiting for it.
 */
public class ClientConfigService extends BaseService {

    public interface ClientConfigApi {
        @GET("/api/v1/client.json")
        void getClientConfig(Callback<ClientConfig> callback);
    }

    public ClientConfigService(Context context) {
        super(context);
    }

    public void getClientConfig(Callback<ClientConfig> callback) {
        load(false, callback);
    }

    /**
     * The config UserVoice already holds, else one loaded with the client's cache allowed.
     */
    public void getClientConfigFromCache(Callback<ClientConfig> callback) {
        if (UserVoice.getClientConfig() != null) {
            // The Response is null here because nothing was fetched, so callbacks must not rely on
            // one.
            callback.success(UserVoice.getClientConfig(), null);
        } else {
            load(true, callback);
        }
    }

    private void load(boolean useCache, final Callback<ClientConfig> callback) {
        // A new proxy is built on each load, because the cache flag can differ from one call to
        // the next.
        ServiceGenerator.createService(getContext(), useCache, ClientConfigApi.class, getErrorHandler())
                .getClientConfig(new Callback<ClientConfig>() {
                    @Override
                    public void success(ClientConfig clientConfig, Response response) {
                        // The config is stored before the caller hears of it, so code run from the
                        // callback already sees it through UserVoice.getClientConfig.
                        UserVoice.setClientConfig(clientConfig);
                        callback.success(clientConfig, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        callback.failure(error);
                    }
                });
    }
}
