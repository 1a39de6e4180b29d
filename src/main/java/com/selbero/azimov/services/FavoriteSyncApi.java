/*
 * Starts the two-way favorites sync through CoreActions from one shared instance, created lazily
 * under the class lock; syncFavorites passes no activity, the schedule helper and the caller's
 * listener.
 */
package com.selbero.azimov.services;

import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.model.Schedule;
import com.selbero.azimov.interfaces.OnFinishListener;

/**
 * Two-way sync of the user's favorites with the server.
 */
public class FavoriteSyncApi {
    private static FavoriteSyncApi sInstance;

    public static synchronized FavoriteSyncApi getInstance() {
        if (sInstance == null) {
            sInstance = new FavoriteSyncApi();
        }
        return sInstance;
    }

    public void syncFavorites(OnFinishListener onFinishListener) {
        CoreActions.enqueue(null, AuthAction.Type.ACTION_FAVORITE_SYNC, Schedule.helper(), onFinishListener);
    }
}
