// Stand-in for Google Play services GoogleApiClient (play-services-base): there are no Play
// services here, so the client only records whether it is connected.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private boolean mConnected;

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
