/*
 * Passes image upload progress to registered listeners through one static Notifier shared by all
 * callers. notify wraps the object and its progress in a runnable, which calls imageStatusChanged
 * on each listener object the Notifier hands it. The private constructor prevents instances.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;

import com.pritelor.core.util.Notifier;

/**
 * Tells registered listeners how far the upload of an object's image has got (0 to 1).
 */
public final class ImageStatus {

    public interface IListener {
        void imageStatusChanged(@NonNull DataObject obj, float progress);
    }

    private ImageStatus() {
    }

    private final static Notifier<IListener> sNotifier = new Notifier<>();

    public static void registerNotify(@NonNull IListener listener) {
        sNotifier.registerNotify(listener);
    }

    public static void unregisterNotify(@NonNull IListener listener) {
        sNotifier.unregisterNotify(listener);
    }

    /**
     * obj and progress are final so that the anonymous runnable can capture them. progress is
     * passed on unchecked.
     */
    public static void notify(@NonNull final DataObject obj, final float progress) {
        sNotifier.notify(new Notifier.NotificationRunnable() {
            @Override
            public void run(@NonNull Object listener) {
                ((IListener) listener).imageStatusChanged(obj, progress);
            }
        });
    }
}
