package com.selbero.azimov.interfaces;

import com.selbero.azimov.services.ShareMySchedule;

import java.util.List;

/**
 * Receives the friends list loaded from a social network.
 */
public interface OnFriendsResultListener {
    void onFriendsResultLoad(List<ShareMySchedule.Friend> result);

    void onFriendsResultFail(String errorMsg);
}
