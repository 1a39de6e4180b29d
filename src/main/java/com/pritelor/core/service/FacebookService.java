package com.pritelor.core.service;

import android.support.annotation.NonNull;

import com.pritelor.core.auth.Auth;

/**
 * Facebook sign-in: a stand-in that makes no remote call (see SignInService for where the identity
 * comes from).
 */
public class FacebookService extends SignInService {

    private static FacebookService sInstance;

    @NonNull
    public static synchronized FacebookService sharedInstance() {
        if (sInstance == null) {
            sInstance = new FacebookService();
        }
        return sInstance;
    }

    private FacebookService() {
        super(Auth.Strategy.FACEBOOK);
    }
}
