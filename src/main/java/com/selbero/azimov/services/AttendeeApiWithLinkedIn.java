/*
 * LinkedIn variant of the social login: authenticate gets the LinkedIn email and id and passes the
 * result to the shared listener that continues to the backend login, and importProfile loads the
 * LinkedIn profile the same way.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.interfaces.OnFinishListener;

public class AttendeeApiWithLinkedIn extends AttendeeApiWithSocialNetwork {

    @Override
    protected SocialNetwork getSocialNetwork() {
        return SocialNetwork.LINKEDIN;
    }

    @Override
    public void authenticate(FragmentActivity activity, OnFinishListener onFinishListener) {
        LinkedIn.getLinkedInEmailAndId(getOnSocialNetworkIdAndEmailListener(activity, onFinishListener));
    }

    @Override
    protected void importProfile(Activity activity, OnFinishListener onFinishListener) {

        LinkedIn.getLinkedInProfile(getOnSocialNetworkProfileListener(activity, onFinishListener));
    }
}
