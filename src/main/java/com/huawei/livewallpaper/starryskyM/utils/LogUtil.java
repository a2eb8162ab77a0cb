package com.huawei.livewallpaper.starryskyM.utils;

import android.util.Log;

import java.util.Locale;

/**
 * @desc : tool of log.
 */
public class LogUtil {
    public static String LOG_PREFIX = "HWUCD_";
    /**
     * When false, every method here logs nothing, including the error overloads.
     */
    public static boolean debug = true;

    /**
     * d 日志的打印
     * Send a DEBUG log message
     *
     * @param tag     Used to identify the source of a log message.
     * @param message The message you would like logged.
     */
    public static void d(String tag, String message) {
        if (debug) {
            // Every tag gets LOG_PREFIX in front, so all messages from this app can be filtered
            // together.
            Log.d(LOG_PREFIX + tag, message);
        }
    }

    /**
     * d 日志的打印,需要格式化入参
     * Send a DEBUG log message
     * 不同参数实际上log打印还是字符串
     *
     * @param tag    Used to identify the source of a log message.
     * @param format The message you would like logged.
     * @param args   args
     */
    public static void d(String tag, String format, Object... args) {
        if (debug) {
            // A fixed locale keeps number formatting the same on every device. A format string
            // that does not match args throws from String.format.
            Log.d(LOG_PREFIX + tag, String.format(Locale.CHINA, format, args));
        }
    }

    /**
     * e 日志的打印
     * Send a ERROR log message
     *
     * @param tag     Used to identify the source of a log message.
     * @param message The message you would like logged.
     */
    public static void e(String tag, String message) {
        if (debug) {
            Log.e(LOG_PREFIX + tag, message);
        }
    }

    /**
     * e 日志的打印
     * Send a ERROR log message
     *
     * @param tag       Used to identify the source of a log message.
     * @param message   The message you would like logged.
     * @param throwable A Throwable object
     */
    public static void e(String tag, String message, Throwable throwable) {
        if (debug) {
            Log.e(LOG_PREFIX + tag, message, throwable);
        }
    }

}
