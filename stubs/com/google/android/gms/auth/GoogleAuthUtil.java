// Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthUtil). Google sign-in
// is a service this build can't reach: no account ever gets a token ("not signed in").
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        throw new GoogleAuthException("Not signed in: no Google sign-in service for " + accountName);
    }

    /** No token is ever handed out, so there is none to invalidate. */
    public static void invalidateToken(Context context, String token) {
    }
}
