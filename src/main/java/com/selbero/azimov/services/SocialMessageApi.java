package com.selbero.azimov.services;

import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.model.Message;

/**
 * Sync of the event's private social network posts: the user's unsynced posts go out and the
 * newer posts come in.
 */
public class SocialMessageApi {
    private static SocialMessageApi sInstance;

    public static synchronized SocialMessageApi getInstance() {
        if (sInstance == null) {
            sInstance = new SocialMessageApi();
        }
        return sInstance;
    }

    public void syncAll() {
        CoreActions.enqueue(null, AuthAction.Type.ACTION_MESSAGE_PSN_SYNC, Message.helper(), null);
    }
}
