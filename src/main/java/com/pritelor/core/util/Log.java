/*
 * Wraps android.util.Log so that most levels replace a null tag or message, can drop repeated
 * entries, print through the platform logger and copy the entry into CrashManager's log cache.
 * Repeats are dropped only when Util.isDebugBuild() is false, by keeping a tag, message and
 * throwable-message key in a synchronized map. initialize puts a logging uncaught-exception
 * handler in front of the previous default one and reads the logs_enabled switch that every level
 * checks. wtf and e also fail a running JUnit test by reflection and end in debugBreak. dump saves
 * device details plus a logcat snapshot, and the stack helpers name calling methods.
 */
package com.pritelor.core.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selbero.azimov.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.hockeyapp.android.CrashManager;

/**
 * Logging helper wrapping android.util.Log, with suppression of repeated
 * messages in non-debug builds and caching of messages for crash reports.
 * <p/>
 * Verbose logs are never seen in production builds.
 * <p/>
 * wtf and error fail a running unit test.
 */
public class Log {
    private static final String TAG = "eb.Log";

    /**
     * Holds the key from limitedLoggingKey for each entry already printed in a non-debug build;
     * each value equals its key and only presence is checked. It is touched only inside
     * synchronized static methods, so the check and insert in limitLogging cannot interleave
     * between threads.
     */
    private static final HashMap<String, String> LIMITED_LOGGING_KEYS = new HashMap<>();


    /**
     * Master switch read by every level; true until initialize replaces it with the logs_enabled
     * resource, so calls made before initialize are still logged.
     */
    private static boolean sEnabled = true;

    private static final boolean CHECK_EXPIRY = false;

