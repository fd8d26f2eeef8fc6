// Stand-in for the Facebook Android SDK 3.x (com.facebook.Session). There is no Facebook login service
// here: opening a session for read or publish fails at once ("not signed in"); a session opens only
// from a token handed in through openActiveSessionWithAccessToken.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {
    private static Session activeSession;

    private final String applicationId;
    private SessionState state = SessionState.CREATED;
    private AccessToken token;

    Session(String applicationId) {
        this.applicationId = applicationId;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
            StatusCallback callback, String applicationId) {
        Session session = new Session(applicationId);
        session.token = accessToken;
        session.state = SessionState.OPENED;
        setActiveSession(session);
        if (callback != null) {
            callback.call(session, session.state, null);
        }
        return session;
    }

    /** This stand-in saves no session state into bundles, so there is nothing to restore. */
    public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle bundle) {
        return null;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return token == null ? null : token.getToken();
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    /**
     * Unlike the SDK, where closing notifies the session's status callbacks, this close tells no
     * callback about the CLOSED state.
     */
    public void closeAndClearTokenInformation() {
        token = null;
        state = SessionState.CLOSED;
    }

    public List<String> getPermissions() {
        return token == null ? new ArrayList<String>() : new ArrayList<String>(token.getPermissions());
    }

    /** A session without a token counts as expired since the epoch. */
    public Date getExpirationDate() {
        return token == null ? new Date(0) : token.getExpires();
    }

    public void openForRead(OpenRequest request) {
        failLogin(request);
    }

    public void openForPublish(OpenRequest request) {
        failLogin(request);
    }

    private void failLogin(OpenRequest request) {
        state = SessionState.CLOSED_LOGIN_FAILED;
        if (request != null && request.callback != null) {
            request.callback.call(this, state, new FacebookException("Not signed in: no Facebook login service"));
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        private String applicationId;

        /**
         * The context is ignored, so without setApplicationId the session's id stays null; the SDK
         * would read the id from the app's manifest metadata.
         */
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * The permissions are stored but never requested, since every open fails at once.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }
}
