// Stand-in for the Facebook Android SDK (com.facebook.AccessToken), 3.x and 4.x members together.
// Tokens come only from a bundle the Facebook app returned; without that app nobody is signed in.
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccessToken {
    private final String token;
    private final Date expires;
    private final List<String> permissions;

    AccessToken(String token, Date expires, List<String> permissions) {
        this.token = token;
        this.expires = expires;
        this.permissions = permissions == null ? new ArrayList<String>() : permissions;
    }

    /** No sign-in service here: there is never a current token. */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    /** From a web dialog result: "access_token" and "expires_in" (seconds from now). */
    public static AccessToken createFromWebBundle(List<String> permissions, Bundle bundle, AccessTokenSource source) {
        long seconds = parseLong(bundle.get("expires_in"));
        return new AccessToken(bundle.getString("access_token"),
                new Date(System.currentTimeMillis() + seconds * 1000L), permissions);
    }

    /** From the Facebook app's service result: token, expiry in epoch seconds and permissions. */
    public static AccessToken createFromNativeLogin(Bundle bundle, AccessTokenSource source) {
        long epochSeconds = parseLong(bundle.get("com.facebook.platform.extra.EXPIRES_SECONDS_SINCE_EPOCH"));
        return new AccessToken(bundle.getString("com.facebook.platform.extra.ACCESS_TOKEN"),
                new Date(epochSeconds * 1000L),
                bundle.getStringArrayList("com.facebook.platform.extra.PERMISSIONS"));
    }

    private static long parseLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0 : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Date getExpires() {
        return expires;
    }

    String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return new HashSet<String>(permissions);
    }
}
