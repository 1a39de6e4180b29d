package com.pritelor.core.auth;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.pritelor.core.model.DataObject;

/**
 * Download of the private social network messages posted on an object (null for the whole
 * event).
 */
public class ActionMessageSync extends AuthAction {

    public ActionMessageSync(@Nullable Activity activity, @Nullable DataObject master,
                             @Nullable IListener listener) {
        super(activity, Type.ACTION_MESSAGE_PSN_SYNC, master, listener);
    }
}
