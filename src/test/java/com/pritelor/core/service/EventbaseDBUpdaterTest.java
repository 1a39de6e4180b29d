/*
 * Runs ActionDBUpdate against a platform server on a copy of the sample data and checks what it
 * downloads and stores. update passes the stored revision and the current database version,
 * enqueues the action and blocks until the listener sets mDone; a DBStatus listener registered
 * only for that run records whether the finished update changed content. downloads counts the
 * logged requests for a full database or a change list, so a test can tell a real download from a
 * mere version check. Tests that edit mData change what the next update sees, and tearDown deletes
 * the copy after stopping the server.
 */
package com.pritelor.core.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.AppError;
import com.pritelor.core.auth.ActionDBUpdate;
import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.model.DBStatus;
import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Prefs;
import com.selbero.azimov.PlatformServerProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The schedule database update (ActionDBUpdate, run by the authority's queue) against the
 * platform server: first download, up to date, a new version, a server error, no network.
 */
@RunWith(RobolectricTestRunner.class)
public class EventbaseDBUpdaterTest {
    /**
     * The event's id in the sample data; an id the server does not know gets a 404.
     */
    private static final String PID = "azimov2015";

    private File mData;
    private PlatformServerProcess mServer;

    /** the last update's outcome */
    private boolean mDone;
    private boolean mSuccess;
    /**
     * Set only from an UPDATE_FINISHED status, so it keeps its earlier value if no such status
     * arrives.
     */
    private boolean mChanged;
    private AppError mError;

    @Before
    public void setUp() throws Exception {
        mData = PlatformServerProcess.copyOfSampleData();
        mServer = new PlatformServerProcess(mData).pointApp();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        for (File f : mData.listFiles()) {
            f.delete();
        }
        mData.delete();
    }

    private void update(String pid) throws Exception {
        update(EventbaseDB.Type.SCHEDULE, pid);
    }

    private void update(EventbaseDB.Type type, String pid) throws Exception {
        // No database exists before the first download; a null version is then passed to the
        // action.
        EventbaseDB db = type == EventbaseDB.Type.SCHEDULE ? Model.sharedInstance().getScheduleDb()
                : Model.sharedInstance().getAttendeeDb();
        mDone = false;
        DBStatus.IListener listener = new DBStatus.IListener() {
            @Override
            public void dbStatusChanged(@NonNull DBStatus status) {
                if (status.getType() == DBStatus.Type.UPDATE_FINISHED) {
                    mChanged = status.isContentChanged();
                }
            }
        };
        // Registered before the enqueue so this run's finish status is seen, and unregistered
        // after it so later runs don't report through it.
        DBStatus.registerNotify(listener);
        new ActionDBUpdate(null, type, pid, Prefs.sharedInstance().getPidRevision(type, pid),
                db == null ? null : db.getVersion(), null, new AuthAction.IListener() {
            @Override
            public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
                mSuccess = success;
                mError = error;
                mDone = true;
            }
        }).enqueue();
        // The test fails after 20 seconds if the listener is never called.
        assertTrue("the update ends", PlatformServerProcess.waitFor(20000, () -> mDone));
        DBStatus.unregisterNotify(listener);
    }

    private int downloads() {
        int n = 0;
        for (String request : mServer.requests()) {
            // Full database requests contain /sqlite/ and change lists /changes/; either counts as
            // one download.
            n += request.contains("/sqlite/") || request.contains("/changes/") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void downloadsOnceThenIsUpToDate() throws Exception {
        update(PID);
        assertTrue(mSuccess);
        assertTrue(mChanged);
        String version = Model.sharedInstance().getScheduleDb().getVersion();
        assertNotEquals("0", version);
        assertTrue("the event's navigation", Model.sharedInstance().getScheduleDb().getInt("SELECT COUNT(*) FROM navigation") > 0);

        update(PID);
        assertTrue(mSuccess);
        assertFalse("up to date", mChanged);
        assertEquals(version, Model.sharedInstance().getScheduleDb().getVersion());
        // Only the first update downloaded; the second only checked the version.
        assertEquals(1, downloads());
    }

    @Test
    public void newVersionComesAsChangeList() throws Exception {
        update(PID);
        String version = Model.sharedInstance().getScheduleDb().getVersion();
        try (FileWriter sql = new FileWriter(new File(mData, "sample_event.sql"), true)) {
            // Appending a row to the source SQL gives the server a new version of the schedule.
            sql.write("\nINSERT INTO navigation VALUES (6, 'Sponsors', '/about', NULL, 6);\n");
        }

        update(PID);
        assertTrue(mSuccess);
        assertTrue(mChanged);
        assertNotEquals(version, Model.sharedInstance().getScheduleDb().getVersion());
        assertEquals("Sponsors", Model.sharedInstance().getScheduleDb().getString(
                "SELECT name FROM navigation WHERE sort_order = 6"));
        // The fourth logged request overall, the second update's download, is a change list rather
        // than a full database.
        assertTrue(mServer.requests().toString(), mServer.requests().get(3).startsWith("GET /v1/db/schedule/changes/"));
    }

    @Test
    public void attendeeDatabaseComesAfterLogin() throws Exception {
        update(PID);
        // the core logs in first (in tests with its fixed test user)
        update(EventbaseDB.Type.ATTENDEE, PID);
        // The error is the assert's message, so a failure shows why the update failed.
        assertTrue(String.valueOf(mError), mSuccess);
        assertTrue(mServer.requests().contains("POST /v1/auth/live/authenticate/ 200"));
        // The attendee database holds the sample data's 4 attendees.
        assertEquals(4, Model.sharedInstance().getAttendeeDb().getInt("SELECT COUNT(*) FROM attendee"));
    }

    @Test
    public void serverErrorFails() throws Exception {
        update("no_such_event");
        assertFalse(mSuccess);
        // An unknown pid makes the version check fail, and the message carries the server's 404
        // status.
        assertEquals("Update check failed: 404 Not Found", mError.getMessage());
    }

    @Test
    public void noNetworkFails() throws Exception {
        // With the server killed no reply comes, so the status in the message is 0.
        mServer.kill();
        update(PID);
        assertFalse(mSuccess);
        assertTrue(mError.getMessage(), mError.getMessage().startsWith("Update check failed: 0 "));
    }
}
