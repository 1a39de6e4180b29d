/*
 * Checks the start when the app's resources report needs_login_on_app_start as true. A Resources
 * shadow forces just that one boolean and leaves every other id to the real resources. setUp
 * starts the server and clears the app's static bus registrations and attendee API. It then runs
 * the launcher, builds the main screen, and builds the login screen from the intent the main
 * screen started on its own. The tests act on the login dialog that screen shows. tearDown takes
 * the login screen down, then the main screen, then stops the server.
 */
package com.selbero.azimov;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.EditText;

import com.selbero.azimov.services.AttendeeApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * An app built to need a login at start (needs_login_on_app_start): the start opens the login
 * screen over the main screen; Back there closes the app, a login closes only the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginAtStartTest.NeedsLoginOnAppStart.class)
public class LoginAtStartTest {

    /** The app's resources, with needs_login_on_app_start set. */
    @Implements(Resources.class)
    public static class NeedsLoginOnAppStart extends ShadowResources {
        /**
         * Robolectric injects the Resources instance this shadow is attached to; the reflector
         * below needs it to reach the unshadowed method.
         */
        @RealObject
        private Resources mResources;

        /**
         * This replaces Resources.getBoolean for every id, not only the flag, so every other id
         * must be passed on to the original code.
         */
        @Implementation
        protected boolean getBoolean(int id) {
            // The flag id short-circuits to true before any lookup. Calling mResources.getBoolean
            // directly would re-enter this shadow and recurse, hence the reflector.
            return id == R.bool.needs_login_on_app_start
                    || reflector(ResourcesReflector.class, mResources).getBoolean(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            boolean getBoolean(int id);
        }
    }

    private PlatformServerProcess mServer;
    private ActivityController<Azimov_Activity> mMain;
    /**
     * Built from the intent the main screen starts during setUp; both controllers are destroyed in
     * tearDown.
     */
    private ActivityController<AttendeeAuthentication_Activity> mLogin;

    @Before
    public void setUp() throws Exception {
        mServer = new PlatformServerProcess(new File("stubs/server")).pointApp();
        // This clears the bus's handlers and producers and the attendee API instance. Without it,
        // screens left from earlier tests in the same JVM would still answer this test's events,
        // and the API would carry earlier settings.
        FreshApp.reset();
        Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
        assertTrue(PlatformServerProcess.waitFor(20000, loader::isFinishing));
        // The intent the launcher started is passed in unread, so the main screen gets the
        // launcher's extras.
        mMain = Robolectric.buildActivity(Azimov_Activity.class, shadowOf(loader).getNextStartedActivity()).setup();

        // With the flag on, setting up the main screen starts the login screen by itself; a null
        // here means the main screen opened without asking for a login.
        Intent login = shadowOf(mMain.get()).getNextStartedActivity();
        assertNotNull("the login screen opens", login);
        assertEquals(AttendeeAuthentication_Activity.class.getName(), login.getComponent().getClassName());
        mLogin = Robolectric.buildActivity(AttendeeAuthentication_Activity.class, login).setup();
        // 300 ms of idling lets the login screen show its dialog, which both tests then read
        // through getLatestAlertDialog.
        PlatformServerProcess.waitFor(300, () -> false);
    }

    @After
    public void tearDown() throws Exception {
        // Destroyed in reverse order of building, the login screen on top first.
        mLogin.pause().stop().destroy();
        mMain.pause().stop().destroy();
        mServer.stop();
    }

    @Test
    public void backOnTheLoginScreenClosesTheApp() throws Exception {
        // the login dialog opened with the screen; Back closes it first, then the screen
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Back is sent to the dialog and then to the activity, the order a real Back key would
        // reach them.
        dialog.onBackPressed();
        mLogin.get().onBackPressed();
        PlatformServerProcess.waitFor(300, () -> false);
        assertTrue(mLogin.get().isFinishing());
        // Back on the login screen must also finish the main screen under it, so no screen of the
        // app stays open.
        assertTrue("the main screen closes", mMain.get().isFinishing());
    }

    @Test
    public void loginClosesOnlyTheLoginScreen() throws Exception {
        // The latest alert dialog is the login dialog the login screen showed during setUp.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.sync_userId)).setText("grace@example.com");
        ((EditText) dialog.findViewById(R.id.sync_password)).setText("cobol");
        // The positive button sends the credentials to the local server. The login screen
        // finishing within 20 s is the sign that the login succeeded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(PlatformServerProcess.waitFor(20000, () -> mLogin.get().isFinishing()));
        assertTrue(AttendeeApi.getInstance().isLoggedIn());
        // Only the login screen closes; the main screen under it stays open.
        assertFalse(mMain.get().isFinishing());

        // logged in, a second start goes straight to the main screen
        ActivityController<Azimov_Activity> again = Robolectric.buildActivity(Azimov_Activity.class).setup();
        // A second main screen built without an intent starts nothing, because an attendee is now
        // logged in.
        assertEquals(null, shadowOf(again.get()).getNextStartedActivity());
        // Destroyed at once, since tearDown only knows mMain and mLogin.
        again.pause().stop().destroy();

        // a logout starts the app over, at the launcher
        AttendeeApi.getInstance().logout(RuntimeEnvironment.getApplication());
        // Logout starts its activity from the application context, so the intent is read from the
        // application's shadow and not from an activity's.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Loader.class.getName(), start.getComponent().getClassName());
        // The bitmask test passes whatever other flags are set. It requires only CLEAR_TASK, so
        // that the launcher replaces the old session's screens.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
