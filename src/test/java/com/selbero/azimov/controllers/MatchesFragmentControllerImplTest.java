/*
 * Each test signs in through SignedInApp on the stub server, opens the matches screen, and reads
 * the tiles back from the list's row views through the view tree. That gives the row layout as a
 * nested list of titles that the assertions compare as strings. Deleting uses a long press and the
 * delete menu item, and a later download checks that the deleted match stays gone. One test runs
 * in landscape, where rows hold more tiles.
 */
package com.selbero.azimov.controllers;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.selbero.azimov.AppStartTest;
import com.selbero.azimov.R;
import com.selbero.azimov.SignedInApp;
import com.selbero.azimov.pojo.MatchRow;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The matches screen (Matches_F with MatchesFragmentControllerImpl): the matches the server
 * recommends, in rows of tiles, and their deletion by a long press.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchesFragmentControllerImplTest {
    private SignedInApp mApp;

    @Before
    public void setUp() throws Exception {
        // The data directory is used as it is, and every test starts logged in with these
        // credentials.
        mApp = new SignedInApp(new File("stubs/server"), "ada@example.com", "lovelace");
    }

    @After
    public void tearDown() throws Exception {
        mApp.stop();
    }

    /**
     * @return the titles of the tiles, one list per row
     */
    private List<List<String>> rows() {
        ListView list = (ListView) mApp.root().findViewById(android.R.id.list);
        List<List<String>> rows = new ArrayList<>();
        // Only the rows the ListView has laid out are its children; children that are not MatchRow
        // views are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof MatchRow) {
                MatchRow row = (MatchRow) list.getChildAt(i);
                List<String> titles = new ArrayList<>();
                for (int j = 0; j < row.getChildCount(); j++) {
                    titles.add(title(row.getChildAt(j)));
                }
                rows.add(titles);
            }
        }
        return rows;
    }

    private static String title(View tile) {
        View title = tile.findViewById(R.id.txt_title);
        // Uses the tile's txt_title text if it has one, otherwise the tile's first visible text;
        // get(0) throws when the chosen view shows no visible text.
        return title != null ? SignedInApp.texts(title).get(0) : SignedInApp.texts(tile).get(0);
    }

    @Test
    public void listsMatchesAndDeletesOne() throws Exception {
        mApp.click("Matches");
        // In portrait a row holds two tiles, so three matches give a full row and then one tile.
        assertEquals("[[Alan Turing, Keynote: The Three Laws], [Workshop: Build a Robot]]", rows().toString());
        assertTrue(mApp.shows("Alan Turing goes"));

        View alan = AppStartTest.findText(mApp.root(), "Alan Turing");
        // Climbs to the first long-clickable ancestor, since the long press that opens the menu is
        // handled there.
        while (!alan.isLongClickable()) {
            alan = (View) alan.getParent();
        }
        alan.performLongClick();
        mApp.root().findViewById(R.id.menu_item_delete).performClick();
        mApp.waitForRequests(1000);
        // With two matches left, they fit into a single row.
        assertEquals("[[Keynote: The Three Laws, Workshop: Build a Robot]]", rows().toString());

        // the next download does not bring it back
        mApp.back();
        // The count taken before reopening lets the next assertion prove that a new download
        // happened.
        int downloads = mApp.count("GET /v1/profile/matches/ 200");
        mApp.click("Matches");
        assertTrue(mApp.count("GET /v1/profile/matches/ 200") > downloads);
        assertEquals("[[Keynote: The Three Laws, Workshop: Build a Robot]]", rows().toString());
    }

    @Test
    public void aLoggedOutUserIsAskedToLogIn() throws Exception {
        mApp.click("Settings");
        mApp.click(mApp.activity.getString(R.string.logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mApp.waitForRequests(1000);
        mApp.back();
        mApp.click("Matches");
        assertTrue(mApp.shows(mApp.activity.getString(R.string.no_login_attendee_msg)));
        // a login given up on leaves the prompt
        mApp.click(mApp.activity.getString(R.string.login));
        // The negative button abandons the login dialog that the login text opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        mApp.waitForRequests(500);
        assertTrue(mApp.shows(mApp.activity.getString(R.string.no_login_attendee_msg)));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeRowsHoldFourTiles() throws Exception {
        // Posts the navigation directly instead of tapping a menu entry.
        ReplaceInfoUtil.post(new Nav("/matches"));
        mApp.waitForRequests(1000);
        // All three matches share one row, because a landscape row has room for more of them.
        assertEquals("[[Alan Turing, Keynote: The Three Laws, Workshop: Build a Robot]]", rows().toString());
    }
}
