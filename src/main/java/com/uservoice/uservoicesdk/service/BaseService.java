package com.uservoice.uservoicesdk.service;

import android.content.Context;

import com.uservoice.uservoicesdk.UserVoice;

import retrofit.ErrorHandler;

/**
 * A service keeps the application context; its calls report errors through the portal's handler.
 */
public abstract class BaseService {
    private final Context mContext;

    public BaseService(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public ErrorHandler getErrorHandler() {
        return UserVoice.getDefaultErrorHandler();
    }
}
