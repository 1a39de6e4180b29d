/*
 * Checks the floor selector against event data with a configured ground floor and underground
 * title. The test writes extra SQL into a copy of the sample data, starts the server on it, and
 * loads the event. It then builds the selector, opens its popup menu and picks an item through the
 * popup's click listener. The observer collects the level it reports.
 */
package com.pritelor.deepmaps;

import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selbero.azimov.PlatformServerProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floor selector's labels count floors from the configured ground floor, name the levels
 * below it with the configured underground title, list the highest floor first, and report the
 * map level picked.
 */
@RunWith(RobolectricTestRunner.class)
public class FloorSelectorTest {
    private PlatformServerProcess mServer;

    /**
     * Runs after each test and stops the server process that the test started.
     */
    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void labelsCountFromTheGroundFloor() throws Exception {
        File data = PlatformServerProcess.copyOfSampleData();
        // The extra SQL file sits in the copied data directory, so it has to be written before the
        // server is built on that directory at the next step.
        try (FileWriter w = new FileWriter(new File(data, "sample_event-test.sql"))) {
            w.write("INSERT OR REPLACE INTO kv VALUES ('CONFIG_deep_map_ground_floor', '1');\n"
                    + "INSERT OR REPLACE INTO kv VALUES ('CONFIG_deep_map_underground_title', 'Basement');\n"
                    + "INSERT INTO polygons VALUES (100, 2, 0, 0, 10, 10, -20, 40, -10, 30);\n");
        }
        // The event is loaded before the selector is created, so the config rows are already in
        // place when the labels are built.
        mServer = new PlatformServerProcess(data).pointApp();
        mServer.loadEvent();

        FloorSelector selector = new FloorSelector(RuntimeEnvironment.getApplication());
        // The list is final so the anonymous observer can add to it; the test reads the first
        // value reported.
        final List<Integer> picked = new ArrayList<>();
        selector.addObserver(new FloorSelector.SelectorObserver() {
            @Override
            public void onFloorSelected(int floor) {
                picked.add(floor);
            }
        });
        selector.setSelectedFloor(2);
        assertEquals("Floor 2", ((TextView) selector.findViewById(R.id.txt_floor)).getText().toString());

        selector.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // With ground floor 1, level 2 reads "Floor 2" and level 1 reads "Floor 1". The level
        // below them is named with the underground title; only its prefix is checked.
        assertEquals(3, menu.size());
        assertEquals("Floor 2", menu.getItem(0).getTitle().toString());
        assertEquals("Floor 1", menu.getItem(1).getTitle().toString());
        assertTrue(menu.getItem(2).getTitle().toString().startsWith("Basement "));

        // Item 1 is labelled "Floor 1", and the observer receives the map level 1 rather than the
        // menu position.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(1));
        assertEquals("Floor 1", ((TextView) selector.findViewById(R.id.txt_floor)).getText().toString());
        assertEquals("the map level", 1, (int) picked.get(0));
    }
}
