package com.pritelor.core.service;

import android.support.annotation.NonNull;

import com.pritelor.core.auth.Auth;

/**
 * MicrosoftLive sign-in: a stand-in that makes no remote call (see SignInService for where the identity
 * comes from).
 */
public class MicrosoftLiveService extends SignInService {

    private static MicrosoftLiveService sInstance;

    @NonNull
    public static synchronized MicrosoftLiveService sharedInstance() {
        if (sInstance == null) {
            sInstance = new MicrosoftLiveService();
        }
        return sInstance;
    }

    private MicrosoftLiveService() {
        super(Auth.Strategy.MICROSOFT_LIVE);
    }
}
