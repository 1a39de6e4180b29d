package com.pritelor.core.auth;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.AppError;
import com.pritelor.core.model.Attendee;
import com.pritelor.core.model.AttendeeStatus;
import com.pritelor.core.model.ConfigReader;
import com.pritelor.core.model.DBStatus;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.DataSet;
import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.model.GameAction;
import com.pritelor.core.model.GameActionType;
import com.pritelor.core.model.GamePlayer;
import com.pritelor.core.model.GameRank;
import com.pritelor.core.model.GameSection;
import com.pritelor.core.model.KV;
import com.pritelor.core.model.Lead;
import com.pritelor.core.model.Match;
import com.pritelor.core.model.Message;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.model.Product;
import com.pritelor.core.model.Schedule;
import com.pritelor.core.model.Store;
import com.pritelor.core.service.FacebookService;
import com.pritelor.core.service.JanrainService;
import com.pritelor.core.service.LinkedInService;
import com.pritelor.core.service.MicrosoftLiveService;
import com.pritelor.core.service.UrbanAirshipService;
import com.pritelor.core.theme.Theme;
import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.DeviceUtil;
import com.pritelor.core.util.HttpRequest;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.Rx;
import com.pritelor.core.util.StringUtil;
import com.pritelor.core.util.Util;
import com.selbero.azimov.R;

import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

/**
 * Eventbase (self) authority
 */
public class AuthorityEventbase extends Authority implements DBStatus.IListener {
    /**
     * Response header whose value is stored in the credentials after login and refresh.
     */
    private static final String X_SESSION_INFO = "X-Session-Info";
    private static final String LANG = "lang";
    private String mUserAgent = null;

    AuthorityEventbase(Auth master) {
        super(master);
    }

    @NonNull
    @Override
    public String getAnalyticsName() {
        return "Eventbase Server";
    }

    @SuppressWarnings({"deprecation", "ConstantConditions"})
    @NonNull
    @Override
    public String getDefaultUserAgent() {
        Context context = Auth.sharedInstance().getContext();
        /* This value doesn't change during a single app execution. Build it once. */
        if (mUserAgent == null) {
            mUserAgent = "Eventbase (DeviceID=" + DeviceUtil.getDeviceId(context) +
                    "; Platform=Android" +
                    "; PlatformVersion=" + android.os.Build.VERSION.RELEASE +
                    "; Device=" + android.os.Build.DEVICE +
                    "; AppID=" + context.getPackageName() +
                    "; ProductVersion=" + context.getString(R.string.product_version) +
                    "; Build=" + Util.version(context) +
                    "; CID=" + ConfigReader.getCid() +
                    "; ";
        }
        EventbaseDB schedDb = Model.sharedInstance().getScheduleDb();
        EventbaseDB attendeeDb = Model.sharedInstance().getAttendeeDb();
        // Under unit tests, and when a database is absent, its version is reported as "not
        // loaded".
        return mUserAgent + "PID=" + Model.sharedInstance().getLoadedPid() + "; " +
                "Schedule=" + (!unitTestLoaded() && schedDb != null ? schedDb.getVersion() : "not loaded") + "; " +
                "Attendees=" + (!unitTestLoaded() && attendeeDb != null ? attendeeDb.getVersion() : "not loaded") + "; " +
                ")";
    }

    /* Should we enable facebook strategies */
    @Override
    public boolean enableFacebookStrategy() {
        return KV.CONFIG_enable_fb_sync();
    }

    /* Should we enable linkedin strategies */
    @Override
    public boolean enableLinkedInStrategy() {
        return KV.CONFIG_enable_linkedin_sync();
    }

    @NonNull
    @Override
    public Auth.Strategy defaultLoginStrategy() {
        // Unit tests always use DEFAULT. Otherwise LinkedIn takes precedence over Facebook when
        // both are enabled.
        return unitTestLoaded() ? Auth.Strategy.DEFAULT : (enableLinkedInStrategy() ? Auth.Strategy.LINKEDIN : (enableFacebookStrategy() ? Auth.Strategy.FACEBOOK : Auth.Strategy.DEFAULT));
    }

    /**
     * Whether this server uses an access token for api calls ?
     *
     * @return true If this server supports tokens *
     */
    @Override
    public boolean isUsingAccessToken() {
        return true;
    }

    /**
     * Whether this authority has moderation abilities or not?
     *
     * @param action The action - to specify specific moderation abilities
     * @return true if this moderates this type of action. Default is true.
     */
    @Override
    public boolean moderates(@NonNull AuthAction action) {
        return true;
    }

    /**
     * @return is faveSync one way, i.e. from server to client, i.e. only supports export and not import.
     */
    @Override
    public boolean faveSyncIsOneWay() {
        return false;
    }

    /**
     * Is the given attendee the currently logged-in attendee?
     *
     * @param obj The attendee to check
     * @return true if confirmed, false if not and null if we can't confirm for some reason
     */
    @Nullable
    @Override
    public Boolean isMyself(@NonNull DataObject obj) {
        // A null uid gives false, so this override never returns null.
        return obj.getUid() != null && obj.getUid().equals(AttendeeStatus.sharedInstance().getId());
    }

