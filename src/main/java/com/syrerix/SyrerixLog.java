/*
 * Wraps android.util.Log behind a single switch: every v, d, i, w and e call, with or without a
 * Throwable, writes only while enableLog(true) is in effect, and prefixes the message with the
 * calling thread's name and id. The switch is a static field shared by all callers and starts off,
 * so nothing is logged until enableLog(true) runs.
 */
package com.syrerix;

import android.util.Log;

/**
 * 日志类
 */
public class SyrerixLog {
    public static final String TAG = "SyreRix";

    public static final String TAG_UI = "SyrerixUI";
    public static final String TAG_PERMISSION = "SyrerixPermission";
    public static final String TAG_NET = "SyrerixNet";

    // true 开放log  false关闭log
    private static boolean mForceLog = false;

    /**
     * Takes effect on the next log call, since each method reads the flag at call time.
     */
    public static void enableLog(boolean state) {
        mForceLog = state;
    }

    private static final boolean VERBOSE = isLoggable( Log.VERBOSE);
    private static final boolean DEBUG = isLoggable(Log.DEBUG);
    private static final boolean INFO = isLoggable(Log.INFO);
    private static final boolean WARN = isLoggable(Log.WARN);
    private static final boolean ERROR = isLoggable(Log.ERROR);

    private static boolean isLoggable(int logLevel) {
        return mForceLog;
    }

    /**
     * The level methods differ only in which Log method they call; the Throwable overloads also
     * pass the stack trace.
     */
    public static void v(String tag, String message) {
        if (mForceLog) {
            Log.v(tag, threadInfo() + message);
        }
    }

    public static void v(String tag, String message, Throwable tr) {
        if (mForceLog) {
            Log.v(tag, threadInfo() + message, tr);
        }
    }

    public static void d(String tag, String message) {
        if (mForceLog) {
            Log.d(tag, threadInfo() + message);
        }
    }

    public static void d(String tag, String message, Throwable tr) {
        if (mForceLog) {
            Log.d(tag, threadInfo() + message, tr);
        }
    }

    public static void i(String tag, String message) {
        if (mForceLog) {
            Log.i(tag, threadInfo() + message);
        }
    }

    public static void i(String tag, String message, Throwable tr) {
        if (mForceLog) {
            Log.i(tag, threadInfo() + message, tr);
        }
    }

    public static void w(String tag, String message) {
        if (mForceLog) {
            Log.w(tag, threadInfo() + message);
        }
    }

    public static void w(String tag, String message, Throwable tr) {
        if (mForceLog) {
            Log.w(tag, threadInfo() + message, tr);
        }
    }

    public static void e(String tag, String message) {
        if (mForceLog) {
            Log.e(tag, threadInfo() + message);
        }
    }

    public static void e(String tag, String message, Throwable tr) {
        if (mForceLog) {
            Log.e(tag, threadInfo() + message, tr);
        }
    }

    /**
     * Builds the prefix from the current thread; a thread named io with id 12 gives "io-12 ", with
     * the trailing space separating it from the message.
     */
    private static String threadInfo() {
        final Thread t = Thread.currentThread();
        return t.getName() + "-" + t.getId() + ' ';
    }
}
