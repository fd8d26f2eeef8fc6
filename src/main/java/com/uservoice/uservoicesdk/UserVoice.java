/*
 * Keeps the portal's state in static fields shared by all of its screens. init stores the
 * application context and a Config built from the host's topic, forum and colour. launchUserVoice
 * opens PortalActivity with a type string, and the save/restore pair carries the Config through a
 * saved-state Bundle. A client config arrives through setClientConfig, which passes it to every
 * registered callback. Registering a callback either hands over the config already held or starts
 * a fetch.
 */
package com.uservoice.uservoicesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.uservoice.uservoicesdk.activity.PortalActivity;
import com.uservoice.uservoicesdk.bean.ClientConfig;
import com.uservoice.uservoicesdk.service.ClientConfigService;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Entry point of the help portal: the host calls init with its config, then launchUserVoice.
 * Holds the portal-wide state (config, client config, error handling, develop mode).
 */
public class UserVoice {
    private static final String VERSION = "1.0";
    /**
     * This is the Bundle key under which the Config is saved and restored.
     */
    private static final String STATE_CONFIG = "uservoice_config";

    /**
     * launchUserVoice's type, by index: 0 the portal, 1 contact us, 2 the article list, 3 cross
     * search.
     */
    private static final String[] LAUNCH_TYPES = {PortalActivity.PORTAL, PortalActivity.CONTACTS_US,
            PortalActivity.ARTICLE_LIST, PortalActivity.CROSS_SEARCH};

    private static Config sConfig;
    private static Context sContext;
    private static ClientConfig sClientConfig;
    private static ErrorHandler sErrorHandler;
    private static boolean sShowErrorDialog = true;
    private static boolean sDevelopMode;
    /**
     * Callbacks stay in this list until they are unregistered.
     */
    private static final List<ClientConfigUpdateCallback> sClientConfigCallbacks = new ArrayList<>();

    public enum ArticleType {
        FAQ
    }

    public interface ClientConfigUpdateCallback {
        void callback(ClientConfig clientConfig);
    }

    public static void init(ConfigInterface config, Context context) {
        // Both interface forms go to the same private init, and each call replaces the stored
        // config and context.
        init(config.getTopicID(), config.getForumID(), config.getPrimaryColor(), context);
    }

    public static void init(NewConfigInterface config, Context context) {
        init(config.getTopicID(), config.getForumID(), config.getPrimaryColor(), context);
    }

    private static void init(int topicId, int forumId, int color, Context context) {
        // The application context is stored, so this static field does not keep an Activity alive.
        sContext = context.getApplicationContext();
        // The package name becomes the Config's app id, from which getAppCatalogName is derived.
        sConfig = new Config(topicId, forumId, color, context.getPackageName());
    }

    public static void launchUserVoice(Context context, int type) {
        Intent intent = new Intent(context, PortalActivity.class);
        // type must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException. The chosen
        // string is sent as the intent's type.
        intent.setType(LAUNCH_TYPES[type]);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context, such as a service or the
            // application, needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static Config getConfig() {
        return sConfig;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static ClientConfig getClientConfig() {
        return sClientConfig;
    }

    /**
     * Called by ClientConfigService with each loaded config; every registered callback hears of it.
     */
    public static void setClientConfig(ClientConfig clientConfig) {
        sClientConfig = clientConfig;
        // The loop runs over a copy, so a callback that registers or unregisters during the loop
        // does not cause a ConcurrentModificationException.
        for (ClientConfigUpdateCallback callback : new ArrayList<>(sClientConfigCallbacks)) {
            callback.callback(clientConfig);
        }
    }

    /**
     * A config already loaded is handed over at once; otherwise one is fetched, and a failed fetch
     * is reported as null.
     */
    public static void registerClientConfigUpdateCallback(final ClientConfigUpdateCallback callback) {
        // The callback is added before the check, so it also hears of configs set later. A
        // callback added twice is called twice for each config.
        sClientConfigCallbacks.add(callback);
        if (sClientConfig != null) {
            callback.callback(sClientConfig);
        } else if (sContext != null) {
            new ClientConfigService(sContext).getClientConfig(new Callback<ClientConfig>() {
                @Override
                public void success(ClientConfig clientConfig, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {
                    // The null is only passed on if the callback is still registered, so a screen
                    // that unregistered in the meantime is not called.
                    if (sClientConfigCallbacks.contains(callback)) {
                        callback.callback(null);
                    }
                }
            });
        }
    }

    public static void unregisterClientConfigUpdateCallback(ClientConfigUpdateCallback callback) {
        sClientConfigCallbacks.remove(callback);
    }

    public static void setDefaultErrorHandler(ErrorHandler errorHandler) {
        sErrorHandler = errorHandler;
    }

    public static ErrorHandler getDefaultErrorHandler() {
        return sErrorHandler;
    }

    public static void setShouldShowErrorDialog(boolean show) {
        sShowErrorDialog = show;
    }

    public static boolean shouldShowErrorDialog() {
        return sShowErrorDialog;
    }

    public static void enableDevelopMode(boolean enable) {
        sDevelopMode = enable;
    }

    public static boolean isDevelopModeEnabled() {
        return sDevelopMode;
    }

    /**
     * Same preference file and key scheme as ArticlePagerFragment: one file per topic, one key per
     * article.
     */
    public static void markArticleRead(Context context, String topic, String articleId, boolean read) {
        // Each topic has its own preference file and each article its own key. apply saves in the
        // background without blocking.
        context.getSharedPreferences("asus.preference.faq_" + topic, Context.MODE_PRIVATE)
                .edit().putBoolean("read_article_" + articleId, read).apply();
    }

    public static void onSaveInstanceState(Bundle outState) {
        // Saving the Config lets it be read back after the static fields are lost.
        outState.putSerializable(STATE_CONFIG, sConfig);
    }

    public static void onRestoreInstanceState(Context context, Bundle savedInstanceState) {
        // The restore only fills in state that is missing, so a config set by init is never
        // overwritten by a saved one.
        if (sContext == null) {
            sContext = context.getApplicationContext();
        }
        if (sConfig == null && savedInstanceState != null) {
            sConfig = (Config) savedInstanceState.getSerializable(STATE_CONFIG);
        }
    }
}
