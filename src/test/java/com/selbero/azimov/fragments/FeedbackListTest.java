/*
 * Exercises the feedback lists and the feedback form through SignedInApp, which signs in against
 * the local server for each test and wraps clicks, back navigation, text checks and counts of
 * logged requests. A session becomes pending by being starred, either on its details screen or
 * through a favorites sync from another device. Local state is read through Schedule and
 * FeedbackAnswers. The server's copy is read through otherDevice, which calls a sync endpoint with
 * the same credentials a second client would use. Request counts taken before and after an action
 * prove that exactly one sync was sent.
 */
package com.selbero.azimov.fragments;

import android.widget.EditText;

import com.pritelor.core.model.Schedule;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.SignedInApp;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.view.FeedbackViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.selbero.azimov.model.userData.FeedbackAnswers.getEventSerialsWithRequiredFeedback;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The feedback lists (FeedbackList_Activity_Fragment with its pending and completed
 * FeedbackList_F) of a logged-in user, and the form (FeedbackViewGroup) in a session's details.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackListTest {
    private static final String KEYNOTE = "Keynote: The Three Laws";
    /**
     * Empty-state texts of the two lists; the assertions see both lists at once, so the pending
     * and completed lists share one screen.
     */
    private static final String PENDING_EMPTY = "You have no pending feedback.";
    private static final String COMPLETED_EMPTY = "You have not completed any feedback yet.";

    private SignedInApp mApp;

    @Before
    public void setUp() throws Exception {
        mApp = new SignedInApp(new File("stubs/server"), "ada@example.com", "lovelace");
    }

    @After
    public void tearDown() throws Exception {
        mApp.stop();
    }

    /**
     * Opens a session by its serial, waits for its requests, taps the star and goes back, so each
     * call starts from the same screen; on a session that is already starred the tap unstars it.
     */
    private void star(String serial) throws Exception {
        ReplaceInfoUtil.post(new Nav("/event/" + serial));
        mApp.waitForRequests(500);
        mApp.click("Add to favorites");
        mApp.back();
    }

    @Test
    public void answeredSessionMovesFromPendingToCompleted() throws Exception {
        mApp.click("Keynote");
        // Starring makes the session need feedback, so it appears in the pending list.
        mApp.click("Add to favorites");
        mApp.back();

        mApp.click("Feedback");
        // Before any answer the keynote is only in the pending list, and the completed list shows
        // its empty text.
        assertTrue(mApp.shows(KEYNOTE));
        assertFalse(mApp.shows(PENDING_EMPTY));
        assertTrue(mApp.shows(COMPLETED_EMPTY));

        mApp.click(KEYNOTE);
        // Answers the three questions in turn: a rating, a yes/no choice and free text typed into
        // the form's text field.
        mApp.click("4");
        mApp.click("Yes");
        SignedInApp.find(SignedInApp.find(mApp.root(), FeedbackViewGroup.class), EditText.class).setText("More robots");
        // Baseline of successful sync posts, so that the exact +1 below proves Submit sends one
        // sync and no more.
        int syncs = mApp.count("POST /v1/feedback/sync/ 200");
        mApp.click("Submit");
        assertEquals(syncs + 1, mApp.count("POST /v1/feedback/sync/ 200"));

        mApp.back();
        // After submitting, the keynote has moved: pending is empty and completed lists it.
        assertTrue(mApp.shows(KEYNOTE));
        assertTrue(mApp.shows(PENDING_EMPTY));
        assertFalse(mApp.shows(COMPLETED_EMPTY));

        // sent and kept by the server: synced here, and another device of the user gets it
        assertTrue(Schedule.helper().createWithUid("101").isFeedbackSubmitted());
        JSONArray kept = mApp.otherDevice("v1/feedback/sync/", "ada@example.com", "lovelace", new JSONObject())
                .getJSONObject("feedback").getJSONArray("schedule_list");
        // One kept entry per answered question.
        assertEquals(3, kept.length());
        // Answers are read in question order 1, 2, 3; the Yes button is kept on the server as the
        // lowercase value.
        assertEquals("[\"4\",\"yes\",\"More robots\"]", new JSONArray()
                .put(answer(kept, "1")).put(answer(kept, "2")).put(answer(kept, "3")).toString());
    }

    /**
     * Linear search returning the value of the first entry with the given question id, or null
     * when no entry has it.
     */
    private static String answer(JSONArray entries, String question) throws Exception {
        for (int i = 0; i < entries.length(); i++) {
            if (question.equals(entries.getJSONObject(i).getString("question_id"))) {
                return entries.getJSONObject(i).getString("value");
            }
        }
        return null;
    }

    /**
     * Pending: starred sessions without an answer, here or on another device; the attendance entry
     * is no answer. Completed: answered here or on another device. An unstarred session leaves both.
     */
    @Test
    public void pendingAndCompleted() throws Exception {
        star("101");
        star("102");
        star("104");
        // A local entry for session 102 that, per the doc comment, is not an answer, so 102 must
        // still come out pending below.
        Schedule.helper().createWithUid("102").setFeedback("-1", new String[]{"1"}, false, null, null);
        // An answer for 101 given on another device; it reaches this device only through the
        // feedback sync, after which 101 counts as completed.
        mApp.otherDevice("v1/feedback/sync/", "ada@example.com", "lovelace", new JSONObject().put("feedback",
                new JSONObject().put("schedule_list", new JSONArray().put(new JSONObject().put("object_id", "101")
                        .put("question_id", "1").put("value", "2").put("timestamp", "2015-06-02T10:00:00Z")))));
        // starred on another device only: the favorites sync brings it in
        mApp.otherDevice("v1/favorites/sync/", "ada@example.com", "lovelace", new JSONObject().put("favorites",
                new JSONObject().put("schedule_list", new JSONArray().put(new JSONObject().put("object_id", "103")
                        .put("value", 1).put("timestamp", "2015-06-02T10:00:00Z")))));
        // Pulls favorites so that 103, starred only on the other device, becomes a local favorite;
        // the wait allows up to 10 s.
        FavoriteSyncApi.getInstance().syncFavorites(null);
        assertTrue(PlatformServerProcess.waitFor(10000, () -> new Event(103).isFavorite()));

        // opening the lists syncs
        mApp.click("Feedback");
        mApp.back();
        // false gives the pending serials and true the completed ones, compared in ascending
        // order.
        assertArrayEquals(new Long[]{102L, 103L, 104L}, getEventSerialsWithRequiredFeedback(false));
        assertArrayEquals(new Long[]{101L}, getEventSerialsWithRequiredFeedback(true));

        // Starring 101 again unstars it: it leaves the completed list, and being unstarred it does
        // not become pending either.
        star("101");
        assertArrayEquals(new Long[]{}, getEventSerialsWithRequiredFeedback(true));
        assertArrayEquals(new Long[]{102L, 103L, 104L}, getEventSerialsWithRequiredFeedback(false));
    }
}
