/*
 * Tests the logout from the Settings screen against a stub server. setUp logs in the way a user
 * would: it clicks Settings and "Log in", fills the dialog, waits until the app is logged in and
 * the attendee directory is present, and then waits for the server to go quiet. The click helper
 * finds a view by its text and climbs to a clickable parent. The dialog helpers work on the latest
 * shown dialog. The tests check that a logout ends the app's session, the core's session and the
 * server's session. They also check that unsynced leads bring up a warning first, which can be
 * declined.
 */
package com.selbero.azimov.services;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.model.Lead;
import com.pritelor.core.model.LoginStatus;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Logging out from the Settings screen (LogoutDialog_Fragment, AttendeeApi.logout) against the
 * platform server, and the warning about unsynced leads that comes first.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendeeLogoutTest {
    /**
     * The event's pid, used to read the stored token and in the directory URL.
     */
    private static final String PID = "azimov2015";

    private PlatformServerProcess mServer;
    private ActivityController<Azimov_Activity> mMain;

    @Before
    public void setUp() throws Exception {
        mServer = new PlatformServerProcess(new File("stubs/server")).pointApp();
        mServer.loadEvent();
        FreshApp.reset();
        mMain = Robolectric.buildActivity(Azimov_Activity.class).setup();
        click("Settings");
        click("Log in");
        Dialog login = topDialog();
        ((EditText) login.findViewById(R.id.sync_userId)).setText("ada@example.com");
        ((EditText) login.findViewById(R.id.sync_password)).setText("lovelace");
        button(login, DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the directory as well as the login, because the logout test checks that the
        // directory is removed.
        assertTrue("logged in with the directory", PlatformServerProcess.waitFor(20000,
                () -> api().isLoggedIn() && api().isDBPresent(Controller.getContext())));
        // Waits until the server's request count has stayed the same for 15 checks in a row (or 10
        // s), so the syncs after the login are over.
        ServerQuiet.await(mServer);
    }

    @After
    public void tearDown() throws Exception {
        mMain.pause().stop().destroy();
        mServer.stop();
    }

    private static AttendeeApi api() {
        return AttendeeApi.getInstance();
    }

    private View root() {
        return mMain.get().getWindow().getDecorView();
    }

    /** Clicks the row of the current screen that shows the text. */
    private void click(String text) throws Exception {
        View v = AppStartTest.findText(root(), text);
        assertNotNull(text, v);
        // The text view itself may not take clicks, so the loop climbs to the first clickable
        // ancestor.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // A fixed 300 ms pause for the screen to react to the click.
        PlatformServerProcess.waitFor(300, () -> false);
    }

    private static Dialog topDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // isShowing guards against taking a dialog that was already dismissed.
        assertTrue("a dialog shows", d != null && d.isShowing());
        return d;
    }

    private static boolean shows(Dialog d, String text) {
        return AppStartTest.findText(d.getWindow().getDecorView(), text) != null;
    }

    private static View button(Dialog d, int which) {
        // The dialog may be a support-library or a framework AlertDialog, and each has its own
        // getButton; any other Dialog type fails the cast.
        return d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
    }

    /** Log out in Settings, confirmed in the logout dialog. */
    private void logOut() throws Exception {
        click(mMain.get().getString(R.string.logout));
        Dialog confirm = topDialog();
        button(confirm, DialogInterface.BUTTON_POSITIVE).performClick();
        // Only a 1 s pause; the logout request may reach the server later, so the tests poll the
        // request count.
        PlatformServerProcess.waitFor(1000, () -> false);
    }

    private int logoutRequests() {
        // Counts only successful logout requests; the tests expect 0 before a confirmed logout and
        // exactly 1 after it.
        return Collections.frequency(mServer.requests(), "GET /v1/auth/live/logout/ 200");
    }

    /** @return the HTTP status of the attendee directory's update check made with the token */
    private int directoryStatus(String token) throws Exception {
        // Queries the server directly, bypassing the app, with the token as a query parameter;
        // only the status code is read, and the connection is closed in every case.
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.url()
                + "v1/db/attendee/get_updates/?pid=" + PID + "&token=" + token).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void logOutEndsTheSession() throws Exception {
        String token = Sync.getToken(Controller.getContext(), PID);
        assertEquals(200, directoryStatus(token));

        // a request still queued (e.g. a sync under way) goes first; the logout is sent after it
        HttpQueue.addTask(new Task() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // done
                }
            }
        });
        final List<LoginStatus.Type> core = new ArrayList<>();
        // Records each core login status reported while logging out; the listener is removed right
        // after logOut, so later notifications are not counted.
        LoginStatus.IListener listener = status -> core.add(status.getType());
        LoginStatus.registerNotify(listener);
        logOut();
        LoginStatus.unregisterNotify(listener);
        // The request log serves as the failure message; the logout must arrive exactly once,
        // after the sleeping task.
        assertTrue(mServer.requests().toString(), PlatformServerProcess.waitFor(10000, () -> logoutRequests() == 1));
        assertFalse(api().isLoggedIn());
        // Exactly one status change, LOGGED_OUT, is expected from the core.
        assertEquals("the core logged out too", Collections.singletonList(LoginStatus.Type.LOGGED_OUT), core);
        assertFalse("the directory is removed", api().isDBPresent(Controller.getContext()));
        assertNull(Auth.sharedInstance().getDefaultAuthority().currentCredentials().getAccessToken());
        // A 401 for the old token shows that the server ended the session, not only the app.
        assertEquals("the server no longer takes the token", 401, directoryStatus(token));
        assertNotNull("Settings offers to log in again", AppStartTest.findText(root(), "Log in"));
    }

    @Test
    public void unsyncedLeadsAreWarnedAboutFirst() throws Exception {
        Lead synced = Lead.createAsNewManualLead();
        synced.save();
        // One lead is marked as synced and a second one is left unsynced, so the unsynced count is
        // exactly 1.
        synced.updateIsSynced(true);
        Lead.createAsNewManualLead().save();
        assertEquals(1, LeadSyncApi.getInstance().numOfUnSyncedLeads());
        String warning = mMain.get().getString(R.string.message_warning_unsynced_leads);

        // declined: still logged in
        logOut();
        Dialog alert = topDialog();
        assertTrue(shows(alert, warning));
        // The negative button declines the warning, so no logout request is sent.
        button(alert, DialogInterface.BUTTON_NEGATIVE).performClick();
        PlatformServerProcess.waitFor(500, () -> false);
        assertTrue(api().isLoggedIn());
        assertEquals(0, logoutRequests());

        // asked again, and confirmed
        logOut();
        alert = topDialog();
        assertTrue(shows(alert, warning));
        button(alert, DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(PlatformServerProcess.waitFor(10000, () -> logoutRequests() == 1));
        assertFalse(api().isLoggedIn());
    }
}
