package com.uservoice.uservoicesdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.bean.ListInstantAnswers;
import com.uservoice.uservoicesdk.bean.ListInstantAnswersDeserializer;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Builds the REST clients of the help server. The server's address is the string uv_server_url,
 * or the system property uservoice.server when set.
 */
public class ServiceGenerator {
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ListInstantAnswers.class, new ListInstantAnswersDeserializer())
            .create();

    private ServiceGenerator() {
    }

    public static String getServerUrl(Context context) {
        String url = System.getProperty("uservoice.server");
        return TextUtils.isEmpty(url) ? context.getString(R.string.uv_server_url) : url;
    }

    /**
     * With useCache, answers the client already holds may be reused; otherwise each call asks the
     * server. A null error handler keeps retrofit's own.
     */
    public static <T> T createService(Context context, final boolean useCache, Class<T> serviceClass, ErrorHandler errorHandler) {
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(getServerUrl(context))
                .setConverter(new GsonConverter(GSON))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("Cache-Control", useCache ? "max-stale=86400" : "no-cache");
                    }
                });
        if (errorHandler != null) {
            builder.setErrorHandler(errorHandler);
        }
        return builder.build().create(serviceClass);
    }
}
