/*
 * Read-only gateway from the core to event settings. Each static accessor passes one fixed key and
 * a default to Settings, and returns the result as a string, a string array, a boolean, an int or
 * a double. Keys that no accessor covers can still be read raw through getKV. The class keeps no
 * state of its own, so every call goes back to Settings.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.StringUtil;
import com.selbero.azimov.Settings;

/**
 * Typed accessors for the event settings the core reads.
 * <p/>
 * Each accessor looks its own name up as a key through the app's Settings: first the loaded
 * event database's kv table, then the string (or bool/integer) resource of that name, then the
 * default written here. URLs default to null, which leaves the feature they serve unsupported
 * until configured; relative URLs are resolved against the API domain by the authority.
 */
@SuppressWarnings("unused")
public final class KV {

    /**
     * Private because the class has only static accessors and is never meant to be instantiated.
     */
    private KV() {
    }

    /**
     * @return the raw value of any key, or null
     */
    @Nullable
    public static String getKV(@Nullable String key) {
        // A null key short-circuits to null without asking Settings. Any other key is passed
        // through unchecked and with no default, so a key that nothing defines comes back however
        // Settings reports a missing value.
        return key == null ? null : Settings.getString(key);
    }

    // Strings

    @Nullable
    public static String API_attendee_data_extensions_url() {
        // The cast makes the null literal select Settings.getString's overload that takes a String
        // default. Each key literal equals its method name, so renaming a method without changing
        // its literal makes it read a different setting.
        return Settings.getString("API_attendee_data_extensions_url", (String) null);
    }

    @Nullable
    public static String API_badge_link_check_url() {
        // Null until configured, so any caller that builds a request from this URL or the ones
        // that follow must check for null first.
        return Settings.getString("API_badge_link_check_url", (String) null);
    }

    @Nullable
    public static String API_badge_link_url() {
        return Settings.getString("API_badge_link_url", (String) null);
    }

    @Nullable
    public static String API_eventbrite_url() {
        // Returning a URL says nothing about whether the matching feature is switched on;
        // CONFIG_eventbrite_enable further down is a separate flag and must be read on its own.
        return Settings.getString("API_eventbrite_url", (String) null);
    }

    @Nullable
    public static String API_session_live_info_url() {
        return Settings.getString("API_session_live_info_url", (String) null);
    }

    @Nullable
    public static String API_url_action_add_actions() {
        return Settings.getString("API_url_action_add_actions", (String) null);
    }

    @Nullable
    public static String API_url_action_get_rank() {
        return Settings.getString("API_url_action_get_rank", (String) null);
    }

    @Nullable
    public static String API_url_action_get_sections() {
        return Settings.getString("API_url_action_get_sections", (String) null);
    }

    @Nullable
    public static String API_url_action_leaderboard() {
        return Settings.getString("API_url_action_leaderboard", (String) null);
    }

    @Nullable
    public static String API_url_attendee() {
        return Settings.getString("API_url_attendee", (String) null);
    }

    @Nullable
    public static String API_url_attendee_list_get_updates() {
        // Every key in this block is read independently, so configuring one endpoint of a group
        // leaves its neighbours null.
        return Settings.getString("API_url_attendee_list_get_updates", (String) null);
    }

    @Nullable
    public static String API_url_attendee_sync() {
        return Settings.getString("API_url_attendee_sync", (String) null);
    }

    @Nullable
    public static String API_url_eventbrite_tickets() {
        return Settings.getString("API_url_eventbrite_tickets", (String) null);
    }

    @Nullable
    public static String API_url_favorite_sync() {
        return Settings.getString("API_url_favorite_sync", (String) null);
    }

    @Nullable
    public static String API_url_feedback_sync() {
        return Settings.getString("API_url_feedback_sync", (String) null);
    }

    @Nullable
    public static String API_url_friend_share() {
        return Settings.getString("API_url_friend_share", (String) null);
    }

    @Nullable
    public static String API_url_game_add_action() {
        // The game endpoints are separate settings; setting the add-action URL does not supply the
        // rank, points, stats or leaderboard URLs.
        return Settings.getString("API_url_game_add_action", (String) null);
    }

    @Nullable
    public static String API_url_game_add_connection() {
        return Settings.getString("API_url_game_add_connection", (String) null);
    }

    @Nullable
    public static String API_url_game_get_points() {
        return Settings.getString("API_url_game_get_points", (String) null);
    }

    @Nullable
    public static String API_url_game_get_rank() {
        return Settings.getString("API_url_game_get_rank", (String) null);
    }

