/*
 * Boots the app through the launcher against the stub server data, opens the map by posting a
 * navigation, and then drives beacon events straight through BeaconService's static methods. After
 * each event it checks either the map camera or the dialogs Robolectric reports as shown. Dialogs
 * left by map startup are dismissed first, so the later dialog checks see only what the beacon
 * events cause.
 */
package com.selbero.azimov.beacons;

import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.hdm_i.dm.android.mapcore.MapView;
import com.selbero.azimov.AppStartTest;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Loader;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.R;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Beacons on the map screen: a sighting is the user's footfall, which "find me" shows; arriving at
 * a beacon posts its arrival message (sample event table "beacon"), whose OK opens its link.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconNotificationTest {
    private PlatformServerProcess mServer;

    @Before
    public void setUp() throws Exception {
        // Serves the stubs/server directory as it is; this test writes nothing into it.
        mServer = new PlatformServerProcess(new File("stubs/server")).pointApp();
    }

    @After
    public void tearDown() throws Exception {
        // the footfalls stay in the user data, which outlives the test
        UserData.getInstance().deleteDB();
        mServer.stop();
    }

    @Test
    public void footfallFindsTheUserAndArrivalPostsItsMessage() throws Exception {
        final Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
        // Waits until the launcher finishes its startup, then builds the main screen from the
        // intent it queued, so that screen gets the same extras.
        assertTrue(PlatformServerProcess.waitFor(20000, loader::isFinishing));
        Intent next = shadowOf(loader).getNextStartedActivity();
        Azimov_Activity main = Robolectric.buildActivity(Azimov_Activity.class, next).setup().get();
        final View root = main.getWindow().getDecorView();
        // The navigation is posted the way the app routes its own links, instead of tapping
        // through menus.
        ReplaceInfoUtil.post(new Nav("/deep_map"));
        // The find-me button only counts once it has a click listener, which the test takes as the
        // sign that the map is ready.
        assertTrue("the map loads", PlatformServerProcess.waitFor(10000,
                () -> root.findViewById(R.id.img_find_me) != null && root.findViewById(R.id.img_find_me).hasOnClickListeners()));
        dismissDialogs();

        // A sighting at the Main Hall's beacon: "find me" centres the map there (map point 0, 0).
        BeaconService.onBeaconSighted(45.5017, -73.5673, 0, -60, "100");
        root.findViewById(R.id.img_find_me).performClick();
        PlatformServerProcess.waitFor(300, () -> false);
        MapView.Vec3 target = findMap(root).getCamera().getTarget();
        // The 0.5 tolerance allows for rounding when the position is turned into map coordinates.
        assertEquals(0, target.getX(), 0.5);
        assertEquals(0, target.getY(), 0.5);

        // Room B's arrival message is out of its time; departures post nothing on arrival.
        BeaconService.onBeaconArrival("101");
        PlatformServerProcess.waitFor(300, () -> false);
        // shownDialog skips dismissed dialogs, so the map dialogs closed earlier do not count
        // here.
        assertNull(shownDialog());

        BeaconService.onBeaconArrival("100");
        PlatformServerProcess.waitFor(300, () -> false);
        AlertDialog alert = (AlertDialog) shownDialog();
        assertNotNull("the arrival message", alert);
        View window = alert.getWindow().getDecorView();
        assertNotNull(AppStartTest.findText(window, "Nearby"));
        assertNotNull(AppStartTest.findText(window, "Welcome to the Main Hall: the keynote starts here."));
        // The positive button opens the beacon's link, which the title and the session name below
        // confirm.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PlatformServerProcess.waitFor(500, () -> false);
        assertEquals("Session", main.getTitle().toString());
        assertNotNull(AppStartTest.findText(root, "Keynote: The Three Laws"));
    }

    /**
     * Returns the first dialog in the shown list that is still showing, or null when none is.
     */
    private static android.app.Dialog shownDialog() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    /**
     * The map's location client reports that Google Play services are missing here.
     */
    private static void dismissDialogs() {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
    }

    /**
     * Depth-first search through the view tree; returns the first MapView found, or null.
     */
    private static MapView findMap(View v) {
        if (v instanceof MapView) {
            return (MapView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                MapView found = findMap(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
