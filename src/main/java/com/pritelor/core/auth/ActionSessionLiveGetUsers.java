package com.pritelor.core.auth;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.DataObject;

/**
 * Loads the attendees who joined a session, either as plain attendees or, detailed, wrapped with
 * their live state.
 */
public class ActionSessionLiveGetUsers extends AuthAction {
    private DataObject[] mUsers;

    public ActionSessionLiveGetUsers(@Nullable Activity activity, @NonNull DataObject session,
                                     boolean detailed, @Nullable IListener listener) {
        super(activity, detailed ? Type.ACTION_LIVE_SESSION_USERS_DETAILED : Type.ACTION_LIVE_SESSION_USERS,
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
