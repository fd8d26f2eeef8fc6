/*
 * Thin wrappers over android.util.Log at the verbose, debug, warn and error levels, each building
 * one message string from its varargs. join renders Throwables with Log.getStackTraceString and
 * every other argument with String.valueOf, so null prints as "null".
 */
package com.uservoice.uservoicesdk.util;

import android.util.Log;

/**
 * Log helpers that join their arguments with spaces; a Throwable argument is printed with its
 * stack trace.
 */
public class LogUtils {
    private LogUtils() {
    }

    public static void v(String tag, Object... args) {
        Log.v(tag, join(args));
    }

    public static void d(String tag, Object... args) {
        Log.d(tag, join(args));
    }

    public static void w(String tag, Object... args) {
        Log.w(tag, join(args));
    }

    public static void e(String tag, Object... args) {
        Log.e(tag, join(args));
    }

    private static String join(Object... args) {
        StringBuilder builder = new StringBuilder();
        for (Object arg : args) {
            // The separator depends on the builder's length, not on the index, so a leading
            // argument that renders as "" gets no space after it. For example, join("", "x") gives
            // "x".
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(arg instanceof Throwable ? Log.getStackTraceString((Throwable) arg) : String.valueOf(arg));
        }
        return builder.toString();
    }
}
