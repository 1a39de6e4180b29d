package com.selbero.azimov.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.PrefsGlobal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The social networks an attendee can sign in with or share a schedule through.
 * <p>
 * The networks themselves are not reachable from this build: their sign-in stand-ins (FacebookApi,
 * LinkedIn) use the identity configured in the settings "STANDIN_facebook_*" and
 * "STANDIN_linkedin_*": id, email, first_name, last_name, picture_url, picture_big_url and friends
 * (a JSON array of {"id", "name", "thumb_url", "pic_url"}).
 */
public enum SocialNetwork {
    FACEBOOK("fb"),
    LINKEDIN("li");

    private static final String[] PROFILE_FIELDS = {"first_name", "last_name", "email", "picture_url", "picture_big_url"};

    private final String mPrefix;

    SocialNetwork(String prefix) {
        mPrefix = prefix;
    }

    @Nullable
    private String getStandInValue(String field) {
        return Settings.getString("STANDIN_" + name().toLowerCase(Locale.US) + "_" + field);
    }

    /**
     * Stores the signed-in identity for the Eventbase sign-in: "Sync_social_network_id" (qualified,
     * as in "fb:::1234"), "Sync_social_network_email" and "Sync_social_network_token".
     *
     * @return false when no identity is configured
     */
    boolean saveIdentity(@Nullable String token) {
        String id = getStandInValue("id");
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        String qualifiedId = mPrefix + ":::" + id;
        PrefsGlobal prefs = PrefsGlobal.getInstance();
        prefs.put("Sync_social_network_id", qualifiedId);
        prefs.put("Sync_social_network_email", getStandInValue("email"));
        prefs.put("Sync_social_network_token", TextUtils.isEmpty(token) ? qualifiedId : token);
        return true;
    }

    /**
     * The profile fields that are set, or null when no identity is configured.
     */
    @Nullable
    Map<String, String> getProfile() {
        if (TextUtils.isEmpty(getStandInValue("id"))) {
            return null;
        }
        Map<String, String> profile = new HashMap<>();
        for (String field : PROFILE_FIELDS) {
            String value = getStandInValue(field);
            if (!TextUtils.isEmpty(value)) {
                profile.put(field, value);
            }
        }
        return profile;
    }

    /**
     * The friends, their ids qualified like the user's.
     */
    @NonNull
    List<ShareMySchedule.Friend> getFriends() throws JSONException {
        List<ShareMySchedule.Friend> friends = new ArrayList<>();
        String stored = getStandInValue("friends");
        if (!TextUtils.isEmpty(stored)) {
            JSONArray jsa = new JSONArray(stored);
            for (int i = 0, n = jsa.length(); i < n; i++) {
                JSONObject friend = jsa.getJSONObject(i);
                friends.add(new ShareMySchedule.Friend(mPrefix + ":::" + friend.getString("id"),
                        friend.optString("name"), friend.optString("thumb_url"), friend.optString("pic_url")));
            }
        }
        return friends;
    }
}
