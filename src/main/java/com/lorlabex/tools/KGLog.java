/*
 * Routes the SDK's messages to the platform log. i concatenates its parts with no separators, so
 * callers supply their own spacing. i_F and format fill MessageFormat patterns, and w and e pass
 * straight through.
 */
package com.lorlabex.tools;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Thin wrapper over android.util.Log: i joins its parts, i_F and format use MessageFormat
 * patterns such as "{0}".
 */
public class KGLog {

    public static void i(String tag, Object... parts) {
        // Each part is appended through String.valueOf, so a null part prints as "null" instead of
        // failing.
        StringBuilder message = new StringBuilder();
        for (Object part : parts) {
            message.append(part);
        }
        Log.i(tag, message.toString());
    }

    public static void i_F(String tag, String pattern, Object... args) {
        Log.i(tag, MessageFormat.format(pattern, args));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void format(int priority, String pattern, Object... args) {
        // Unlike the other methods, this one fixes the tag and takes the priority from the caller,
        // for example Log.WARN.
        Log.println(priority, "[sdk-log]", MessageFormat.format(pattern, args));
    }
}
