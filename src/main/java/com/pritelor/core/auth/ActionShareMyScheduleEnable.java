package com.pritelor.core.auth;

import android.app.Activity;
import android.support.annotation.Nullable;

/**
 * Turns Share My Schedule on or off on the server (ACTION_SHARE_MY_SCHEDULE_ENABLE), or reads its
 * state (ACTION_SHARE_MY_SCHEDULE_CHECK_ENABLED), in which case the read state replaces the
 * enabled flag.
 */
public class ActionShareMyScheduleEnable extends AuthAction {
    private boolean mEnabled;

    public ActionShareMyScheduleEnable(@Nullable Activity activity, Type type, boolean enabled,
                                       @Nullable IListener listener) {
        super(activity, type, null, listener);
        mEnabled = enabled;
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
