/*
 * Wraps android.util.Log so that debug, log, info and warn write under the tag USBLOG only when
 * CH934XManager reports debug mode; error always writes, under its own tag.
 */
package cn.zenmerel.ch934xlib.util;

import android.util.Log;

import cn.zenmerel.ch934xlib.CH934XManager;

public class DebugLog {

    /**
     * debug and log behave identically.
     */
    public static void debug(String str) {
        if (CH934XManager.isDebugMode()) {
            Log.d("USBLOG", str);
        }
    }

    public static void log(String str) {
        if (CH934XManager.isDebugMode()) {
            Log.d("USBLOG", str);
        }
    }

    public static void info(String str) {
        if (CH934XManager.isDebugMode()) {
            Log.i("USBLOG", str);
        }
    }

    public static void warn(String str) {
        if (CH934XManager.isDebugMode()) {
            Log.w("USBLOG", str);
        }
    }

    public static void error(String str) {
        Log.e("NoEnoughBuffer", str);
    }
}
