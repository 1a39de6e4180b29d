package com.selbero.azimov.services;

import com.pritelor.core.auth.AuthAction;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.MatchesDownloaded;

/**
 * Downloads the user's recommended matches into the local store, then posts
 * {@link MatchesDownloaded} on the bus.
 */
public class MatchesApi {

    public void getMatches() {
        CoreActions.enqueue(null, AuthAction.Type.ACTION_MATCHES, null, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                BusProvider.post(new MatchesDownloaded(success != null && success));
            }
        });
    }
}
