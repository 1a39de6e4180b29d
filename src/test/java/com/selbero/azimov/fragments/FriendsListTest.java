/*
 * Tests schedule sharing from the friends screen through SignedInApp, signed in as the first
 * account. Enabling goes through the app's social sign-in and registers with the server, after
 * which the friends list shows only friends who have an account and share. Opening a friend shows
 * their schedule, plus the sessions both of you starred. friendShareError asks the server for the
 * friend's schedule as a separate client, to check that sharing on the server follows the switch.
 * Each test builds its own SignedInApp, because the second one edits its data files before the
 * server starts.
 */
package com.selbero.azimov.fragments;

import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.SignedInApp;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Share My Schedule from the friends screen (FriendsList_Fragment): activation through the
 * social network sign-in stand-in and the server, the friends who share with their schedules,
 * the sessions in common, and turning it off.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsListTest {
    /**
     * Created inside each test rather than in setUp; tearDown only stops it.
     */
    private SignedInApp mApp;

    @After
    public void tearDown() throws Exception {
        mApp.stop();
    }

    /**
     * @return the error code of the user's request for Alan's schedule, 0 when it is answered
     */
    private int friendShareError() throws Exception {
        // The ids value is a JSON-encoded string, not a JSON array; optInt gives 0 when the answer
        // has no error_code, which is the answered case.
        return mApp.otherDevice("v1/share_my_schedule/friends/", "ada@example.com", "lovelace",
                new JSONObject().put("ids", "[\"fb:::alan.turing\"]")).optInt("error_code");
    }

    @Test
    public void activatesListsFriendsAndTurnsOff() throws Exception {
        mApp = new SignedInApp(new File("stubs/server"), "ada@example.com", "lovelace");
        mApp.click("Friends");
        mApp.click("Enable");
        // Enabling takes effect right away, without confirming any further step.
        assertTrue(ShareMySchedule.isEnabled(mApp.activity));
        // Alan shares his schedule, Grace does not, Charles has no account
        assertTrue(mApp.shows("Alan Turing"));
        assertFalse(mApp.shows("Grace Hopper"));
        assertFalse(mApp.shows("Charles Babbage"));

        mApp.click("Alan Turing");
        assertTrue(mApp.shows("Schedule"));
        assertTrue(mApp.shows("Keynote: The Three Laws"));
        assertTrue(mApp.shows("Workshop: Build a Robot"));
        assertFalse(mApp.shows("Positronic Brains"));
        mApp.back();

        // While sharing is on, the server answers the request for the friend's schedule.
        assertEquals(0, friendShareError());
        mApp.click("Stop sharing my schedule with Facebook friends");
        assertFalse(ShareMySchedule.isEnabled(mApp.activity));
        assertTrue(mApp.shows("Enable"));
        // Once sharing is off, the same request is refused with an error code.
        assertEquals(4031, friendShareError());
    }

    /**
     * Sessions in common: starred by both, and not ended more than a day ago.
     */
    @Test
    public void sessionsInCommonLeaveOutTheLongPast() throws Exception {
        // A copy, so the appended rows never reach the shared stubs directory.
        File data = PlatformServerProcess.copyOfSampleData();
        long now = System.currentTimeMillis();
        // Appends (true opens the file in append mode) a session that started 3 h ago and ended 2
        // h ago (3600000 ms per hour), so it ended less than a day ago; the times are written as
        // UTC ISO strings.
        try (FileWriter sql = new FileWriter(new File(data, "sample_event-personal.sql"), true)) {
            sql.write("INSERT INTO event (serial, original_serial, name, time_start, time_stop, venue, details_display_type)"
                    + " VALUES (191, 'E191', 'Robots Today', '" + DateUtil.getDatetimeAsUtcIsoString(new Date(now - 3 * 3600000L))
                    + "', '" + DateUtil.getDatetimeAsUtcIsoString(new Date(now - 2 * 3600000L)) + "', 11, 'event');\n");
        }
        try (FileWriter sql = new FileWriter(new File(data, "personal.sql"), true)) {
            // Puts session 191 on the server-side schedule of attendee 1002, so both the friend
            // and the user will have it starred.
            sql.write("INSERT INTO schedule VALUES ('azimov2015', 1002, 'schedule_list', '191');\n");
        }
        mApp = new SignedInApp(data, "ada@example.com", "lovelace");
        // The user stars 101, 102 and the new 191.
        for (String session : new String[]{"101", "102", "191"}) {
            ReplaceInfoUtil.post(new Nav("/event/" + session));
            mApp.waitForRequests(500);
            mApp.click("Add to favorites");
            mApp.back();
        }
        mApp.click("Friends");
        mApp.click("Enable");
        mApp.click("Alan Turing");
        List<String> texts = SignedInApp.texts(mApp.root());
        // Texts come in screen order; the common sessions are those between the "Sessions in
        // common" heading and the "Schedule" heading, so both headings must be shown and in that
        // order.
        List<String> common = texts.subList(texts.indexOf("Sessions in common") + 1, texts.indexOf("Schedule"));
        assertTrue(common.contains("Robots Today"));
        // The keynote is on the friend's schedule and starred by the user, but it ended more than
        // a day ago, so it is left out of the common list.
        assertFalse(common.contains("Keynote: The Three Laws"));
        assertFalse(common.contains("Positronic Brains"));
        // The friend's full schedule is every text after the "Schedule" heading, long-past
        // sessions included.
        List<String> schedule = texts.subList(texts.indexOf("Schedule") + 1, texts.size());
        assertTrue(schedule.contains("Keynote: The Three Laws"));
        assertTrue(schedule.contains("Robots Today"));
    }
}
