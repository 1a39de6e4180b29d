/*
 * Tests seat-limited registration triggered by tapping a session's star, against the local server.
 * tapStar opens the session and clicks its star; the app replies with alert dialogs that
 * Robolectric records, which dialog() checks by text and press() answers. seats() reads the
 * remaining seats straight from the server, so the counts checked are the server's, not local
 * state. The first test builds one chain of states: registered for one lab, switched to the
 * overlapping lab, then refused for a full session and a past one. Its steps therefore have to
 * stay in this order.
 */
package com.selbero.azimov.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.AppStartTest;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.DetailsScreens;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.FeedbackAnswers;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.view.FavoriteView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Registering for a session from the star of its details (RegistrationClickListener →
 * GetSeatsRequest, SyncRegisterForSessions) and its rules: login, roles, the start cutoff, time
 * conflicts with sessions registered for, full sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationClickListenerTest {
    private PlatformServerProcess mServer;
    private FragmentActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = new PlatformServerProcess(new File("stubs/server")).pointApp();
        mServer.loadEvent();
        mActivity = Robolectric.buildActivity(Azimov_Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /**
     * Opens the session's details and taps its star.
     */
    private void tapStar(long event) throws Exception {
        ReplaceInfoUtil.post(new Event(event));
        PlatformServerProcess.waitFor(500, () -> false);
        // The first star widget found on the screen is tapped.
        DetailsScreens.find(mActivity.getWindow().getDecorView(), FavoriteView.class).get(0).performClick();
        // Gives the app a fixed 500 ms to show its dialog or send its request.
        PlatformServerProcess.waitFor(500, () -> false);
    }

    private AlertDialog dialog(String text) {
        // getLatestAlertDialog returns the dialog created last; the assertion fails with the
        // expected text as its message when none is showing or it lacks that text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text, dialog != null && dialog.isShowing() && DetailsScreens.dialogShows(dialog, text));
        return dialog;
    }

    private void press(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // A fixed wait of 1 s for the requests started by the button.
        PlatformServerProcess.waitFor(1000, () -> false);
    }

    private int seats(String session) throws Exception {
        // Sessions are identified to the server by their original serial, the "E"-prefixed id, and
        // the JSON answer's seats field is returned.
        try (InputStream in = new URL(mServer.url() + "v1/sessions/seats/?pid=azimov2015&session_id=" + session).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("seats");
        }
    }

    @Test
    public void registersWhileSeatsLastRefusesFullClosedAndConflictingSessions() throws Exception {
        // The login result string is checked, so the rest of the test runs as a logged-in
        // attendee.
        assertEquals("activated", DetailsScreens.login(mActivity, "ada@example.com", "lovelace"));

        tapStar(105);
        // Confirming the registration prompt sends the registration; the star turns on once the
        // server accepts it, which can take up to 10 s.
        press(dialog(mActivity.getString(R.string.schedule_event_unregistered_alert_message)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(PlatformServerProcess.waitFor(10000, () -> new Event(105).isFavorite()));
        assertEquals(1, seats("E105"));

        // the other lab overlaps: the user may switch to it, or not
        tapStar(106);
        // The conflict dialog names the registered session it overlaps and that session's
        // formatted time.
        AlertDialog conflict = dialog(mActivity.getString(R.string.registration_conflict_title));
        assertTrue(DetailsScreens.dialogShows(conflict, mActivity.getString(R.string.registration_conflict_message,
                "Lab: Three Laws in Practice", new Event(105).getTimeFormatted(mActivity))));
        // Declining leaves 106 unstarred and the registration for 105 in place.
        press(conflict, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new Event(106).isFavorite());
        tapStar(106);
        press(dialog(mActivity.getString(R.string.registration_conflict_title)), DialogInterface.BUTTON_POSITIVE);
        // Accepting registers 106 and drops 105, which frees its seat: 105 goes from 1 back to 2.
        assertTrue(PlatformServerProcess.waitFor(10000, () -> new Event(106).isFavorite() && !new Event(105).isFavorite()));
        assertEquals(2, seats("E105"));
        assertEquals(4, seats("E106"));
        // the session switched to asks for feedback like one registered for directly
        assertArrayEquals(new Long[]{106L}, FeedbackAnswers.getEventSerialsWithRequiredFeedback(false));

        // the masterclass is full
        tapStar(107);
        // The server refuses the full session; the app shows the full message and leaves the star
        // off.
        press(dialog(mActivity.getString(R.string.schedule_event_unregistered_alert_message)), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(AppStartTest.findText(mActivity.getWindow().getDecorView(), "Sorry, this session is now full"));
        assertFalse(new Event(107).isFavorite());

        // the workshop of 2015 started long ago
        tapStar(103);
        // For a session past its start cutoff the app shows its refusal dialog straight away, with
        // no confirmation prompt.
        dialog(mActivity.getString(R.string.registration_cutoff));
        assertFalse(new Event(103).isFavorite());
        // Counts every successful register request over the whole test.
        assertEquals(3, java.util.Collections.frequency(mServer.requests(), "POST /v1/sessions/register/ 200"));
    }

    @Test
    public void asksForLoginAndRefusesExhibitors() throws Exception {
        // Not logged in, so the star opens the login dialog instead, recognised by its user id
        // field.
        tapStar(105);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the login dialog", login.findViewById(R.id.sync_userId));
        press(login, DialogInterface.BUTTON_NEGATIVE);

        // The second account is logged in but holds a role that may not register.
        assertEquals("activated", DetailsScreens.login(mActivity, "grace@example.com", "cobol"));
        tapStar(105);
        dialog(mActivity.getString(R.string.registration_unauthorized));
        assertFalse(new Event(105).isFavorite());
        // Both refusals are decided in the app: no request to any sessions endpoint was made.
        assertFalse(mServer.requests().toString().contains("sessions"));
    }
}
