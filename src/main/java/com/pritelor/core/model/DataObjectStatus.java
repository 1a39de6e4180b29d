package com.pritelor.core.model;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Notifier;

/**
 * PROGRAMMER'S GUIDE:
 * <p/>
 * All activities that are viewing a certain data object should register as listener so
 * that we can inform when the data object changes (i.e. bookmarked exhibitor)
 */
public final class DataObjectStatus {
    /**
     * Called for every DataObjectStatus.notify on the changed object.
     */
    public static interface IListener {
        void dataObjectChanged(@NonNull DataObject obj, @Nullable Activity activity, int section);
    }


    // region Notifications
    private final static Notifier<IListener> sNotifier = new Notifier<IListener>();

    public static void registerNotify(@NonNull IListener listener) {
        sNotifier.registerNotify(listener);
    }

    public static void unregisterNotify(IListener newListener) {
        sNotifier.unregisterNotify(newListener);
    }

    public static void notify(@NonNull final DataObject obj, @Nullable final Activity activity, final int section) {
        // The cast holds because registerNotify accepts only IListener.
        sNotifier.notify(new Notifier.NotificationRunnable() {
            @Override
            public void run(@NonNull Object listener) {
                ((IListener) listener).dataObjectChanged(obj, activity, section);
            }
        });
    }


    /**
     * Shorthand with no activity and section 0.
     */
    public static void notify(@NonNull DataObject obj) {
        notify(obj, null /* activity */, 0);
    }

    // endregion
}
