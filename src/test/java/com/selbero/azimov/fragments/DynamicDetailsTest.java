/*
 * Drives the details screens end to end under Robolectric, against a local server process loaded
 * with the sample event. Each test starts the main activity, moves between screens by clicking
 * visible texts or by posting a navigation target through ReplaceInfoUtil, and then checks the
 * activity title, the texts shown and how many widgets of a type are on screen. The first test
 * follows links from a session to its room, a sub-room, another session and a speaker. The second
 * logs in first, so that a permission-restricted section and an attendee page appear. setUp must
 * point the app at the server and load the event before the activity is built.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.pritelor.core.row.DataObjectRow;
import com.selbero.azimov.AppStartTest;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.DetailsScreens;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.view.FavoriteView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The details screens (DynamicDetails_F, DetailsSectionFactory): the sections of the event's
 * details_display rows for a session, a room, a speaker and an attendee, their links from one to
 * the other, and sections restricted to a permission.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicDetailsTest {
    /**
     * A new server process for each test, stopped in tearDown so the next test starts from fresh
     * data.
     */
    private PlatformServerProcess mServer;
    private FragmentActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // pointApp runs before the activity is built so that the app's first requests already
        // reach this server; loadEvent supplies the sample event the assertions rely on.
        mServer = new PlatformServerProcess(new File("stubs/server")).pointApp();
        mServer.loadEvent();
        mActivity = Robolectric.buildActivity(Azimov_Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /**
     * The decor view is searched rather than one fragment, so texts in any shown fragment or in
     * the toolbar are found.
     */
    private View root() {
        return mActivity.getWindow().getDecorView();
    }

    private void assertShows(String... texts) {
        for (String text : texts) {
            // Each text is used as its own failure message, so a failing check names the text that
            // was not found.
            assertNotNull(text, AppStartTest.findText(root(), text));
        }
    }

    private void click(String text) throws Exception {
        View v = AppStartTest.findText(root(), text);
        // The matched text view is usually inside a clickable row, so the loop climbs to the
        // nearest clickable ancestor and clicks that.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // The condition is never true, so this just waits the full 500 ms for the new screen and
        // its requests to finish.
        PlatformServerProcess.waitFor(500, () -> false);
    }

    /**
     * Row names are collected in screen order, and the assertions compare whole lists, so the
     * order of the rows on screen is part of what is checked.
     */
    private List<String> eventRows() {
        List<String> names = new ArrayList<>();
        for (DataObjectRow row : DetailsScreens.find(root(), DataObjectRow.class)) {
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void sessionRoomAndSpeakerShowTheirSections() throws Exception {
        click("Keynote");
        assertEquals("Session", mActivity.getTitle().toString());
        // header, categories, the website (data extension), when and where, the star
        assertShows("Keynote: The Three Laws", "Opening talk", "Talks", "https://example.com/keynote",
                "When and where", "Main Hall", "Ground floor");
        // Exactly one star widget on the session page.
        assertEquals(1, DetailsScreens.find(root(), FavoriteView.class).size());
        // The leads-only section is absent while nobody is logged in; the second test shows it
        // after logging in with an account that has the permission.
        assertNull("for users with the leads permission only", AppStartTest.findText(root(), "Exhibitor kit"));

        // The room name in the when and where section links to the room's own page.
        click("Main Hall");
        assertEquals("Room", mActivity.getTitle().toString());
        // its sessions by start time, its rooms, its category, its star
        assertEquals(java.util.Arrays.asList("Keynote: The Three Laws", "Closing Panel"), eventRows());
        assertShows("Room A", "Room B", "Halls");
        assertEquals(1, DetailsScreens.find(root(), FavoriteView.class).size());

        // A sub-room lists the room it belongs to under "Part of", with that room's category.
        click("Room A");
        assertShows("Part of", "Main Hall", "Rooms");
        assertEquals(java.util.Arrays.asList("Positronic Brains", "Lab: Three Laws in Practice",
                "Masterclass: Positronics"), eventRows());
        click("Positronic Brains");
        assertEquals("Session", mActivity.getTitle().toString());
        assertShows("Positronic Brains", "Room A");

        // The speaker page is opened by posting its index directly rather than by clicking a link;
        // the title confirms which screen opened.
        ReplaceInfoUtil.post(new Index(201));
        PlatformServerProcess.waitFor(500, () -> false);
        assertEquals("Speaker", mActivity.getTitle().toString());
        assertShows("Susan Calvin", "Robopsychologist");
        assertEquals(1, DetailsScreens.find(root(), FavoriteView.class).size());
    }

    @Test
    public void sectionsFollowThePermissionsAndAttendeesShowOnceLoggedIn() throws Exception {
        // Logging in comes before navigating, so the session page is built with the account's
        // permissions.
        DetailsScreens.login(mActivity, "grace@example.com", "cobol");
        ReplaceInfoUtil.post(new Event(101));
        PlatformServerProcess.waitFor(500, () -> false);
        assertShows("Exhibitor kit");

        // The attendee page needs the attendee directory, so the test waits up to 20 s for it to
        // be attached before posting the attendee.
        assertTrue("the attendee directory", PlatformServerProcess.waitFor(20000,
                () -> AttendeeApi.getInstance().isDBAttached()));
        ReplaceInfoUtil.post(new Attendee(1002));
        PlatformServerProcess.waitFor(500, () -> false);
        assertShows("Alan Turing", "Speaker");
    }
}
