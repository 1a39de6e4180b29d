package com.pritelor.core.auth;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.DataObject;

/**
 * Joins (active) or leaves a session live. The attendees in the session, when the server lists
 * them, are kept on the action.
 */
public class ActionSessionLiveSetActive extends AuthAction {
    private DataObject[] mUsers;

    public ActionSessionLiveSetActive(@Nullable Activity activity, @NonNull DataObject session,
                                      boolean active, @Nullable IListener listener) {
        super(activity, active ? Type.ACTION_LIVE_SESSION_SET_ACTIVE : Type.ACTION_LIVE_SESSION_SET_INACTIVE,
                session, listener);
    }

    @Nullable
    public DataObject[] getUsers() {
        return mUsers;
    }

    public void setUsers(@Nullable DataObject[] users) {
        mUsers = users;
    }
}
