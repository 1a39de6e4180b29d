/*
 * Static methods read and write the session in a preference file per event, and most of them take
 * the pid from Model.getPid() and the context from Controller. The session is also mirrored into
 * the core Auth credentials. saveRefreshedToken pushes refreshed tokens there,
 * shareSessionWithCore hands the session over or pulls back a token the core refreshed, and
 * onLogout clears both sides. SHARED_TOKEN records which token was last handed over, which lets
 * shareSessionWithCore tell a refresh done by the core from a new sign-in here.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.auth.AuthCredentials;
import com.pritelor.core.model.ConfigReader;
import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's session with the Eventbase API, kept per event (pid) in shared
 * preferences: token, refresh token, expiry, permissions, roles and profile flags. The account of
 * an external sign-in (SSO) is kept in separate, event-independent preferences.
 */
public final class Sync {
    private static final String PREFS_PREFIX = "Sync_";
    private static final String EXTERNAL_PREFS = "Sync_external";

    private static final String TOKEN = "Sync_token";
    private static final String TOKEN_EXPIRES = "Sync_token_expires";
    private static final String REFRESH_TOKEN = "Sync_refresh_token";
    private static final String USER_ID = "Sync_user_id";
    private static final String PERMISSIONS = "Sync_user_permissions";
    private static final String ROLES = "Sync_user_roles";
    private static final String GAME_ROLE = "Sync_user_game_role";
    private static final String PROFILE_EXISTS = "Sync_user_profile_exists";
    private static final String SHARE_MY_SCHEDULE_ENABLED = "Sync_user_share_my_schedule_enabled";
    private static final String ATTENDEE_LIST_OPT_OUT = "Sync_user_attendee_list_opt_out";
    private static final String USER_DATA = "Sync_user_data";
    /** the token last given to the core */
    private static final String SHARED_TOKEN = "Sync_shared_token";

    private static final String EXTERNAL_USER_ID = "external_user_id";
    private static final String EXTERNAL_TOKEN = "external_token";
    private static final String EXTERNAL_TOKEN_EXPIRES = "external_token_expires";

    private Sync() {
    }

    @NonNull
    public static SharedPreferences getSharedPrefs(@NonNull Context context, @Nullable String pid) {
        // The file name is the prefix plus the pid, so each event keeps its own session; a null
        // pid maps to the file "Sync_".
        return context.getSharedPreferences(PREFS_PREFIX + (pid == null ? "" : pid), Context.MODE_PRIVATE);
    }

    @NonNull
    private static SharedPreferences getSharedPrefs() {
        // Shorthand for the current event, using the app context and Model.getPid().
        return getSharedPrefs(Controller.getContext(), Model.getPid());
    }

    @Nullable
    public static String getToken(@NonNull Context context, @Nullable String pid) {
        return getSharedPrefs(context, pid).getString(TOKEN, null);
    }

    public static boolean containsToken(@NonNull Context context, @Nullable String pid) {
        // An empty stored token counts as no token, the same as a missing key.
        return !TextUtils.isEmpty(getToken(context, pid));
    }

    public static boolean containsToken() {
        return containsToken(Controller.getContext(), Model.getPid());
    }

    /**
     * @return the token's expiry in epoch milliseconds, 0 when unknown
     */
    public static long getTokenExpire(@NonNull Context context) {
        // Reads the current event's file, not one chosen by the caller as getToken does.
        return getSharedPrefs(context, Model.getPid()).getLong(TOKEN_EXPIRES, 0L);
    }

    @Nullable
    public static String getRefreshToken(@NonNull Context context) {
        return getSharedPrefs(context, Model.getPid()).getString(REFRESH_TOKEN, null);
    }

    /**
     * Stores a refreshed token and its expiry, here and in the core credentials.
     */
    public static void saveRefreshedToken(@NonNull Context context, @NonNull String token, long expires,
                                          @Nullable String refreshToken) {
        // The token and expiry are always overwritten, but the refresh token is replaced only when
        // a new one came, so an answer without one keeps the old.
        SharedPreferences.Editor editor = getSharedPrefs(context, Model.getPid()).edit()
                .putString(TOKEN, token)
                .putLong(TOKEN_EXPIRES, expires);
        if (!TextUtils.isEmpty(refreshToken)) {
            editor.putString(REFRESH_TOKEN, refreshToken);
        }
        // commit writes synchronously, so the new token is stored before the core credentials are
        // touched.
        editor.commit();

        AuthCredentials credentials = Auth.sharedInstance().getDefaultAuthority().currentCredentials();
        // The core is updated only when it already holds an access token; a core without a session
        // is left as it is.
        if (!TextUtils.isEmpty(credentials.getAccessToken())) {
            credentials.setAccessToken(token);
            credentials.setTokenExpiry(new Date(expires));
            if (!TextUtils.isEmpty(refreshToken)) {
                credentials.setRefreshToken(refreshToken);
            }
            credentials.save();
        }
    }

