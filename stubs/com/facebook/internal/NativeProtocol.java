// Stand-in for the Facebook Android SDK 3.x (com.facebook.internal.NativeProtocol): the intent that
// asks the Facebook app to authorize; null when that app is not installed.
package com.facebook.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.facebook.SessionDefaultAudience;

import java.util.List;

public final class NativeProtocol {
    public static Intent createProxyAuthIntent(Context context, String applicationId, List<String> permissions,
            String e2e, boolean isRerequest, SessionDefaultAudience defaultAudience) {
        Intent intent = new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth")
                .putExtra("client_id", applicationId)
                .putExtra("scope", TextUtils.join(",", permissions));
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            return null;
        }
        return intent;
    }
}
