/*
 * Wraps android.util.Log under one fixed tag at three levels, rechecking the debug flag on every
 * call so a change to it takes effect at once.
 */
package cn.zenmerel.uartlib.util;

import android.util.Log;

import cn.zenmerel.uartlib.WCHUARTManager;

/**
 * Prints only while WCHUARTManager's debug mode is on.
 */
public class DebugLog {
    private static final String TAG = "UARTLIB";

    public static void log(String msg) {
        if (WCHUARTManager.isDebugMode()) {
            Log.i(TAG, msg);
        }
    }

    public static void debug(String msg) {
        if (WCHUARTManager.isDebugMode()) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Another name for debug with identical behavior.
     */
    public static void logDebug(String msg) {
        debug(msg);
    }

    public static void warn(String msg) {
        if (WCHUARTManager.isDebugMode()) {
            Log.w(TAG, msg);
        }
    }
}
