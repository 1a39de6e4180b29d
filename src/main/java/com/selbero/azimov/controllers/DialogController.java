package com.selbero.azimov.controllers;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.annotations.ProgressDialogStyle;
import com.selbero.azimov.dialogs.AlertDialogFragment;
import com.selbero.azimov.fragments.Dialogs.LogoutDialog_Fragment;
import com.selbero.azimov.fragments.Dialogs.ProgressDialogFragment;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.AlertClicked;
import com.selbero.azimov.otto.DialogPostWrapper;
import com.selbero.azimov.otto.LinkedInLogin;
import com.selbero.azimov.pojo.otto.LinkedInStatus;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.LinkedIn;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.WebAuthDialog;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Controls any general dialogs required.
 */
public class DialogController implements LifeCycleObserver {

    /**
     * Loading tag
     */
    private static final String LOADING = "loading";

    /**
     * Logout tag
     */
    private static final String LOGOUT = "logout";

    /**
     * Alert tag
     */
    private static final String ALERT = "alert";

    /**
     * Fragment manager
     */
    private FragmentManager mManager;

    /**
     * Activity we're attached to.
     */
    private volatile FragmentActivity mActivity;

    /**
     * Constructor
     */
    public DialogController(FragmentActivity activity) {

        // save manager
        mManager = activity.getSupportFragmentManager();
        // Read later from a runnable posted to the UI thread to build the web auth dialog.
        mActivity = activity;
    }

    /**
     * On dialog attach
     */
    @Subscribe
    public void onAttachDialog(DialogPostWrapper wrapper) {

        // get a reference to the fragment
        DialogFragment dialog = wrapper.dialog;

        // show it
        dialog.show(mManager, LOADING);

    }

    /**
     * Possible actions
     */
    public enum Action {
        NO_ACTION,
        action,

        LEADS_LOGOUT
    }

    /**
     * We're handling a logout event here
     */
    @Subscribe
    public void onAlertClicked(AlertClicked action) {

        // Only LEADS_LOGOUT is acted on; every other action falls through and is ignored.
        switch (action.action) {

            case LEADS_LOGOUT:
                // A negative or any other answer leaves both the prompt flag and the session
                // unchanged.
                if (action.type.equals(AlertClicked.Type.POSITIVE)) {

                    // Set before logging out, so the leads prompt stays suppressed once logout
                    // begins.
                    Prefs.getInstance().put("prefs_ignore_leads_prompt", true);
                    AttendeeApi.getInstance().logout(Controller.getContext());

                }
                break;

        }

    }

