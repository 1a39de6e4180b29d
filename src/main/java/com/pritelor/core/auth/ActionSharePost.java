/*
 * Wraps an ACTION_SHARE_POST action around the object being shared and the message text. Both may
 * be null, and the message is stored as given for the handler to read through getMessage.
 */
package com.pritelor.core.auth;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.pritelor.core.model.DataObject;

/**
 * Posts a message about an object to a social network.
 */
public class ActionSharePost extends AuthAction {
    private final String mMessage;

    public ActionSharePost(@Nullable Activity activity, @Nullable DataObject obj, @Nullable String message,
                           @Nullable IListener listener) {
        super(activity, Type.ACTION_SHARE_POST, obj, listener);
        mMessage = message;
    }

    @Nullable
    public String getMessage() {
        return mMessage;
    }
}
