package com.selbero.azimov.game;

import android.support.annotation.NonNull;

import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.model.GameAction;
import com.selbero.azimov.services.Sync;

/**
 * The event game: the user's actions are recorded and sent to the game server, which returns the
 * rank, the game sections and the leaderboard.
 */
public class GameApi {
    private static final AuthAction.Type[] SYNC_TYPES = {
            AuthAction.Type.ACTION_GAME_ADD_ACTIONS,
            AuthAction.Type.ACTION_GAME_GET_RANK,
            AuthAction.Type.ACTION_GAME_GET_SECTIONS,
            AuthAction.Type.ACTION_GAME_LEADERBOARD
    };

    private static GameApi sInstance;

    public static synchronized GameApi getInstance() {
        if (sInstance == null) {
            sInstance = new GameApi();
        }
        return sInstance;
    }

    /**
     * Sends the recorded actions, then reloads the rank, the sections and the leaderboard.
     */
    public void sync() {
        Sync.shareSessionWithCore();
        for (AuthAction.Type type : SYNC_TYPES) {
            enqueue(type);
        }
    }

    /**
     * Records the action now and sends it when the user may play.
     */
    public void triggerAction(@NonNull GameActionType type) {
        GameAction.log(type.getKey(), null);
        Sync.shareSessionWithCore();
        enqueue(AuthAction.Type.ACTION_GAME_ADD_ACTIONS);
    }

    private static void enqueue(@NonNull AuthAction.Type type) {
        AuthAction action = new AuthAction(type, null);
        if (action.isSupported() && action.isLoggedIn() && action.isAllowed()) {
            action.enqueue();
        }
    }
}
