/*
 * Runs the sync calls other than messaging, game and leads, each through a SyncSession that wraps
 * a local server and an activity. Each run returns whether the action succeeded and leaves any
 * failure in mSession.error. The first test needs no login: a quiz is refused until it has an
 * answer, and a public PDF downloads while a restricted one is refused. The second logs in and
 * checks ticket availability, map annotations, an attendee's data extensions and both footfall
 * uploads against the local database and the server's request log.
 */
package com.pritelor.core.auth;

import android.location.Location;

import com.pritelor.core.model.Attendee;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.Document;
import com.pritelor.core.model.Footfall;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Quiz;
import com.pritelor.core.model.RemoteAnnotation;
import com.pritelor.core.model.Schedule;
import com.pritelor.core.model.Store;
import com.pritelor.core.model.Venue;
import com.selbero.azimov.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The other sync calls (J21): quiz submission, document (PDF) download, ticket availability,
 * remote map annotations, an attendee's data-extension JSON, footfall and deep-map configuration
 * upload, with their refusals (a quiz without answers, a restricted document).
 */
@RunWith(RobolectricTestRunner.class)
public class EventbaseSyncCallsTest {
    private SyncSession mSession;

    @After
    public void tearDown() throws Exception {
        // Each test creates its own session, and it is stopped here.
        mSession.stop();
    }

    @Test
    public void quizAndDocuments() throws Exception {
        // No credentials: quiz submission and document downloads run without a login.
        mSession = new SyncSession(null, null);
        Store store = Model.sharedInstance().getLocalStore();
        // The submission URL points at the local server. Attempt 1 matches the answer row inserted
        // later.
        store.execute("INSERT INTO quiz (uid, name, submission_url, attempt) VALUES (?, ?, ?, ?)",
                "Q1", "Robot trivia", mSession.server.url() + "v1/quiz/submit/", 1);
        store.execute("INSERT INTO quiz_question (uid, quiz_uid, question, answers, sort_order) VALUES (?, ?, ?, ?, ?)",
                "QQ1", "Q1", "Who wrote the three laws?", "[{\"id\": \"a1\", \"text\": \"Asimov\"}, {\"id\": \"a2\", \"text\": \"Turing\"}]", 1);
        final Quiz quiz = (Quiz) DataObject.helper(Quiz.class).createWithUid("Q1");
        // With no quiz_user_answer row the server answers 400 and run returns false.
        assertFalse("no answer yet", mSession.run(l -> new ActionQuizSubmission(null, quiz, null, "ada@example.com", null, true, false, l)));
        assertTrue(mSession.server.requests().contains("POST /v1/quiz/submit/ 400"));
        // An answer to QQ1 for the same attempt 1, so the second submission carries it and is
        // accepted.
        store.execute("INSERT INTO quiz_user_answer (question_uid, attempt, answer_uid) VALUES (?, ?, ?)", "QQ1", 1, "a1");
        assertTrue(mSession.run(l -> new ActionQuizSubmission(null, quiz, null, "ada@example.com", null, true, false, l)));

        final Document program = new Document("D1", "Program", mSession.server.url() + "v1/documents/program.pdf");
        // An array so the progress lambda can store the last value, which must reach 1.0 once the
        // download ends.
        final double[] progress = {0};
        assertTrue(mSession.run(l -> new ActionDocuments(null, program, l, (a, p) -> progress[0] = p)));
        // Read as ISO-8859-1 so each byte becomes one char and the "%PDF-" header can be compared
        // as text.
        assertTrue(new String(Files.readAllBytes(program.getPath().toPath()), "ISO-8859-1").startsWith("%PDF-"));
        assertEquals(1.0, progress[0], 0.001);

        final Document notes = new Document("D2", "Notes", mSession.server.url() + "v1/documents/speaker-notes.pdf");
        // The restricted document fails with the localized access message and leaves no file on
        // disk.
        assertFalse(mSession.run(l -> new ActionDocuments(null, notes, l, null)));
        assertEquals(mSession.activity.getString(R.string.additional_access_is_required_to_view_the_documentation),
                mSession.error.getMessage());
        assertFalse(notes.getPath().exists());
    }

    @Test
    public void ticketsAnnotationsDataExtensionsAndFootfall() throws Exception {
        mSession = new SyncSession("ada@example.com", "lovelace");
        assertTrue(mSession.run(AuthAction.Type.ACTION_EVENTBRITE_TICKETS_AVAILABILITY, null));
        // Available tickets are computed as 30 seats minus 12 sold, giving 18.
        assertEquals("30 seats, 12 sold", 18, Schedule.helper().createWithUid("103").getTicketsAvailable());

        DataObject hall = Venue.helper().createWithUid("11");
        assertTrue(mSession.run(AuthAction.Type.ACTION_REMOTE_ANNOTATIONS, hall));
        // The annotation fetched for venue 11 is stored under the same uid.
        Location pin = ((RemoteAnnotation) RemoteAnnotation.helper().createWithUid("11")).getLocation();
        assertEquals(45.5017, pin.getLatitude(), 1e-6);

        DataObject alan = Attendee.helper().findByUid("1002");
        assertTrue(mSession.run(AuthAction.Type.ACTION_DATA_EXTENSIONS, alan));
        JSONObject extensions = alan.getJsonDataExtensions();
        assertEquals("cryptography", extensions.getJSONArray("interests").getString(0));

        Location here = new Location("beacon");
        here.setLatitude(45.5017);
        here.setLongitude(-73.5673);
        // One footfall entry is logged and the config-1 row updated; each kind is then sent by its
        // own action.
        Footfall.log("1", here, "7");
        ((Footfall) Footfall.helper().createWithUid("config-1")).update("2", here, "8", Model.currentDateTime(), true);
        assertTrue(mSession.run(AuthAction.Type.ACTION_INDOOR_FOOTFALL_SEND, null));
        assertTrue(mSession.run(AuthAction.Type.ACTION_INDOOR_FOOTFALL_CONFIG_DATA_SEND, null));
        List<String> requests = mSession.server.requests();
        assertTrue(requests.contains("POST /v1/footfall/track/ 200"));
        assertTrue(requests.contains("POST /v1/footfall/config/ 200"));
        // Config rows are deleted once they have been sent.
        assertFalse("sent config data is removed", Footfall.helper().findByUid("config-1") != null);
    }
}