    @Nullable
    public static String API_url_game_get_stats() {
        return Settings.getString("API_url_game_get_stats", (String) null);
    }

    @Nullable
    public static String API_url_game_leaderboard() {
        return Settings.getString("API_url_game_leaderboard", (String) null);
    }

    @Nullable
    public static String API_url_lead_sync() {
        return Settings.getString("API_url_lead_sync", (String) null);
    }

    @Nullable
    public static String API_url_live_add_identity() {
        // The three live endpoints below are likewise separate keys, each null until configured.
        return Settings.getString("API_url_live_add_identity", (String) null);
    }

    @Nullable
    public static String API_url_live_authenticate() {
        return Settings.getString("API_url_live_authenticate", (String) null);
    }

    @Nullable
    public static String API_url_live_logout() {
        return Settings.getString("API_url_live_logout", (String) null);
    }

    @Nullable
    public static String API_url_message_email() {
        return Settings.getString("API_url_message_email", (String) null);
    }

    @Nullable
    public static String API_url_message_sync() {
        return Settings.getString("API_url_message_sync", (String) null);
    }

    @Nullable
    public static String API_url_note_sync() {
        return Settings.getString("API_url_note_sync", (String) null);
    }

    @Nullable
    public static String API_url_poll_sync() {
        return Settings.getString("API_url_poll_sync", (String) null);
    }

    @Nullable
    public static String API_url_profile_get() {
        return Settings.getString("API_url_profile_get", (String) null);
    }

    @Nullable
    public static String API_url_profile_get_private_data() {
        return Settings.getString("API_url_profile_get_private_data", (String) null);
    }

    @Nullable
    public static String API_url_profile_matches() {
        return Settings.getString("API_url_profile_matches", (String) null);
    }

    @Nullable
    public static String API_url_profile_matches_attendees() {
        return Settings.getString("API_url_profile_matches_attendees", (String) null);
    }

    @Nullable
    public static String API_url_profile_update() {
        return Settings.getString("API_url_profile_update", (String) null);
    }

    @Nullable
    public static String API_url_psn_list() {
        // The psn list, delete, detail and like URLs are separate keys; any one of them may be
        // configured while the others stay null.
        return Settings.getString("API_url_psn_list", (String) null);
    }

    @Nullable
    public static String API_url_psn_message_delete() {
        return Settings.getString("API_url_psn_message_delete", (String) null);
    }

    @Nullable
    public static String API_url_psn_message_detail() {
        return Settings.getString("API_url_psn_message_detail", (String) null);
    }

    @Nullable
    public static String API_url_psn_message_like() {
        return Settings.getString("API_url_psn_message_like", (String) null);
    }

    @Nullable
    public static String API_url_radar_details() {
        return Settings.getString("API_url_radar_details", (String) null);
    }

    @Nullable
    public static String API_url_radar_join() {
        return Settings.getString("API_url_radar_join", (String) null);
    }

    @Nullable
    public static String API_url_radar_leave() {
        return Settings.getString("API_url_radar_leave", (String) null);
    }

    @Nullable
    public static String API_url_radar_view() {
        return Settings.getString("API_url_radar_view", (String) null);
    }

    @Nullable
    public static String API_url_sessions_with_polls() {
        return Settings.getString("API_url_sessions_with_polls", (String) null);
    }

    @Nullable
    public static String API_url_stream_moderate_message() {
        return Settings.getString("API_url_stream_moderate_message", (String) null);
    }

    @Nullable
    public static String API_url_stream_sync() {
        return Settings.getString("API_url_stream_sync", (String) null);
    }

    @Nullable
    public static String API_url_tracking_pins() {
        return Settings.getString("API_url_tracking_pins", (String) null);
    }

    @Nullable
    public static String API_url_upload_image() {
        return Settings.getString("API_url_upload_image", (String) null);
    }

    @Nullable
    public static String API_xomo_url_favorite_sync() {
        return Settings.getString("API_xomo_url_favorite_sync", (String) null);
    }

    @Nullable
    public static String AUTH_custom_api_host() {
        // With no configuration this returns null, as do the two web-host accessors below. Each is
        // its own key, so setting AUTH_custom_web_host does not fill AUTH_custom_web_host_2.
        return Settings.getString("AUTH_custom_api_host", (String) null);
    }

    @Nullable
    public static String AUTH_custom_web_host() {
        return Settings.getString("AUTH_custom_web_host", (String) null);
    }

