/*
 * Holds build, download, server-timeout, language and test-path settings that the library reads as
 * static fields.
 */
package com.teltario.lib.cv;

import android.os.Build;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Arrays;

public class Constants {

    /**
     * True only when Build.TYPE is exactly userdebug.
     */
    public final static boolean DEBUG = Build.TYPE.equals("userdebug");

    public static class Download {
        /**
         * These Download fields are static but not final, so they can be changed at runtime.
         */
        public static int    SOCKET_TIMEOUT  = 3000;
        public static int    CONNECT_TIMEOUT = 3000;

        public static int    JSON_POOL_SIZE            = 1;
        public static int    BANNER_POOL_SIZE          = 1;
        public static int    IMAGE_POOL_SIZE           = 2;
        public static int    CONTENT_POOL_SIZE         = 3;
        public static String IMAGE_POOL_NAME           = "[Download Image]";
        public static String JSON_POOL_NAME            = "[Download JSON]";
        public static String BANNER_POOL_NAME          = "[Download Banner]";
        public static String CONTENT_POOL_NAME         = "[Download Content]";
    }

    public static class DOWNLOAD_TYPE {
        /**
         * Values reported as the type argument of thumbnail updates;
         * CVInnerCallback.onUpdateThumbnail(item) always reports FROM_CACHE.
         */
        public static int FROM_CACHE   = 0;
        public static int FROM_NETWORK = 1;
    }

    public static class SERVER {
        /**
         * Computed once when SERVER is initialised, so with the defaults it is 3000 * 2 = 6000. A
         * later change to Download.SOCKET_TIMEOUT does not alter it.
         */
        public static final int SOCKET_TIMEOUT  = Download.SOCKET_TIMEOUT * 2;
        public static final int CONNECT_TIMEOUT = Download.CONNECT_TIMEOUT * 2;
    }

    public static class SHARE_PREF {

    }

    public static final class HostURL {

    }

    public static final class PathURL {

    }

    public static final class Folder {

    }

    public static final class File {

    }

    public static class JASON_LANGUAGE {
        public static final ArrayList<String> SPECIAL_COUNTRY = new ArrayList<String>(
                Arrays.asList("TW", "CN", "BR", "PT"));
    }

    public static class TEST {
        /**
         * Resolved from external storage when TEST is first used and fixed after that.
         */
        public static final String PATH_TEST = Environment.getExternalStorageDirectory().getAbsolutePath() + "/A5U5TestCDN";
        public static final String PATH_STANDBY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/A5U5OfficialDevCDN";
    }
}
