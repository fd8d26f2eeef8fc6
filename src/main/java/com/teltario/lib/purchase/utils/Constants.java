/*
 * Holds build-wide flags and network limits. Debug logging is on only for userdebug or eng builds,
 * and the SERVER timeouts are the base socket and connect values doubled.
 */
package com.teltario.lib.purchase.utils;

import android.os.Build;

import java.util.Locale;

public class Constants {
    public static final boolean DEBUG = Build.TYPE.toLowerCase(Locale.ENGLISH)
            .equals("userdebug")
            || Build.TYPE.toLowerCase( Locale.ENGLISH ).equals( "eng");
    public static final boolean DEBUG_IAB = DEBUG;
    public static int SOCKET_TIMEOUT = 3 * 1000;
    public static int CONNECT_TIMEOUT = 3 * 1000;
    public static int MAX_SPLIT_ITEMS = 10;

    public static class SERVER {

        /**
         * Computed when SERVER is first loaded, from the base value then in place: 2 * 3000 = 6000
         * ms.
         */
        public static final int SOCKET_TIMEOUT = 2 * Constants.SOCKET_TIMEOUT;
        public static final int CONNECT_TIMEOUT = 2 * Constants.CONNECT_TIMEOUT;
   }

}
