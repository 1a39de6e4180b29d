package com.pritelor.core.auth;

import android.app.Activity;
import android.support.annotation.Nullable;

import org.json.JSONArray;

/**
 * Loads the sessions that currently have live polls. The server's list is kept on the action.
 */
public class ActionSessionLiveGetSessionsWithPolls extends AuthAction {
    private JSONArray mSessions;

    public ActionSessionLiveGetSessionsWithPolls(@Nullable Activity activity, @Nullable IListener listener) {
        super(activity, Type.ACTION_LIVE_SESSION_POLLS, null, listener);
    }

    @Nullable
    public JSONArray getSessions() {
        return mSessions;
    }

    public void setSessions(@Nullable JSONArray sessions) {
        mSessions = sessions;
    }
}
