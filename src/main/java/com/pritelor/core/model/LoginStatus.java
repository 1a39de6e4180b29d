/*
 * Carries a login or logout event and fans it out to listeners through one static Notifier shared
 * by the whole process.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;

import com.pritelor.core.util.Notifier;

/**
 * Tells registered listeners when the user logs in or out.
 */
public final class LoginStatus {

    public interface IListener {
        void loginStatusChanged(@NonNull LoginStatus status);
    }

    public enum Type {
        LOGGED_IN,
        LOGGED_OUT
    }

    private final Type mType;
    /**
     * Set only by the caller of notify; the one-argument notify always leaves it false.
     */
    private final boolean mIsUserChanged;

    public LoginStatus(@NonNull Type type, boolean isUserChanged) {
        mType = type;
        mIsUserChanged = isUserChanged;
    }

    @NonNull
    public Type getType() {
        return mType;
    }

    /**
     * True when a different user than before has logged in.
     */
    public boolean isUserChanged() {
        return mIsUserChanged;
    }

    /**
     * Static and shared, so every notify call reaches whatever listeners have been registered
     * here, whichever code registered them.
     */
    private final static Notifier<IListener> sNotifier = new Notifier<>();

    public static void registerNotify(@NonNull IListener listener) {
        sNotifier.registerNotify(listener);
    }

    public static void unregisterNotify(@NonNull IListener listener) {
        sNotifier.unregisterNotify(listener);
    }

    /**
     * Use the two-argument form when the login brought in a different user; this one always
     * reports false.
     */
    public static void notify(@NonNull Type type) {
        notify(type, false);
    }

    public static void notify(@NonNull Type type, boolean isUserChanged) {
        // Built once before dispatch, so each listener's run receives the same immutable
        // LoginStatus object.
        final LoginStatus status = new LoginStatus(type, isUserChanged);
        sNotifier.notify(new Notifier.NotificationRunnable() {
            @Override
            public void run(@NonNull Object listener) {
                ((IListener) listener).loginStatusChanged(status);
            }
        });
    }
}