    /**
     * Gives the core authority the session of this sign-in, when it has none, so that the core
     * sync actions run as the same user; when the core has refreshed the token it was given, the
     * app takes the new one.
     */
    public static void shareSessionWithCore() {
        shareSessionWithCore(Controller.getContext(), Model.getPid());
    }

    public static void shareSessionWithCore(@NonNull Context context, @Nullable String pid) {
        SharedPreferences prefs = getSharedPrefs(context, pid);
        String token = prefs.getString(TOKEN, null);
        AuthCredentials credentials = Auth.sharedInstance().getDefaultAuthority().currentCredentials();
        String coreToken = credentials.getAccessToken();
        // There is nothing to share without a token here, and nothing to do when the core already
        // holds this exact token.
        if (TextUtils.isEmpty(token) || token.equals(coreToken)) {
            return;
        }
        // Our token is the one handed over earlier, but the core now holds another: the core
        // refreshed it, so the app takes the core's token, expiry and refresh token. Example:
        // SHARED_TOKEN "A", TOKEN "A", core "B" makes both stored values "B". If the core's token
        // is empty, this falls through and the session is handed over again.
        if (token.equals(prefs.getString(SHARED_TOKEN, null)) && !TextUtils.isEmpty(coreToken)) {
            Date coreExpiry = credentials.getTokenExpiry();
            prefs.edit().putString(TOKEN, coreToken).putString(SHARED_TOKEN, coreToken)
                    .putLong(TOKEN_EXPIRES, coreExpiry == null ? 0L : coreExpiry.getTime())
                    .putString(REFRESH_TOKEN, credentials.getRefreshToken()).commit();
            return;
        }
        // Recorded before the handover, so that a later refresh by the core is recognised by the
        // check above.
        prefs.edit().putString(SHARED_TOKEN, token).commit();
        long expires = prefs.getLong(TOKEN_EXPIRES, 0L);
        credentials.setAuthVersion(ConfigReader.getEventbaseAuthVersion());
        credentials.setUserName(PrefsGlobal.getInstance().get("Sync_username", null));
        credentials.setAccessToken(token);
        credentials.setRefreshToken(prefs.getString(REFRESH_TOKEN, null));
        // A stored expiry of 0 means unknown and is passed as no date rather than as the epoch.
        credentials.setTokenExpiry(expires == 0L ? null : new Date(expires));
        credentials.setUserPermissions(prefs.getString(PERMISSIONS, null));
        credentials.setUserRoles(prefs.getString(ROLES, null));
        credentials.setGameRole(prefs.getString(GAME_ROLE, null));
        // the user as the core keeps it (AttendeeStatus): {"id", "profile": {"populated", "data"}}
        try {
            // If the stored profile data is not valid JSON, the user data is skipped, but the
            // other credentials are still saved below.
            String data = prefs.getString(USER_DATA, null);
            // A missing user id becomes the string "-1".
            credentials.setUserData(new JSONObject().put("id", String.valueOf(prefs.getLong(USER_ID, -1L)))
                    .put("profile", new JSONObject().put("populated", prefs.getBoolean(PROFILE_EXISTS, false))
                            .put("data", TextUtils.isEmpty(data) ? new JSONObject() : new JSONObject(data))).toString());
        } catch (JSONException e) {
            // not stored as JSON: no user data
        }
        credentials.save();
    }

    /**
     * The attendee serial of the signed-in user, -1 when unknown.
     */
    public static long getUserId(@NonNull Context context, @Nullable String pid) {
        return getSharedPrefs(context, pid).getLong(USER_ID, -1L);
    }

    @Nullable
    public static String getUserOriginalSerial(@Nullable String pid) {
        // Takes "original_serial" from the stored user data JSON; a missing file value, invalid
        // JSON or an empty serial all give null.
        String userData = getSharedPrefs(Controller.getContext(), pid).getString(USER_DATA, null);
        if (!TextUtils.isEmpty(userData)) {
            try {
                String serial = new JSONObject(userData).optString("original_serial");
                if (!TextUtils.isEmpty(serial)) {
                    return serial;
                }
            } catch (JSONException e) {
                // not stored as JSON: no serial
            }
        }
        return null;
    }

