package my.alvinex.common.util;

import android.util.Log;

/**
 * 日志输出，enabled 为 false 时不输出
 */
public class Logger {
    public static boolean enabled = true;
    private static final String TAG = "alvinex";

    public static void log(String msg) {
        if (enabled) Log.d(TAG, msg);
    }

    public static void info(String msg) {
        if (enabled) Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        if (enabled) Log.w(TAG, msg);
    }

    public static void error(String msg) {
        if (enabled) Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable tr) {
        if (enabled) Log.e(TAG, msg, tr);
    }

    public static void exception(String msg, Throwable tr) {
        error(msg, tr);
    }
}