    @Nullable
    public static String AUTH_custom_web_host_2() {
        return Settings.getString("AUTH_custom_web_host_2", (String) null);
    }

    @Nullable
    public static String CONFIG_attendee_badge_code_dx_key() {
        // Null unless configured, like the favourites key names that follow; callers must handle
        // null before using the value.
        return Settings.getString("CONFIG_attendee_badge_code_dx_key", (String) null);
    }

    @Nullable
    public static String CONFIG_favorites_pid_key() {
        return Settings.getString("CONFIG_favorites_pid_key", (String) null);
    }

    @Nullable
    public static String CONFIG_favorites_value_key() {
        return Settings.getString("CONFIG_favorites_value_key", (String) null);
    }

    @Nullable
    public static String CONFIG_indoor_footfall_config_data_url() {
        return Settings.getString("CONFIG_indoor_footfall_config_data_url", (String) null);
    }

    @Nullable
    public static String CONFIG_indoor_footfall_track_url() {
        return Settings.getString("CONFIG_indoor_footfall_track_url", (String) null);
    }

    @Nullable
    public static String CONFIG_login_scanner_id_capture_regex() {
        // Returned as an uncompiled string that is null when unset. Passing it straight to
        // Pattern.compile would throw a NullPointerException, so the null case needs a guard.
        return Settings.getString("CONFIG_login_scanner_id_capture_regex", (String) null);
    }

    @Nullable
    public static String CONFIG_scanner_capture_regex() {
        return Settings.getString("CONFIG_scanner_capture_regex", (String) null);
    }

    @Nullable
    public static String CONFIG_show_login_prompt_auth_actions() {
        // Read as a string rather than a boolean, and null when unset.
        return Settings.getString("CONFIG_show_login_prompt_auth_actions", (String) null);
    }

    @Nullable
    public static String CONFIG_top_filter_all_picture_url() {
        return Settings.getString("CONFIG_top_filter_all_picture_url", (String) null);
    }

    @NonNull
    public static String API_generic_failure_message() {
        // From here on each string accessor has a non-null literal default, which is returned when
        // neither the kv table nor a resource defines the key. Callers can therefore show the text
        // without a null check.
        return Settings.getString("API_generic_failure_message", "Something went wrong. Please try again later.");
    }

    @NonNull
    public static String API_registration_failure_message() {
        return Settings.getString("API_registration_failure_message", "The registration could not be completed. Please try again later.");
    }

    @NonNull
    public static String API_server_failure_message() {
        return Settings.getString("API_server_failure_message", "The server is not available right now. Please try again later.");
    }

    @NonNull
    public static String CONFIG_download_app_url() {
        // Unlike the URLs above, this defaults to an empty string rather than null, so an unset
        // value has to be tested for emptiness, not for null.
        return Settings.getString("CONFIG_download_app_url", "");
    }

    @NonNull
    public static String CONFIG_leadgen_detail_display() {
        // Display-mode keys like this one and CONFIG_voting_details_display_type fall back to a
        // fixed word, so code comparing against mode names gets that literal when nothing is
        // configured.
        return Settings.getString("CONFIG_leadgen_detail_display", "lead");
    }

    @NonNull
    public static String CONFIG_share_my_schedule_social_network() {
        // Defaults to a fixed network name rather than null, so this accessor never returns an
        // empty choice when the key is absent.
        return Settings.getString("CONFIG_share_my_schedule_social_network", "facebook");
    }

    @NonNull
    public static String CONFIG_voting_details_display_type() {
        return Settings.getString("CONFIG_voting_details_display_type", "voting");
    }

    @NonNull
    public static String SEMANTICS_connection_error_msg() {
        // The defaults are English sentences. Other languages come only from the kv table or from
        // a string resource of the same name.
        return Settings.getString("SEMANTICS_connection_error_msg", "No connection. Please check your network and try again.");
    }

    @NonNull
    public static String SEMANTICS_detail_event_type_favorite_add() {
        // The add and added labels are separate keys, so overriding one leaves the other at its
        // default text.
        return Settings.getString("SEMANTICS_detail_event_type_favorite_add", "Add to My Schedule");
    }

    @NonNull
    public static String SEMANTICS_detail_event_type_favorite_added() {
        return Settings.getString("SEMANTICS_detail_event_type_favorite_added", "Added to My Schedule");
    }

    @NonNull
    public static String SEMANTICS_login_password_error_message() {
        return Settings.getString("SEMANTICS_login_password_error_message", "Please enter both your user name and your password.");
    }

