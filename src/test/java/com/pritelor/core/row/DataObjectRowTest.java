/*
 * Starts the platform server on a data folder, loads the event, opens the main screen and posts
 * the venue with uid 12 so its details list session rows, then taps the star of one row and reads
 * the favourite degree of event 102 back. start must run before row or tap, since both search the
 * activity's view tree, and mServer is what tearDown stops. One test uses the stub data as it is;
 * the other adds a favourite tab setting to a copy of the sample data before start, which changes
 * how many degrees a tap cycles through.
 */
package com.pritelor.core.row;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.pritelor.core.AppError;
import com.pritelor.core.auth.ActionFavoriteUpdate;
import com.pritelor.core.model.DataObject;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.DetailsScreens;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The stars of the session rows of a room's details (DataObjectRow, ActionFavoriteUpdate): a tap
 * moves the favourite to its next degree, back to 0 after the last; the number of degrees comes
 * from the event's favourite tabs (CONFIG_favorite_tabs), else CONFIG_favorite_degree_max.
 */
@RunWith(RobolectricTestRunner.class)
public class DataObjectRowTest {
    private PlatformServerProcess mServer;
    private FragmentActivity mActivity;

    private void start(File data) throws Exception {
        mServer = new PlatformServerProcess(data).pointApp();
        mServer.loadEvent();
        mActivity = Robolectric.buildActivity(Azimov_Activity.class).setup().get();
        ReplaceInfoUtil.post(new Venue(12));
        // A condition that is never true, so waitFor simply lets the details screen build for half
        // a second.
        PlatformServerProcess.waitFor(500, () -> false);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /**
     * Compares the text of each row's name view and returns the first match, or null when no row
     * has that name.
     */
    private DataObjectRow row(String name) {
        for (DataObjectRow row : DetailsScreens.find(mActivity.getWindow().getDecorView(), DataObjectRow.class)) {
            if (name.contentEquals(((TextView) row.findViewById(R.id.name)).getText())) {
                return row;
            }
        }
        return null;
    }

    /**
     * @return the favourite degree of Positronic Brains after a tap on its star
     */
    private int tap() throws Exception {
        row("Positronic Brains").findViewById(R.id.favorite).performClick();
        // Lets the favourite update finish before the degree is read from a fresh object for uid
        // 102.
        PlatformServerProcess.waitFor(300, () -> false);
        return DataObject.helperForType("event").createWithUid("102").getFavoriteDegree();
    }

    @Test
    public void plainStarTogglesAndRegistrationSessionsHaveNone() throws Exception {
        start(new File("stubs/server"));
        // With no favourite tabs the star has one degree, so taps go 0 to 1 and back to 0.
        assertEquals(1, tap());
        assertTrue(new com.selbero.azimov.model.Event(102).isFavorite());
        assertEquals(0, tap());
        // the lab takes registrations: no star in the list
        assertNotNull(row("Lab: Three Laws in Practice"));
        // The row is listed, but its star view is gone.
        assertEquals(View.GONE, row("Lab: Three Laws in Practice").findViewById(R.id.favorite).getVisibility());
    }

    @Test
    public void degreesFollowTheFavoriteTabs() throws Exception {
        File data = PlatformServerProcess.copyOfSampleData();
        // The extra file adds one favourite tab with max_degree 3, so taps go 0, 1, 2 and then
        // back to 0.
        Files.write(new File(data, "sample_event-zz-degrees.sql").toPath(), ("INSERT OR REPLACE INTO kv VALUES "
                + "('CONFIG_favorite_tabs', '[{\"type\": \"favorite\", \"types\": [\"event\"], \"max_degree\": 3}]');").getBytes());
        start(data);
        assertEquals(1, tap());
        assertEquals(2, tap());
        assertEquals(0, tap());

        // an explicit degree beyond the last fails
        final AppError[] error = {null};
        DataObject event = DataObject.helperForType("event").createWithUid("102");
        // Degree 3 lies past the last degree, 2, so the listener gets an error and the stored
        // degree stays at the 0 left by the last tap.
        new ActionFavoriteUpdate(mActivity, event, 3, (action, success, e) -> error[0] = e).enqueue();
        assertTrue(PlatformServerProcess.waitFor(5000, () -> error[0] != null));
        assertEquals(0, event.getFavoriteDegree());
    }
}
