/*
 * Starts the main activity against a local platform server serving stubs/server, logs in, opens
 * the details of session 102 and clicks its star. After each click the star's state is checked on
 * the view, in the local model and in the server's favourites sync answer. A restart is imitated
 * by clearing the model's cached local store through reflection and going back, so reopening the
 * details has to read the star from storage. openStar shows a session's details and returns its
 * single star; serverFavorite reads the server's value for one session under the current token.
 */
package com.selbero.azimov.view;

import android.support.v4.app.FragmentActivity;

import com.pritelor.core.model.Model;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Controller;
import com.selbero.azimov.DetailsScreens;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The star of a session's details (FavoriteView, FavoriteFactory): it stars and unstars, the star
 * is kept in the local store over a restart and reaches the platform through the favourite sync.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteViewTest {
    private PlatformServerProcess mServer;
    private FragmentActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The folder is used in place rather than copied, and tearDown only stops the server.
        mServer = new PlatformServerProcess(new File("stubs/server")).pointApp();
        mServer.loadEvent();
        mActivity = Robolectric.buildActivity(Azimov_Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    private FavoriteView openStar(long event) throws Exception {
        // Posting the event makes the app show its details; the 500 ms pause lets the screen
        // appear before it is searched.
        ReplaceInfoUtil.post(new Event(event));
        PlatformServerProcess.waitFor(500, () -> false);
        List<FavoriteView> stars = DetailsScreens.find(mActivity.getWindow().getDecorView(), FavoriteView.class);
        // Exactly one FavoriteView must be in the window, so any earlier details screen has to be
        // closed first.
        assertEquals(1, stars.size());
        return stars.get(0);
    }

    /**
     * @return the value the platform keeps for the user's favourite of the session, null for none
     */
    private Integer serverFavorite(String serial) throws Exception {
        String token = Sync.getToken(Controller.getContext(), "azimov2015");
        // Fetches the favourites sync answer for the logged-in user's token.
        try (InputStream in = new URL(mServer.url() + "v1/favorites/sync/?token=" + token).openStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // If schedule_list is absent, optJSONArray gives null; the loop condition then treats
            // it as empty and the method returns null. For an entry {"object_id":"102","value":1},
            // serverFavorite("102") returns 1.
            JSONArray list = answer.getJSONObject("favorites").optJSONArray("schedule_list");
            for (int i = 0; list != null && i < list.length(); i++) {
                if (serial.equals(list.getJSONObject(i).getString("object_id"))) {
                    return list.getJSONObject(i).getInt("value");
                }
            }
        }
        return null;
    }

    @Test
    public void starSurvivesRestartAndReachesThePlatform() throws Exception {
        assertEquals("activated", DetailsScreens.login(mActivity, "ada@example.com", "lovelace"));
        FavoriteView star = openStar(102);
        assertEquals(FavoriteStatus.UNFAVORITED, star.getStatus());
        star.performClick();
        assertEquals(FavoriteStatus.FAVORITED, star.getStatus());
        assertTrue(new Event(102).isFavorite());
        // The sync runs asynchronously, so this polls the server for up to 10 s until it reports
        // 1.
        assertTrue("the star is synced", PlatformServerProcess.waitFor(10000, () -> Integer.valueOf(1).equals(serverFavorite("102"))));

        // a restart: the local store is read anew from its file
        Field store = Model.class.getDeclaredField("mLocalStore");
        store.setAccessible(true);
        // Nulling the shared model's cached store forces the next access to load it again, so the
        // star shown afterwards comes from what was stored.
        store.set(Model.sharedInstance(), null);
        // Going back closes the details screen, so openStar again finds a single star.
        mActivity.onBackPressed();
        star = openStar(102);
        assertEquals(FavoriteStatus.FAVORITED, star.getStatus());

        star.performClick();
        assertEquals(FavoriteStatus.UNFAVORITED, star.getStatus());
        // An unstarred session is expected as an entry with value 0, not as a missing entry, for
        // which serverFavorite would return null.
        assertTrue("the removal is synced", PlatformServerProcess.waitFor(10000, () -> Integer.valueOf(0).equals(serverFavorite("102"))));
    }
}
