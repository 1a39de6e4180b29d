package com.selbero.azimov.services;

import android.app.Activity;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.model.Model;

/**
 * Login needs both the inherited login and an external user id stored by Sync.
 */
public abstract class AttendeeApiWithExternalAuth extends AttendeeApiWithUsernamePassword {

    @Override
    public boolean isLoggedIn() {
        // For now we check Xomo auth along with the external auth
        return super.isLoggedIn() && Sync.containsExtUserId(Controller.getContext());
    }

    @Override
    protected void doLogin(final Activity activity, final String username, String password, final OnFinishListener onFinishListener) {

        // External credentials are saved to the external prefs before any further step, so they
        // stay even if the later authorization fails.
        doLoginWithExternalAuth(activity, username, password, new OnLoginWithExternalAuthFinishListener() {
            @Override
            public void onFinish(Boolean success, String userId, String userToken) {

                if (success != null && success) {
                    Preference prefs = Sync.getExtPreferences();

                    prefs.put("external_username", username);
                    prefs.put("external_user_id", userId);
                    prefs.put("external_token", userToken);

                    // With no pid there is nothing to authorize, so external success alone counts
                    // as login.
                    if (TextUtils.isEmpty(Model.getPid())) {
                        // If the pid is empty, we are done here
                        onFinishListener.onFinish(true);
                    } else {
                        authorizeInXomoAPI(activity, onFinishListener);
                    }

                } else {
                    // Failure: return the same as what the given boolean gave us.
                    onFinishListener.onFinish(success);
                }
            }
        });
    }

    public void authorizeInXomoAPI(Activity activity, final OnFinishListener onFinishListener) {
        SyncLoginRequestWithExternalAuth.run(getSsoPrefix(), activity, new SyncLoginRequest.OnSyncLoginRequest() {
            @Override
            public void onFullyFinished(boolean ok, int errorCode) {
                // A failure with error code 0 is treated like a network error: it counts as
                // success when isLoginNetworkErrorOk() allows it.
                if (!ok && errorCode == 0 && isLoginNetworkErrorOk()) {
                    ok = true;
                }
                onFinishListener.onFinish(ok);
            }

            @Override
            public void onNetworkError() {
                // Network errors pass or fail according to the same isLoginNetworkErrorOk()
                // setting.
                onFinishListener.onFinish(isLoginNetworkErrorOk());
            }
        });
    }

    protected abstract void doLoginWithExternalAuth(Activity activity, String username, String password, OnLoginWithExternalAuthFinishListener onLoginFinishListener);

    protected abstract String getSsoPrefix();


    public interface OnLoginWithExternalAuthFinishListener {

        /**
         * @param success     true if the login was successful, false otherwise
         * @param externalId  The external id from the auth provider
         * @param accessToken The access token, if applicable.
         */
        void onFinish(Boolean success, String externalId, String accessToken);
    }
}
