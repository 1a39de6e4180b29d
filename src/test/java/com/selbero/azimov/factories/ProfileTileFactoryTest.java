/*
 * Starts the server on some data, loads the event and builds the main screen with no user logged
 * in. Each test must call start before anything else, and tearDown stops the server it created.
 * The first test taps the profile tiles and follows the screens they open, including the login
 * that the notes tile asks for. The second test overrides the tile configuration in a copy of the
 * sample data and checks which tile objects ProfileTileFactory.getTiles builds from it.
 */
package com.selbero.azimov.factories;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.pritelor.core.model.DataObject;
import com.selbero.azimov.AppStartTest;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.ProfileTile;
import com.selbero.azimov.model.InboxTile;
import com.selbero.azimov.model.QRTile;
import com.selbero.azimov.model.SettingTile;
import com.selbero.azimov.model.WebsiteTile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The "my profile" screen's tiles (ProfileTileFactory, CONFIG_my_profile_tile): each opens what its
 * type or URL names, after a login when it needs one.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTileFactoryTest {
    private PlatformServerProcess mServer;
    private FragmentActivity mActivity;

    private void start(File data) throws Exception {
        mServer = new PlatformServerProcess(data).pointApp();
        mServer.loadEvent();
        // The activity is built only after loadEvent, so the tile configuration is in place when
        // the screens read it.
        mActivity = Robolectric.buildActivity(Azimov_Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    private void click(String text) throws Exception {
        View v = AppStartTest.findText(mActivity.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        // Climbs to the nearest clickable ancestor, then gives the app 500 ms to react.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        PlatformServerProcess.waitFor(500, () -> false);
    }

    private void assertShows(String text) {
        assertNotNull(text, AppStartTest.findText(mActivity.getWindow().getDecorView(), text));
    }

    @Test
    public void tilesOpenTheirScreens() throws Exception {
        start(new File("stubs/server"));
        DataObject keynote = DataObject.helperForType("event").createWithUid("101");
        // The note is stored before any login, and after logging in the notes screen shows it
        // under its session.
        keynote.setUserNote("Ask about the zeroth law", mActivity);

        click("My profile");
        assertEquals("My profile", mActivity.getTitle().toString());
        click("Settings");
        assertEquals("Settings", mActivity.getTitle().toString());
        mActivity.onBackPressed();
        PlatformServerProcess.waitFor(500, () -> false);

        click("Event website");
        // The website tile opens an in-app fragment, and its Nav argument carries the URL.
        assertEquals("https://example.com/azimov2015",
                ((com.selbero.azimov.pojo.Nav) mActivity.getSupportFragmentManager().findFragmentById(R.id.layout)
                        .getArguments().getSerializable(com.selbero.azimov.util.NavUtil.EXTRA_NAV)).getTargetUrl());
        mActivity.onBackPressed();
        PlatformServerProcess.waitFor(500, () -> false);

        // the notes need a login first
        click("My notes");
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.sync_userId)).setText("ada@example.com");
        ((EditText) login.findViewById(R.id.sync_password)).setText("lovelace");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Allows up to 20 s, because the login goes to the server before the notes screen opens.
        assertTrue(PlatformServerProcess.waitFor(20000, () -> "My notes".contentEquals(mActivity.getTitle())));
        assertShows("Keynote: The Three Laws");
        assertShows("Ask about the zeroth law");
        click("Keynote: The Three Laws");
        assertEquals("Session", mActivity.getTitle().toString());
    }

    @Test
    public void typeOrUrlNamesTheTile() throws Exception {
        File data = PlatformServerProcess.copyOfSampleData();
        // INSERT OR REPLACE overwrites the kv row for the tile configuration with seven tile
        // definitions.
        Files.write(new File(data, "sample_event-zz-tiles.sql").toPath(), ("INSERT OR REPLACE INTO kv VALUES ('CONFIG_my_profile_tile', '["
                + "{\"title\": \"Inbox\", \"url\": \"/inbox\"},"
                + "{\"title\": \"Badge\", \"type\": \"QR_viewer\", \"url\": \"/settings\"},"
                + "{\"title\": \"Site\", \"link_url\": \"https://a.example/\", \"url\": \"https://b.example/\"},"
                + "{\"title\": \"Unknown\", \"type\": \"nope\"},"
                + "{\"title\": \"Blue\", \"type\": \"settings\", \"titleColor\": \"#0000FF\"},"
                + "{\"type\": \"settings\"},"
                + "{\"title\": \"After\", \"type\": \"settings\"}]');").getBytes());
        start(data);
        List<ProfileTile> tiles = ProfileTileFactory.getTiles();
        // an unknown type without URL is left out; a tile without title ends the list
        assertEquals(4, tiles.size());
        assertTrue(tiles.get(0) instanceof InboxTile);
        assertTrue("the type wins over the URL", tiles.get(1) instanceof QRTile);
        // link_url is used in preference to url when a tile has both.
        assertEquals("https://a.example/", ((WebsiteTile) tiles.get(2)).getLinkUrl());
        // "#0000FF" comes back as the ARGB value 0xFF0000FF, with full opacity added.
        assertEquals(Integer.valueOf(0xFF0000FF), ((SettingTile) tiles.get(3)).getTitleColor());
    }
}