    /**
     * Perform a linked in login
     *
     * @param login The login object
     */
    @Subscribe
    public void onLinkedInLogin(final LinkedInLogin login) {

        // Getting the request token is a blocking network call, so the whole flow starts off the
        // UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {

                // the finish listener
                final OnFinishListener onAuthFinishListener = login.getOnFinishListener();

                // load with linked in keys
                final OAuthService oauthService = LinkedIn.getOAuthService();

                // Obtain the Request Token
                final Token finalRequestToken;
                try {
                    // Any OAuthException ends the flow with onFinish(false) and no dialog is
                    // shown.
                    finalRequestToken = oauthService.getRequestToken();
                } catch (OAuthException oauthProblem) {
                    oauthProblem.printStackTrace();

                    // check for timestamp error
                    if (oauthProblem.getMessage() != null && oauthProblem.getMessage().contains("timestamp_refused")) {
                        // A skewed device clock makes the provider refuse the signed request. Here
                        // the message is matched as a substring, but onWebAuthFailed needs an
                        // exact match.
                        ViewUtil.displayAlertMsgOnUI("Please check your device time");
                    }

                    // do callback
                    onAuthFinishListener.onFinish(false);

                    return;
                }

                // Get the Authorization Url
                final String authUrl = oauthService.getAuthorizationUrl(finalRequestToken);

                // open web view
                Util.runOnUiThread(new Runnable() {

                    // WebAuthDialog is a view, so it is built and shown on the UI thread.
                    @Override
                    public void run() {
                        new WebAuthDialog(mActivity, authUrl, "http://oauth-callback.example", new WebAuthDialog.OnWebAuthFinishListener() {

                            // A null or empty verifier counts as failure and calls
                            // onFinish(false).
                            @Override
                            public void onWebAuthFinish(final String oauthToken, final String oauthVerifier) {

                                // got token
                                if (!TextUtils.isEmpty(oauthVerifier)) {

                                    // The token exchange is another network call, so it runs on a
                                    // new thread. onFinish(true) and the status post therefore run
                                    // off the UI thread.
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Trade the Request Token and Verifier for the Access Token
                                            Verifier verifier = new Verifier(oauthVerifier);
                                            // The token is saved before the listener and the
                                            // status event fire, so either can read it from prefs.
                                            final Token accessToken;
                                            try {
                                                accessToken = oauthService.getAccessToken(finalRequestToken, verifier);
                                            } catch (OAuthException e) {
                                                e.printStackTrace();

                                                // call finish listener
                                                onAuthFinishListener.onFinish(false);

                                                return;
                                            }

                                            // stored access token
                                            LinkedIn.saveLinkedInAccessTokenInPrefs(accessToken);

                                            // call finish listener
                                            onAuthFinishListener.onFinish(true);

                                            // send login status
                                            BusProvider.post(new LinkedInStatus(true));

                                            // if the recommender is enabled, get friends and
                                            // profile after login
                                            boolean recommendedLinkedIn = Settings.getBoolean("CONFIG_recommended_linked_in", false);

                                            // Friends and profile are fetched only when this
                                            // config flag is set; it defaults to false.
                                            if (recommendedLinkedIn) {
                                                LinkedIn.getLinkedInFriendsAndProfile();
                                            }

                                        }
                                    }).start();

                                } else {

                                    // call finish listener
                                    onAuthFinishListener.onFinish(false);

                                }

                            }

                            @Override
                            public void onWebAuthFailed(String oauthProblem) {

                                // check for timestamp error
                                if (oauthProblem != null && oauthProblem.equals("timestamp_refused")) {
                                    ViewUtil.displayAlertMsgOnUI("Please check your device time");
                                }

                                // call finish listener
                                onAuthFinishListener.onFinish(false);
                            }

                            // Cancel reports null, not false, so listeners see three results: true
                            // for success, false for failure and null for cancel.
                            @Override
                            public void onWebAuthCanceled() {
                                // call finish listener
                                onAuthFinishListener.onFinish(null);
                            }

                        }).show();

                    }
                });

            }
        }).start();

    }

    /**
     * Show the loading dialog ( uses the default loading message ).
     *
     * @return fragment
     */
    public static DialogFragment showLoadingDialog() {
        return showLoadingDialog("", 0);
    }

    /**
     * Show the loading dialog , with the specified message.
     *
     * @return The DialogFragment
     */
    public static ProgressDialogFragment showLoadingDialog(String message, int style) {

        // the dialog fragment
        ProgressDialogFragment dialog = new ProgressDialogFragment();

        // need to create args with the message
        Bundle args = new Bundle();
        // An empty string is stored as is; it is not replaced with a default message here.
        args.putString("message", message);
        // The style is keyed by the annotation's fully qualified class name, so the reader must
        // use the same key.
        args.putInt(ProgressDialogStyle.class.getName(), style);

        // apply bundle args
        dialog.setArguments(args);

        // post this over the bus, the dialog controller will see it and
        // get the fragment manager to show it
        BusProvider.post(new DialogPostWrapper(dialog));

        // return dialog fragment
        return dialog;
    }

    /**
     * An alert posted on the bus as it is, without a DialogPostWrapper (e.g. a login error).
     *
     * @param dialog the alert to show
     */
    @Subscribe
    public void onAttachDialog(AlertDialogFragment dialog) {

        // show dialog
        dialog.show(mManager, ALERT);

    }

    /**
     * On logout dialog show
     *
     * @param dialog the logout dialog to show
     */
    @Subscribe
    public void onAttachDialog(LogoutDialog_Fragment dialog) {

        // show dialog
        dialog.show(mManager, LOGOUT);

    }

    /**
     * Show the logout dialog, called only for global logouts submitted from anywhere in the app.
     *
     * @param onFinish called when logout action has been completed
     * @return The DialogFragment
     */
    public static DialogFragment showLogoutDialog(OnFinishListener onFinish) {

        // the dialog fragment
        LogoutDialog_Fragment dialog = new LogoutDialog_Fragment();

        // set finish listener
        dialog.setOnFinishListener(onFinish);

        // post this over the bus, the dialog controller will see it and
        // get the fragment manager to show it
        BusProvider.post(dialog);

        // return dialog fragment
        return dialog;
    }

    /**
     * Show the logout dialog, called only for global logouts submitted from anywhere in the app.
     *
     * @return The DialogFragment
     */
    public static DialogFragment showLogoutDialog() {

        // No finish listener is attached to the dialog.
        return showLogoutDialog(null);

    }


    @Override
    public void onCreate(Bundle savedState) {

    }

    @Override
    public void onRestore(Bundle savedState) {

    }

    @Override
    public void onSave(Bundle stateToSave) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {
        // Bus handlers here only run between onResume and onPause; events posted while paused
        // never reach this controller.
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        // Unregistering must pair with the register in onResume, as the bus is registered again on
        // every resume.
        BusProvider.unregister(this);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onBackPress() {
        // Never consumes the back press.
        return false;
    }
}
