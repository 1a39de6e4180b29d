/*
 * Checks that the feedback sync between two devices keeps the newer answer and that a version
 * limits what is returned. This device answers question 1 for sessions 102 and 103. The other
 * device, acting directly on the server, answers 102 later and 103 earlier, and keeps the version
 * it gets back. After this device syncs, its answers and its unsynced flag are checked. A request
 * from the other device since its version must then return only 103.
 */
package com.selbero.azimov.services;

import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Schedule;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.SignedInApp;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.userData.FeedbackAnswers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The feedback sync (FeedbackSyncApi, EventbaseSync.syncFeedback) between the user's devices:
 * the newer answer wins on both sides, and a sync with a version gets only what changed after it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackSyncApiTest {
    private SignedInApp mApp;

    @Before
    public void setUp() throws Exception {
        // Gives an app already logged in with the sample account against the stub server; stopped
        // in tearDown.
        mApp = new SignedInApp(new File("stubs/server"), "ada@example.com", "lovelace");
    }

    @After
    public void tearDown() throws Exception {
        mApp.stop();
    }

    private JSONObject otherDevice(JSONObject params) throws Exception {
        return mApp.otherDevice("v1/feedback/sync/", "ada@example.com", "lovelace", params);
    }

    /**
     * The tests use fixed timestamps far in the future and far in the past, so they are newer or
     * older than the local answers whatever the clock says.
     */
    private static JSONObject answer(String session, String value, String timestamp) throws Exception {
        return new JSONObject().put("object_id", session).put("question_id", "1").put("value", value)
                .put("timestamp", timestamp);
    }

    private static String[] local(String session) {
        return Schedule.helper().createWithUid(session).getFeedback("1");
    }

    @Test
    public void newerAnswerWinsAndVersionsLimitTheAnswer() throws Exception {
        FeedbackAnswers.setAnswer(102, "1", new String[]{"3"}, "1");
        FeedbackAnswers.setAnswer(103, "1", new String[]{"4"}, "1");
        // the other device answered 102 after this one, 103 before it
        String version = otherDevice(new JSONObject().put("feedback", new JSONObject().put("schedule_list",
                new JSONArray().put(answer("102", "5", "2100-01-01T00:00:00Z"))
                        .put(answer("103", "2", "2000-01-01T00:00:00Z"))))).getString("version");

        final Boolean[] synced = {null};
        FeedbackSyncApi.getInstance().sync(mApp.activity, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                synced[0] = success;
            }
        });
        assertTrue(PlatformServerProcess.waitFor(20000, () -> synced[0] != null));
        assertTrue(synced[0]);
        // 102 takes the other device's "5", because its 2100 timestamp is newer; 103 keeps the
        // local "4".
        assertArrayEquals(new String[]{"5"}, local("102"));
        assertArrayEquals(new String[]{"4"}, local("103"));
        DataObject helper = Schedule.helper();
        // No unsynced feedback is left, so the local answers were sent in the same sync.
        assertFalse(Model.sharedInstance().getLocalStore().hasUnsyncedFeedback(helper));

        // since its version, the other device gets this device's newer 103 only
        JSONArray changed = otherDevice(new JSONObject().put("version", version))
                .getJSONObject("feedback").getJSONArray("schedule_list");
        // Only 103 changed on the server after that version; the server's 102 is still the other
        // device's own answer.
        assertEquals(1, changed.length());
        assertEquals("103", changed.getJSONObject(0).getString("object_id"));
        assertEquals("4", changed.getJSONObject(0).getString("value"));
    }
}
