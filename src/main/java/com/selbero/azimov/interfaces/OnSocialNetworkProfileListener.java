package com.selbero.azimov.interfaces;

import java.util.Map;

/**
 * Receives the profile fields read from a social network.
 */
public interface OnSocialNetworkProfileListener {
    void onSocialNetworkProfileSuccess(Map<String, String> attendeesInfo);

    void onSocialNetworkProfileCancel();

    void onSocialNetworkProfileFail(String errorMessage);
}