    @NonNull
    public static String SEMANTICS_matchmaker_match() {
        // The four matchmaker answer labels are independent keys, each with a one-word default.
        return Settings.getString("SEMANTICS_matchmaker_match", "Match");
    }

    @NonNull
    public static String SEMANTICS_matchmaker_no() {
        return Settings.getString("SEMANTICS_matchmaker_no", "No");
    }

    @NonNull
    public static String SEMANTICS_matchmaker_not_set() {
        return Settings.getString("SEMANTICS_matchmaker_not_set", "Not set");
    }

    @NonNull
    public static String SEMANTICS_matchmaker_yes() {
        return Settings.getString("SEMANTICS_matchmaker_yes", "Yes");
    }

    @NonNull
    public static String SEMANTICS_stream_anonymous_name() {
        // The anonymous and moderator names fall back to these words when no setting supplies
        // them.
        return Settings.getString("SEMANTICS_stream_anonymous_name", "Anonymous");
    }

    @NonNull
    public static String SEMANTICS_stream_moderator_name() {
        return Settings.getString("SEMANTICS_stream_moderator_name", "Moderator");
    }

    // Lists (a JSON array or a comma separated list)

    @NonNull
    public static String[] CONFIG_change_photo_sources() {
        // With no setting, arrayValue receives null; the @NonNull contract means callers still get
        // an array, not null. A comma-separated value with two names gives two entries.
        return StringUtil.arrayValue(Settings.getString("CONFIG_change_photo_sources", (String) null));
    }

    @NonNull
    public static String[] CONFIG_import_profile_sources() {
        // Parsed the same way as the photo sources above, so both settings accept the same list
        // formats.
        return StringUtil.arrayValue(Settings.getString("CONFIG_import_profile_sources", (String) null));
    }

    // Flags

    public static boolean CONFIG_actions_clear_on_sync() {
        // Flags default to false unless noted below, so a feature stays off until the kv table or
        // a bool resource turns it on.
        return Settings.getBoolean("CONFIG_actions_clear_on_sync", false);
    }

    public static boolean CONFIG_actions_enabled() {
        return Settings.getBoolean("CONFIG_actions_enabled", false);
    }

    public static boolean CONFIG_analytics_send_user_id() {
        return Settings.getBoolean("CONFIG_analytics_send_user_id", false);
    }

    public static boolean CONFIG_attendee_favorite_mode_matchmaker() {
        return Settings.getBoolean("CONFIG_attendee_favorite_mode_matchmaker", false);
    }

    public static boolean CONFIG_enable_fb_sync() {
        return Settings.getBoolean("CONFIG_enable_fb_sync", false);
    }

    public static boolean CONFIG_enable_linkedin_sync() {
        return Settings.getBoolean("CONFIG_enable_linkedin_sync", false);
    }

    public static boolean CONFIG_enable_login_scanner() {
        return Settings.getBoolean("CONFIG_enable_login_scanner", false);
    }

    public static boolean CONFIG_enable_share_my_schedule() {
        // Defaults to true, so sharing the schedule is on unless a setting turns it off.
        return Settings.getBoolean("CONFIG_enable_share_my_schedule", true);
    }

    public static boolean CONFIG_eventbrite_enable() {
        return Settings.getBoolean("CONFIG_eventbrite_enable", false);
    }

    public static boolean CONFIG_favorites_always_send_to_xomo() {
        return Settings.getBoolean("CONFIG_favorites_always_send_to_xomo", false);
    }

    public static boolean CONFIG_feedback_anonymous_login() {
        return Settings.getBoolean("CONFIG_feedback_anonymous_login", false);
    }

    public static boolean CONFIG_feedback_enable_auto_sync() {
        // Defaults to true, so automatic feedback sync stays on unless disabled.
        return Settings.getBoolean("CONFIG_feedback_enable_auto_sync", true);
    }

    public static boolean CONFIG_filters_preserve_history() {
        return Settings.getBoolean("CONFIG_filters_preserve_history", false);
    }

    public static boolean CONFIG_friends_sync_on_profile_update() {
        return Settings.getBoolean("CONFIG_friends_sync_on_profile_update", false);
    }

    public static boolean CONFIG_indoor_footfall_config_data_enabled() {
        return Settings.getBoolean("CONFIG_indoor_footfall_config_data_enabled", false);
    }

