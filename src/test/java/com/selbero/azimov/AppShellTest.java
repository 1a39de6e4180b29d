package com.selbero.azimov;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertTrue;

/**
 * The app's start through its driver, as README runs it: the launcher's steps download the event and
 * end on the main screen; a link opens a screen; Back from the main screen closes the app; the map's
 * floors, search, route and a beacon answer the driver's taps as a device's, and after the map's
 * search the next screen's title shows in the action bar; without the server the
 * launcher stops on the update error.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    private PlatformServerProcess mServer;

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        AppShell.runAsApp(false);
        AppShell.out = System.out;
    }

    private static String drive(String script) throws Exception {
        InputStream in = System.in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AppShell.out = new PrintStream(out, true);
        System.setIn(new ByteArrayInputStream(script.getBytes()));
        try {
            new AppShell().run();
        } finally {
            System.setIn(in);
        }
        return out.toString();
    }

    @Test
    public void startEndsOnTheMainScreenAndBackClosesTheApp() throws Exception {
        mServer = new PlatformServerProcess(new File("stubs/server")).pointApp();
        String out = drive("dump\nopen azimov://about\nback\nback\nquit\n");
        assertTrue(out, out.startsWith("ready: Azimov_Activity"));
        assertTrue(out, out.contains("\"Venue guide\""));
        assertTrue(out, out.contains("> Azimov_Activity \"About\"\n> Azimov_Activity \"Azimov\"\n> (app closed)"));
    }

    @Test
    public void mapFloorSearchRouteAndBeaconAsOnADevice() throws Exception {
        mServer = new PlatformServerProcess(new File("stubs/server")).pointApp();
        String out = drive("open azimov://deep_map\nclick OK\nmenu Search\nopen azimov://about\ndump\nback\n"
                + "click txt_floor\ndump\nclick Floor 2\ndump\nmenu Search\n"
                + "type EditText Room\nclick Room A\nclick img_bottom_bar_start\ntype EditText Main\nclick Main Hall\n"
                + "dump\nbeacon 100\ndump\nquit\n");
        assertTrue(out, out.contains("PopupMenu\n  \"Floor 2\"\n  \"Floor 1\"\n"));
        assertTrue(out, out.contains("#txt_floor \"Floor 2\""));
        assertTrue(out, out.contains("#txt_step_num \"Step 1/2\""));
        assertTrue(out, out.contains("\"Welcome to the Main Hall: the keynote starts here.\""));
        assertTrue(out, out.matches("(?s).*Toolbar #action_bar\n\\s*AppCompatTextView \"About\".*"));
    }

    @Test
    public void startWithoutTheServerStopsOnTheUpdateError() throws Exception {
        mServer = new PlatformServerProcess(new File("stubs/server")).pointApp();
        mServer.kill();
        String out = drive("dump\nquit\n");
        assertTrue(out, out.startsWith("ready: Loader"));
        assertTrue(out, out.contains("Update check failed: 0"));
    }
}
