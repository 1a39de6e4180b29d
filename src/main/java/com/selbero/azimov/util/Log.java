package com.selbero.azimov.util;

/**
 * The app's log: the core Log does the work; dev() adds messages meant only for developers.
 */
public class Log extends com.pritelor.core.util.Log {

    /**
     * Logs in debug builds only. Unlike d(), the message is never kept in the crash-report cache,
     * so it may carry values that must not leave the device.
     */
    public static void dev(String tag, String msg) {
        if (Util.isDebugBuild()) {
            android.util.Log.d(tag == null ? "NO_TAG" : tag, msg == null ? "NULL" : msg);
        }
    }
}
