/*
 * Tests the attendee directory against a server started on a per-test copy of the sample data.
 * Before the server starts, setUp extends the copy with config keys, access rules on sessions 103
 * and 104 and two extra accounts; tearDown deletes it afterwards. Tests log in through the real
 * login dialog (startLogin, then awaitLogin) and then drive AttendeeApi directly, its asynchronous
 * results landing in mActivated or mResult for polling. downloads() counts the directory requests
 * in the server's log, so a test can tell a full download or change list from none. query()
 * attaches the directory before each read, so its tables are reachable under the attendees prefix.
 */
package com.selbero.azimov.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.Spinner;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Controller;
import com.selbero.azimov.FreshApp;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.R;
import com.selbero.azimov.enums.DataObjectStatus;
import com.selbero.azimov.model.AttendeeCategory;
import com.selbero.azimov.model.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The attendee directory (AttendeeApi.sync) against the platform server: downloaded whole at login,
 * then brought up to date with change lists; profile updates, opting out and in, categories, and
 * the permissions that decide what the user may see.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendeeDirectoryTest {
    private static final String PID = "azimov2015";

    /**
     * A copy of the sample data made for each test and deleted in tearDown.
     */
    private File mData;
    private PlatformServerProcess mServer;
    private ActivityController<Azimov_Activity> mMain;
    /**
     * Stays null until a listener answers; the result is wrapped in an array so a null result, as
     * the sync gives after opting out, can be told from no result yet.
     */
    private Object[] mResult;
    /**
     * Set only by onAttendeeActivated; onFail and onCancel leave it null, so awaitLogin times out
     * and fails.
     */
    private Boolean mActivated;

    @Before
    public void setUp() throws Exception {
        // A new copy each test, so the SQL appended below never builds up across tests.
        mData = PlatformServerProcess.copyOfSampleData();
        // the app may check for a new directory at once (by default at most every 5 minutes), and
        // one session is open only to those allowed to see the leads
        append("sample_event-test.sql", "INSERT INTO kv VALUES ('CONFIG_attendee_db_check_min_delay_seconds', '0');\n"
                + "INSERT INTO kv VALUES ('CONFIG_attendee_category_mandatory', '1');\n"
                + "UPDATE event SET access_restriction = '{\"leads\": 1}', access_effect = 'visible' WHERE serial = 103;\n"
                + "UPDATE event SET access_restriction = 'attendee.list' WHERE serial = 104;\n");
        // an account without the attendee list, and one without a profile yet
        append("platform.sql", "INSERT INTO account VALUES ('azimov2015', 'guest@example.com', 'guest', NULL, 1004,"
                + " '[\"attendee\"]', '{}', 'player');\n"
                + "INSERT INTO account VALUES ('azimov2015', 'new@example.com', 'new', NULL, 1006,"
                + " '[\"attendee\"]', '{\"attendee.list\": 1}', 'player');\n");
        // The server starts only after the appends, so it loads them.
        mServer = new PlatformServerProcess(mData).pointApp();
        mServer.loadEvent();
        FreshApp.reset();
        mMain = Robolectric.buildActivity(Azimov_Activity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        // The activity is taken down before the server stops, and the data copy is removed last.
        mMain.pause().stop().destroy();
        mServer.stop();
        // Files first, since File.delete removes a directory only when it is empty.
        for (File f : mData.listFiles()) {
            f.delete();
        }
        mData.delete();
    }

    private void append(String file, String sql) throws Exception {
        try (FileWriter w = new FileWriter(new File(mData, file), true)) {
            // Starts with a newline so the new statements never join the file's last line.
            w.write("\n" + sql);
        }
    }

    private static AttendeeApi api() {
        return AttendeeApi.getInstance();
    }

    private static Context context() {
        return Controller.getContext();
    }

    /** Logs in through the login dialog; mActivated gets whether a profile was just created. */
    private void startLogin(String user, String password) throws Exception {
        mActivated = null;
        FragmentActivity activity = mMain.get();
        api().login(activity, new AttendeeApi.OnAttendeeActivatedListener() {
            @Override
            public void onAttendeeActivated(boolean isProfileJustCreated) {
                mActivated = isProfileJustCreated;
            }

            @Override
            public void onFail() {
            }

            @Override
            public void onCancel() {
            }
        });
        // A fixed 300 ms for the login dialog to appear before its fields are filled in.
        PlatformServerProcess.waitFor(300, () -> false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.sync_userId)).setText(user);
        ((EditText) dialog.findViewById(R.id.sync_password)).setText(password);
        // Submitting starts the login; its result arrives later through the listener, which is why
        // awaitLogin polls.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private boolean awaitLogin() throws Exception {
        // Up to 20 s for the activation callback, then the server must go quiet, so later request
        // counts include everything the login started.
        assertTrue("logged in", PlatformServerProcess.waitFor(20000, () -> mActivated != null));
        ServerQuiet.await(mServer);
        return mActivated;
    }

    private void login(String user, String password) throws Exception {
        startLogin(user, password);
        // Accounts that already have a profile must report that no profile was just created.
        assertFalse("the profile exists", awaitLogin());
    }

    /** Waits for an OnFinishListener's result, given to mResult[0]. */
    private Boolean result() throws Exception {
        assertTrue(PlatformServerProcess.waitFor(20000, () -> mResult != null));
        Boolean result = (Boolean) mResult[0];
        // Cleared so the next call waits for its own result.
        mResult = null;
        return result;
    }

    private Boolean sync() throws Exception {
        api().sync(context(), result -> mResult = new Object[]{result});
        return result();
    }

    /** @return the first column of the first row in the app's database (the directory attached) */
    private static String query(String sql) {
        api().attachDB(context(), false);
        return Database.getDB().getString(sql);
    }

    private int downloads() {
        int n = 0;
        for (String request : mServer.requests()) {
            // Counts both full database downloads and change lists, and only those answered with
            // 200.
            n += request.matches("GET /v1/db/attendee/(sqlite|changes)/.* 200") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void directoryDownloadsThenFollowsChanges() throws Exception {
        login("ada@example.com", "lovelace");
        assertTrue(api().isActivated(context()));
        assertEquals("Ada Lovelace", api().getCurrentAttendee().name());
        // The directory downloaded at login holds four attendees, fetched with a single request.
        assertEquals("4", query("SELECT COUNT(*) FROM attendees.attendee"));
        assertEquals(1, downloads());

        assertTrue("up to date", sync());
        // When nothing has changed, the sync succeeds without any further directory request.
        assertEquals(1, downloads());

        // A new attendee added on the server side is brought in by the next sync.
        append("sample_attendees.sql", "INSERT INTO attendee VALUES (1005, 'A1005', 'Charles Babbage', 'Charles',"
                + " 'Babbage', 'Inventor', NULL, NULL, NULL, NULL, 'attendee', '1', '0', 'A1005');");
        assertTrue(sync());
        assertEquals("Charles Babbage", query("SELECT name FROM attendees.attendee WHERE serial = 1005"));
        // The last request was a change list, not another full download; the message prints the
        // whole request log.
        assertTrue(mServer.requests().toString(),
                mServer.requests().get(mServer.requests().size() - 1).startsWith("GET /v1/db/attendee/changes/"));
    }

    @Test
    public void profileUpdatesAndOptingOut() throws Exception {
        login("ada@example.com", "lovelace");
        int downloads = downloads();

        // the server's change list is applied to the local directory
        api().updateAttendeeProfile(Collections.singletonMap("subtitle", "Mathematician"), new AttendeeCategory(2),
                result -> mResult = new Object[]{result});
        assertTrue(result());
        assertEquals("Mathematician", query("SELECT subtitle FROM attendees.attendee WHERE serial = 1001"));
        assertEquals("2", query("SELECT category FROM attendees.attendee_category_links WHERE attendee = 1001"));
        // No directory request was needed to apply the profile update.
        assertEquals("no download", downloads, downloads());

        // opted out: no directory, and none is fetched
        api().optOutAttendeeList(context(), result -> mResult = new Object[]{result});
        assertTrue(result());
        assertTrue(api().hasAttendeeListOptOut());
        assertFalse(api().isDBPresent(context()));
        assertNull(sync());
        assertEquals(downloads, downloads());

        // back in: the directory comes again, with the user in it
        api().optInAttendeeList(result -> mResult = new Object[]{result});
        assertTrue(result());
        assertFalse(api().hasAttendeeListOptOut());
        assertEquals("Ada Lovelace", query("SELECT name FROM attendees.attendee WHERE serial = 1001"));
    }

    @Test
    public void aNewProfileGetsTheChosenCategory() throws Exception {
        // This account has the list permission but no profile, so activation first asks for a
        // category.
        startLogin("new@example.com", "new");
        // the category is asked for (CONFIG_attendee_category_mandatory), among the active ones
        assertTrue(PlatformServerProcess.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.category_selector) != null));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        Spinner categories = (Spinner) popup.findViewById(R.id.category_selector);
        // The spinner offers two categories; position 1 is chosen.
        assertEquals(2, categories.getCount());
        assertEquals("Designer", categories.getItemAtPosition(1).toString());
        categories.setSelection(1);
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // This login reports a profile that was just created, and the chosen category is stored
        // for the new attendee.
        assertTrue("just created", awaitLogin());
        assertTrue(api().hasProfileCreated(context()));
        assertEquals("2", query("SELECT category FROM attendees.attendee_category_links WHERE attendee = 1006"));
    }

    @Test
    public void permissionsDecideWhatTheUserSees() throws Exception {
        login("ada@example.com", "lovelace");
        assertTrue(api().hasAttendeeListPermission());
        // sessions open to holders of a permission: visible but closed without it
        assertEquals(String.valueOf(DataObjectStatus.DISABLED.getAccessValue()),
                Database.getDB().getString("SELECT allowed FROM Allowed WHERE id = '103'"));
        assertEquals(String.valueOf(DataObjectStatus.ENABLED.getAccessValue()),
                Database.getDB().getString("SELECT allowed FROM Allowed WHERE id = '104'"));
    }

    @Test
    public void noDirectoryWithoutItsPermission() throws Exception {
        // This account's permissions exclude the attendee list.
        login("guest@example.com", "guest");
        assertTrue(api().isLoggedIn());
        assertFalse(api().hasAttendeeListPermission());
        // Without the permission, the sync gives null, no directory is stored and the server logs
        // no directory request.
        assertNull(sync());
        assertFalse(api().isDBPresent(context()));
        assertFalse(mServer.requests().toString().contains("/v1/db/attendee/"));
    }
}
