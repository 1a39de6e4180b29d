/*
 * Queues the note-sync action through CoreActions with the caller's activity and listener, from
 * one instance created lazily under the class lock.
 */
package com.selbero.azimov.services;

import android.app.Activity;

import com.pritelor.core.auth.AuthAction;
import com.selbero.azimov.interfaces.OnFinishListener;

/**
 * Sync of the user's notes with the server.
 */
public class NoteSyncApi {
    private static NoteSyncApi sInstance;

    public static synchronized NoteSyncApi getInstance() {
        if (sInstance == null) {
            sInstance = new NoteSyncApi();
        }
        return sInstance;
    }

    public void syncNotes(Activity activity, OnFinishListener onFinishListener) {
        CoreActions.enqueue(activity, AuthAction.Type.ACTION_NOTE_SYNC, null, onFinishListener);
    }
}
