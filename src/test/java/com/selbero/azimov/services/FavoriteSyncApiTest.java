/*
 * Checks that the favourite sync started by a login merges the changes from two devices by their
 * timestamps. The server is first seeded as another device with two favourites, one changed now
 * and one changed an hour ago. This device makes the opposite changes at the opposite times. The
 * test then logs in through the app and checks that both the local state and the server hold the
 * newer value of each favourite.
 */
package com.selbero.azimov.services;

import android.support.v4.app.FragmentActivity;

import com.pritelor.core.model.DataObject;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.DetailsScreens;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.model.Event;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The favourite sync (FavoriteSyncApi → EventbaseSync) that the login starts: of two changes to
 * the same favourite, on this device and on another, the newer one wins on both sides.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteSyncApiTest {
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
     * Formats a date in UTC to whole seconds, for example the epoch as "1970-01-01T00:00:00Z".
     */
    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * One sync entry: a value of 1 means starred and 0 means unstarred, as of the timestamp.
     */
    private static JSONObject entry(String id, int value, Date timestamp) throws Exception {
        return new JSONObject().put("object_id", id).put("value", value).put("timestamp", iso(timestamp));
    }

    @Test
    public void newerChangeWins() throws Exception {
        Date now = new Date();
        // 3,600,000 ms is one hour.
        Date hourAgo = new Date(now.getTime() - 3600000L);

        // Ada's other device: the keynote starred now, the closing panel an hour ago
        String token = mServer.post("v1/auth/live/authenticate/", new JSONObject().put("pid", "azimov2015")
                .put("user", "ada@example.com").put("pass", "lovelace")).getString("token");
        mServer.post("v1/favorites/sync/", new JSONObject().put("token", token).put("favorites", new JSONObject()
                .put("schedule_list", new JSONArray().put(entry("101", 1, now)).put(entry("104", 1, hourAgo)))));

        // this device: the keynote unstarred an hour ago, the closing panel unstarred now
        DataObject keynote = DataObject.helperForType("event").createWithUid("101");
        // The keynote's local unstar is stamped an hour ago, which is older than the other
        // device's star.
        keynote.getStore().setFavorite(keynote, 0, 0, hourAgo, null, false);
        // The closing panel's local unstar is made now, which is newer than the other device's
        // star from an hour ago.
        new Event(104).removeFavorite(mActivity);
        assertFalse(new Event(101).isFavorite());

        assertEquals("activated", DetailsScreens.login(mActivity, "ada@example.com", "lovelace"));
        assertTrue("the keynote comes from the other device",
                PlatformServerProcess.waitFor(10000, () -> new Event(101).isFavorite()));
        assertFalse(new Event(104).isFavorite());
        // A post that carries only the token returns the server's full favourite list.
        JSONArray kept = mServer.post("v1/favorites/sync/", new JSONObject().put("token", token))
                .getJSONObject("favorites").getJSONArray("schedule_list");
        assertEquals(2, kept.length());
        for (int i = 0; i < kept.length(); i++) {
            JSONObject e = kept.getJSONObject(i);
            // Keynote 101 must stay starred (1) and panel 104 unstarred (0) on the server too.
            assertEquals(e.toString(), "101".equals(e.getString("object_id")) ? 1 : 0, e.getInt("value"));
        }
        assertTrue(mServer.requests().contains("POST /v1/favorites/sync/ 200"));
    }
}
