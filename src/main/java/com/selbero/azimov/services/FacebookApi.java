package com.selbero.azimov.services;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFinishResultListener;
import com.selbero.azimov.interfaces.OnFriendsResultListener;
import com.selbero.azimov.interfaces.OnSocialNetworkProfileListener;
import com.selbero.azimov.util.Log;

import java.util.Map;

/**
 * Facebook sign-in, profile, friends and invitations.
 * <p>
 * Stand-in: the Facebook SDK and service are not part of this build. Signing in always succeeds
 * with the identity configured in settings (see {@link SocialNetwork}), and invitations send
 * nothing.
 */
public class FacebookApi {
    private static final String TAG = "FacebookApi";

    private static FacebookApi sInstance;

    private boolean mLoggedIn;

    public static synchronized FacebookApi getInstance() {
        if (sInstance == null) {
            sInstance = new FacebookApi();
        }
        return sInstance;
    }

    public void logout() {
        mLoggedIn = false;
    }

    /**
     * Signs in and stores the user's Facebook id and email for the Eventbase sign-in.
     */
    public void getFacebookIdAndEmail(OnFinishListener listener) {
        mLoggedIn = SocialNetwork.FACEBOOK.saveIdentity(null);
        listener.onFinish(mLoggedIn);
    }

    public void getFacebookProfile(Activity activity, OnSocialNetworkProfileListener listener) {
        Map<String, String> profile = SocialNetwork.FACEBOOK.getProfile();
        if (profile == null) {
            listener.onSocialNetworkProfileFail("No Facebook account");
        } else {
            listener.onSocialNetworkProfileSuccess(profile);
        }
    }

    /**
     * Gives the picture URLs (small, big) of the user's profile.
     */
    public void importPictureUrl(OnFinishResultListener<Pair<String, String>> listener) {
        Map<String, String> profile = SocialNetwork.FACEBOOK.getProfile();
        if (profile == null) {
            listener.onFinish(false, null);
        } else {
            listener.onFinish(true, new Pair<>(profile.get("picture_url"), profile.get("picture_big_url")));
        }
    }

    public void getFbFriends(OnFriendsResultListener listener) {
        try {
            listener.onFriendsResultLoad(SocialNetwork.FACEBOOK.getFriends());
        } catch (Exception e) {
            Log.e(TAG, "getFbFriends", e);
            listener.onFriendsResultFail(e.getMessage());
        }
    }

    /**
     * Invites a friend, or any friends when null, to the app. The stand-in sends nothing.
     */
    public void inviteFriends(Activity activity, @Nullable ShareMySchedule.Friend friend) {
        Log.i(TAG, "inviteFriends " + friend);
    }
}
