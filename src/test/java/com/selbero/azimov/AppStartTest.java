/*
 * Runs the app's start end to end against a local server process. Each test starts the server on
 * the sample data and points the app at it. It then drives the launcher activity until it finishes
 * and builds the main activity from the intent the launcher started. Finally it walks the main
 * screen's visible view tree by text. The static helpers findText and clickable find a visible
 * text and climb to the view that takes its click; DetailsScreens and ScreensTest reuse them.
 * tearDown stops the server, which also clears the app's domain overrides, so the next test starts
 * unpointed.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start against the platform server: the launcher downloads the sample event and opens
 * the main screen with the event's navigation; an entry opens its screen and Back returns.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private PlatformServerProcess mServer;

    @Before
    public void setUp() throws Exception {
        // pointApp returns this same instance. It must run before any activity is built, so that
        // the launcher's download goes to this server's port and not to the configured domains.
        mServer = new PlatformServerProcess(new File("stubs/server")).pointApp();
    }

    @After
    public void tearDown() throws Exception {
        // stop kills the process and resets both overrides to null, so a later test in the same
        // JVM is not left pointed at a dead port.
        mServer.stop();
    }

    @Test
    public void startShowsTheEventsNavigation() throws Exception {
        final Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
        // waitFor idles the main looper and checks every 50 ms, for up to 20 seconds. The launcher
        // finishing is taken as the sign that it has started the next screen.
        assertTrue("the launcher opens the main screen", PlatformServerProcess.waitFor(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loader.isFinishing();
            }
        }));
        // getNextStartedActivity removes the recorded intent, so it is read once here and reused
        // below to build the main screen with the launcher's extras.
        Intent next = shadowOf(loader).getNextStartedActivity();
        assertEquals(Azimov_Activity.class.getName(), next.getComponent().getClassName());

        ActivityController<Azimov_Activity> main = Robolectric.buildActivity(Azimov_Activity.class, next).setup();
        View root = main.get().getWindow().getDecorView();
        for (String entry : new String[]{"Schedule", "Keynote", "Venue guide", "About", "Settings"}) {
            assertNotNull(entry, findText(root, entry));
        }

        // The matched TextView need not take clicks itself; clickable climbs to the nearest
        // ancestor that does, such as the list row.
        clickable(findText(root, "Keynote")).performClick();
        // A condition that is never true turns waitFor into a plain 500 ms of looper idling, which
        // lets posted transactions and background results land.
        PlatformServerProcess.waitFor(500, () -> false);
        // The details text is searched in the same decor view, so the session screen must have
        // replaced the content inside this activity.
        assertNotNull("the keynote's details", findText(root, "Keynote: The Three Laws"));
        assertEquals("Session", main.get().getTitle().toString());

        main.get().onBackPressed();
        PlatformServerProcess.waitFor(500, () -> false);
        assertNotNull(findText(root, "Venue guide"));
        assertEquals(null, findText(root, "Keynote: The Three Laws"));
        // requests keeps only the server's "METHOD /path status" log lines, so this checks that
        // the schedule update was answered with 200.
        assertTrue(mServer.requests().contains("GET /v1/db/schedule/get_updates/ 200"));
    }

    /**
     * Searches depth-first in layout order and returns the first match. A view that is not VISIBLE
     * cuts off its whole subtree. The match is exact through contentEquals, so "Keynote" does not
     * match "Keynote: The Three Laws".
     */
    public static TextView findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Stops at the first clickable view, or at the top view whose parent is not a View. In that
     * second case the returned view may not be clickable, and performClick on it does nothing.
     */
    static View clickable(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v;
    }
}
