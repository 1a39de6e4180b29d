package com.pritelor.core.service;

import android.support.annotation.NonNull;

import com.pritelor.core.auth.Auth;

/**
 * Janrain sign-in: a stand-in that makes no remote call (see SignInService for where the identity
 * comes from).
 */
public class JanrainService extends SignInService {

    private static JanrainService sInstance;

    @NonNull
    public static synchronized JanrainService sharedInstance() {
        if (sInstance == null) {
            sInstance = new JanrainService();
        }
        return sInstance;
    }

    private JanrainService() {
        super(Auth.Strategy.JANRAIN);
    }
}