    public static boolean CONFIG_indoor_footfall_remove_config_data_after_send() {
        // Defaults to true, unlike the other footfall flags around it, which default to false.
        return Settings.getBoolean("CONFIG_indoor_footfall_remove_config_data_after_send", true);
    }

    public static boolean CONFIG_indoor_footfall_tracking_enabled() {
        return Settings.getBoolean("CONFIG_indoor_footfall_tracking_enabled", false);
    }

    public static boolean CONFIG_matches_force_sxsw_version() {
        return Settings.getBoolean("CONFIG_matches_force_sxsw_version", false);
    }

    public static boolean CONFIG_psn_optional_login() {
        return Settings.getBoolean("CONFIG_psn_optional_login", false);
    }

    public static boolean CONFIG_remote_annotations_randomize_coordinates() {
        return Settings.getBoolean("CONFIG_remote_annotations_randomize_coordinates", false);
    }

    public static boolean CONFIG_start_stop_time_display() {
        // Defaults to true, so start and stop times are displayed unless a setting turns them off.
        return Settings.getBoolean("CONFIG_start_stop_time_display", true);
    }

    public static boolean CONFIG_sync_api_legacy_field_names() {
        return Settings.getBoolean("CONFIG_sync_api_legacy_field_names", false);
    }

    public static boolean CONFIG_voting_enabled() {
        return Settings.getBoolean("CONFIG_voting_enabled", false);
    }

    // Numbers

    public static int API_attendee_db_update_frequency_secs() {
        // Read as int seconds; the default of 300 is five minutes.
        return Settings.getInt("API_attendee_db_update_frequency_secs", 300);
    }

    public static int API_attendee_matches_frequency_secs() {
        return Settings.getInt("API_attendee_matches_frequency_secs", 300);
    }

    public static int API_eventbrite_load_tickets_frequency_secs() {
        return Settings.getInt("API_eventbrite_load_tickets_frequency_secs", 300);
    }

    public static int API_instant_messaging_sync_frequency_secs() {
        // Defaults to 30 seconds, the shortest of the int frequency defaults here; the
        // unread-count and share intervals that follow default to 60 seconds.
        return Settings.getInt("API_instant_messaging_sync_frequency_secs", 30);
    }

    public static int API_messaging_unread_count_frequency_secs() {
        return Settings.getInt("API_messaging_unread_count_frequency_secs", 60);
    }

    public static int API_share_my_sched_frequency_secs() {
        return Settings.getInt("API_share_my_sched_frequency_secs", 60);
    }

    public static int API_share_my_schedule_check_frequency_secs() {
        return Settings.getInt("API_share_my_schedule_check_frequency_secs", 300);
    }

    /**
     * @return the number of favourite degrees, "not a favourite" (0) included: 2 for a plain star
     * (Authority.getFaveDegreeCount)
     */
    public static int CONFIG_favorite_degree_max() {
        return Settings.getInt("CONFIG_favorite_degree_max", 2);
    }

    public static int CONFIG_favorite_sync_throttle_seconds() {
        // Throttle windows in seconds: favourites and friends default to 60, while the unsync
        // throttle defaults to 0.
        return Settings.getInt("CONFIG_favorite_sync_throttle_seconds", 60);
    }

    public static int CONFIG_favorite_sync_unsync_throttle_seconds() {
        return Settings.getInt("CONFIG_favorite_sync_unsync_throttle_seconds", 0);
    }

    public static int CONFIG_friends_sync_throttle_seconds() {
        return Settings.getInt("CONFIG_friends_sync_throttle_seconds", 60);
    }

    public static int CONFIG_session_live_close_buffer_seconds() {
        // Both live-session buffers default to 0 seconds. They are separate keys, so one can be
        // set without the other.
        return Settings.getInt("CONFIG_session_live_close_buffer_seconds", 0);
    }

    public static int CONFIG_session_live_open_buffer_seconds() {
        return Settings.getInt("CONFIG_session_live_open_buffer_seconds", 0);
    }

    public static double CONFIG_sync_delay() {
        // Read as a double, so a fractional value such as 0.5 is kept; the default is 0.
        return Settings.getDouble("CONFIG_sync_delay", 0);
    }

    public static double INFO_banner_ad_duration_secs() {
        // The banner timings are doubles as well, defaulting to 5 for the duration and 30 for the
        // frequency.
        return Settings.getDouble("INFO_banner_ad_duration_secs", 5);
    }

    public static double INFO_banner_ad_frequency_secs() {
        return Settings.getDouble("INFO_banner_ad_frequency_secs", 30);
    }
}
