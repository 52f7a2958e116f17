/*
 * Writes info, warning and error logs under one shared tag. String.valueOf turns a null message
 * into the text "null" rather than failing.
 */
package com.ww.platform.utils;

import android.util.Log;

/**
 * 游戏Java层日志
 */
public class LogWawa {
    private static final String TAG = "wawa";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable tr) {
        Log.e(TAG, String.valueOf(tr), tr);
    }
}
