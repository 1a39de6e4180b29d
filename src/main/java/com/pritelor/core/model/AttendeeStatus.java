package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.util.JsonUtil;

import org.json.JSONObject;

/**
 * The signed-in attendee as the login response described them: the "user" object kept in the
 * default authority's current credentials ({"id", "profile": {"populated", "data": {...}}}).
 */
public class AttendeeStatus {

    private static AttendeeStatus sInstance;

    @Nullable
    private volatile String mUnreadMessages;

    @NonNull
    public static synchronized AttendeeStatus sharedInstance() {
        if (sInstance == null) {
            sInstance = new AttendeeStatus();
        }
        return sInstance;
    }

    @Nullable
    private JSONObject user() {
        Auth auth = Auth.sharedInstance();
        return auth == null ? null : auth.getDefaultAuthority().currentCredentials().getUserDataJso();
    }

    @Nullable
    private JSONObject profile() {
        return JsonUtil.nullJso(user(), "profile");
    }

    @Nullable
    private JSONObject profileData() {
        return JsonUtil.nullJso(profile(), "data");
    }

    /**
     * @return the attendee id of the signed-in user, or null when nobody is signed in
     */
    @Nullable
    public String getId() {
        return JsonUtil.nullString(user(), "id");
    }

    public boolean isProfilePopulated() {
        return JsonUtil.nullBoolean(profile(), "populated");
    }

    /**
     * Visible in the attendee list unless the profile says profile_visible = "0".
     */
    public boolean isProfileVisible() {
        return !"0".equals(JsonUtil.nullString(profileData(), "profile_visible"));
    }

    @Nullable
    public String getUnreadMessages() {
        return mUnreadMessages;
    }

    public void setUnreadMessages(@Nullable String count) {
        mUnreadMessages = count;
    }

    /**
     * Values for "user." template tags: "id", "unread_messages", or a field of the profile data
     * (e.g. "first_name").
     */
    @Nullable
    public String stringPropertyForKey(@Nullable String key) {
        if (key == null) {
            return null;
        }
        if ("id".equals(key)) {
            return getId();
        }
        if ("unread_messages".equals(key)) {
            return getUnreadMessages();
        }
        String value = JsonUtil.nullString(profileData(), key);
        return value != null ? value : JsonUtil.nullString(user(), key);
    }
}
