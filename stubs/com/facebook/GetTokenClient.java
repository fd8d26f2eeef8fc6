// Stand-in for the Facebook Android SDK 3.x (com.facebook.GetTokenClient, public here): asks the
// Facebook app's service for a token; that app is not on this device.
package com.facebook;

import android.content.Context;

import com.facebook.internal.PlatformServiceClient;

public class GetTokenClient extends PlatformServiceClient {
    public GetTokenClient(Context context, String applicationId) {
        super(context);
    }
}
