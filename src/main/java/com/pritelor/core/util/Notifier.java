package com.pritelor.core.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a list of listeners and hands each notification to all of them on the UI thread.
 * Listeners are held strongly until unregistered.
 */
public class Notifier<T> {

    /**
     * Work done for one listener; the listener is passed as Object and cast by the sender.
     */
    public interface NotificationRunnable {
        void run(@NonNull Object listener);
    }

    private final CopyOnWriteArrayList<T> mListeners = new CopyOnWriteArrayList<>();

    public void registerNotify(@NonNull T listener) {
        mListeners.addIfAbsent(listener);
    }

    public void unregisterNotify(T listener) {
        mListeners.remove(listener);
    }

    /**
     * Runs at once when called on the UI thread, otherwise it is posted there.
     */
    public void notify(@NonNull final NotificationRunnable runnable) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null || mainLooper.getThread() == Thread.currentThread()) {
            deliver(runnable);
        } else {
            new Handler(mainLooper).post(new Runnable() {
                @Override
                public void run() {
                    deliver(runnable);
                }
            });
        }
    }

    private void deliver(@NonNull NotificationRunnable runnable) {
        for (T listener : mListeners) {
            try {
                runnable.run(listener);
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }
    }
}
