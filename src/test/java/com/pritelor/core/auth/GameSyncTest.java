/*
 * Exercises the game sync through a local server. A triggered action is sent in the background, so
 * the test polls until no unsynced GameAction remains. A sync then fills game_player, game_rank
 * and the sections. The same code is submitted twice: the first submission is accepted and the
 * second rejected, and both results reach a registered GameStatus listener. A user without the
 * game permission gets a failed rank call, and the logged action stays unsynced with no action
 * request sent.
 */
package com.pritelor.core.auth;

import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.FilterSet;
import com.pritelor.core.model.GameAction;
import com.pritelor.core.model.GameRank;
import com.pritelor.core.model.GameSection;
import com.pritelor.core.model.GameStatus;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Store;
import com.selbero.azimov.PlatformServerProcess;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The game (J19): an action the user takes scores on the server (signed /v1s/ calls); the rank,
 * the sections and the leaderboard come back; a code submission reports its result; a user without
 * the game permission sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GameSyncTest {
    private SyncSession mSession;

    @After
    public void tearDown() throws Exception {
        mSession.stop();
    }

    /**
     * Counts game actions not yet sent, using a filter with synced set to false; 0 means
     * everything reached the server.
     */
    private static int unsynced() {
        FilterSet filters = new FilterSet();
        filters.synced = false;
        return GameAction.helper().listForFilters(filters, DataObject.Sort.SORT_NONE).length;
    }

    @Test
    public void actionsScoreAndRankComesBack() throws Exception {
        mSession = new SyncSession("ada@example.com", "lovelace");
        // The action is logged and sent asynchronously, hence the polling below.
        GameApi.getInstance().triggerAction(GameActionType.ABOUT_RATE);
        assertTrue(PlatformServerProcess.waitFor(10000, () -> unsynced() == 0));
        assertTrue(mSession.server.requests().contains("POST /v1s/action/add/ 200"));

        GameApi.getInstance().sync();
        Store store = Model.sharedInstance().getLocalStore();
        // The leaderboard is complete once game_player holds 3 rows.
        assertTrue(PlatformServerProcess.waitFor(10000, () -> "3".equals(store.getString("SELECT count(*) FROM game_player"))));
        // Rank and points joined by a space: rank 2 with 20 points.
        assertEquals("2 20", store.getString("SELECT rank || ' ' || points FROM game_rank WHERE uid = 'me'"));
        assertEquals("Explore the app", GameSection.helper().createWithUid("explore").getName());
        // Player names in rank order, joined by ", ".
        assertEquals("Alan Turing, Ada Lovelace, Grace Hopper",
                store.getString("SELECT group_concat(name, ', ') FROM (SELECT name FROM game_player ORDER BY rank)"));

        final List<String> results = new ArrayList<>();
        GameStatus.IListener listener = new GameStatus.IListener() {
            @Override
            public void gameSectionsChanged() {
            }

            @Override
            public void codeSubmitted(boolean success, String info) {
                results.add(success + ": " + info);
            }
        };
        // Registered before the submissions so both codeSubmitted callbacks are collected, then
        // unregistered.
        GameStatus.registerNotify(listener);
        GameAction.log("code", "R2D2");
        assertTrue(mSession.run(AuthAction.Type.ACTION_GAME_ADD_ACTIONS, null));
        GameAction.log("code", "R2D2");
        assertTrue(mSession.run(AuthAction.Type.ACTION_GAME_ADD_ACTIONS, null));
        // The wait's result is not asserted; the final assertEquals fails if fewer than two
        // results arrived.
        PlatformServerProcess.waitFor(1000, () -> results.size() == 2);
        GameStatus.unregisterNotify(listener);
        // Order matters: the first submission of the code scores and the repeat is refused.
        assertEquals("[true: You earned 50 points, false: This code is not valid]", results.toString());
    }

    @Test
    public void noGameWithoutItsPermission() throws Exception {
        mSession = new SyncSession("alan@example.com", "enigma");
        GameApi.getInstance().triggerAction(GameActionType.ABOUT_RATE);
        // Without the permission the rank call fails, the triggered action stays unsynced, and no
        // logged request mentions "action".
        assertFalse(mSession.run(AuthAction.Type.ACTION_GAME_GET_RANK, null));
        assertEquals("kept for later", 1, unsynced());
        assertFalse(mSession.server.requests().toString().contains("action"));
    }
}
