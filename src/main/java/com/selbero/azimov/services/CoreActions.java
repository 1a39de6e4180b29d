package com.selbero.azimov.services;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.AppError;
import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.model.DataObject;
import com.selbero.azimov.interfaces.OnFinishListener;

/**
 * Runs the app's syncs through the core authority's actions, as the signed-in user.
 */
final class CoreActions {

    private CoreActions() {
    }

    /**
     * Queues the action. The listener gets true or false, or null when the action was not run
     * (unsupported, throttled or cancelled).
     */
    static void enqueue(@Nullable Activity activity, @NonNull AuthAction.Type type, @Nullable DataObject obj,
                        @Nullable final OnFinishListener listener) {
        Sync.shareSessionWithCore();
        new AuthAction(activity, type, obj, new AuthAction.IListener() {
            @Override
            public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
                if (listener != null) {
                    listener.onFinish(action.isCancelled() ? null : success);
                }
            }
        }).enqueue();
    }
}
