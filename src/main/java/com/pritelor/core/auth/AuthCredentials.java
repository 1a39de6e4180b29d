/*
 * Holds one Authority's login state (strategy, user name, password, tokens, profile and permission
 * JSON) in memory and persists it to a SharedPrefs store named by the uid passed in. load() reads
 * every field back and checks the saved strategy against the Authority; save() writes all fields
 * out; reset() clears the login while keeping the previous user name and auth version, then saves.
 * Setters change memory only, so a caller must call save() to persist them. JSON-backed fields
 * keep the raw string as the source of truth and parse it lazily into a cached object that each
 * setter discards.
 */
package com.pritelor.core.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SharedPrefs;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the credentials used by an Authority.
 */
public class AuthCredentials {
  /**
   * Preference store that every key below is written to, named by the uid given to the
   * constructor.
   */
  private final SharedPrefs mPrefs;
  /**
   * Held weakly; load() and resetStrategy() do nothing once the Authority has been collected.
   */
  private final WeakReference<Authority> mAuthority;

  /**
   * Stays null until load() or resetStrategy() sets it, and save() calls name() on it, so one of
   * those must run before save().
   */
  private Auth.Strategy mStrategy;
  private String mUserName;
  /**
   * Survives reset(), so the last signed-in user stays known after logout.
   */
  private String mPreviousUserName;
  private String mPassword;
  private String mAuthVersion;
  private String mPreviousAuthVersion;
  private String mAccessToken;
  private String mRefreshToken;
  private Date mTokenExpiry;
  private String mSsoId;
  private String mSsoToken;
  private String mUserData;
  /**
   * Cached parse of mUserData; null means it has not been parsed yet or was dropped by
   * setUserData().
   */
  private JSONObject mUserDataJso;
  private String mUserPermissions;
  private JSONObject mUserPermissionsJso;
  private String mUserRoles;
  private JSONArray mUserRolesJsa;
  private String mUserModules;
  private JSONObject mUserModulesJso;
  private String mFirstName;
  private String mLastName;
  private String mEmail;
  private String mSessionInfo;
  private String mGameRole;
  /**
   * Kept only as a parsed object and turned back into a JSON string by save().
   */
  private JSONObject mCustomValues;

  /**
   * Preference keys; ACCESS_TOKEN, EMAIL, USER_NAME, SSO_ID and SSO_TOKEN also act as property
   * names in stringPropertyForKey().
   */
  private static final String STRATEGY = "strategy";
  private static final String USER_NAME = "user_name";
  private static final String PREVIOUS_USER_NAME = "previous_user_name";
  private static final String PASSWORD = "password";
  private static final String AUTH_VERSION = "auth_version";
  private static final String PREVIOUS_AUTH_VERSION = "previous_auth_version";
  private static final String ACCESS_TOKEN = "access_token";
  private static final String REFRESH_TOKEN = "refresh_token";
  private static final String TOKEN_EXPIRY = "token_expiry";
  private static final String SSO_ID = "sso_id";
  private static final String SSO_TOKEN = "sso_token";
  private static final String USER_DATA = "user_data";
  private static final String USER_PERMISSIONS = "user_permissions";
  private static final String USER_ROLES = "user_roles";
  private static final String USER_MODULES = "user_modules";
  private static final String FIRST_NAME = "first_name";
  private static final String LAST_NAME = "last_name";
  private static final String EMAIL = "email";
  private static final String SESSION_INFO = "session_info";
  private static final String GAME_ROLE = "game_role";
  private static final String CUSTOM_VALUES = "custom_values";
  /**
   * Key inside the parsed user data JSON, not a preference key.
   */
  private static final String USER_UA_TAGS = "ua_tags";

  public AuthCredentials(@NonNull final String uid, @NonNull final Authority authority) {
    mPrefs = new SharedPrefs(Auth.sharedInstance().getContext(), uid, true);
    mAuthority = new WeakReference<>(authority);
  }

