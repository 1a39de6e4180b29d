package com.pritelor.core.auth;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.DataObject;

import org.json.JSONObject;

/**
 * Loads the live information of a session. The server's answer is kept on the action.
 */
public class ActionSessionLiveInfo extends AuthAction {
    private JSONObject mInfo;

    public ActionSessionLiveInfo(@Nullable Activity activity, @NonNull DataObject session,
                                 @Nullable IListener listener) {
        super(activity, Type.ACTION_LIVE_SESSION_INFO, session, listener);
    }

    @Nullable
    public JSONObject getInfo() {
        return mInfo;
    }

    public void setInfo(@Nullable JSONObject info) {
        mInfo = info;
    }
}
