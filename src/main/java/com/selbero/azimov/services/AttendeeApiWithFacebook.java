/*
 * Facebook variant of the social login: authenticate gets the Facebook id and email and passes the
 * result to the shared listener, which goes on to the backend login, and importProfile loads the
 * Facebook profile through the inherited profile listener.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.interfaces.OnFinishListener;

public class AttendeeApiWithFacebook extends AttendeeApiWithSocialNetwork {

    @Override
    protected SocialNetwork getSocialNetwork() {
        return SocialNetwork.FACEBOOK;
    }

    @Override
    public void authenticate(final FragmentActivity activity, final OnFinishListener onFinishListener) {

        FacebookApi.getInstance().getFacebookIdAndEmail(getOnSocialNetworkIdAndEmailListener(activity, onFinishListener));
    }

    @Override
    protected void importProfile(final Activity activity, final OnFinishListener onFinishListener) {

        FacebookApi.getInstance().getFacebookProfile(activity, getOnSocialNetworkProfileListener(activity, onFinishListener));
    }
}