  /**
   * Loads the saved credentials, resetting them if the saved strategy is no longer supported by the Authority.
   */
  public void load() {
    final Authority authority = mAuthority.get();

    if (authority != null) {
      // The strategy is saved by enum name; a missing name or one matching no constant keeps the
      // Authority's default.
      final String strategyName = mPrefs.get(STRATEGY, null);
      mStrategy = authority.defaultLoginStrategy();
      for (final Auth.Strategy strategy : Auth.Strategy.values()) {
        if (strategy.name().equals(strategyName)) {
          mStrategy = strategy;
          break;
        }
      }

      // reset() picks a supported strategy through resetStrategy(), clears the fields and saves,
      // so the stale login is overwritten on disk.
      if (!authority.supportsStrategy(mStrategy)) {
        reset();
        return;  // saved strategy is no longer valid
      } else {
        mUserName = mPrefs.get(USER_NAME, null);

        mPreviousUserName = mPrefs.get(PREVIOUS_USER_NAME, null);
        // With nothing saved under the previous key, the current user name stands in for it.
        if (mPreviousUserName == null) {
          mPreviousUserName = mUserName;
        }

        mPassword = mPrefs.get(PASSWORD, null);
        mAuthVersion = mPrefs.get(AUTH_VERSION, null);

        mPreviousAuthVersion = mPrefs.get(PREVIOUS_AUTH_VERSION, null);
        if (mPreviousAuthVersion == null) {
          mPreviousAuthVersion = mAuthVersion;
        }

        mAccessToken = mPrefs.get(ACCESS_TOKEN, null);
        mRefreshToken = mPrefs.get(REFRESH_TOKEN, null);
        mTokenExpiry = DateUtil.dateFromISO(mPrefs.get(TOKEN_EXPIRY, null));
        mSsoId = mPrefs.get(SSO_ID, null);
        mSsoToken = mPrefs.get(SSO_TOKEN, null);
        mUserData = mPrefs.get(USER_DATA, null);
        // Parsed eagerly here, unlike the setters, which leave parsing to the getters.
        mUserDataJso = JsonUtil.jso(mUserData);
        mUserPermissions = mPrefs.get(USER_PERMISSIONS, null);
        mUserPermissionsJso = JsonUtil.jso(mUserPermissions);
        mUserRoles = mPrefs.get(USER_ROLES, null);
        mUserRolesJsa = JsonUtil.jsa(mUserRoles);
        mUserModules = mPrefs.get(USER_MODULES, null);
        mUserModulesJso = JsonUtil.jso(mUserModules);
        mFirstName = mPrefs.get(FIRST_NAME, null);
        mLastName = mPrefs.get(LAST_NAME, null);
        mEmail = mPrefs.get(EMAIL, null);
        mSessionInfo = mPrefs.get(SESSION_INFO, null);
        mGameRole = mPrefs.get(GAME_ROLE, null);
        // Only the parsed object is kept; there is no raw-string field for custom values.
        mCustomValues = JsonUtil.jso(mPrefs.get(CUSTOM_VALUES, null));
      }
    }
  }

  /**
   * Saves the current credentials to the shared prefs.
   */
  public void save() {
    // Stored by name so load() can match it against Auth.Strategy.values().
    mPrefs.put(STRATEGY, mStrategy.name());
    mPrefs.put(USER_NAME, mUserName);
    mPrefs.put(PREVIOUS_USER_NAME, mPreviousUserName);
    mPrefs.put(PASSWORD, mPassword);
    mPrefs.put(AUTH_VERSION, mAuthVersion);
    mPrefs.put(PREVIOUS_AUTH_VERSION, mPreviousAuthVersion);
    mPrefs.put(ACCESS_TOKEN, mAccessToken);
    mPrefs.put(REFRESH_TOKEN, mRefreshToken);
    // Expiry is stored as an ISO string and read back with DateUtil.dateFromISO().
    mPrefs.put(TOKEN_EXPIRY, DateUtil.dateToISO(mTokenExpiry));
    mPrefs.put(SSO_ID, mSsoId);
    mPrefs.put(SSO_TOKEN, mSsoToken);
    mPrefs.put(USER_DATA, mUserData);
    mPrefs.put(USER_PERMISSIONS, mUserPermissions);
    mPrefs.put(USER_ROLES, mUserRoles);
    mPrefs.put(USER_MODULES, mUserModules);
    mPrefs.put(FIRST_NAME, mFirstName);
    mPrefs.put(LAST_NAME, mLastName);
    mPrefs.put(EMAIL, mEmail);
    mPrefs.put(SESSION_INFO, mSessionInfo);
    mPrefs.put(GAME_ROLE, mGameRole);
    mPrefs.put(CUSTOM_VALUES, JsonUtil.json(mCustomValues));
  }