    /**
     * The permissions the server granted the user, from {"permission": value, ...}; those with a
     * value of 0, false or "" are left out.
     */
    @NonNull
    public static List<String> getPermissions(@NonNull Context context) {
        List<String> permissions = new ArrayList<>();
        String stored = getSharedPrefs(context, Model.getPid()).getString(PERMISSIONS, null);
        if (!TextUtils.isEmpty(stored)) {
            try {
                JSONObject jso = new JSONObject(stored);
                for (Iterator<String> keys = jso.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // optString turns any value into text, so
                    // {"a":1,"b":0,"c":false,"d":"","e":true} gives ["a","e"].
                    String value = jso.optString(key);
                    if (!TextUtils.isEmpty(value) && !"0".equals(value) && !"false".equals(value)) {
                        permissions.add(key);
                    }
                }
            } catch (JSONException e) {
                // not stored as JSON: no permissions
            }
        }
        return permissions;
    }

    public static boolean hasRole(@Nullable String role) {
        // Roles are a stored JSON array of strings; a null or empty role, or no stored roles,
        // gives false.
        String roles = getSharedPrefs().getString(ROLES, null);
        if (TextUtils.isEmpty(role) || TextUtils.isEmpty(roles)) {
            return false;
        }
        try {
            JSONArray jsa = new JSONArray(roles);
            for (int i = 0, n = jsa.length(); i < n; i++) {
                // The role must match an entry exactly, with case counting.
                if (role.equals(jsa.optString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            // not stored as JSON: no roles
        }
        return false;
    }

    public static boolean hasProfileCreated(@NonNull Context context, @Nullable String pid) {
        return getSharedPrefs(context, pid).getBoolean(PROFILE_EXISTS, false);
    }

    public static void setProfileCreated(@NonNull Context context, @Nullable String pid) {
        // apply writes in the background, unlike the commit calls used for tokens.
        getSharedPrefs(context, pid).edit().putBoolean(PROFILE_EXISTS, true).apply();
    }

    public static boolean isShareMyScheduleEnabled(@NonNull Context context) {
        return getSharedPrefs(context, Model.getPid()).getBoolean(SHARE_MY_SCHEDULE_ENABLED, false);
    }

    public static void setShareMyScheduleEnabled(boolean enabled) {
        getSharedPrefs().edit().putBoolean(SHARE_MY_SCHEDULE_ENABLED, enabled).apply();
    }

    public static boolean hasAttendeeListOptOut() {
        return getSharedPrefs().getBoolean(ATTENDEE_LIST_OPT_OUT, false);
    }

    public static void setHasAttendeeListOptOut(boolean optOut) {
        getSharedPrefs().edit().putBoolean(ATTENDEE_LIST_OPT_OUT, optOut).apply();
    }

    /**
     * Forgets the session of the current event and the external account, here and in the core,
     * whose logout also clears the user's data it keeps (matches, messages, game).
     */
    public static void onLogout(@NonNull Context context) {
        // Only the current event's file is cleared; sessions stored under other pids stay.
        getSharedPrefs(context, Model.getPid()).edit().clear().commit();
        getExtPreferences().getSharedPrefs().edit().clear().commit();
        // The core is logged out last, after both local files are cleared.
        Auth.sharedInstance().getDefaultAuthority().logout(new AuthAction(AuthAction.Type.ACTION_LOG_IN, null));
    }

    @NonNull
    public static Preference getExtPreferences() {
        // Each call wraps the same named file in a new Preference object, and its put uses apply,
        // so the write finishes in the background.
        final SharedPreferences prefs = Controller.getContext().getSharedPreferences(EXTERNAL_PREFS, Context.MODE_PRIVATE);
        return new Preference() {
            @Override
            public String get(String key, String defaultValue) {
                return prefs.getString(key, defaultValue);
            }

            @Override
            public void put(String key, String value) {
                prefs.edit().putString(key, value).apply();
            }

            @Override
            public SharedPreferences getSharedPrefs() {
                return prefs;
            }
        };
    }

    public static boolean containsExtUserId(@NonNull Context context) {
        return !TextUtils.isEmpty(getExtPreferences().get(EXTERNAL_USER_ID, null));
    }

    @Nullable
    public static String getExternalToken() {
        return getExtPreferences().get(EXTERNAL_TOKEN, null);
    }

    /**
     * @return the external token's expiry in epoch milliseconds, 0 when unknown
     */
    public static long getExternalTokenExpire() {
        // Preference.get only returns strings, so the long expiry is read from the underlying
        // preferences directly.
        return getExtPreferences().getSharedPrefs().getLong(EXTERNAL_TOKEN_EXPIRES, 0L);
    }
}
