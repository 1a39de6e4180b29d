/*
 * Defines the action that asks for a favorite change on a target data object. Its two public
 * constructors feed one private constructor, which sets the action type to ACTION_FAVORITE_UPDATE
 * and stores either a toggle request or a target degree.
 */
package com.pritelor.core.auth;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.DataObject;

public class ActionFavoriteUpdate
        extends AuthAction {
    private final int mTargetDegree;
    private final boolean mToggle;

    public ActionFavoriteUpdate(@Nullable Activity activity, @NonNull DataObject target,
                                boolean toggle,
                                @Nullable IListener listener) {
        // A toggle request always has a target degree of 0.
        this(activity, target, toggle, 0, listener);
    }

    public ActionFavoriteUpdate(@Nullable Activity activity, @NonNull DataObject target, int targetDegree,
                                @Nullable IListener listener) {
        // A degree request always has toggle set to false, so callers can tell the two kinds apart
        // by the flag.
        this(activity, target, false, targetDegree, listener);
    }

    private ActionFavoriteUpdate(@Nullable Activity activity, @NonNull DataObject target,
                                 boolean toggle,
                                 int targetDegree, @Nullable IListener listener) {
        super(activity, Type.ACTION_FAVORITE_UPDATE, target, listener);
        mTargetDegree = targetDegree;
        mToggle = toggle;
    }

    public int getTargetDegree() {
        return mTargetDegree;
    }

    public boolean getToggle() { return mToggle; }
}
