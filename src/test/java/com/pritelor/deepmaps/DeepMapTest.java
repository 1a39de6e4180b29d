/*
 * Starts the app the way a user does, from the Loader screen to the main activity it launches,
 * against the stub server, then drives the indoor map through its views. Each step is followed by
 * settle, a fixed 300 ms wait, or by waitFor on a condition where the screen depends on loading;
 * mRoot, set in start, is the decor view every lookup searches. search, pick and list work on the
 * list under android.R.id.list, which shows search results, while clickable and find walk the view
 * tree up or down to the view to act on. The map test is one sequence in which each step leaves
 * the screen as the next expects.
 */
package com.pritelor.deepmaps;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selbero.azimov.AppStartTest;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Loader;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The indoor map from the app's start: the main screen's "Map" entry opens it on the sample
 * event's building, the floor selector switches floors, a search shows the venue found, and a
 * route between two venues is shown step by step.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepMapTest {
    private PlatformServerProcess mServer;
    private View mRoot;

    @Before
    public void setUp() throws Exception {
        mServer = new PlatformServerProcess(new File("stubs/server")).pointApp();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void mapFloorsSearchAndRoute() throws Exception {
        Azimov_Activity main = start();
        ListView entries = find(ListView.class, mRoot);
        // The Map row may not be built yet, so the selection moves one row at a time until the
        // text appears or the rows run out.
        for (int i = 0; AppStartTest.findText(entries, "Map") == null && i < entries.getCount(); i++) {
            entries.setSelection(i);
            settle();
        }
        // clickable climbs from the matched text view to its first clickable ancestor.
        clickable(AppStartTest.findText(entries, "Map")).performClick();
        // The wait ends once the find-me button exists and has a click listener.
        assertTrue("the map loads", PlatformServerProcess.waitFor(10000,
                () -> mRoot.findViewById(R.id.img_find_me) != null && mRoot.findViewById(R.id.img_find_me).hasOnClickListeners()));
        MapView map = find(MapView.class, mRoot);
        settle();
        assertEquals("Map", main.getTitle().toString());
        assertEquals("Floor 1", text(R.id.txt_floor));
        // Levels count from 0, so Floor 1 is level 0 and Floor 2 level 1.
        assertEquals(0, map.getLevel());

        // The floor selector lists the two floors and switches to the one picked.
        mRoot.findViewById(R.id.deep_map_selector).performClick();
        PopupMenu floors = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, floors.getMenu().size());
        assertEquals("Floor 2", floors.getMenu().findItem(1).getTitle().toString());
        // Calling the listener the shadow holds stands for picking the item in the menu.
        shadowOf(floors).getOnMenuItemClickListener().onMenuItemClick(floors.getMenu().findItem(1));
        settle();
        assertEquals("Floor 2", text(R.id.txt_floor));
        assertEquals(1, map.getLevel());

        // Search from the action bar (DeepMap_F.MENU_SEARCH_ID): a venue picked is shown on its floor.
        mRoot.findViewById(12332).performClick();
        settle();
        // The count before typing, which a one-letter search must leave unchanged.
        int shown = list().getCount();
        search("R", null);
        assertEquals("one letter is not searched", shown, list().getCount());
        search("room", "Room A");
        // The search for room finds two venues, Room A among them.
        assertEquals(2, list().getCount());
        pick("Room A");
        // Picking hides the search panel and shows the venue's name, floor label, category and
        // floor.
        assertEquals(View.GONE, mRoot.findViewById(R.id.fl_search).getVisibility());
        assertEquals("Room A", text(R.id.txt_name));
        assertEquals("First floor", text(R.id.txt_subtitle));
        assertEquals("Rooms", text(R.id.txt_category));
        assertEquals("Floor 2", text(R.id.txt_floor));

        // Directions to it: the user's position is not known, so the start is searched for.
        mRoot.findViewById(R.id.img_bottom_bar_start).performClick();
        settle();
        assertEquals(View.VISIBLE, mRoot.findViewById(R.id.fl_search).getVisibility());
        search("Main", "Main Hall");
        pick("Main Hall");
        // The route has two steps; waitFor gives it up to 5 seconds to appear.
        assertTrue("the route is shown", PlatformServerProcess.waitFor(5000,
                () -> "Step 1/2".equals(text(R.id.txt_step_num))));
        assertEquals("Main Hall", text(R.id.txt_from));
        assertEquals("Go to floor 2", text(R.id.txt_inner_building));
        // On the first step there is no previous button and the map shows level 0, the start's
        // floor.
        assertEquals(View.GONE, mRoot.findViewById(R.id.btn_prev).getVisibility());
        assertEquals(0, map.getLevel());

        mRoot.findViewById(R.id.btn_next).performClick();
        settle();
        assertEquals("Step 2/2", text(R.id.txt_step_num));
        assertEquals("Walk to Room A", text(R.id.txt_inner_building));
        assertEquals(View.GONE, mRoot.findViewById(R.id.btn_next).getVisibility());
        // The last step hides next and moves the map to level 1, Room A's floor.
        assertEquals(1, map.getLevel());

        // Back closes the route bar but keeps the map screen.
        main.onBackPressed();
        settle();
        assertEquals("Back ends the route", View.GONE, mRoot.findViewById(R.id.navigation_top_bar).getVisibility());
        assertEquals("Map", main.getTitle().toString());
    }

    /**
     * A venue's details end with its place on the small map, which opens on its polygon; the
     * full screen button returns to the details.
     */
    @Test
    public void detailsMapShowsTheVenue() throws Exception {
        Azimov_Activity main = start();
        ReplaceInfoUtil.post(new Nav("/venue/12"));
        settle();
        // The details' scroll view has one child holding a section per row; the last section is
        // the map row.
        ViewGroup details = (ViewGroup) main.findViewById(com.selbero.azimov.R.id.layout);
        ViewGroup sections = (ViewGroup) find(android.widget.ScrollView.class, details).getChildAt(0);
        View mapRow = sections.getChildAt(sections.getChildCount() - 1);
        assertNotNull(AppStartTest.findText(mapRow, "Room A"));
        clickable(AppStartTest.findText(mapRow, "Room A")).performClick();
        assertTrue("the map loads", PlatformServerProcess.waitFor(10000,
                () -> mRoot.findViewById(R.id.pb_loading) != null && mRoot.findViewById(R.id.pb_loading).getVisibility() == View.GONE));
        settle();
        MapView map = find(MapView.class, mRoot);
        assertEquals(1, map.getLevel());
        // The camera targets the venue at x 11, y 10, within 0.01, on level 1.
        assertEquals(11, map.getCamera().getTarget().getX(), 0.01);
        assertEquals(10, map.getCamera().getTarget().getY(), 0.01);

        mRoot.findViewById(R.id.map_btn_full_screen).performClick();
        settle();
        // The full screen button returns to the venue's details, titled Room, without finishing
        // the activity.
        assertTrue(!main.isFinishing());
        assertEquals("Room", main.getTitle().toString());
    }

    private Azimov_Activity start() throws Exception {
        // Loader finishes once it has started the main activity; its started intent is then
        // replayed into a new Azimov_Activity.
        final Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
        assertTrue(PlatformServerProcess.waitFor(20000, loader::isFinishing));
        Intent next = shadowOf(loader).getNextStartedActivity();
        Azimov_Activity main = Robolectric.buildActivity(Azimov_Activity.class, next).setup().get();
        mRoot = main.getWindow().getDecorView();
        return main;
    }

    /**
     * Walks from v through its parents to the first clickable view.
     */
    private static View clickable(View v) {
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        return v;
    }

    private void search(String text, String expectFirst) throws Exception {
        ((EditText) mRoot.findViewById(R.id.txt_search)).setText(text);
        settle();
        // With no expected name only the fixed settle wait runs, as for the one-letter search that
        // must change nothing.
        if (expectFirst != null) {
            assertTrue(text, PlatformServerProcess.waitFor(5000,
                    () -> list().getCount() > 0 && AppStartTest.findText(list(), expectFirst) != null));
        }
    }

    private void pick(String name) throws Exception {
        ListView list = list();
        View row = AppStartTest.findText(list, name);
        assertNotNull(name, row);
        // Climbs from the matched text to the row that is a direct child of the list, whose
        // position performItemClick needs.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    private ListView list() {
        return (ListView) mRoot.findViewById(android.R.id.list);
    }

    private String text(int id) {
        TextView view = (TextView) mRoot.findViewById(id);
        // Null when the view is not in the tree, so the route wait can poll before the step bar
        // exists.
        return view == null ? null : view.getText().toString();
    }

    private static void settle() throws Exception {
        // A condition that is never true makes waitFor just wait 300 ms.
        PlatformServerProcess.waitFor(300, () -> false);
    }

    /**
     * Depth-first search that returns the first view of the type, v itself included, or null when
     * none is found.
     */
    private static <T> T find(Class<T> type, View v) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(type, ((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
