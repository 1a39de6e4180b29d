/*
 * Drives the session live actions against a platform server started on a copy of the sample data,
 * through a SyncSession that logs a user in, enqueues each action and blocks until its listener
 * reports. Each action is kept in a one-element array because the lambda given to run() can only
 * write to an effectively final local. The join test is one sequence: the join changes the counts
 * that the later user list, live info and leave checks expect.
 */
package com.pritelor.core.auth;

import android.view.View;

import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.FilterSet;
import com.pritelor.core.model.PollQuestion;
import com.pritelor.core.model.Schedule;
import com.selbero.azimov.AppStartTest;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Session live (J17): the radar of a session (who joined it) in the core and on the session's
 * screen, joining and leaving, its live info, the sessions with polls and the sync of a session's
 * live polls; the radar permission and the server's refusal of an unknown session.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionLiveSyncTest {
    /**
     * Set at the start of each test and stopped after it, so each test runs against its own server
     * and login.
     */
    private SyncSession mSession;

    @After
    public void tearDown() throws Exception {
        // Stops the server process that the SyncSession constructor started.
        mSession.stop();
    }

    @Test
    public void joinLeaveInfoAndRadar() throws Exception {
        mSession = new SyncSession("ada@example.com", "lovelace");
        final DataObject keynote = Schedule.helper().createWithUid("101");
        ActionSessionLiveGetUsers[] users = new ActionSessionLiveGetUsers[1];
        // With false only active users are listed; before the user joins there is exactly one.
        assertTrue(mSession.run(l -> users[0] = new ActionSessionLiveGetUsers(null, keynote, false, l)));
        assertEquals("the active ones", 1, users[0].getUsers().length);
        assertEquals("Alan Turing", users[0].getUsers()[0].getName());

        ActionSessionLiveSetActive[] join = new ActionSessionLiveSetActive[1];
        // Joining sets the session's joined flag to 1, and the action's reply lists the active
        // users, now the earlier one plus the user, 2.
        assertTrue(mSession.run(l -> join[0] = new ActionSessionLiveSetActive(null, keynote, true, l)));
        assertEquals(1, keynote.getSessionLiveJoined());
        assertEquals(2, join[0].getUsers().length);
        // The server's request log is counted here so the second join can be shown to send
        // nothing.
        int requests = mSession.server.requests().size();
        // A join of a session already joined still reports success but makes no request, as the
        // unchanged count below shows.
        assertTrue("already joined", mSession.run(l -> new ActionSessionLiveSetActive(null, keynote, true, l)));
        assertEquals(requests, mSession.server.requests().size());

        // With true the inactive attendee is added: the two active after the join plus one
        // inactive give 3.
        assertTrue(mSession.run(l -> users[0] = new ActionSessionLiveGetUsers(null, keynote, true, l)));
        assertEquals("with the inactive one", 3, users[0].getUsers().length);

        ActionSessionLiveInfo[] info = new ActionSessionLiveInfo[1];
        assertTrue(mSession.run(l -> info[0] = new ActionSessionLiveInfo(null, keynote, l)));
        // count is the two active users after the join; polls is the number of live polls the
        // server reports for the session.
        assertEquals(2, info[0].getInfo().getInt("count"));
        assertEquals(2, info[0].getInfo().getInt("polls"));

        ActionSessionLiveGetSessionsWithPolls[] polls = new ActionSessionLiveGetSessionsWithPolls[1];
        assertTrue(mSession.run(l -> polls[0] = new ActionSessionLiveGetSessionsWithPolls(null, l)));
        // The first entry of the sessions with polls is this keynote, uid 101.
        assertEquals("101", polls[0].getSessions().getJSONObject(0).getString("session_id"));

        // the session's screen lists the others who joined it
        ReplaceInfoUtil.post(new Event(101));
        // The decor view is the root searched for names; waitFor polls for up to 5 seconds because
        // the screen fills in after the posted event is handled.
        View root = mSession.activity.getWindow().getDecorView();
        assertTrue(PlatformServerProcess.waitFor(5000, () -> AppStartTest.findText(root, "Alan Turing") != null));
        assertNotNull(AppStartTest.findText(root, "Grace Hopper"));
        // The logged-in user is left out of the list even though joined.
        assertNull("not the user", AppStartTest.findText(root, "Ada Lovelace"));

        // Leaving resets the joined flag to 0, and the active count in the live info drops from 2
        // to 1.
        assertTrue(mSession.run(l -> new ActionSessionLiveSetActive(null, keynote, false, l)));
        assertEquals(0, keynote.getSessionLiveJoined());
        assertTrue(mSession.run(l -> info[0] = new ActionSessionLiveInfo(null, keynote, l)));
        assertEquals(1, info[0].getInfo().getInt("count"));

        // the server knows no such session
        final DataObject unknown = Schedule.helper().createWithUid("999");
        // The join of uid 999 fails: run returns false, the listener's error is set, the flag
        // stays 0 and the server's log holds the 404 reply to the join request.
        assertFalse(mSession.run(l -> new ActionSessionLiveSetActive(null, unknown, true, l)));
        assertNotNull(mSession.error);
        assertEquals(0, unknown.getSessionLiveJoined());
        assertTrue(mSession.server.requests().contains("POST /v1/radar/join/ 404"));
    }

    @Test
    public void livePollsSync() throws Exception {
        mSession = new SyncSession("ada@example.com", "lovelace");
        DataObject keynote = Schedule.helper().createWithUid("101");
        // This goes through the run overload that builds a plain AuthAction of the given type,
        // with the session as its object.
        assertTrue(mSession.run(AuthAction.Type.ACTION_POLL_SYNC, keynote));
        FilterSet filters = new FilterSet();
        filters.parentObj = keynote;
        // Stored polls are found by a filter whose parent is the session; the sync stored both of
        // its questions.
        assertEquals(2, PollQuestion.helper().listForFilters(filters, DataObject.Sort.SORT_DEFAULT).length);
        PollQuestion laws = (PollQuestion) PollQuestion.helper().createWithUid("P1");
        assertEquals("Should robots obey the three laws?", laws.getName());
        assertEquals(PollQuestion.LAYOUT_VERTICAL, laws.getLayout());

        // An answer saved locally is what the second sync posts; after it the question reads as
        // synced and its results count the user's answer, 2 for option 0.
        laws.saveUserAnswers(new JSONObject().put("yes", true));
        assertTrue(mSession.run(AuthAction.Type.ACTION_POLL_SYNC, keynote));
        assertTrue(mSession.server.requests().contains("POST /v1/polls/sync/ 200"));
        // Fetched again so the asserts read what the sync left in the store.
        laws = (PollQuestion) PollQuestion.helper().createWithUid("P1");
        assertTrue(laws.isSynced());
        assertEquals("yes", laws.getUserAnswers().keys().next());
        assertEquals("Ada's yes counts", 2, laws.getResults().getJSONObject("0").getInt("count"));
    }

    @Test
    public void radarNeedsItsPermission() throws Exception {
        // This user lacks the radar permission: the join fails with an error and no logged request
        // contains radar.
        mSession = new SyncSession("alan@example.com", "enigma");
        final DataObject keynote = Schedule.helper().createWithUid("101");
        assertFalse(mSession.run(l -> new ActionSessionLiveSetActive(null, keynote, true, l)));
        assertNotNull(mSession.error);
        assertFalse(mSession.server.requests().toString().contains("radar"));
        // the session's live info needs none
        assertTrue(mSession.run(l -> new ActionSessionLiveInfo(null, keynote, l)));
    }
}
