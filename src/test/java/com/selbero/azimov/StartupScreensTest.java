/*
 * Each test starts its own server process on the sample data and points the app at it, starts the
 * launcher (Loader) with Robolectric, and follows the activities it starts by building each one
 * from the intent the launcher queued. Results between those separately built activities are
 * handed back by the test itself. The helpers find views by their visible text and let the app run
 * for a fixed time after each tap. Every test must assign mServer before it ends, because tearDown
 * stops it unconditionally.
 */
package com.selbero.azimov;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.pritelor.core.model.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static com.selbero.azimov.AppStartTest.clickable;
import static com.selbero.azimov.AppStartTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the launcher shows before the main screen: the intro pages (result 342 back to it), the
 * interstitial, and in the multi-event build the event picker with its cached catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupScreensTest {
    /**
     * Directory returned by copyOfSampleData for this test; tests write into it (the startup SQL,
     * the catalog JSON) before or while the server serves from it.
     */
    private File mData;
    private PlatformServerProcess mServer;

    @Before
    public void setUp() throws Exception {
        mData = PlatformServerProcess.copyOfSampleData();
    }

    @After
    public void tearDown() throws Exception {
        // mServer is only set inside each test, so a test that fails before starting its server
        // also throws here.
        mServer.stop();
    }

    /**
     * Looks the text up in the whole window, clicks the view that AppStartTest.clickable returns
     * for it, then waits the full 300 ms, since the condition never holds.
     */
    private static void tap(Activity activity, String text) throws Exception {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        clickable(view).performClick();
        PlatformServerProcess.waitFor(300, () -> false);
    }

    private static boolean shows(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    /** Starts the launcher and, when it asks for the intro, the intro screen it asks for. */
    private static Activity introOf(Loader loader) throws Exception {
        // The launcher may first have to load the event from the server, so the start of the intro
        // can take a while; the wait allows 20 s.
        assertTrue(PlatformServerProcess.waitFor(20000, () -> shadowOf(loader).peekNextStartedActivityForResult() != null));
        // getNextStartedActivityForResult takes the intent off the shadow's queue, so later
        // getNextStartedActivity calls see only what was started after it.
        Intent intro = shadowOf(loader).getNextStartedActivityForResult().intent;
        assertEquals(LoaderIntro_Activity.class.getName(), intro.getComponent().getClassName());
        // Built with the launcher's own intent, so the intro gets the extras that name its pages,
        // and intro.getIntent() can later be returned to the launcher as the request.
        return Robolectric.buildActivity(LoaderIntro_Activity.class, intro).setup().get();
    }

    /** Changes the app's own database of cached downloads (base.db). */
    private static void baseDb(String sql, Object... args) {
        // Opens the app's database file directly and closes it after the single statement, so the
        // screens built next read the changed rows.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("base.db").getPath(), null,
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, args);
        db.close();
    }

    @Test
    public void introPagesThenInterstitialThenMainScreen() throws Exception {
        // Files.copy fails if the target file already exists; each test's data directory starts
        // from its own copy.
        Files.copy(new File("stubs/server/startup/sample_event-startup.sql").toPath(),
                new File(mData, "sample_event-startup.sql").toPath());
        mServer = new PlatformServerProcess(mData).pointApp();

        // the config's intro pages: welcome, then a login page that can be skipped
        Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
        Activity intro = introOf(loader);
        assertTrue(shows(intro, "Welcome to Azimov 2015"));
        tap(intro, "Proceed");
        tap(intro, "Skip");
        assertTrue(intro.isFinishing());
        // Robolectric does not deliver results between activities that were built separately, so
        // the test passes the intro's result code to the launcher by hand.
        assertEquals(Loader.RESULT_INTRO_DONE, shadowOf(intro).getResultCode());
        shadowOf(loader).receiveResult(intro.getIntent(), shadowOf(intro).getResultCode(), null);

        // the interstitial: its picture from the app's resources, a tap opens its link
        assertTrue(PlatformServerProcess.waitFor(10000, () -> loader.findViewById(R.id.interstitial_image) != null));
        ImageView picture = loader.findViewById(R.id.interstitial_image);
        assertNotNull(picture.getDrawable());
        picture.performClick();
        // The click starts a chooser; the link itself is in the intent wrapped in its EXTRA_INTENT
        // extra.
        Intent chooser = shadowOf(loader).getNextStartedActivity();
        assertEquals("https://example.com/usr", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        tap(loader, "Skip");
        assertTrue(loader.isFinishing());
        // The chooser was already taken off the queue, so the next started activity is the one the
        // launcher opens after Skip.
        assertEquals(Azimov_Activity.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());

        // the next start: the config's pages were shown, the event's own intro pages follow; Back
        // on the mandatory one stops the start
        Loader second = Robolectric.buildActivity(Loader.class).setup().get();
        // This second launcher runs within the same test, so whatever the app stored during the
        // first start is still in place.
        intro = introOf(second);
        assertTrue(shows(intro, "Find your way"));
        assertTrue(shows(intro, "House rules"));
        tap(intro, "OK");
        intro.onBackPressed();
        // Back on the mandatory page gives RESULT_CANCELED, which the test then forwards to the
        // launcher.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(intro).getResultCode());
        shadowOf(second).receiveResult(intro.getIntent(), shadowOf(intro).getResultCode(), null);
        PlatformServerProcess.waitFor(300, () -> false);
        assertTrue(second.isFinishing());
        // Takes every intent that is still queued; an intro screen is allowed, but the main screen
        // would fail the assertion.
        for (Intent next; (next = shadowOf(second).getNextStartedActivity()) != null; ) {
            assertEquals("no main screen", LoaderIntro_Activity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void multiEventBuildPicksTheEventFromTheCatalog() throws Exception {
        // No startup SQL is added here, and before the pick the app has an empty event id.
        mServer = new PlatformServerProcess(mData).pointApp();
        assertEquals("", Model.getPid());
        Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
        PlatformServerProcess.waitFor(300, () -> false);
        Intent pick = shadowOf(loader).getNextStartedActivity();
        assertEquals(MultiEventPicker_Activity.class.getName(), pick.getComponent().getClassName());

        // Built from the launcher's intent, so the picker starts the way the launcher asked for.
        Activity picker = Robolectric.buildActivity(MultiEventPicker_Activity.class, pick).setup().get();
        assertTrue(PlatformServerProcess.waitFor(10000, () -> shows(picker, "Conferences")));
        tap(picker, "Conferences");
        assertTrue(shows(picker, "Azimov 2015"));
        // Back inside a category returns to the top level of the catalog instead of finishing the
        // picker, as the next two assertions check.
        picker.onBackPressed();
        PlatformServerProcess.waitFor(300, () -> false);
        assertFalse(picker.isFinishing());
        assertTrue(shows(picker, "Conferences"));
        tap(picker, "Conferences");
        tap(picker, "Azimov 2015");
        // Picking an event stores its id, and the picker then starts the launcher again for that
        // event.
        assertEquals("azimov2015", Model.getPid());
        assertTrue(picker.isFinishing());
        assertEquals(Loader.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());

        // the catalog is kept: within its age no new download
        Activity again = Robolectric.buildActivity(MultiEventPicker_Activity.class).setup().get();
        assertTrue(shows(again, "Conferences"));
        PlatformServerProcess.waitFor(500, () -> false);
        // The server log still holds exactly one catalog download, so the second picker used the
        // cache.
        assertEquals(1, Collections.frequency(mServer.requests(), "GET /v1/multievent/catalog/ 200"));

        // an expired catalog is downloaded again: now empty
        Files.write(new File(mData, "multievent_catalog.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        // Moves every cache row back 3601 s, one second past an hour, which the test takes to be
        // older than the catalog may be.
        baseDb("UPDATE cache_record SET timestamp = ?", System.currentTimeMillis() - 3601 * 1000L);
        Activity empty = Robolectric.buildActivity(MultiEventPicker_Activity.class).setup().get();
        assertTrue(PlatformServerProcess.waitFor(10000, () -> shows(empty, "No events are available.")));
        // The count rises to 2, so the expired catalog was fetched again, and the empty array
        // leads to the no-events text.
        assertEquals(2, Collections.frequency(mServer.requests(), "GET /v1/multievent/catalog/ 200"));

        // no catalog on the device and none to be had
        baseDb("DELETE FROM cache_record");
        // With no cache row and no file on the server, neither source can supply a catalog.
        new File(mData, "multievent_catalog.json").delete();
        org.robolectric.android.controller.ActivityController<MultiEventPicker_Activity> opening =
                Robolectric.buildActivity(MultiEventPicker_Activity.class).create().start();
        // Stopping after create and start lets the test see the loading text before the failed
        // download is handled; resume then lets it go on.
        Activity failed = opening.get();
        assertTrue(shows(failed, "Loading..."));
        opening.resume().visible();
        assertTrue(PlatformServerProcess.waitFor(10000, () -> shows(failed, "The event list could not be updated.")));
    }
}
