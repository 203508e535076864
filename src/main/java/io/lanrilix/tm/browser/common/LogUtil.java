/*
 * Sends debug messages to Log.d only while the public DEBUG_MODE flag is true, so nothing is
 * logged until some code sets it. The one-argument overloads use a fixed tag. A Throwable is
 * written as its full stack-trace string.
 */
package io.lanrilix.tm.browser.common;

import android.util.Log;

/**
 * Description  : 로그를 제어하기 위한 클래스
 */
public final class LogUtil {

    private static String TAG = "TMBR_LOG";

    /**
     * Public and mutable; SPController also reads it to shorten its ad interval.
     */
    public static boolean DEBUG_MODE = false;

    private LogUtil() {
    }

    public static boolean isDebugMode() {
        return DEBUG_MODE;
    }

    public static void log(String str) {
        log(TAG, str);
    }

    public static void log(final String tag, String str) {
        if (DEBUG_MODE) {
            // The literal "null" is used so a null message is still written as text.
            if (str == null) {
                str = "null";
            }
            Log.d(tag, str);
        }
    }

    public static void log(Throwable e) {
        log(TAG, e);
    }

    public static void log(final String tag, Throwable e) {
        if (DEBUG_MODE) {
            Log.d(tag, Log.getStackTraceString(e));
        }
    }
}
