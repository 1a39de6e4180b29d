package com.pritelor.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.Prefs;
import com.pritelor.core.util.Log;
import com.selbero.azimov.util.ViewUtil;

import java.util.Date;

/**
 * An AppError instance may be created and logged at any point in the lifecycle of the current run.
 * The app may generate and retain many AppError instances for clients to display and purge/filter
 * by timestamp as needed.
 */
@SuppressWarnings("unused")
public class AppError {
    /**
     * Tag for the error log entry that every constructor writes.
     */
    private static final String TAG = "eb.AppError";

    private final int mCode;
    private final String mMessage;
    private final Throwable mThrowable;
    private final long mTimestamp;
    /**
     * Both timestamps are epoch milliseconds, so they can be compared directly.
     */
    private final long mMockedTimestamp; // 0 if no timestamp has been mocked

    /**
     * Every construction logs an error right away, so building an AppError has a side effect.
     * Callers should not create throwaway instances.
     */
    public AppError(int code, @Nullable String message, @Nullable Throwable throwable) {
        super();

        mCode = code;
        mMessage = message;
        mThrowable = throwable;

        // The real time is always recorded. The mocked time is set only when debug mode or a debug
        // build supplies a date; otherwise it is 0.
        mTimestamp = System.currentTimeMillis();
        Date mockedDate = (Prefs.sharedInstance().getDebugModeOrBuild())
                ? Prefs.sharedInstance().getDebugDateTime() : null;
        mMockedTimestamp = (mockedDate == null) ? 0 : mockedDate.getTime();

        Log.e(TAG, code + ": " + message, throwable);
    }

    public AppError(@Nullable String message, @Nullable Throwable throwable) {
        this(0, message, throwable);
    }

    public AppError(int code, @Nullable String message) {
        this(code, message, null);
    }

    public AppError(@Nullable String message) {
        this(0, message, null);
    }

    /**
     * The message may be null if the throwable has no localized message.
     */
    public AppError(@NonNull Throwable throwable) {
        this(0, throwable.getLocalizedMessage(), throwable);
    }

    /**
     * Copies this AppError's internals using the supplied message.
     * @param message - The message to use
     * @return An AppError with all of the state of this AppError but a custom message instead.
     */
    public AppError replaceMessage(String message) {
        // Keeps the old message reachable by wrapping it in a new Throwable when there was no
        // cause. The result is constructed afresh, so it gets a new timestamp and is logged again.
        Throwable throwable = mThrowable != null ? mThrowable : new Throwable(mMessage);

        return new AppError(mCode, message, throwable);
    }

    public int getCode() {
        return mCode;
    }

    @Nullable
    public String getMessage() {
        return mMessage;
    }

    @Nullable
    public Throwable getThrowable() {
        return mThrowable;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public long getMockedTimestamp() {
        return mMockedTimestamp;
    }

    public static void showError(AppError appError) {
        ViewUtil.displayAlertMsgOnUI(appError.getMessage());
    }
}