    /**
     * Logs uncaught exceptions before passing them on to the previous handler.
     */
    @NonNull
    private static Thread.UncaughtExceptionHandler sUnCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        // Logs under TAG first, then hands the same thread and throwable to the handler captured
        // by initialize so the earlier crash behaviour still runs; with no earlier handler nothing
        // else happens.
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            e(TAG, "uncaughtException", throwable);
            if (null != sBaseUncaughtExceptionHandler) {
                sBaseUncaughtExceptionHandler.uncaughtException(thread, throwable);
            }
        }
    };

    @Nullable
    private static Thread.UncaughtExceptionHandler sBaseUncaughtExceptionHandler;

    /**
     * Helper date format for expires.
     */
    @NonNull
    public static final SimpleDateFormat XPIRE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Call this to cause a debug break in the execution.
     */
    public static void debugBreak() {
        // pause
        try {
            // Throwing and catching a private exception type gives a debugger a place to stop on
            // an exception breakpoint; without one the call has no effect.
            throw new DebugBreakException();
        } catch (DebugBreakException e) {
            // nothing
        }
    }

    /**
     * For the caller
     */
    private static final int CLIENT_CODE_STACK_INDEX;

    static {
        // Finds the index right after this class in the returned stack trace, 0 if it is not there
        int found = 0;
        // Here and in currentMethodName the trace is taken directly inside a Log method, so the
        // same getStackTrace frames sit above the Log frame; the index after the first Log frame
        // therefore lands on the caller of currentMethodName. If no Log frame is found, found
        // stays 0.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (int ii = 0; ii < stack.length; ii++) {
            if (stack[ii].getClassName().equals(Log.class.getName())) {
                found = ii + 1;
                break;
            }
        }
        CLIENT_CODE_STACK_INDEX = found;
    }

    /**
     * Set during initialize.
     *
     * @param context mandatory
     */
    public static void initialize(final Context context) {
        // The previous default handler must be read before it is replaced, or the new handler
        // would have nothing to chain to.
        sBaseUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(sUnCaughtExceptionHandler);
        // A false resource silences wtf, e, w, i, d, t and v, but the stack-trace dump and
        // debugBreak in wtf and e still run.
        sEnabled = context.getResources().getBoolean(R.bool.logs_enabled);
    }

    /**
     * Generates a default tag name for an object.
     *
     * @param object the object
     * @return a human-readable tag for the object when the tag is null
     */
    @NonNull
    public static String tagFromObject(@Nullable final Object object) {
        // Uses the simple class name, so a LinearLayout gives "eb.LinearLayout" and null gives
        // "eb.NULL"; a String passed here as an Object becomes "eb.String", not its text.
        return "eb." + (null == object ? "NULL" : object.getClass().getSimpleName());
    }

    /**
     * Builds the key under which a tag + msg is remembered to suppress
     * repeated logging calls.
     *
     * @param throwable optional
     */
    @NonNull
    private static String limitedLoggingKey(@NonNull final String tag, @NonNull final String msg, @Nullable Throwable throwable) {
        // For tag "eb.Util", message "x" and a throwable with message "boom" the key is
        // "eb.Util:::x:::boom"; the throwable's type and stack are not included, so two exceptions
        // with the same message count as one repeat.
        return tag + ":::" + msg + (null == throwable ? "" : ":::" + throwable.getMessage());
    }

    public static boolean shouldLimitLogging(@NonNull final Object tag, @NonNull final String msg, @Nullable final Throwable t) {
        return shouldLimitLogging(tagFromObject(tag), msg, t);
    }

    /**
     * Only reports whether the key has been seen and never records it; always false in debug
     * builds, where nothing is suppressed. Lets callers skip building expensive arguments for an
     * entry that would be dropped.
     */
    public static synchronized boolean shouldLimitLogging(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable t) {
        if (!Util.isDebugBuild()) {
            final String key = limitedLoggingKey(tag, msg, t);
            return LIMITED_LOGGING_KEYS.containsKey(key);
        }
        return false;
    }

    /**
     * Returns true when the entry should be dropped; the first call with a key records it and
     * returns false, so in a non-debug build each key prints once per process.
     */
    private static synchronized boolean limitLogging(@NonNull final String tag, @NonNull final String msg, @Nullable final Throwable t) {
        if (!Util.isDebugBuild()) {
            final String key = limitedLoggingKey(tag, msg, t);
            if (LIMITED_LOGGING_KEYS.containsKey(key)) {
                return true;
            }
            LIMITED_LOGGING_KEYS.put(key, key);
        }
        return false;
    }

    /**
     * Logs a wtf.
     */
    public static void wtf(@Nullable final Object tag, @Nullable final String msg) {
        Log.wtf(tagFromObject(tag), msg, null);
    }

    /**
     * Logs a wtf.
     */
    public static void wtf(@Nullable final String tag, @Nullable final String msg) {
        Log.wtf(tag, msg, null);
    }

    /**
     * Logs a wtf.
     */
    public static void wtf(@Nullable final Object tag, @Nullable final String msg, @Nullable final Throwable t) {
        Log.wtf(tagFromObject(tag), msg, t);
    }

    /**
     * Unlike w, i, d and t, this dumps the throwable's stack trace to standard error and reaches
     * debugBreak even when logging is disabled.
     */
    public static void wtf(@Nullable String tag, @Nullable String msg, @Nullable final Throwable t) {
        // always dump
        if (null != t) {
            t.printStackTrace();
        }

        if (sEnabled) {
            if (null == msg) {
                msg = "NULL";
            }
            if (null == tag) {
                tag = "NO_TAG";
            }

            // A suppressed repeat skips the platform call and the crash cache, but the unit-test
            // failure below still runs for it.
            if (!limitLogging(tag, msg, t)) {
                if (null != t) {
                    android.util.Log.wtf(tag, msg, t);
                    CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg, "Throwable: " + t.getMessage());
                } else {
                    android.util.Log.wtf(tag, msg);
                    CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg);
                }
            }
            // Util.isUnitTest is true whenever org.junit.Test can be loaded, so any wtf in such a
            // process tries to fail the test.
            if (Util.isUnitTest()) {
                failUnitTest(tag, msg);
            }
        }

        debugBreak();
    }

    /**
     * Logs an error.
     */
    public static void e(@Nullable final Object tag, @Nullable final String msg) {
        Log.e(tagFromObject(tag), msg, null);
    }

    /**
     * Logs an error.
     *
     * @param tag optional
     * @param msg mandatory
     */
    public static void e(@Nullable final String tag, @Nullable final String msg) {
        Log.e(tag, msg, null);
    }

    /**
     * Logs an error.
     *
     * @param t   optional
     */
    public static void e(@Nullable final Object tag, @Nullable final String msg, @Nullable final Throwable t) {
        Log.e(tagFromObject(tag), msg, t);
    }

    /**
     * Same sequence as wtf at error priority: stack trace to standard error, null replacement,
     * repeat check, platform log plus crash cache, test failure, then debugBreak.
     */
    public static void e(@Nullable String tag, @Nullable String msg, @Nullable final Throwable t) {
        // always dump
        if (null != t) {
            t.printStackTrace();
        }

        if (sEnabled) {
            if (null == msg) {
                msg = "NULL";
            }
            if (null == tag) {
                tag = "NO_TAG";
            }

            if (!limitLogging(tag, msg, t)) {
                if (null != t) {
                    android.util.Log.e(tag, msg, t);
                    CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg, "Throwable: " + t.getMessage());
                } else {
                    android.util.Log.e(tag, msg);
                    CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg);
                }

            }

            if (Util.isUnitTest()) {
                failUnitTest(tag, msg);
            }
        }

        debugBreak();
    }

    /**
     * Log.e doesn't make unit tests fail, so JUnit's Assert.fail is
     * looked up and called by reflection.
     */
    private static void failUnitTest(@NonNull final String tag, @NonNull final String msg) {
        // Assert.fail is looked up by name at run time, so this class needs no compile-time JUnit
        // dependency; any exception from the lookup or the call is caught and the tag, message and
        // exception message go to standard error instead.
        String simpleMessage = tag + ": " + msg;
        try {
            Class<?> c = Class.forName("org.junit.Assert");
            Method method = c.getMethod("fail", new Class[]{String.class});
            method.invoke(c, simpleMessage);
        } catch (Exception e) {
            String extendedMessage = simpleMessage + ": " + e.getMessage();
            System.err.println(extendedMessage);
        }
    }

    /**
     * Logs a warning.
     */
    public static void w(@Nullable final Object tag, @Nullable final String msg) {
        Log.w(tagFromObject(tag), msg, null);
    }

    /**
     * Logs a warning.
     *
     * @param tag optional
     * @param msg mandatory
     */
    public static void w(@Nullable final String tag, @Nullable final String msg) {
        Log.w(tag, msg, null);
    }

    /**
     * Logs a warning.
     *
     * @param t   optional
     */
    public static void w(@Nullable final Object tag, @Nullable final String msg, @Nullable final Throwable t) {
        Log.w(tagFromObject(tag), msg, t);
    }

    /**
     * Warning.
     */
    public static void w(@Nullable String tag, @Nullable String msg, @Nullable final Throwable t) {
        // Warnings neither dump the stack trace, fail tests nor call debugBreak; otherwise they
        // follow the same null replacement, repeat check and cache steps as e.
        if (sEnabled) {
            if (null == msg) {
                msg = "NULL";
            }
            if (null == tag) {
                tag = "NO_TAG";
            }

            if (!limitLogging(tag, msg, t)) {
                if (null != t) {
                    android.util.Log.w(tag, msg, t);
                    CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg, "Throwable: " + t.getMessage());
                } else {
                    android.util.Log.w(tag, msg);
                    CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg);
                }
            }
        }
    }

    /**
     * Logs an info message.
     */
    public static void i(@Nullable final Object tag, @Nullable final String msg) {
        Log.i(tagFromObject(tag), msg);
    }

    /**
     * Info message.
     *
     * @param tag optional
     * @param msg mandatory
     */
    public static void i(@Nullable String tag, @Nullable String msg) {
        // Info entries carry no throwable, so their repeat key is tag and message alone.
        if (sEnabled) {
            if (null == msg) {
                msg = "NULL";
            }
            if (null == tag) {
                tag = "NO_TAG";
            }

            if (!limitLogging(tag, msg, null)) {
                android.util.Log.i(tag, msg);
                CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg);
            }
        }
    }

    /**
     * Logs a debug message.
     */
    public static void d(@Nullable final Object tag, @Nullable final String msg) {
        Log.d(tagFromObject(tag), msg);
    }

    /**
     * Debug entries are never suppressed as repeats and print only when
     * com.selbero.azimov.util.Util.isDebugBuild() is true, yet they always reach the crash cache
     * while logging is enabled.
     */
    public static void d(@Nullable String tag, @Nullable String msg) {
        if (sEnabled) {
            if (null == msg) {
                msg = "NULL";
            }
            if (null == tag) {
                tag = "NO_TAG";
            }

            if (com.selbero.azimov.util.Util.isDebugBuild()) {
                android.util.Log.d(tag, msg);
            }
            CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg);
        }
    }

    /**
     * Logs timings.
     */
    public static void t(@Nullable final Object tag, @Nullable final String msg, final long start) {
        Log.t(tagFromObject(tag), msg, start, 0);
    }

    /**
     * Logs timings.
     */
    public static void t(@Nullable final Object tag, @Nullable final String msg, final long start, final long limitMS) {
        Log.t(tagFromObject(tag), msg, start, limitMS);
    }

    /**
     * Logs timings.
     */
    public static void t(@Nullable final String tag, @Nullable final String msg, final long start) {
        Log.t(tag, msg, start, 0);
    }

    /**
     * Logs timings.
     */
    public static void t(@Nullable String tag, @Nullable String msg, final long start, final long limitMS) {
        if (sEnabled) {
            long time = System.currentTimeMillis() - start;
            // Only durations over the limit are logged: with start 1000, now 1250 and limitMS 200,
            // 250 > 200 logs a warning; with limitMS 0 any duration above 0 ms qualifies.
            if (time > limitMS) {
                if (null == msg) {
                    msg = "NULL";
                }
                if (null == tag) {
                    tag = "NO_TAG";
                }

                // A positive limit prints a warning in every build, while a zero limit prints at
                // debug level only in debug builds; both reach the crash cache and neither is
                // suppressed as a repeat.
                if (limitMS > 0) {
                    android.util.Log.w(tag, msg);
                } else if (com.selbero.azimov.util.Util.isDebugBuild()) {
                    android.util.Log.d(tag, msg);
                }

                CrashManager.addLogToCache("Tag: " + tag, "Message: " + msg);
            }
        }
    }

    /**
     * Logs a verbose message.
     */
    public static void v(@Nullable final Object tag, @Nullable final String msg) {
        Log.v(tagFromObject(tag), msg);
    }

    /**
     * Verbose.
     */
    public static void v(@Nullable final String tag, @Nullable final String msg) {
        // Verbose entries skip null replacement, repeat suppression and the crash cache, and print
        // only when Util.isDebugBuild() is true.
        if (sEnabled) {
            if (Util.isDebugBuild()) {
                android.util.Log.v(tag, msg);
            }
        }
    }

    /**
     * Helper method for expiry checks; expiry checking is disabled.
     * @param expireDate  format yyyy-MM-dd
     */
    public static void xpire(@Nullable final Object tag, @Nullable final String expireDate, @Nullable final String msg) {
        // Unlike tagFromObject, this uses the fully qualified class name and passes null through
        // for a null object.
        Log.xpire(null == tag ? null : tag.getClass().getName(), expireDate, msg);
    }

    public static void xpire(@Nullable final String tag, @Nullable String expireDate, @Nullable final String msg) {
        if (sEnabled) {
        }
    }

    /**
     * Writes a header with device, OS release and Util.version, then copies logcat output line by
     * line; exceptions from opening the file or starting logcat reach the caller after the writer
     * is closed.
     */
    public static void dump(@NonNull final Context context, @NonNull final File outputFile) throws Exception {
        BufferedWriter fout = null;
        try {
            fout = new BufferedWriter(new FileWriter(outputFile));
            // header
            fout.write("Device: " + Build.DEVICE + "\n");
            fout.write("OS Version: " + Build.VERSION.RELEASE + "\n");
            fout.write("App Version: " + Util.version(context)+ "\n");
            fout.write("\n");

            // run logcat
            final ArrayList<String> commandLine = new ArrayList<String>();
            // logcat -d dumps the current buffer and exits instead of streaming, -v time prefixes
            // each line with a timestamp, and *:D keeps debug priority and above for all tags.
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.add("-v");
            commandLine.add("time");
            commandLine.add("*:D");
            Process mLogcatProc = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
            BufferedReader reader = null;
            try {
                final InputStreamReader log = new InputStreamReader(mLogcatProc.getInputStream(), "UTF-8");
                reader = new BufferedReader(log, 8192);
                String line;
                while (null != (line = reader.readLine())) {
                    fout.write(line);
                    fout.write("\n");
                }
            } finally {
                // A failed close is logged under TAG rather than thrown, so it cannot replace an
                // exception raised while copying.
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e(TAG, "dump reader close", e);
                    }
                }
            }
            // cleanup

            mLogcatProc.waitFor();
        } finally {
            if (null != fout) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e(TAG, "dump fout close", e);
                }
            }
        }
    }

    /**
     * @return name of current method
     */
    @NonNull
    public static String currentMethodName() {
        // With the index from the static block this returns the name of the method that called
        // currentMethodName; a shorter trace falls back to the top frame, and an empty one to
        // "can't read method".
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        if (sts.length > CLIENT_CODE_STACK_INDEX) {
            return sts[CLIENT_CODE_STACK_INDEX].getMethodName();
        }
        return sts.length > 0 ? sts[0].getMethodName() : "can't read method";
    }

    /**
     * @return name of parent method
     */
    @NonNull
    public static String parentMethodName() {
        // Reads one frame deeper than currentMethodName, giving the caller of the method that
        // called parentMethodName; shorter traces fall back to the second frame or "can't read
        // method".
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        if (sts.length > CLIENT_CODE_STACK_INDEX + 1) {
            return sts[CLIENT_CODE_STACK_INDEX + 1].getMethodName();
        }
        return sts.length > 1 ? sts[1].getMethodName() : "can't read method";
    }

    /**
     * Debug break.
     */
    private static class DebugBreakException extends Exception {
    }
}
