// Stand-in for the in-house com.sebbia.utils library (not served by any registry): logging through android.util.Log.
package com.sebbia.utils;

public final class Log {
    public static boolean LOG_ENABLED = true;
    private static final String TAG = "GinRummy";

    private Log() {}

    public static void d(String msg) { d(TAG, msg); }
    public static void d(String tag, String msg) { if (LOG_ENABLED) android.util.Log.d(tag, String.valueOf(msg)); }
    public static void i(String msg) { i(TAG, msg); }
    public static void i(String tag, String msg) { if (LOG_ENABLED) android.util.Log.i(tag, String.valueOf(msg)); }
    public static void v(String msg) { v(TAG, msg); }
    public static void v(String tag, String msg) { if (LOG_ENABLED) android.util.Log.v(tag, String.valueOf(msg)); }
    public static void w(String msg) { w(TAG, msg); }
    public static void w(String tag, String msg) { if (LOG_ENABLED) android.util.Log.w(tag, String.valueOf(msg)); }
    public static void w(String msg, Throwable t) { if (LOG_ENABLED) android.util.Log.w(TAG, msg, t); }
    public static void e(String msg) { e(TAG, msg); }
    public static void e(String tag, String msg) { if (LOG_ENABLED) android.util.Log.e(tag, String.valueOf(msg)); }
}
