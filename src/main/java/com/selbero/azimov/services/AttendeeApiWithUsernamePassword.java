/*
 * Signs the attendee in through a LoginDialog shown on the UI thread, then runs SyncLoginRequest
 * with the entered credentials. Account creation, password reset and cancel all report null to the
 * listener, and empty fields report false. A login reports the request's success flag, and a
 * network error reports whatever isLoginNetworkErrorOk() returns.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.LoginDialog;

/**
 * Signs the attendee in with a user name and password (or a confirmation code) asked in a
 * {@link LoginDialog}.
 */
public class AttendeeApiWithUsernamePassword extends AttendeeApi {

    /**
     * The listener gets true or false for the login, false for empty fields and null when the
     * dialog is cancelled.
     */
    @Override
    public void authenticate(final FragmentActivity activity, final OnFinishListener listener) {
        // The dialog is created on the UI thread, since authenticate may be called from another
        // thread.
        Util.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                new LoginDialog(activity, new LoginDialog.OnLoginDialogListener() {
                    @Override
                    public void onCreateAccountClick() {
                        // Choosing account creation ends the attempt with no result, the same as
                        // cancelling.
                        listener.onFinish(null);
                    }

                    @Override
                    public void onResetPasswordClick() {
                        listener.onFinish(null);
                    }

                    @Override
                    public void onLoginClick(String username, String password, String confcode) {
                        // A confirmation code takes precedence: it is sent in the password slot
                        // with a null user name.
                        if (confcode != null) {
                            doLogin(activity, null, confcode, listener);
                        } else {
                            doLogin(activity, username, password, listener);
                        }
                    }

                    @Override
                    public void onCancelClick() {
                        listener.onFinish(null);
                    }

                    @Override
                    public void onEmptyUsernameOrPassword() {
                        // Empty fields end the attempt as a failure without sending any request.
                        listener.onFinish(false);
                    }
                }).show();
            }
        });
    }

    /**
     * A network error counts as success only when {@link #isLoginNetworkErrorOk()} allows it.
     */
    protected void doLogin(final Activity activity, final String username, String password,
                           final OnFinishListener onFinishListener) {
        SyncLoginRequest.run(activity, new SyncLoginRequest.OnSyncLoginRequest() {
            @Override
            public void onFullyFinished(boolean success, int errorCode) {
                // The error code is dropped; the listener gets only the success flag.
                onFinishListener.onFinish(success);
            }

            @Override
            public void onNetworkError() {
                onFinishListener.onFinish(isLoginNetworkErrorOk());
            }
        }, username, password, false);
    }

    @Override
    protected String getProfileCreatedPopupSubtitle(Activity activity) {
        // The subtitle string is formatted with the app's name.
        return activity.getString(R.string.attendee_profile_created_popup_subtitle, activity.getString(R.string.app_name));
    }
}
