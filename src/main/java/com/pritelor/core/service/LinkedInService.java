package com.pritelor.core.service;

import android.support.annotation.NonNull;

import com.pritelor.core.auth.Auth;

/**
 * LinkedIn sign-in: a stand-in that makes no remote call (see SignInService for where the identity
 * comes from).
 */
public class LinkedInService extends SignInService {

    private static LinkedInService sInstance;

    @NonNull
    public static synchronized LinkedInService sharedInstance() {
        if (sInstance == null) {
            sInstance = new LinkedInService();
        }
        return sInstance;
    }

    private LinkedInService() {
        super(Auth.Strategy.LINKEDIN);
    }
}
