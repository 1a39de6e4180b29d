/*
 * Checks that once the event config turns on the social sign-on sync, an attendee database update
 * that needs a login signs on with the configured external identity. setUp copies the sample data,
 * writes SQL that sets the flag and the identity, points the app at a local platform server and
 * loads the event. The single test enqueues the action, waits for its callback and then checks the
 * credentials, the server log and the attendee count. tearDown stops the server and deletes the
 * copied files.
 */
package com.pritelor.core.auth;

import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.model.Model;
import com.selbero.azimov.PlatformServerProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An event configured for Facebook sign-in only: a core action that needs a login signs in with the
 * Facebook identity (FacebookService, a stand-in), qualified for the platform server.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreSignOnTest {
    private static final String PID = "azimov2015";

    private File mData;
    private PlatformServerProcess mServer;

    @Before
    public void setUp() throws Exception {
        mData = PlatformServerProcess.copyOfSampleData();
        // Extra SQL goes into the copied data directory. The identity row uses INSERT OR REPLACE
        // so any existing value is overwritten.
        try (FileWriter w = new FileWriter(new File(mData, "sample_event-test.sql"))) {
            w.write("INSERT INTO kv VALUES ('CONFIG_enable_fb_sync', '1');\n"
                    + "INSERT OR REPLACE INTO kv VALUES ('STANDIN_facebook_id', 'ada.lovelace');\n");
        }
        mServer = new PlatformServerProcess(mData).pointApp();
        mServer.loadEvent();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        // Only top-level files are removed; the directory delete works only if nothing else is
        // left in it.
        for (File f : mData.listFiles()) {
            f.delete();
        }
        mData.delete();
    }

    @Test
    public void anActionNeedingALoginSignsOnWithFacebook() throws Exception {
        // A one-element array lets the lambda record the callback's ok flag; null means the
        // callback has not run yet.
        final Boolean[] success = {null};
        new ActionDBUpdate(null, EventbaseDB.Type.ATTENDEE, PID, 0, null, null,
                (action, ok, error) -> success[0] = ok).enqueue();
        // Polls for up to 20000 ms until the callback has run.
        assertTrue(PlatformServerProcess.waitFor(20000, () -> success[0] != null));
        assertTrue(success[0]);

        AuthCredentials credentials = Auth.sharedInstance().getDefaultAuthority().currentCredentials();
        // The SSO id is the configured identity prefixed with "fb:::".
        assertEquals("fb:::ada.lovelace", credentials.getSsoId());
        assertEquals(1001, credentials.getUserDataJso().getLong("id"));
        assertTrue(mServer.requests().contains("POST /v1/auth/live/authenticate/ 200"));
        // After signing on, the attendee database holds 4 rows.
        assertEquals(4, Model.sharedInstance().getAttendeeDb().getInt("SELECT COUNT(*) FROM attendee"));
    }
}
