/*
 * Runs each added task in submission order on a single daemon thread named "HttpQueue", so no two
 * requests overlap.
 */
package com.selbero.azimov.services;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the app's requests one after the other on a background thread.
 */
public final class HttpQueue {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            Thread thread = new Thread(runnable, "HttpQueue");
            // Daemon, so pending tasks do not keep the process from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });

    private HttpQueue() {
    }

    public static void addTask(@NonNull Task task) {
        EXECUTOR.execute(task);
    }
}
