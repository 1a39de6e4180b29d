package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Notifier;

/**
 * PROGRAMMER'S GUIDE: screens showing the game register as listener so they hear when the game
 * sections change or when a submitted code was accepted or refused
 */
public final class GameStatus {
    public static interface IListener {
        void gameSectionsChanged();

        void codeSubmitted(boolean success, @Nullable String info);
    }

    // region Notifications
    private final static Notifier<IListener> sNotifier = new Notifier<>();

    public static void registerNotify(@NonNull IListener listener) {
        sNotifier.registerNotify(listener);
    }

    public static void unregisterNotify(@NonNull IListener listener) {
        sNotifier.unregisterNotify(listener);
    }

    public static void notifyGameSectionsChanged() {
        sNotifier.notify(new Notifier.NotificationRunnable() {
            @Override
            public void run(@NonNull Object listener) {
                ((IListener) listener).gameSectionsChanged();
            }
        });
    }

    public static void notifyCodeSubmitted(final boolean success, @Nullable final String info) {
        sNotifier.notify(new Notifier.NotificationRunnable() {
            @Override
            public void run(@NonNull Object listener) {
                ((IListener) listener).codeSubmitted(success, info);
            }
        });
    }
    // endregion
}