  /**
   * Clears the current credentials, keeping the previous user name and auth version, and saves the result.
   */
  public void reset() {
    // Only a non-null name is copied, so a second reset keeps the earlier value: user "a", reset
    // gives previous "a" and user null; resetting again leaves previous "a".
    if (mUserName != null) {
      mPreviousUserName = mUserName;
    }

    if (mAuthVersion != null) {
      mPreviousAuthVersion = mAuthVersion;
    }

    // Chooses a strategy the Authority supports before the fields are cleared and saved.
    resetStrategy();
    mUserName = null;
    mPassword = null;
    mAuthVersion = null;
    mAccessToken = null;
    mRefreshToken = null;
    mTokenExpiry = null;
    mSsoId = null;
    mSsoToken = null;
    mUserData = null;
    mUserDataJso = null;
    mUserPermissions = null;
    mUserPermissionsJso = null;
    mUserRoles = null;
    mUserRolesJsa = null;
    mUserModules = null;
    mUserModulesJso = null;
    mFirstName = null;
    mLastName = null;
    mSessionInfo = null;
    mGameRole = null;
    // Writes the cleared values so the next load() does not restore the old login.
    save();
  }

  /**
   * Resets the currently stored login strategy.
   */
  public void resetStrategy() {
    final Authority authority = mAuthority.get();

    if (authority != null) {
      // The default is tried first; when the Authority does not support it, the first supported
      // constant in enum declaration order wins, and if none is supported the default stays.
      mStrategy = authority.defaultLoginStrategy();
      if (!authority.supportsStrategy(mStrategy)) {
        for (final Auth.Strategy strategy : Auth.Strategy.values()) {
          if (authority.supportsStrategy(strategy)) {
            mStrategy = strategy;
            break;
          }
        }
      }
    }
  }

  /**
   * Marks the token as expired now when it can be refreshed.
   */
  public void resetTokenExpiry() {
    // Moves the expiry to the current moment only when both an expiry and a refresh token exist;
    // without a refresh token the expiry is left as it is.
    if ((mTokenExpiry != null) && (mRefreshToken != null)) {
      mTokenExpiry = new Date();
    }
  }

  // GETTER / SETTERS
  public Auth.Strategy getStrategy() {
    return mStrategy;
  }

  public @Nullable
  String getAccessToken() {
    return mAccessToken;
  }

  /**
   * Like the other setters, this changes memory only until save() runs.
   */
  public void setAccessToken(@Nullable final String accessToken) {
    mAccessToken = accessToken;
  }

  public @Nullable
  String getRefreshToken() {
    return mRefreshToken;
  }

  public void setRefreshToken(@Nullable final String refreshToken) {
    mRefreshToken = refreshToken;
  }

  public @Nullable
  Date getTokenExpiry() {
    return mTokenExpiry;
  }

  public void setTokenExpiry(@Nullable final Date tokenExpiry) {
    mTokenExpiry = tokenExpiry;
  }

  public @Nullable
  String getEmail() {
    return mEmail;
  }

  public void setEmail(@Nullable final String email) {
    mEmail = email;
  }

  public @Nullable
  String getUserName() {
    return mUserName;
  }

  public void setUserName(@Nullable final String userName) {
    mUserName = userName;
  }

  public @Nullable
  String getPreviousUserName() {
    return mPreviousUserName;
  }

  public @Nullable
  String getPassword() {
    return mPassword;
  }

  public void setPassword(@Nullable final String password) {
    mPassword = password;
  }

  public @Nullable
  String getFirstName() {
    return mFirstName;
  }

  public void setFirstName(@Nullable final String firstName) {
    mFirstName = firstName;
  }

  public @Nullable
  String getLastName() {
    return mLastName;
  }

  public void setLastName(@Nullable final String lastName) {
    mLastName = lastName;
  }

  public @Nullable
  String getSsoId() {
    return mSsoId;
  }

  public void setSsoId(@Nullable final String ssoId) {
    mSsoId = ssoId;
  }

  public @Nullable
  String getSsoToken() {
    return mSsoToken;
  }

  public void setSsoToken(@Nullable final String ssoToken) {
    mSsoToken = ssoToken;
  }

