/*
 * Runs the app end to end against a local platform server, using a copy of the sample data plus an
 * SQL file that enables Facebook sync and sets a Facebook id. setUp writes that file, starts the
 * server and points the app at it, loads the event, resets the app and starts the main activity;
 * tearDown undoes each step. The test taps through Settings to log in, then checks the attendee
 * API and the server's request log. It then opts out of the directory and calls login again,
 * expecting the identity to be added to the same account.
 */
package com.selbero.azimov.services;

import android.view.View;

import com.selbero.azimov.AppStartTest;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Controller;
import com.selbero.azimov.FreshApp;
import com.selbero.azimov.PlatformServerProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * An app configured for Facebook sign-in (CONFIG_enable_fb_sync): logging in takes the identity of
 * the sign-in stand-in to the platform server (sso_id); signing in again while logged in adds the
 * identity to the account (add_identity).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignOnTest {
    private static final String PID = "azimov2015";

    private File mData;
    private PlatformServerProcess mServer;
    private ActivityController<Azimov_Activity> mMain;

    @Before
    public void setUp() throws Exception {
        mData = PlatformServerProcess.copyOfSampleData();
        // The second row uses INSERT OR REPLACE, so it overrides any existing row with that key;
        // the first is a plain INSERT.
        try (FileWriter w = new FileWriter(new File(mData, "sample_event-test.sql"))) {
            w.write("INSERT INTO kv VALUES ('CONFIG_enable_fb_sync', '1');\n"
                    + "INSERT OR REPLACE INTO kv VALUES ('STANDIN_facebook_id', 'ada.lovelace');\n");
        }
        // The file is written before the server is created from mData, so the server receives it
        // with the rest of the data.
        mServer = new PlatformServerProcess(mData).pointApp();
        mServer.loadEvent();
        // e.g. the attendee API of the configured sign-in
        FreshApp.reset();
        // The activity is built only after the reset, so it starts from fresh app state.
        mMain = Robolectric.buildActivity(Azimov_Activity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        mMain.pause().stop().destroy();
        // Clearing the instance makes the next getInstance build a new one; the type check in the
        // test depends on this test's configuration.
        AttendeeApi.clearInstance();
        mServer.stop();
        // A directory can only be deleted once it is empty, so its entries go first.
        for (File f : mData.listFiles()) {
            f.delete();
        }
        mData.delete();
    }

    /**
     * Finds the view showing the text, climbs to its nearest clickable ancestor, clicks it, then
     * pauses so the resulting screen can settle.
     */
    private void click(String text) throws Exception {
        View v = AppStartTest.findText(mMain.get().getWindow().getDecorView(), text);
        assertNotNull(text, v);
        // If no ancestor is clickable, the climb reaches the window root, whose parent is not a
        // View, and the cast throws.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // The condition is never true, so this call serves as a pause.
        PlatformServerProcess.waitFor(300, () -> false);
    }

    @Test
    public void logsInWithTheFacebookIdentity() throws Exception {
        final AttendeeApi api = AttendeeApi.getInstance();
        assertTrue(api instanceof AttendeeApiWithFacebook);
        click("Settings");
        click("Log in");
        assertTrue(PlatformServerProcess.waitFor(20000, () -> api.isActivated(Controller.getContext())));
        assertEquals(1001, api.getCurrentAttendeeId());
        assertEquals("Ada Lovelace", api.getCurrentAttendee().name());
        assertTrue(mServer.requests().contains("POST /v1/auth/live/authenticate/ 200"));
        PlatformServerProcess.waitFor(500, () -> false);
        assertNotNull("Settings offers to log out", AppStartTest.findText(mMain.get().getWindow().getDecorView(), "Log out"));

        // logged in without the directory (opted out), a login signs in again: the identity is
        // added to the signed-in account
        final Boolean[] result = {null};
        // result[0] stays null until the opt-out callback delivers its Boolean, which is what the
        // next wait looks for.
        api.optOutAttendeeList(Controller.getContext(), r -> result[0] = r);
        assertTrue(PlatformServerProcess.waitFor(10000, () -> result[0] != null));
        // onAttendeeActivated resets result[0] from the opt-out's non-null value back to null, so
        // the wait below passes only after an activation; onFail and onCancel leave it set, and
        // the wait times out.
        api.login(mMain.get(), new AttendeeApi.OnAttendeeActivatedListener() {
            @Override
            public void onAttendeeActivated(boolean isProfileJustCreated) {
                result[0] = null;
            }

            @Override
            public void onFail() {
            }

            @Override
            public void onCancel() {
            }
        });
        assertTrue(PlatformServerProcess.waitFor(20000, () -> result[0] == null));
        assertTrue(mServer.requests().contains("POST /v1/auth/live/add_identity/ 200"));
        assertEquals(1001, api.getCurrentAttendeeId());
        assertTrue(api.isLoggedIn());
    }
}
