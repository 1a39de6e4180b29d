package com.selbero.azimov.message;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.model.ConfigReader;
import com.selbero.azimov.Settings;

/**
 * The Eventbase API endpoints the app calls. Each URL is read from its setting; a relative one is
 * taken from the configured API domain. An endpoint without a URL is disabled.
 */
public enum EbApiEndpoint {
    live_authenticate("API_url_live_authenticate"),
    add_identity("API_url_live_add_identity"),
    logout("API_url_live_logout"),
    attendee_list_get_updates("API_url_attendee_list_get_updates"),
    profile_get_categories("API_url_profile_get_categories"),
    profile_update("API_url_profile_update"),
    friend_share("API_url_friend_share"),
    radar_join("API_url_radar_join"),
    radar_details("API_url_radar_details"),
    meetings("API_url_meetings");

    private final String mSettingKey;

    EbApiEndpoint(String settingKey) {
        mSettingKey = settingKey;
    }

    @Nullable
    public String getUrl() {
        return toAbsoluteUrl(Settings.getString(mSettingKey));
    }

    public boolean isEnabled() {
        return getUrl() != null;
    }

    /**
     * "v1/x" becomes the API domain followed by "v1/x"; a URL with a scheme is kept as it is.
     */
    @Nullable
    public static String toAbsoluteUrl(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String domain = ConfigReader.getEventbaseAPIDomain();
        return TextUtils.isEmpty(domain) ? null : domain + url;
    }
}
