/*
 * Drives the attendee login through its dialog in a Robolectric activity against a stub server
 * started from stubs/server, and checks what the listener reports, what the app and the core
 * store, and what the server logged. Each test starts its own server with the event loaded, resets
 * the app state, then builds the activity. Teardown ends the activity before stopping the server.
 * The login helper opens the dialog, fills it, submits it and waits for a callback. The tests
 * cover a good login, token refreshes by the app and by the core, a refreshed token shared by both
 * sides, and the two password failures.
 */
package com.selbero.azimov.services;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.auth.AuthCredentials;
import com.pritelor.core.auth.AuthorityEventbase;
import com.selbero.azimov.AppStartTest;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Controller;
import com.selbero.azimov.FreshApp;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Logging in with a user name and password (AttendeeApi.login and its login dialog) against the
 * platform server's sample accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendeeLoginTest {
    /**
     * A new server for each test; its requests() log holds entries of the form "METHOD path
     * status", which the assertions match exactly.
     */
    private PlatformServerProcess mServer;
    private ActivityController<Azimov_Activity> mMain;
    private FragmentActivity mActivity;
    /**
     * Written by whichever listener callback fires; login() polls it until it is no longer null.
     */
    private String mResult;

    @Before
    public void setUp() throws Exception {
        // The server is running and loaded before the app is reset and the activity built, so the
        // activity's start-up talks to this server.
        mServer = new PlatformServerProcess(new File("stubs/server")).pointApp();
        mServer.loadEvent();
        FreshApp.reset();
        mMain = Robolectric.buildActivity(Azimov_Activity.class).setup();
        mActivity = mMain.get();
    }

    @After
    public void tearDown() throws Exception {
        // The activity goes through pause, stop and destroy before its server goes away.
        mMain.pause().stop().destroy();
        mServer.stop();
    }

    /**
     * @return "activated", "fail" or "cancel": what the login reported
     */
    private String login(String user, String password) throws Exception {
        // Cleared first, so a result left by an earlier call cannot end the wait below at once.
        mResult = null;
        AttendeeApi.getInstance().login(mActivity, new AttendeeApi.OnAttendeeActivatedListener() {
            @Override
            public void onAttendeeActivated(boolean isProfileJustCreated) {
                mResult = "activated";
            }

            @Override
            public void onFail() {
                mResult = "fail";
            }

            @Override
            public void onCancel() {
                mResult = "cancel";
            }
        });
        // The condition never holds, so this is a fixed pause of about 500 ms that lets the login
        // dialog show before it is looked up.
        PlatformServerProcess.waitFor(500, () -> false);
        // Takes the most recently shown alert dialog, which must be the login dialog that was just
        // opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.sync_userId)).setText(user);
        ((EditText) dialog.findViewById(R.id.sync_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // If no callback comes within 20 s the test fails here; otherwise the value set by the
        // last callback is returned.
        assertTrue("the login ends", PlatformServerProcess.waitFor(20000, () -> mResult != null));
        return mResult;
    }

    /**
     * Dialogs that were shown but have since been dismissed are skipped by the isShowing check.
     */
    private boolean dialogShows(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && AppStartTest.findText(d.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sampleUserLogsIn() throws Exception {
        assertEquals("activated", login("ada@example.com", "lovelace"));
        AttendeeApi api = AttendeeApi.getInstance();
        assertTrue(api.isLoggedIn());
        // The sample account is attendee 1001 in the stub server's data.
        assertEquals(1001, api.getCurrentAttendeeId());
        String token = Sync.getToken(Controller.getContext(), "azimov2015");
        assertNotNull(token);
        // The app's stored token for the event and the core's current access token are the same
        // value.
        assertEquals(token, Auth.sharedInstance().getDefaultAuthority().currentCredentials().getAccessToken());
        assertTrue(mServer.requests().contains("POST /v1/auth/live/authenticate/ 200"));
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        login("ada@example.com", "lovelace");
        // requests made with the first token are done: the refresh ends it
        ServerQuiet.await(mServer);
        String first = Sync.getToken(Controller.getContext(), "azimov2015");
        // A one-element array lets the lambda write the result; null means that no callback has
        // come yet.
        final Boolean[] refreshed = {null};
        SyncRefreshTokenRequest.run(mActivity, (success, errorCode) -> refreshed[0] = success);
        assertTrue(PlatformServerProcess.waitFor(20000, () -> refreshed[0] != null));
        assertTrue(refreshed[0]);
        String second = Sync.getToken(Controller.getContext(), "azimov2015");
        assertNotEquals(first, second);

        // the core's refresh of its expired token
        AuthorityEventbase authority = (AuthorityEventbase) Auth.sharedInstance().getDefaultAuthority();
        AuthCredentials credentials = authority.currentCredentials();
        assertEquals(second, credentials.getAccessToken());
        // An expiry at the epoch makes the token count as expired, so doRefresh has to get a new
        // one from the server.
        credentials.setTokenExpiry(new Date(0));
        authority.doRefresh(new AuthAction(AuthAction.Type.ACTION_LOG_IN, null));
        // A fixed pause; the core's refresh has to finish within these 500 ms.
        PlatformServerProcess.waitFor(500, () -> false);
        assertNotEquals(second, credentials.getAccessToken());
        // The new token's expiry lies in the future.
        assertTrue(credentials.getTokenExpiry().after(new Date()));
        // the login, then the two refreshes
        assertEquals(3, Collections.frequency(mServer.requests(), "POST /v1/auth/live/authenticate/ 200"));
    }

    @Test
    public void theAppGoesOnWithTheTokenTheCoreRefreshed() throws Exception {
        login("ada@example.com", "lovelace");
        ServerQuiet.await(mServer);
        String first = Sync.getToken(Controller.getContext(), "azimov2015");

        // the token has expired: the core's next sync refreshes it
        AuthCredentials credentials = Auth.sharedInstance().getDefaultAuthority().currentCredentials();
        credentials.setTokenExpiry(new Date(0));
        // The past expiry is saved as well as set, so the stored credentials also carry it.
        credentials.save();
        final Boolean[] result = {null};
        FavoriteSyncApi.getInstance().syncFavorites(r -> result[0] = r);
        assertTrue(PlatformServerProcess.waitFor(20000, () -> result[0] != null));
        assertTrue(result[0]);
        // The same credentials object now holds the token that the sync's refresh fetched.
        String second = credentials.getAccessToken();
        assertNotEquals(first, second);

        // the app's own requests and the core's next sync go on with the new token
        result[0] = null;
        AttendeeApi.getInstance().updateAttendeeProfile(Collections.singletonMap("subtitle", "Analyst"), null, false,
                r -> result[0] = r);
        assertTrue(PlatformServerProcess.waitFor(20000, () -> result[0] != null));
        assertTrue(result[0]);
        result[0] = null;
        FavoriteSyncApi.getInstance().syncFavorites(r -> result[0] = r);
        assertTrue(PlatformServerProcess.waitFor(20000, () -> result[0] != null));
        assertTrue(result[0]);
        // The token is unchanged after the second sync, so that sync did not refresh again.
        assertEquals(second, credentials.getAccessToken());
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        assertEquals("fail", login("ada@example.com", "babbage"));
        assertFalse(AttendeeApi.getInstance().isLoggedIn());
        assertTrue(mServer.requests().contains("POST /v1/auth/live/authenticate/ 401"));
        // A 401 from the server leads to the password error shown in a dialog.
        assertTrue(dialogShows(mActivity.getString(R.string.login_password_error)));
    }

    @Test
    public void emptyPasswordFailsWithoutAsking() throws Exception {
        assertEquals("fail", login("ada@example.com", ""));
        assertFalse(AttendeeApi.getInstance().isLoggedIn());
        // An empty password is turned away before any authenticate request reaches the server.
        assertFalse(mServer.requests().toString().contains("authenticate"));
        // Here the message is found in the activity's own view tree, not in a dialog.
        assertNotNull("the message", AppStartTest.findText(mActivity.getWindow().getDecorView(),
                mActivity.getString(R.string.login_password_error)));
    }
}
