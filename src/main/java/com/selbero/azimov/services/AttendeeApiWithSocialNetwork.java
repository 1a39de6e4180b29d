/*
 * Shared login flow for social networks: a subclass fetches the id and email from its network, and
 * the listener built here then runs the backend SocialNetworkAuthRequest only when that step
 * succeeded. getSocialNetwork also names the network in the profile-created popup subtitle.
 */
package com.selbero.azimov.services;

import android.app.Activity;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;

public abstract class AttendeeApiWithSocialNetwork extends AttendeeApi {

    protected void authenticateWithSocialNetwork(final Activity activity, final OnFinishListener onFinishListener) {
        SocialNetworkAuthRequest.run(new SyncLoginRequest.OnSyncLoginRequest() {
            @Override
            public void onFullyFinished(boolean ok, int errorCode) {
                // The backend error code is dropped; only the ok flag reaches the caller.
                onFinishListener.onFinish(ok);
            }

            @Override
            public void onNetworkError() {
                // A network error during the backend step is always reported as a failed login.
                onFinishListener.onFinish(false);
            }
        });
    }

    @Override
    protected String getProfileCreatedPopupSubtitle(Activity activity) {
        return activity.getString(R.string.attendee_profile_created_popup_subtitle, getSocialNetwork().name());
    }


    protected OnFinishListener getOnSocialNetworkIdAndEmailListener(final Activity activity, final OnFinishListener onFinishListener) {
        return new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                // A null result counts as failure and is passed on unchanged, still null.
                if (success != null && success) {
                    authenticateWithSocialNetwork(activity, onFinishListener);
                } else {
                    // Failure: return the same as what the given boolean gave us
                    onFinishListener.onFinish(success);
                }
            }
        };
    }


    protected abstract SocialNetwork getSocialNetwork();


}
