/*
 * Queues the core action that syncs direct messages for the loaded data set, through CoreActions
 * and with no listener.
 */
package com.selbero.azimov.services;

import android.app.Activity;

import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.model.Model;

/**
 * Sync of the direct (instant) messages between attendees of the event.
 */
public class AttendeeMessagingApi {
    private static AttendeeMessagingApi sInstance;

    /**
     * Creates the single instance on first use; synchronized so that concurrent first calls share
     * one object.
     */
    public static synchronized AttendeeMessagingApi getInstance() {
        if (sInstance == null) {
            sInstance = new AttendeeMessagingApi();
        }
        return sInstance;
    }

    public void syncDirectMessages(Activity activity) {
        CoreActions.enqueue(activity, AuthAction.Type.ACTION_MESSAGE_SYNC,
                Model.sharedInstance().getLoadedDataSet(), null);
    }
}