    /**
     * Set parameters for every HTTP request executed by the specified authority. You should override
     * if the server has unique HTTP requirements (such as authentication).  This shouldn't set *everything*, just the things that
     * are common for all requests sent to this policy.
     *
     * @param request       The request
     * @param action        The action
     * @param serverVersion The server specific version
     * @param auth_only     A temporary request, such as using for the auth request (SHOULD BE CAREFUL )
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void defaultRequestParams(@NonNull HttpRequest request, @NonNull AuthAction action, int serverVersion, boolean auth_only) {
        super.defaultRequestParams(request, action, serverVersion, auth_only);

        request.addRequestHeader("User-Agent", getDefaultUserAgent());

        /* make sure we have the right domain set - otherwise Auth will not work */
        URL url = request.getUrl();
        // A mismatch between the request host and the configured API domain is only logged. The
        // request is sent unchanged.
        if (url.getHost().contains("platform.example")) {
            String cmp = ConfigReader.getEventbaseAPIDomain();
            if (!cmp.contains(url.getHost())) {
                Log.e(this, "URL doesn't match Config.plist " + url + " Should be: " + cmp);
            }
        }
    }

    /**
     * What data should by default be included in a post for this server
     *
     * @param serverVersion The server version
     * @return POST params, can be empty but NOT null
     * @throws Exception On error
     */
    @NonNull
    @Override
    public JSONObject defaultPostParamsForServer(int serverVersion) throws Exception {
        JSONObject jso = new JSONObject();
        // Version 0 gets an empty object. Version 1 and above always carry the user's language.
        if (serverVersion >= 1) {
            jso.put(LANG, userDefaultLanguage());
        }
        return jso;
    }

    /**
     * Does this authority think the HTTP error given in this failure  requires re-authorization?
     *
     * @param code          The code
     * @param serverVersion The server version
     * @param action        The action
     * @return True if authorization failed triggering case
     */
    @Override
    protected boolean failureNeedsReauth(int code, int serverVersion, @NonNull AuthAction action) {
        // Version 0 also treats 403 as needing reauthorization. Later versions reauthorize only on
        // 401.
        return (code == 401) || (serverVersion == 0 && code == 403);     // Unauthorized or forbidden
    }

    /**
     * Given a failure, retrieve what the app style error should be by default
     *
     * @param request       The HTTP failure
     * @param serverVersion The server version
     * @param action        The action
     * @return Error created from server response, or a generic connection error
     */
    @Override
    @Nullable
    public AppError getDefaultFailureMessage(@NonNull HttpRequest request, int serverVersion, @NonNull AuthAction action) {
        String s = request.getResponseString();
        String msg = null;
        if (s != null) {
            try {
                JSONObject jso = new JSONObject(s);
                // The message key depends on the version: "msg" above 0, "message" for 0. A null
                // body, unparseable JSON or missing key all fall back to the generic connection
                // error.
                if (serverVersion > 0) {
                    msg = JsonUtil.nullString(jso, "msg");
                } else {
                    msg = JsonUtil.nullString(jso, "message");
                }
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }
        if (msg == null) {
            msg = KV.SEMANTICS_connection_error_msg();
        }
        return new AppError(request.getResponseCode(), msg, null);
    }

    /**
     * Update the credentials given with the following json object - and save to the properties of the app
     *
     * @param credentials The credentials to update
     * @param jso         The json from server representing logged in user
     * @param serverVersion Server version
     * @param username    Username to replace with (if nonzero length)
     * @param password    Password to replace if present
     * @throws Exception On error
     */
    @SuppressWarnings("ConstantConditions")
    public void updateCredentialsFromJso(@NonNull AuthCredentials credentials, @Nullable JSONObject jso, int serverVersion, @Nullable String username, @Nullable String password) throws Exception {
        Authority strategyAuthority = getCustomStrategyAuthority();

        credentials.setAuthVersion(configuredAuthVersion());

        credentials.setAccessToken(JsonUtil.nullString(jso, "token"));
        if (TextUtils.isEmpty(credentials.getAccessToken())) {
            throw new Exception("Missing access token");
        }
        if (serverVersion > 0) {
            credentials.setRefreshToken(JsonUtil.nullString(jso, "refresh"));
            int secs = JsonUtil.nullInt(jso, "seconds");
            // A zero or absent lifetime stores no expiry. For example, seconds = 3600 sets the
            // expiry one hour after the current system time.
            credentials.setTokenExpiry(secs == 0 ? null : DateUtil.addSeconds(Model.systemDateTime(), secs));
        } else {
            credentials.setRefreshToken(JsonUtil.nullString(jso, "refresh_token"));
            int secs = JsonUtil.nullInt(jso, "expires_in");
            credentials.setTokenExpiry(secs == 0 ? null : DateUtil.addSeconds(Model.systemDateTime(), secs));
        }

        if (!TextUtils.isEmpty(username)) {
            credentials.setUserName(username);
        }

        if (!TextUtils.isEmpty(password)) {
            // isUsingAccessToken() is always true here, so the password is dropped exactly when a
            // custom strategy authority exists. Otherwise it is kept.
            credentials.setPassword(isUsingAccessToken() && strategyAuthority != null ? null : password);
        }
        credentials.setUserData(JsonUtil.json(JsonUtil.nullJso(jso, "user")));
        // First and last name are read from user.profile.data of the stored user JSON. A missing
        // level yields null names.
        JSONObject profile = JsonUtil.nullJso(JsonUtil.nullJso(credentials.getUserDataJso(), "profile"), "data");
        credentials.setLastName(JsonUtil.nullString(profile, "last_name"));
        credentials.setFirstName(JsonUtil.nullString(profile, "first_name"));
        JSONObject perms = JsonUtil.nullJso(jso, "permissions");
        // An empty object is used so the custom strategy authority always has an object to add its
        // permissions to. This happens before it is serialized.
        if (perms == null) {
            perms = new JSONObject();
        }
        if (strategyAuthority != null) {
            strategyAuthority.updateCustomPermissions(perms);
        }
        credentials.setUserPermissions(JsonUtil.json(perms));
        credentials.setUserRoles(JsonUtil.json(JsonUtil.nullJsa(jso, "roles")));
        credentials.setUserModules(JsonUtil.json(JsonUtil.nullJso(jso, "modules")));
        credentials.setGameRole(JsonUtil.nullString(jso, "game_role"));

        // Saved only after every field is set. A missing token throws earlier and nothing is
        // saved.
        credentials.save();
    }

    /**
     * @return Best available pid from action
     */
    @Nullable
    private String getBestAvailablePid(@NonNull AuthAction action) {
        // Precedence: a DataSet attached to the action wins over the selected pid. The configured
        // default pid is used only when both are null and the login-on-startup flag is set.
        String pid = Model.sharedInstance().getSelectedPid();
        if (action.getObj() instanceof DataSet) {
            pid = action.getObj().getUid();
        }
        if (pid == null && Theme.flag("app_login_show_on_startup")) {
            pid = ConfigReader.getDefaultPid();
        }
        return pid;
    }

    /**
     * Do the actual login
     *
     * @param username The un to use
     * @param password PW
     * @param action   The action
     * @param ssoUserId Sso id for login (no username/password).
     * @param ssoToken  Sso token for login (no username/password).
     */
    @SuppressWarnings("ConstantConditions")
    private void doLogin(@Nullable String username, @Nullable String password, @Nullable String ssoUserId, @Nullable String ssoToken, @NonNull AuthAction action) {
        URL url = authorizeUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }
        int serverVersion = serverVersion(url);

        HttpRequest request = new HttpRequest(url);
        defaultRequestParams(request, action, serverVersion, false);

        String pid = getBestAvailablePid(action);
        try {
            String pushToken = UrbanAirshipService.sharedInstance().getDeviceToken();

            JSONObject jsoPost = defaultPostParamsForServer(serverVersion);
            // Only server version 1 is supported for credential and SSO login. Any other version
            // fails without a request.
            switch (serverVersion) {
            case 1:
                if (TextUtils.isEmpty(pid)) {
                    action.failure(new AppError("PID Missing. Cancel api request"));
                    return;
                }
                jsoPost.put("pid", pid);
                if (!TextUtils.isEmpty(ssoUserId)) {
                    jsoPost.put("sso_id", ssoUserId);
                    jsoPost.put("sso_token", ssoToken);
                } else {
                    jsoPost.put("user", username);
                    jsoPost.put("pass", password);
                }
                // The push token is sent only when registered and different from the last synced
                // one. It is recorded as synced only after a successful login, so a failed login
                // resends it next time.
                if (!TextUtils.isEmpty(pushToken) && !pushToken.equals("Not Registered")) {
                    if (!pushToken.equals(Prefs.sharedInstance().getSyncedPushToken())) {
                        jsoPost.put("ua_id", pushToken);
                    }
                }
                break;
            default:
                action.failure(new AppError("Unknown server version"));
                return;
            }
            String sz = jsoPost.toString();
            /* Keep the password and SSO token out of the log */
            JSONObject jsoLog = new JSONObject(sz);
            jsoLog.remove("pass");
            jsoLog.remove("sso_token");
            SyncBase.logSent(Log.tagFromObject(this), jsoLog.toString());
            request.setPostData(sz);
            request.exec();

            int code = request.getResponseCode();
            String response = request.getResponseString();
            SyncBase.logReceived(Log.tagFromObject(this), response);
            if (code == 200) {
                try {
                    JSONObject jso = new JSONObject(response);
                    if (serverVersion == 0) {
                        String status = JsonUtil.nullString(jso, "status");
                        if (!"success".equals(status)) {
                            throw new Exception("Missing status field");
                        }
                    }
                    // Credentials are keyed by pid and reset before filling, so no refresh token
                    // or expiry from an earlier session survives. For SSO, the SSO id is stored as
                    // the user name.
                    AuthCredentials credentials = credentialsForPid(pid);
                    credentials.reset();
                    credentials.setSessionInfo(request.getResponseHeader(X_SESSION_INFO));
                    credentials.setSsoId(ssoUserId);
                    credentials.setSsoToken(ssoToken);
                    updateCredentialsFromJso(credentials, jso, serverVersion, TextUtils.isEmpty(ssoUserId) ? username : ssoUserId, password);
                    if (!TextUtils.isEmpty(pushToken) && !pushToken.equals("Not Registered")) {
                        Prefs.sharedInstance().setSyncedPushToken(pushToken);
                    }
                    // The login state change goes to the custom strategy authority when one
                    // exists, otherwise to this authority.
                    Authority authority = getCustomStrategyAuthority();
                    if (authority == null) {
                        authority = this;
                    }
                    authority.loginStateChanged(action, true, authority.userChanged(action));
                    action.success();
                } catch (Exception ex) {
                    Log.e(this, Log.currentMethodName(), ex);
                    handleFailure(request, serverVersion, action, false);
                }
            } else if (code == 401 || code == 403 || code == 400) {
                Log.w(this, "EVB API error: " + response);
                if (eventbaseErrorCode(request) != 4001) {
                    resetAccessTokens(action);
                }
                handleFailure(request, serverVersion, action, false);
            } else {
                handleFailure(request, serverVersion, action, false);
            }

        } catch (Exception ex) {
            action.failure(new AppError(ex.getMessage(), ex));
        }
    }

    /**
     * Extract eventbase error code from response
     *
     * @param request HTTP request which should be Eventbase Http request
     * @return error code or 0
     */
    private int eventbaseErrorCode(@NonNull HttpRequest request) {
        return JsonUtil.nullInt(JsonUtil.jso(request.getResponseString()), "error_code");
    }

    /**
     * Kill the custom credential authority credentials if found, as applicable
     *
     * @param action The action being performed
     */
    @SuppressWarnings("Convert2Lambda")
    private void resetAccessTokens(@NonNull AuthAction action) {
        Log.w(this, "Resetting access token (Eventbase)");
        final Authority authority = getCustomStrategyAuthority();
        // Order matters. A refresh is preferred, then a forced relogin, and only then a plain
        // reset of both authorities' tokens.
        if (authority != null && authority.refreshRequired(action)) {
            authority.doRefresh(action);
        } else if (authority != null && authority.supportsRelogin(action)) {
            AuthAction a = new AuthAction(action.getActivity(), AuthAction.Type.ACTION_LOG_IN, null, new AuthAction.IListener() {
                @Override
                public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
                    if (success) {
                        // After a successful relogin, the default authority logs in again for the
                        // loaded pid.
                        Auth.sharedInstance().getDefaultAuthority().reloginSsoBecauseServerMergesPidInProfile(Model.sharedInstance().getLoadedPid());
                    } else {
                        // On relogin failure, both the custom authority's and this authority's
                        // tokens are cleared.
                        authority.resetAccessToken(action);
                        AuthorityEventbase.this.resetAccessToken(action);
                    }
                }
            });
            authority.forceRelogin(a);
        } else {
            AuthAction a = new AuthAction(AuthAction.Type.ACTION_LOG_IN, null); /* No listener, so the reset produces no callbacks */
            if (authority != null) {
                authority.resetAccessToken(a);
            }
            resetAccessToken(a);
        }
    }

    /**
     * Variant of #doLogin for QR-scan login scenarios: the scanned SSO data is posted together with
     * the push token and the device id.
     *
     * @param ssoUserId  Service-provided unique identifier of scanned user to login with
     * @param ssoToken   Service-provided token needed to login
     * @param action    The action to perform afterwards
     */
    @Override
    protected void doScannerLogin(@Nullable String ssoUserId, @Nullable String ssoToken, @NonNull AuthAction action) {
        URL url = authorizeUrl();
        if (url == null) {
            action.failure(new AppError("Invalid URL"));
            return;
        }
        int serverVersion = serverVersion(url);

        HttpRequest request = new HttpRequest(url);
        defaultRequestParams(request, action, serverVersion, false);

        String pid = getBestAvailablePid(action);
        try {
            String pushToken = UrbanAirshipService.sharedInstance().getDeviceToken();

            /* initialize with properties only used in server with version i.e v1 */
            JSONObject jsoPost = defaultPostParamsForServer(serverVersion);

            switch (serverVersion) {
            // Version 0 posts only the default params, an empty object. Versions above 1 fall out
            // of the switch and post only the default params as well, with no pid or SSO fields.
            case 0:
                break;
            case 1:
                /* a valid `PID` is required for this operation to proceed */
                if (TextUtils.isEmpty(pid)) {
                    action.failure(new AppError("PID Missing. Cancel api request"));
                    return;
                }
                jsoPost.put("pid", pid);
                if (!TextUtils.isEmpty(ssoUserId)) {
                    jsoPost.put("sso_id", ssoUserId);
                    jsoPost.put("sso_token", ssoToken);
                }

                if (!TextUtils.isEmpty(pushToken) && !pushToken.equals("Not Registered")) {
                    if (!pushToken.equals(Prefs.sharedInstance().getSyncedPushToken())) {
                        jsoPost.put("ua_id", pushToken);
                    }
                }
                /* Scanner Login requires that we specify a 'device_id' */
                jsoPost.put("device_id", DeviceUtil.getDeviceId(Auth.sharedInstance().getContext()));
                break;
            }

            /* Construct request and retrieve server response expected in form of specified JSON */
            String postBody = jsoPost.toString();
            /* Keep the SSO token out of the log */
            JSONObject jsoLog = new JSONObject(postBody);
            jsoLog.remove("sso_token");
            SyncBase.logSent(Log.tagFromObject(this), jsoLog.toString());
            request.setPostData(postBody);
            request.exec();

            // The credentials are cleared before the response is looked at. Any non-200 reply or
            // exception therefore leaves this action's credentials empty.
            AuthCredentials credentials = credentialsForAction(action);
            credentials.reset();

            int responseCode = request.getResponseCode();
            String response = request.getResponseString();
            SyncBase.logReceived(Log.tagFromObject(this), response);

            /* process response - which should provide login authorization info if successful */
            if (responseCode == 200) {
                try {
                    JSONObject jso = new JSONObject(response);
                    if (serverVersion == 0) {
                        String status = JsonUtil.nullString(jso, "status");
                        if (!"success".equals(status)) {
                            throw new Exception("Missing status field");
                        }
                    }
                    credentials.setSsoId(ssoUserId);
                    credentials.setSsoToken(ssoToken);
                    updateCredentialsFromJso(credentials, jso, serverVersion, ssoUserId, null);
                    if (!TextUtils.isEmpty(pushToken) && !pushToken.equals("Not Registered")) {
                        Prefs.sharedInstance().setSyncedPushToken(pushToken);
                    }
                    Authority authority = getCustomStrategyAuthority();
                    if (authority == null) {
                        authority = this;
                    }
                    authority.loginStateChanged(action, true, authority.userChanged(action));
                    action.success();
                } catch (Exception ex) {
                    // log error
                    Log.e(this, Log.currentMethodName(), ex);
                    // relay failure
                    handleFailure(request, serverVersion, action, false);
                }
            } else {
                // relay failure
                handleFailure(request, serverVersion, action, false);
            }

        } catch (Exception ex) {
            action.failure(new AppError(ex.getMessage(), ex));
        }
    }

    /**
     * Actually process a login to the server using the Eventbase paradigm. Login via 'conventional' credentials based flow pathway.
     *
     * @param username Username, if applicable
     * @param password Password, if applicable
     * @param action   Action to perform after login is complete
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void doLogin(@Nullable String username, @Nullable String password, @NonNull AuthAction action) {
        // Both fields are required. Either one empty fails without a request.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            action.failure(new AppError(Rx.s(R.string.password_error)));
        } else {
            doLogin(username, password, null, null, action);
        }
    }

    /**
     * Actually handles a login to the server using the Eventbase paradigm, with SSO credentials.
     *
     * @param ssoUserId Sso id for login (no username/password).
     * @param ssoToken  Sso token for login (no username/password).
     * @param action    Action to perform after login is complete
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void doLoginSso(@Nullable String ssoUserId, @Nullable String ssoToken, @NonNull AuthAction action) {
        // Only the SSO id is required. A null token is passed through as is.
        if (TextUtils.isEmpty(ssoUserId)) {
            action.failure(new AppError(Rx.s(R.string.missing_sso_credentials)));
        } else {
            doLogin(null, null, ssoUserId, ssoToken, action);
        }
    }

    /**
     * Do the actual logout of the app - clears local user data, asks the server to drop the
     * device's push association and then clears the credentials.
     */
    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    protected void doLogout(@NonNull AuthAction action) {
        // A throwaway action is used only to ask whether attendee DB updates need login. If they
        // do, the loaded attendee DB is deleted on logout.
        if (new AuthAction(AuthAction.Type.ACTION_ATTENDEE_DB_UPDATE, null).needsLogin()) {
            /* If the attendee db requires login - we should actually delete the attendee db */
            Model.sharedInstance().deleteAttendeeDb(Model.sharedInstance().getLoadedPid());
        }
        Schedule.helper().clearSessionLive();
        Store localStore = Model.sharedInstance().getLocalStore();
        if (localStore != null) {
            localStore.resetAllAccess();
        }

        clearGame();
        Match.helper().resetTable();
        Message.helper().resetTable();

        // Remove push token associated with this device and currently logged-in user (first)
        AuthCredentials credentials = credentialsForAction(action);
        // The server is asked to drop the push association only while an access token exists. The
        // synced push token is cleared on a 200 reply or when there is no token, but kept if the
        // server call fails.
        if (!TextUtils.isEmpty(credentials.getAccessToken())) {
            URL url = logoutUrl();
            if (url == null) {
                Log.e(this, Log.currentMethodName() + "Invalid url");
            } else {
                HttpRequest request = new HttpRequest(url);
                int serverVersion = serverVersion(url);
                defaultRequestParams(request, action, serverVersion, false);

                /* POST Params (token + device_id) */
                try {
                    JSONObject jsoPost = defaultPostParamsForServer(serverVersion);

                    // Include `device_id` in POST Parameter of logout
                    String deviceId = DeviceUtil.getDeviceId(Auth.sharedInstance().getContext());
                    jsoPost.put("device_id", deviceId);
                    jsoPost.put("token", credentials.getAccessToken());
                    String body = jsoPost.toString();
                    SyncBase.logSent(Log.tagFromObject(this), body);
                    request.setPostData(body);
                    request.exec();
                    int code = request.getResponseCode();
                    String result = request.getResponseString();
                    SyncBase.logReceived(Log.tagFromObject(this), result);
                    if (code == 200) {
                        Prefs.sharedInstance().setSyncedPushToken(null);
                    } else {
                        AppError error = getDefaultFailureMessage(request, serverVersion, action);
                        Log.e(this, "Error resetting push token: " + error);
                    }
                } catch (Exception ex) {
                    Log.e(this, Log.currentMethodName(), ex);
                }
            }
        } else {
            // No access token - nothing to clear on the server
            Prefs.sharedInstance().setSyncedPushToken(null);
        }
        // Must run last, because it clears the credentials whose access token is posted above.
        super.doLogout(action); /* clear out credentials */
    }

    /**
     * When a user logs out we should remove personal data, associated with them
     */
    private void clearGame() {
        GameAction.helper().resetTable();
        GamePlayer.helper().resetTable();
        GameRank.helper().resetTable();
        GameSection.helper().resetTable();
        GameActionType.helper().resetTable();
    }

    /**
     * Attempt to refresh tokens given the currently stored credentials for this policy. We should also attempt to preserve push registration.
     *
     * @param action The action to callback upon
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void doRefresh(@NonNull AuthAction action) {
        // The refresh uses the credentials of the action's pid. On success they are updated in
        // place without a reset, so the user name and password are kept.
        AuthCredentials credentials = credentialsForAction(action);
        Date tokenExpiry = credentials.getTokenExpiry();
        String refreshToken = credentials.getRefreshToken();

        boolean expired = false;
        if (tokenExpiry != null) {
            // An expiry that has passed marks the token expired. With no expiry stored, the token
            // counts as expired only when there is also no refresh token. In that case the check
            // below fails, so no refresh request is ever made without a stored expiry.
            if (tokenExpiry.compareTo(Model.systemDateTime()) < 0) { /* the date has passed, so we are expired */
                expired = true;
            }
        } else {
            /* NO token expiry - treated as expired only if there is no refresh token */
            expired = TextUtils.isEmpty(refreshToken);
        }

        /* If we have no refresh token to use - then we should pretend like we did a refresh */
        if (expired && !TextUtils.isEmpty(refreshToken)) {
            /* first determine the API version */
            URL url = authorizeUrl();
            if (url == null) {
                action.failure(new AppError("Invalid URL"));
                return;
            }
            int serverVersion = serverVersion(url);

            HttpRequest request = new HttpRequest(url);
            defaultRequestParams(request, action, serverVersion, false);

            try {
                JSONObject jsoPost = new JSONObject();
                switch (serverVersion) {
                case 0:
                    jsoPost.put("type", "refresh_token");
                    jsoPost.put("refresh_token", refreshToken);
                    break;
                case 1:
                    jsoPost.put("token", credentials.getAccessToken());
                    jsoPost.put("refresh", refreshToken);
                    break;
                default:
                    action.failure(new AppError("Unknown server version"));
                    return;
                }

                /* See if we have a push token that we can also update with */
                String pushToken = UrbanAirshipService.sharedInstance().getDeviceToken();
                if (!TextUtils.isEmpty(pushToken) && !pushToken.equals("Not Registered")) {
                    if (!pushToken.equals(Prefs.sharedInstance().getSyncedPushToken())) {
                        jsoPost.put("ua_id", pushToken);
                    }
                }
                /* Eventbase auth - device_id can be sent */
                String uuid = DeviceUtil.getDeviceId(Auth.sharedInstance().getContext());
                jsoPost.put("device_id", uuid);

                String body = jsoPost.toString();
                request.setPostData(body);
                request.exec();

                int responseCode = request.getResponseCode();
                String responseString = request.getResponseString();

                /* Now see what we got */
                if (responseCode != 200) {
                    /* failure resync */
                    if (responseCode == 401 || responseCode == 403) {
                        // A 401 or 403 on refresh falls back to a full login with the stored user
                        // name, password and SSO fields. That login path accepts only server
                        // version 1, so on version 0 the action fails with "Unknown server
                        // version".
                        doLogin(credentials.getUserName(), credentials.getPassword(), credentials.getSsoId(), credentials.getSsoToken(), action);
                    } else {
                        handleFailure(request, serverVersion, action, false);
                    }
                } else {
                    try {
                        JSONObject jso = new JSONObject(responseString);

                        boolean success = true;
                        if (serverVersion == 0) {
                            String status = JsonUtil.nullString(jso, "status");
                            success = "success".equals(status);
                        }
                        if (success) {
                            // Session info is set before updateCredentialsFromJso, which saves the
                            // credentials.
                            credentials.setSessionInfo(request.getResponseHeader(X_SESSION_INFO));
                            updateCredentialsFromJso(credentials, jso, serverVersion, null, null);
                            if (!TextUtils.isEmpty(pushToken) && !pushToken.equals("Not Registered")) {
                                Prefs.sharedInstance().setSyncedPushToken(pushToken);
                            }
                        } else {
                            credentials.reset();
                        }
                        // Every outcome after the request reports success, including a failed
                        // status and an unparseable body. Those cases reset the credentials
                        // instead of failing, so callers must check the credentials rather than
                        // the callback.
                        action.success();
                    } catch (Exception ex) {
                        Log.e(this, Log.currentMethodName(), ex);
                        credentials.reset();
                        action.success();
                    }
                }
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
                credentials.reset();
                action.success();
            }
        } else {
            action.success();
        }
    }

    /**
     * @param jso           json to process relative to user
     * @param serverVersion The server version
     * @param action        The action to complete after this is processed
     */
    @Override
    public void updateCredentialsForCurrentUserWithJso(@Nullable JSONObject jso, int serverVersion, @NonNull AuthAction action) {
        // Keeps the stored user name and password. A parse failure is only logged, and the login
        // state change is still sent with "user changed" false.
        AuthCredentials credentials = credentialsForAction(action);
        try {
            updateCredentialsFromJso(credentials, jso, serverVersion, credentials.getUserName(), credentials.getPassword());
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
        Authority authority = getCustomStrategyAuthority();
        if (authority == null) {
            authority = this;
        }
        authority.loginStateChanged(action, true, false);
    }

    /**
     * If a resync occurs - we should load faves, notes, feedback, messages, game and leadgen data, etc.
     *
     * @param action The action that invoked this resync
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void resync(@NonNull AuthAction action) {
        super.resync(action);

        /* If we have an active PID - we should get a fresh attendee listing on login */
        String pid = Model.sharedInstance().getLoadedPid();
        // Each block below skips the type of the invoking action, so a resync triggered by that
        // action does not enqueue it again.
        if (!TextUtils.isEmpty(pid) && !unitTestLoaded()) {
            AuthAction.Type type = action.getType();
            /* Post to DB update if not already post to it */
            if (type != AuthAction.Type.ACTION_ATTENDEE_DB_UPDATE) {
                EventbaseDB db = Model.sharedInstance().getAttendeeDb();
                AuthAction a = new ActionDBUpdate(action.getActivity(), EventbaseDB.Type.ATTENDEE, pid,
                        Prefs.sharedInstance().getPidRevision(EventbaseDB.Type.ATTENDEE, pid),
                        db == null ? null : db.getVersion(),
                        Prefs.sharedInstance().getPidEncryptionKey(EventbaseDB.Type.ATTENDEE, pid), null);
                // The attendee update is enqueued when supported and allowed, and either needs no
                // login or is logged in. The DB status listener is registered only then, so the
                // message sync follows that update.
                if (a.isSupported() && (!a.needsLogin() || a.isLoggedIn()) && a.isAllowed()) {
                    a.enqueue();
                    /* wait for the attendee db to load then try to sync */
                    DBStatus.registerNotify(this);
                }
            }
            /* Sync favorites through share my schedule, unless favorite sync is the method in use */
            boolean faveSync = false;
            if (!EventbaseShareMySchedule.isFavoriteSyncMethod()) {
                if (type != AuthAction.Type.ACTION_SHARE_MY_SCHEDULE) {
                    /* First try to post to the my schedule call */
                    AuthAction a = new AuthAction(AuthAction.Type.ACTION_SHARE_MY_SCHEDULE, null);
                    if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                        a.enqueue();
                        // A queued share-my-schedule call also carries favorites, so the separate
                        // favorite sync below is skipped.
                        faveSync = true; /* re-use the same call */
                    }
                }
            }
            /* Favorite synchronization */
            if (!faveSync) {
                /* and try not to do it twice in a row */
                if (type != AuthAction.Type.ACTION_FAVORITE_SYNC_UNSYNCED && type != AuthAction.Type.ACTION_FAVORITE_SYNC || !(action.getObj() instanceof Schedule)) {
                    /* Try first to sync up unsynced objects, second try to do a full sync of favorites second */
                    AuthAction a = new AuthAction(AuthAction.Type.ACTION_FAVORITE_SYNC_UNSYNCED, Schedule.helper());
                    if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                        a.enqueue();
                    } else if (type != AuthAction.Type.ACTION_FAVORITE_SYNC || !(action.getObj() instanceof Schedule)) {
                        a = new AuthAction(AuthAction.Type.ACTION_FAVORITE_SYNC, Schedule.helper());
                        if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                            a.enqueue();
                        }
                    }
                }
            }
            /* If a product has voting enabled then sync unsynced "likes" */
            if (Product.getInstance().isVotingEnabled()) {
                // Enqueued on the default authority with no support, login or permission check.
                AuthAction a = new AuthAction(Auth.sharedInstance().getDefaultAuthority(), null, AuthAction.Type.ACTION_FAVORITE_SYNC_UNSYNCED, null, null, null);
                a.enqueue();
            }

            if (type != AuthAction.Type.ACTION_EVENTBRITE_TICKETS_AVAILABILITY) {
                /* Check if tickets are available, if supported */
                AuthAction a = new AuthAction(AuthAction.Type.ACTION_EVENTBRITE_TICKETS_AVAILABILITY, null);
                // The ticket availability check needs no login.
                if (a.isSupported() && a.isAllowed()) {
                    a.enqueue();
                }
            }
            /* Sync notes */
            if (type != AuthAction.Type.ACTION_NOTE_SYNC_UNSYNCED && type != AuthAction.Type.ACTION_NOTE_SYNC) {
                /* First try to sync up unsynced objects, then try to sync up all second */
                AuthAction a = new AuthAction(AuthAction.Type.ACTION_NOTE_SYNC_UNSYNCED, null);
                if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                    a.enqueue();
                } else {
                    a = new AuthAction(AuthAction.Type.ACTION_NOTE_SYNC, null);
                    if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                        a.enqueue();
                    }
                }
            }
            /* Sync feedback */
            if (type != AuthAction.Type.ACTION_FEEDBACK_SYNC_UNSYNCED && type != AuthAction.Type.ACTION_FEEDBACK_SYNC) {
                AuthAction a = new AuthAction(AuthAction.Type.ACTION_FEEDBACK_SYNC_UNSYNCED, null);
                if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                    a.enqueue();
                } else {
                    a = new AuthAction(AuthAction.Type.ACTION_FEEDBACK_SYNC, null);
                    if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                        a.enqueue();
                    }
                }
            }

            if (type != AuthAction.Type.ACTION_MESSAGE_UNREAD_COUNT) {
                /* If you are allowed messages, we should know how many unread messages we have - if allowed */
                AuthAction a = new AuthAction(AuthAction.Type.ACTION_MESSAGE_UNREAD_COUNT, null);
                if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                    a.enqueue();
                }
            }
            if (type != AuthAction.Type.ACTION_MESSAGE_SEND) {
                /* If you are logged in, and are allowed to post - we should carry out the post request */
                AuthAction a = new AuthAction(AuthAction.Type.ACTION_MESSAGE_SEND, Model.sharedInstance().getLoadedDataSet());
                if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                    a.enqueue();
                }
            }

            /* If you are logged in, and are allowed to export your extra-profile data - do that */
            if (KV.CONFIG_friends_sync_on_profile_update() && type != AuthAction.Type.ACTION_FRIENDS_SYNC) {
                /* Sync friends, then export the attendee profile on success */
                AuthAction a = new AuthAction(action.getActivity(), AuthAction.Type.ACTION_FRIENDS_SYNC, null, new AuthAction.IListener() {
                    @Override
                    public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
                        if (success) {
                            ActionAttendeeProfile aap = new ActionAttendeeProfile(action.getActivity(),
                                    AuthAction.Type.ACTION_ATTENDEE_PROFILE_EXPORT, (Attendee) Attendee.myAttendee(), null, false, null);
                            if (aap.isSupported() && aap.isLoggedIn() && aap.isAllowed()) {
                                aap.enqueue();
                            }
                        }
                    }
                });
                // Login is checked against the share-my-schedule strategy rather than the action's
                // own default.
                boolean loggedIn = isLoggedIn(a, strategyShareMySchedule());
                if (a.isSupported() && loggedIn && a.isAllowed()) {
                    a.enqueue();
                }
            }
            /* If you are logged in, and are allowed to update friend-sync status */
            if (type != AuthAction.Type.ACTION_FRIENDS_SCHEDULE_SYNC && type != AuthAction.Type.ACTION_SHARE_MY_SCHEDULE_ENABLE && type != AuthAction.Type.ACTION_FRIENDS_SYNC) {
                /* Check the share my schedule status */
                EventbaseShareMySchedule.checkShareMyScheduleStatus(action.getActivity());
            }

            /* Eventbase game - should submit game actions when possible - */
            if (type != AuthAction.Type.ACTION_GAME_ADD_ACTIONS) {
                AuthAction a = new AuthAction(AuthAction.Type.ACTION_GAME_ADD_ACTIONS, null);
                if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                    a.enqueue();
                }
            }
            /* Eventbase game - get sections */
            if (type != AuthAction.Type.ACTION_GAME_GET_SECTIONS) {
                AuthAction a = new AuthAction(AuthAction.Type.ACTION_GAME_GET_SECTIONS, null);
                if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                    a.enqueue();
                }
            }
            /* If you are logged in, and are allowed, sync the api leadgen records */
            if (type != AuthAction.Type.ACTION_LEADGEN_SYNC) {
                AuthAction a = new AuthAction(AuthAction.Type.ACTION_LEADGEN_SYNC, Lead.helper());
                if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                    a.enqueue();
                }
            }

            /* Attendee profile export if there are sync tags */
            if (type != AuthAction.Type.ACTION_ATTENDEE_PROFILE_EXPORT) {
                Prefs prefs = Prefs.sharedInstance();
                if (prefs.getSyncTags().length > 0 || prefs.getSyncTagsExternal().length > 0) {
                    ActionAttendeeProfile aap = new ActionAttendeeProfile(null,
                            AuthAction.Type.ACTION_ATTENDEE_PROFILE_EXPORT, (Attendee) Attendee.myAttendee(),
                            prefs.getSyncTags(), false, null);
                    if (aap.isSupported() && aap.isLoggedIn() && aap.isAllowed()) {
                        aap.enqueue();
                    }
                    // Uploaded even when the export action above was not enqueued.
                    AttendeeSync.uploadAttendeeProfile(aap);
                }
            }

            if (type != AuthAction.Type.ACTION_LEADGEN_PRIVATE_DATA) {
                /* sync the leadgen's private data records */
                AuthAction a = new AuthAction(AuthAction.Type.ACTION_LEADGEN_PRIVATE_DATA, Lead.helper());
                if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                    a.enqueue();
                }
            }

            // Footfall data is sent without a login check.
            if (type != AuthAction.Type.ACTION_INDOOR_FOOTFALL_SEND) {
                AuthAction a = new AuthAction(AuthAction.Type.ACTION_INDOOR_FOOTFALL_SEND, null);
                if (a.isSupported() && a.isAllowed()) {
                    a.enqueue();
                }
            }
            /* If you are logged in, and are allowed to sync PSN messages */
            if (type != AuthAction.Type.ACTION_MESSAGE_PSN_SYNC) {
                AuthAction a = new AuthAction(AuthAction.Type.ACTION_MESSAGE_PSN_SYNC, Message.helper());
                if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                    a.enqueue();
                }
            }
        }
    }

    /*
     * ====================================================================================
     * SSO Login/Logout
     * ====================================================================================
     */

    /**
     * Once the SSO login is finished - we can then finish logging into the app
     *
     * @param strategy The strategy used
     * @param action   The action performed
     */
    @SuppressWarnings({"unused", "ConstantConditions"})
    @Override
    protected void finishLoginStrategy(@NonNull Auth.Strategy strategy, @NonNull AuthAction action) {
        // The DEFAULT strategy, or an authority with SSO disabled, needs no server round trip and
        // succeeds at once.
        if (strategy == Auth.Strategy.DEFAULT || action.getAuthority().isSsoDisabled()) {
            action.success();
            return;
        }
        URL url = authorizeUrl();
        if (url == null) {
            action.failure(new AppError("Invalid authorize url while trying to complete SSO login"));
            return;
        }
        int serverVersion = serverVersion(url);

        Authority authority = null;
        String email = null;
        switch (strategy) {
        case CUSTOM:
            authority = getCustomStrategyAuthority();
            break;
        case FACEBOOK:
            authority = FacebookService.sharedInstance();
            email = authority.currentCredentials().getEmail();
            break;
        case LINKEDIN:
            authority = LinkedInService.sharedInstance();
            email = authority.currentCredentials().getEmail();
            break;
        case JANRAIN:
            authority = JanrainService.sharedInstance();
            email = authority.currentCredentials().getEmail();
            break;
        case MICROSOFT_LIVE:
            authority = MicrosoftLiveService.sharedInstance();
            email = authority.currentCredentials().getEmail();
            break;
        default:
            break;
        }
        if (authority == null) {
            action.failure(new AppError("No SSO service found"));
            return;
        }

        AuthCredentials credentials = authority.credentialsForAction(action);
        String id = credentials.getSsoId();
        String param = authority.getSsoIdKey();
        // With no SSO id, nothing is sent to the server. The login is confirmed only if a user
        // name and password are already stored.
        if (id == null) {
            /* Without an SSO id, the login is complete only if username and password are present */
            String username = credentials.getUserName();
            String token = credentials.getPassword();

            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(token)) {
                action.failure(new AppError("Missing id for SSO service"));
            } else {
                action.success();
            }
            return;
        } else {
            String qualifiedId = Auth.qualifyUid(id, authority.getSsoIdQualifier());
            String token = credentials.getSsoToken();
            // With no SSO token, the id stands in as the token. If a token encryption secret is
            // configured, it is replaced by its HMAC-SHA256 below.
            if (TextUtils.isEmpty(token)) {
                token = id;
            }

            /* If the token is the id - then we should take special care */
            if (id.equals(token) && !TextUtils.isEmpty(Product.getInstance().getSsoTokenEncryptionSecret())) {
                /* encrypt it */
                token = sha256Sso(id);
            }

            // Version 1 and above goes through doLoginSso and the shared login path. Only version
            // 0 posts the SSO fields directly from here.
            if (serverVersion > 0) {
                doLoginSso(qualifiedId, token, action);
            } else {
                HttpRequest request = new HttpRequest(url);
                defaultRequestParams(request, action, serverVersion, false);
                try {
                    JSONObject jsoPost = defaultPostParamsForServer(serverVersion);
                    jsoPost.put(param, qualifiedId);
                    // CUSTOM and unmatched strategies leave email null, so an empty string is
                    // posted instead.
                    if (email == null) {
                        email = "";
                    }
                    jsoPost.put("email", email);
                    if (token != null) {
                        jsoPost.put("salted_token", token);
                    }
                    jsoPost.put("pid", Model.sharedInstance().getLoadedPid());

                    request.setPostData(jsoPost.toString());
                    request.exec();

                    int responseCode = request.getResponseCode();
                    String responseString = request.getResponseString();
                    SyncBase.logReceived(Log.tagFromObject(this), responseString);

                    if (responseCode == 200) {
                        try {
                            JSONObject jso = new JSONObject(responseString);
                            if (serverVersion == 0) {
                                String status = JsonUtil.nullString(jso, "status");
                                if (!"success".equals(status)) {
                                    throw new Exception("Missing status field");
                                }
                            }
                            // The credentials are reloaded from this authority, replacing the SSO
                            // service's object read above. The server's reply is therefore stored
                            // under this authority, not the SSO service.
                            credentials = credentialsForAction(action);
                            updateCredentialsFromJso(credentials, jso, serverVersion, null, null);
                            action.success();
                        } catch (Exception ex) {
                            Log.e(this, Log.currentMethodName(), ex);
                            handleFailure(request, serverVersion, action, false);
                        }
                    } else {
                        handleFailure(request, serverVersion, action, false);
                    }
                } catch (Exception ex) {
                    action.failure(new AppError(ex.getMessage(), ex));
                }
            }
        }
    }

    /**
     * If encryption is required we can bind to it here
     *
     * @param text The text
     * @return The hashed text (or text if no hashing applied)
     */
    private String sha256Sso(String text) {
        String secret = Product.getInstance().getSsoTokenEncryptionSecret();
        if (TextUtils.isEmpty(secret)) {
            Log.e(this, "Missing 'ssoTokenEncryptionSecret' in ProductCustom");
        } else {
            try {
                return StringUtil.hmac(secret, text, "HmacSHA256");
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }
        // Returns the text unchanged when the secret is missing or the HMAC throws, so the caller
        // may send the raw id as the token.
        return text;
    }

    /**
     * Ensures that the url given has a {@code lang} parameter specified.
     * That parameter is matched to the current user's default language setting.
     *
     * @param url       URL to potentially apply language-specific 'param' to
     * @return          URL with parameter matching the User's Default Language appended
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    @NonNull
    public URL urlWithLanguage(@NonNull URL url) {
        String urlStr = url.toString();
        /* Only add the language, if not already included in provided url */
        if (!urlStr.contains(LANG + "=")) {
            // Appends with "?" or "&" depending on whether a query exists. For example, "/x"
            // becomes "/x?lang=" plus the language, and "/x?a=1" becomes "/x?a=1&lang=" plus the
            // language.
            urlStr += (urlStr.contains("?") ? "&" : "?");
            urlStr += LANG + "=" + userDefaultLanguage();

            try {
                // If the rebuilt string is not a valid URL, the original URL is returned
                // unchanged.
                url = new URL(urlStr);
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }
        return url;
    }

    /**
     * Show the login dialog, or log in with fixed credentials when running unit tests.
     *
     * @param action  The action to perform with the collected information in doLogin
     */
    @Override
    protected void showLoginDialog(@NonNull AuthAction action) {
        // Unit tests bypass the dialog and go through the same validation and login path with
        // fixed credentials.
        if (unitTestLoaded()) {
            /* Fixed credentials for the unit test */
            doLogin("test_user", "test_pass", action);
        } else {
            super.showLoginDialog(action);
        }
    }

    /*
     * ======================================================================================================
     * URL's
     * ======================================================================================================
     */

    @Nullable
    @Override
    public String apiHost() {
        return ConfigReader.getEventbaseAPIDomain();
    }

    @Nullable
    @Override
    public String webHost() {
        return ConfigReader.getEventbaseAPIDomain();
    }

    @Nullable
    @Override
    public URL faveSyncUrl() {
        return webserviceUrl(KV.API_xomo_url_favorite_sync());
    }

    @Nullable
    @Override
    public URL shareUrl() {
        return webserviceUrl(KV.API_url_friend_share());
    }

    /*
     * ======================================================================================================
     * Misc. 
     * ======================================================================================================
     */

    @Nullable
    @Override
    public String getAnalyticsCustomDimensionValue() {
        // The user's serial is reported only when user id sending is configured and
        // attendeeAccess() is 0.
        if (KV.CONFIG_analytics_send_user_id() && attendeeAccess() == 0) {
            DataObject attendee = Attendee.myAttendee();
            if (attendee != null) {
                return attendee.getOriginalSerial();
            }
        }
        return null;
    }

    /**
     * Respond to a database status change. Once the attendee database has finished updating with
     * changed content, sync messages and stop listening.
     *
     * @param status The database status to process
     */
    @Override
    public void dbStatusChanged(@NonNull DBStatus status) {
        /* A finished attendee update with changed content triggers a message sync */
        if (status.getDbType() == EventbaseDB.Type.ATTENDEE && status.getType() == DBStatus.Type.UPDATE_FINISHED && status.isContentChanged()) {
            AuthAction a = new AuthAction(AuthAction.Type.ACTION_MESSAGE_SYNC, Model.sharedInstance().getLoadedDataSet());
            if (a.isSupported() && a.isLoggedIn() && a.isAllowed()) {
                a.enqueue();
            }
            // Unregistered so the message sync runs once per registration.
            DBStatus.unregisterNotify(this);
        }
    }
}
