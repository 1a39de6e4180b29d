/*
 * Carries an immutable snapshot of one database status event and broadcasts it through one static
 * Notifier shared by the whole class. Callers use the public static notify overloads, which fill
 * the fields they don't take with defaults: null error, null debug message, progress 0, and both
 * change flags false. They hand the new instance to the private notify, which wraps it in a
 * NotificationRunnable. The runnable casts each listener the Notifier gives it and passes it the
 * same status object. Listeners join with registerNotify and leave with unregisterNotify.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.AppError;
import com.pritelor.core.util.Notifier;

/**
 * PROGRAMMER'S GUIDE: All activities that are viewing the database should register as listener so
 * we can tell them when different databases changed
 */
public final class DBStatus {
    /**
     * Every registered listener receives every status for every database type, so an
     * implementation that cares about one database must check getDbType itself.
     */
    public static interface IListener {
        void dbStatusChanged(@NonNull DBStatus status);
    }

    public enum Type {
        UPDATE_STARTED,
        UPDATE_FINISHED,
        DOWNLOAD_PROGRESS,
        /**
         * The overload that takes a String debug message does not check the type, so DEBUG is only
         * a convention for callers.
         */
        DEBUG, // for when status.getDebugMessage() has something in it
    }

    private final EventbaseDB.Type mDbType;
    private final Type mType;
    private final AppError mError;
    private final String mDebugMessage;
    /**
     * Only the float overload of notify sets this, and every other overload passes 0, so a reading
     * of 0 does not prove a DOWNLOAD_PROGRESS event.
     */
    private final float mProgress; // Used with DOWNLOAD_PROGRESS
    private final boolean mIsContentChanged;
    private final boolean mIsPidChanged;

    public DBStatus(@NonNull EventbaseDB.Type dbType, @NonNull Type type,
            @Nullable AppError error, @Nullable String debugMessage, float progress,
            boolean isContentChanged, boolean isPidChanged) {
        mDbType = dbType;
        mType = type;
        mError = error;
        mDebugMessage = debugMessage;
        mProgress = progress;
        mIsContentChanged = isContentChanged;
        mIsPidChanged = isPidChanged;
    }

    public EventbaseDB.Type getDbType() {
        return mDbType;
    }

    public Type getType() {
        return mType;
    }

    public AppError getError() {
        return mError;
    }

    public String getDebugMessage() {
        return mDebugMessage;
    }

    public float getProgress() {
        return mProgress;
    }

    public boolean isContentChanged() {
        return mIsContentChanged;
    }

    public boolean isPidChanged() {
        return mIsPidChanged;
    }

    // region Notifications
    private final static Notifier<IListener> sNotifier = new Notifier<>();

    /**
     * All listeners share the one static notifier, whatever database they watch.
     */
    public static void registerNotify(@NonNull IListener listener) {
        sNotifier.registerNotify(listener);
    }

    public static void unregisterNotify(@NonNull IListener listener) {
        sNotifier.unregisterNotify(listener);
    }

    /**
     * Private, so every broadcast goes through one of the overloads below and gets its defaults
     * from them.
     */
    private static void notify(@NonNull final DBStatus status) {
        sNotifier.notify(new Notifier.NotificationRunnable() {
            @Override
            public void run(@NonNull Object listener) {
                ((IListener) listener).dbStatusChanged(status);
            }
        });
    }

    /**
     * For example, notify(t, UPDATE_STARTED) sends a status with a null error, a null message,
     * progress 0, and false for both isContentChanged and isPidChanged.
     */
    public static void notify(@NonNull EventbaseDB.Type dbType, @NonNull Type type) {
        notify(new DBStatus(dbType, type, null, null, 0, false, false));
    }

    public static void notify(@NonNull EventbaseDB.Type dbType, @NonNull Type type, @Nullable String debugMessage) {
        notify(new DBStatus(dbType, type, null, debugMessage, 0, false, false));
    }

    public static void notify(@NonNull EventbaseDB.Type dbType, @NonNull Type type, @Nullable AppError error) {
        notify(new DBStatus(dbType, type, error, null, 0, false, false));
    }

    /**
     * The only overload that can set the content-changed and pid-changed flags; every other
     * overload sends them as false.
     */
    public static void notify(@NonNull EventbaseDB.Type dbType, @NonNull Type type, @Nullable AppError error,
            boolean isContentChanged, boolean isPidChanged) {
        notify(new DBStatus(dbType, type, error, null, 0, isContentChanged, isPidChanged));
    }

    public static void notify(@NonNull EventbaseDB.Type dbType, @NonNull Type type, float progress) {
        notify(new DBStatus(dbType, type, null, null, progress, false, false));
    }
    // endregion
}