  public @Nullable
  String getAuthVersion() {
    return mAuthVersion;
  }

  public void setAuthVersion(@Nullable final String authVersion) {
    mAuthVersion = authVersion;
  }

  public @Nullable
  String getPreviousAuthVersion() {
    return mPreviousAuthVersion;
  }

  public @Nullable
  String getSessionInfo() {
    return mSessionInfo;
  }

  public void setSessionInfo(@Nullable final String sessionInfo) {
    mSessionInfo = sessionInfo;
  }

  public @Nullable
  String getGameRole() {
    return mGameRole;
  }

  public void setGameRole(@Nullable final String gameRole) {
    mGameRole = gameRole;
  }

  public @Nullable
  JSONObject getUserDataJso() {
    // Refills the cache from mUserData on demand; while the parse gives null, each call parses
    // again.
    if (mUserDataJso == null) {
      mUserDataJso = JsonUtil.jso(mUserData);
    }

    return mUserDataJso;
  }

  public void setUserData(@Nullable final String userData) {
    mUserData = userData;
    // Dropping the cached object makes the next getUserDataJso() parse the new string.
    mUserDataJso = null;
  }

  public @Nullable
  JSONObject getUserPermissionsJso() {
    if (mUserPermissionsJso == null) {
      mUserPermissionsJso = JsonUtil.jso(mUserPermissions);
    }

    return mUserPermissionsJso;
  }

  public void setUserPermissions(@Nullable final String userPermissions) {
    mUserPermissions = userPermissions;
    mUserPermissionsJso = null;
  }

  public @Nullable
  JSONArray getUserRolesJsa() {
    if (mUserRolesJsa == null) {
      mUserRolesJsa = JsonUtil.jsa(mUserRoles);
    }

    return mUserRolesJsa;
  }

  public void setUserRoles(@Nullable final String userRoles) {
    mUserRoles = userRoles;
    mUserRolesJsa = null;
  }

  public @Nullable
  JSONObject getUserModulesJso() {
    if (mUserModulesJso == null) {
      mUserModulesJso = JsonUtil.jso(mUserModules);
    }

    return mUserModulesJso;
  }

  public void setUserModules(@Nullable final String userModules) {
    mUserModules = userModules;
    mUserModulesJso = null;
  }

  public @Nullable
  String getCustomValue(@NonNull final String key) {
    // mCustomValues may still be null here when nothing was loaded or set.
    return JsonUtil.nullString(mCustomValues, key);
  }

  @SuppressWarnings({"ConstantConditions"})
  public void setCustomValue(@NonNull final String key, @Nullable final String value) {
    // A null value removes the key, and does nothing when no custom values object exists yet.
    if (value == null) {
      if (mCustomValues != null) {
        mCustomValues.remove(key);
      }
    } else {
      // The object is created on the first non-null value.
      if (mCustomValues == null) {
        mCustomValues = new JSONObject();
      }

      // JSONObject.put declares a JSONException; a failure is logged and the value is not stored.
      try {
        mCustomValues.put(key, value);
      } catch (Exception e) {
        Log.e(this, Log.currentMethodName(), e);
      }
    }
  }

  public @Nullable
  JSONArray getUserUaTags() {
    // Read from the parsed user data, so it follows the last setUserData() or load().
    return JsonUtil.nullJsa(getUserDataJso(), USER_UA_TAGS);
  }

  public boolean hasPermissionsForAttendeeList() {
    // Looks up the "attendee.list" entry in the parsed permissions object.
    return JsonUtil.nullBoolean(getUserPermissionsJso(), "attendee.list");
  }

  public @Nullable
  String stringPropertyForKey(@Nullable final String key) {
    String value = null;

    // Keys are matched against the preference key names, e.g. "email" returns getEmail(); a null
    // or unmatched key returns null.
    if (key != null) {
      if (ACCESS_TOKEN.equals(key)) {
        value = getAccessToken();
      } else if (EMAIL.equals(key)) {
        value = getEmail();
      } else if (USER_NAME.equals(key)) {
        value = getUserName();
      } else if (SSO_ID.equals(key)) {
        value = getSsoId();
      } else if (SSO_TOKEN.equals(key)) {
        value = getSsoToken();
      }
    }

    return value;
  }
}
