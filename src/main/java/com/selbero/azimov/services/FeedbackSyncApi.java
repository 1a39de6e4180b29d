package com.selbero.azimov.services;

import android.app.Activity;

import com.pritelor.core.auth.AuthAction;
import com.selbero.azimov.interfaces.OnFinishListener;

/**
 * Sync of the user's feedback answers with the server.
 */
public class FeedbackSyncApi {
    private static FeedbackSyncApi sInstance;

    public static synchronized FeedbackSyncApi getInstance() {
        if (sInstance == null) {
            sInstance = new FeedbackSyncApi();
        }
        return sInstance;
    }

    /**
     * True when the server takes feedback and automatic sync is on.
     */
    public boolean isEnabled() {
        return new AuthAction(AuthAction.Type.ACTION_FEEDBACK_SYNC, null).isSupported();
    }

    public void sync(Activity activity, OnFinishListener onFinishListener) {
        CoreActions.enqueue(activity, AuthAction.Type.ACTION_FEEDBACK_SYNC, null, onFinishListener);
    }
}
