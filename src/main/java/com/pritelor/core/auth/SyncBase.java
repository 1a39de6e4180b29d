package com.pritelor.core.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;

/**
 * Base of the server sync helpers: logs what goes to and comes back from the server.
 */
public abstract class SyncBase {

    public static void logSent(@NonNull String tag, @Nullable String data) {
        Log.d(tag, "Sent: " + data);
    }

    public static void logReceived(@NonNull String tag, @Nullable String data) {
        Log.d(tag, "Received: " + data);
    }
}
