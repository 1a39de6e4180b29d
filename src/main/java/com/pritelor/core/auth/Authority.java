package com.pritelor.core.auth;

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
import com.pritelor.core.model.FilterSet;
import com.pritelor.core.model.Friend;
import com.pritelor.core.model.Index;
import com.pritelor.core.model.KV;
import com.pritelor.core.model.Lead;
import com.pritelor.core.model.LoginStatus;
import com.pritelor.core.model.Message;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.model.Product;
import com.pritelor.core.model.Schedule;
import com.pritelor.core.model.ScheduleDBObject;
import com.pritelor.core.model.Store;
import com.pritelor.core.model.TabDefinition;
import com.pritelor.core.model.Venue;
import com.pritelor.core.service.EventbaseDBUpdater;
import com.pritelor.core.service.FacebookService;
import com.pritelor.core.service.JanrainService;
import com.pritelor.core.service.LinkedInService;
import com.pritelor.core.service.MicrosoftLiveService;
import com.pritelor.core.service.NetworkService;
import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.HttpRequest;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.QueuedThread;
import com.pritelor.core.util.Rx;
import com.pritelor.core.util.StringUtil;
import com.pritelor.core.util.Util;
import com.selbero.azimov.R;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Descendent of this class can be referenced to make all authentication-related decisions without having to know the exact subclass.
 * 
 * Classes which extend this class should call super.updateUserDataJso in updateUserDataJso
 * to have cached preferences updated properly.
 */
public class Authority {
  private static final String EVENTBASE_API_DOMAIN = "webservice.api.example";
  /**
   * Caps re-auth retries per action type. The count resets on logout and whenever a throttled
   * action updates its throttle.
   */
  private static final int MAX_REAUTH_ATTEMPTS = 3;
  /**
   * Per action type, maps a throttle key to the time in milliseconds at which that throttle ends.
   */
  private final HashMap<AuthAction.Type,HashMap<String,Long>> mThrottles = new HashMap<>();
  /**
   * At most one pending delay timer per action type.
   */
  private final HashMap<AuthAction.Type,Timer> mDelays = new HashMap<>();
  /**
   * Re-auth retries per action type; see reachedMaxReauthAttempts.
   */
  private final HashMap<AuthAction.Type,Integer> mReauthAttempts = new HashMap<>();
  private final HashMap<AuthAction.Type,HashMap<String,AppError>> mLastErrors = new HashMap<>();
  /**
   * Guarded by its own lock; the keys come from credentialsForPid.
   */
  private final HashMap<String,AuthCredentials> mCredentialsByGroup = new HashMap<>();
  private final HashMap<String,RSAPublicKey> mSslPublicKeys = new HashMap<>();
  /**
   * Guards mWaitingForUserInput together with the queue's suspended state.
   */
  private final Object mWaitingForUserInputSync = new Object();
  private final QueuedThread mQueue;
  private boolean mWaitingForUserInput;
  private Authority mCustomStrategyAuthority;

  /**
   * Protected constructor.
   */
  protected Authority(@NonNull Auth parent) {
    // One worker queue per authority instance, named after the concrete class.
    this.mQueue = new QueuedThread("eb." + this.getClass().getSimpleName());
  }

  /**
   * Gets the current Strategy supported by the currently logged in account for servicing the Share My Schedule request.
   */
  public Auth.Strategy getStrategyShareMySchedule() {
    final String serviceName = KV.CONFIG_share_my_schedule_social_network();
    Auth.Strategy strategy;
    if("facebook".equals(serviceName)) {
      strategy = Auth.Strategy.FACEBOOK;
    }
    else if("linkedin".equals(serviceName)) {
      strategy = Auth.Strategy.LINKEDIN;
    }
    else {
      // Unknown or missing networks are logged and fall back to Facebook.
      Log.e(this, Log.currentMethodName() + " Not supported?");
      strategy = Auth.Strategy.FACEBOOK;
    }
    return strategy;
  }

  /**
   * Returns a user agent generated from the class name of the implementation.
   * 
   * @return user agent
   */
  public String getDefaultUserAgent() {
    return this.getClass().getSimpleName();
  }

  /**
   * Returns 2 character language code of the user
   * 
   * @return string language code
   */
  public String getUserDefaultLanguage() {
    return "en";
  }

  /**
   * Gets string property for key.
   * 
   * @param key key name
   * @return value (null if not found)
   */
  public @Nullable String stringPropertyForKey(@Nullable String key) {
    return key == null ? null : this.currentCredentials().stringPropertyForKey(key);
  }

  /**
   * Matches a URL with an optional prefix for http:// or https:// or if missing it prepends the domain
   * 
   * @param url Eventbase Mobile web endpoint URL
   * @return Validated URL
   */
  public @Nullable String getWebServiceUrl(String url) {
    if(url != null && !StringUtil.isHttp(url)) {
      // Relative paths get the API domain prepended, so "v1/x" becomes the domain followed by
      // "v1/x".
      url = ConfigReader.getEventbaseAPIDomain() + url;
    }
    return !StringUtil.isValidUrl(url) ? null : url;
  }

  /**
   * Gets the attendee data extensions url
   * 
   * @return attendee data extensions url
   */
  public @Nullable String getAttendeeDataExtensionsUrl() {
    return this.getWebServiceUrl(KV.API_attendee_data_extensions_url());
  }

  /**
   * Get the analytics event name.
   *
   * @return analytics name
   */
  public String getAnalyticsName() {
    return this.getClass().getSimpleName();
  }

  /**
   * Called when the authority is activated.
   */
  @SuppressWarnings("EmptyMethod")
  public void activate() {
    // Do nothing
  }

  /**
   * Called when the authority is deactivated.
   */
  @SuppressWarnings("WeakerAccess")
  public void deactivate() {
    EventbaseDBUpdater.deactivate();
  }

  /**
   * Cancels all the current PID-dependent queued tasks.<br/>
   * Should be called when:
   * <ul>
   * <li>switch scheduled DB/authority mechanism (multi-events DB)</li>
   * <li>close scheduled DB</li>
   * <li>update scheduled DB with new PID</li>
   * </ul>
   */
  @SuppressWarnings("WeakerAccess")
  public void cancelPidDependentActions() {
    // The loop works on a copy, so tasks that start or finish meanwhile don't affect it. Tasks
    // that are not AuthActions are left alone.
    LinkedBlockingQueue<QueuedThread.IQueuedTask> tasks = mQueue.copyQueue();
    for(QueuedThread.IQueuedTask task: tasks) {
      if(task instanceof AuthAction && this.isPidDependent((AuthAction) task)) {
        ((AuthAction) task).cancel();
      }
    }
  }

  /**
   * Used to notify on open/close of DB.<br/>
   * The default implementation will trigger the cancellation of all PID-dependent actions.
   * @param type    db type
   * @param active  is the DB opened?
   * @see #cancelPidDependentActions()
   */
  public void dbOpened(@NonNull EventbaseDB.Type type, boolean active) {
    // Only closing the schedule DB cancels actions. Opening it, and events for other DB types,
    // keep the queue as it is.
    if(type == EventbaseDB.Type.SCHEDULE && !active) {
      this.cancelPidDependentActions();
    }
  }

  /**
   * Used to notify on update of DB.<br/>
   *
   * The default implementation cancels all the pending PID-dependent actions
   * when the schedule DB PID has changed.
   *
   * @param status dbStatus
   * @see #cancelPidDependentActions()
   */
  public void dbUpdated(@NonNull DBStatus status) {
    if(status.getDbType() == EventbaseDB.Type.SCHEDULE &&
          status.isPidChanged())
    {
        this.cancelPidDependentActions();
    }
  }

  /**
   * Indicates if callers are unit testing.
   *
   * Don't forget to implement unitTestTeardown! (or just leave it blank)
   *
   * @return <i>true</i> if running under unit tests, <i>false</i> otherwise.
   */
  public boolean unitTestLoaded() {
    return Util.isUnitTest();
  }

  /**
   * Returns the class name of the Authority.
   */
  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }

  /**
   * Returns the current credentials, guaranteed not null.
   */
  @NonNull public AuthCredentials currentCredentials() {
    return this.credentialsForPid(Model.sharedInstance().getSelectedPid());
  }

  /**
   * Returns the credentials used to perform the action, guaranteed not null.
   */
  public @NonNull AuthCredentials credentialsForAction(@NonNull AuthAction action) {
    return this.credentialsForPid(action.getAuthPid());
  }

  /**
   * Returns the credentials used by a PID, guaranteed not null.
   */
  public @NonNull AuthCredentials credentialsForPid(@Nullable String pid) {
    String group;
    if(this.loginIsPerPid()) {
      if(pid == null || pid.length() == 0) {
        Log.e(this, Log.currentMethodName() + ": Need a PID set");
      }
      // Credentials are shared per group key, built from the CID, the concrete class name and, in
      // per-PID mode, the PID. CID c1 and PID p7 give "c1:::<class name>:::p7". A missing PID only
      // logs, so the key still forms and ends in ":::null" or ":::".
      group = ConfigReader.getCid() + ":::" + this.getClass().getSimpleName() + ":::" + pid;
    }
    else {
      group = ConfigReader.getCid() + ":::" + this.getClass().getSimpleName();
    }
    AuthCredentials result;
    // Creating and loading inside the lock gives each group exactly one instance, and load() runs
    // once even when several threads ask at the same time.
    synchronized (mCredentialsByGroup) {
      result = mCredentialsByGroup.get(group);
      if(result == null) {
        result = new AuthCredentials(group, this);
        mCredentialsByGroup.put(group, result);
        result.load();
      }
    }
    return result;
  }

  /**
   * Whether the Facebook strategy is enabled.
   * 
   * @return **true** if facebook strategy is enabled, **false** otherwise
   */
  public boolean enableFacebookStrategy() { 
    return false;
  }
  
  /**
   * Whether the LinkedIn strategy is enabled.
   * 
   * @return **true** if linkedin strategy is enabled, **false** otherwise
   */
  public boolean enableLinkedInStrategy() {
    return false;
  }

  /**
   * Whether the Janrain strategy is enabled.
   *
   * @return **true** if janrain strategy is enabled, **false** otherwise
   */
  public boolean enableJanrainStrategy() {
    return false;
  }

  /**
   * Whether the Microsoft Live strategy is enabled.
   *
   * @return **true** if Microsoft Live strategy is enabled, **false** otherwise
   */
  public boolean enableMicrosoftLiveStrategy() {
    return false;
  }

  /**
   * Indicates if the Auth strategy is supported by the app/account/version
   * @param strategy login strategy
   * @return **true** if supported, **false** otherwise
   */
  public boolean supportsStrategy(@NonNull Auth.Strategy strategy) {
    boolean ret;
    switch(strategy) {
      case DEFAULT:
        // A custom strategy authority replaces every other strategy: while one is set, only CUSTOM
        // is supported. DEFAULT is supported only when no third-party strategy is enabled either.
        ret = (null == this.getCustomStrategyAuthority()) && !this.enableFacebookStrategy() &&
              !this.enableLinkedInStrategy() && !this.enableJanrainStrategy() && !this.enableMicrosoftLiveStrategy();
        break;
      case CUSTOM:
        ret = (null != this.getCustomStrategyAuthority());
        break;
      case FACEBOOK:
        ret = (null == this.getCustomStrategyAuthority()) && this.enableFacebookStrategy();
        break;
      case LINKEDIN:
        ret = (null == this.getCustomStrategyAuthority()) && this.enableLinkedInStrategy();
        break;
      case JANRAIN:
        ret = (null == this.getCustomStrategyAuthority()) && this.enableJanrainStrategy();
        break;
      case MICROSOFT_LIVE:
        ret = (null == this.getCustomStrategyAuthority()) && this.enableMicrosoftLiveStrategy();
        break;
      default:
        ret = false;
    }
    return ret;
  }
  
  /**
   * Returns the set of supported login strategies.
   * 
   * @return set of supported strategies
   */
  public HashSet<Auth.Strategy> supportedStrategies() {
    HashSet<Auth.Strategy> result = new HashSet<>();
    // Every enum value is tested, so with a custom authority set the result is just {CUSTOM}.
    for(Auth.Strategy strategy : Auth.Strategy.values()) {
      if(this.supportsStrategy(strategy)) {
        result.add(strategy);
      }
    }
    return result;
  }
  
  /**
   * Gets default login strategy.
   * 
   * By default:
   * - if custom strategy authority is found => return CUSTOM,
   * - otherwise => return DEFAULT
   * 
   * Override for custom implementation of the default.
   * 
   * @return default login strategy
   */
  public Auth.Strategy defaultLoginStrategy() {
    return (null == this.getCustomStrategyAuthority()) ? Auth.Strategy.DEFAULT : Auth.Strategy.CUSTOM;
  }

  /**
   * Strategy that can be used to service the Share My Schedule request.
   *
   * @return Auth Strategy 
   */
  public Auth.Strategy strategyShareMySchedule() {
	  return this.getStrategyShareMySchedule();
  }

  /**
   * Indicates if a refresh request is required for the user currently logged
   *        based on the existence/validity of a refresh token contained in current user instance.
   *
   * @param action authentication action
   * @return if refresh is required
   */
  public boolean refreshRequired(@NonNull AuthAction action) {
    AuthCredentials credentials = this.credentialsForAction(action);
    // A refresh is needed only when an access token, a refresh token and an expiry are all present
    // and the clock is strictly past the expiry. Without a refresh token, an expired token is used
    // as it is.
    return (this.authVersionMatching(action) && (credentials.getAccessToken() != null) &&
            (credentials.getRefreshToken() != null) && (credentials.getTokenExpiry() != null) &&
      (Model.systemDateTime().compareTo(credentials.getTokenExpiry()) > 0));
  }

  /**
   * Whether the user is logged in or not.
   *
   * @param action authentication action
   * @return if user is logged in
   */
  public boolean isLoggedIn(@NonNull AuthAction action, Auth.Strategy strategy) {
    boolean loggedIn;
    switch(strategy) {
      // For CUSTOM and third-party strategies, the matching authority or service must also be
      // logged in. A CUSTOM strategy with no custom authority set skips that check.
      case CUSTOM:
        if((this.getCustomStrategyAuthority() != null) &&
              !this.getCustomStrategyAuthority().isLoggedIn(action, Auth.Strategy.DEFAULT)) {
          return false;
        }
        break;
      case FACEBOOK:
        if(!FacebookService.sharedInstance().isLoggedIn(action, Auth.Strategy.DEFAULT)) {
          return false;
        }
        break;
      case LINKEDIN:
        if(!LinkedInService.sharedInstance().isLoggedIn(action, Auth.Strategy.DEFAULT)) {
          return false;
        }
        break;
      case JANRAIN:
        if(!JanrainService.sharedInstance().isLoggedIn(action, Auth.Strategy.DEFAULT)) {
          return false;
        }
        break;
      case MICROSOFT_LIVE:
        if(!MicrosoftLiveService.sharedInstance().isLoggedIn(action, Auth.Strategy.DEFAULT)) {
          return false;
        }
        break;
      case DEFAULT:
      default:
        break;
    }
    // If the configured auth version no longer matches the one stored with the credentials, the
    // user counts as logged out, whatever the token.
    if(this.authVersionMatching(action)) {
      final AuthCredentials credentials = this.credentialsForAction(action);
      String accessToken;
      // When the service uses no access token, a non-empty stored password counts as logged in.
      if(this.isUsingAccessToken()) {
        accessToken = credentials.getAccessToken();
      }
      else {
        accessToken = credentials.getPassword();
      }
      loggedIn = (accessToken != null && accessToken.length() > 0);
    }
    else {
      loggedIn = false;
    }
    return loggedIn;
  }

  /**
   * Get custom authority.
   * 
   * @return custom authority
   */
  @Nullable public Authority getCustomStrategyAuthority() {
    return mCustomStrategyAuthority;
  }

  /**
   * Set custom authority.
   * 
   * @param value custom authority
   */
  public void setCustomStrategyAuthority(@Nullable Authority value) {
    if(value != null) {
      // This only logs; the custom authority is set even without these keys.
      if(value.getSsoIdKey() == null || value.getSsoIdQualifier() == null) {
        Log.e(this, "Must define getSsoIdKey and getSsoIdQualifier for a customAtrategyAuthority");
      }
    }
    mCustomStrategyAuthority = value;
  }

  /**
   * If your 3rd party service does not use the access token, set this to false.  You'd have to
   * override resetAccessToken and credentialsForPid etc.
   * 
   * @return if the access token is used
   */
  public boolean isUsingAccessToken() { 
    return true; 
  }

  /**
   * Get the key name in the 3rd party login response for the SSO login id.
   *
   * @return key in the 3rd party service that the SSO id is stored
   */
  public @Nullable String getSsoIdKey() {
    return null;
  }

  /**
   * Get qualifier for the SSO login id, extra information that specifies what <b>type</b> of
   * 3rd party login it was.
   *
   * @return value that, when passed along with the SSO id, informs the backend which <b>type</b>
   * of login it is.
   */
  public @Nullable String getSsoIdQualifier() {
    return null;
  }
  
  /**
   * Whether SSO is disabled.
   * @return sso disabled?
   */
  public boolean isSsoDisabled() { 
    return false; 
  }

  /**
   * Does the login credentials depend on the current selected product/DB?<br/>
   *
   * By default, the implementation delegates to {@link Product#loginIsPerPid()}.
   *
   * @return Does the login credentials depend on the current selected product/DB?
   * @see Product#loginIsPerPid()
   */
  public boolean loginIsPerPid() {
    return Product.getInstance().loginIsPerPid();
  }
  
  /**
   * Updates user data JSO.  Implementations should always call this from overriding implementations.
   * 
   * @param jso json object
   * @param action authentication action
   */
  public void updateUserDataJso(@Nullable JSONObject jso, @NonNull AuthAction action) {
    final AuthCredentials credentials = this.credentialsForAction(action);
    // Stores the user data as a JSON string and saves at once; a null object clears it.
    credentials.setUserData(jso == null ? null : jso.toString());
    credentials.save();
  }

  /**
   * Returns the auth version configured for the current app.
   *
   * @return version tag
   */
  protected @Nullable String configuredAuthVersion() {
    return ConfigReader.getEventbaseAuthVersion();
  }

  /**
   * Indicates if the configured auth version for the app is the same one that was enabled when the user logged
   *        in.  This is important for 3rd party logins where a strategy/service was disabled or a version upgrade
   *        changed the login/auth configuration.
   *
   * @param action authentication action
   * @return true if the auth versions match, false if they do not
   */
  protected boolean authVersionMatching(@NonNull AuthAction action) {
    final String configuredAuthVersion = this.configuredAuthVersion();
    final AuthCredentials credentials = this.credentialsForAction(action);
    final String credVersion = credentials.getAuthVersion();
    return StringUtil.nullOrEmptyEquals(configuredAuthVersion, credVersion);
  }

  /**
   * Returns true if logged in user has changed.
   *
   * @param action authentication action
   * @return true if user has changed
   */
  public boolean userChanged(@NonNull AuthAction action) {
    final AuthCredentials credentials = this.credentialsForAction(action);
    return !StringUtil.nullOrEmptyEqualsIgnoreCase(credentials.getUserName(), credentials.getPreviousUserName()) ||
      !StringUtil.nullOrEmptyEquals(credentials.getAuthVersion(), credentials.getPreviousAuthVersion());
  }

  /**
   * Whether we are waiting for user input.
   *
   * @return true if waiting for input
   */
  protected boolean waitingForUserInput() {
    synchronized (mWaitingForUserInputSync) {
      return mWaitingForUserInput;
    }
  }

  /**
   * Sets whether we are waiting for user input.
   *
   * @param value true if waiting for input
   */
  protected void setWaitingForUserInput(boolean value) {
    synchronized (mWaitingForUserInputSync) {
      mWaitingForUserInput = value;
      // Queued actions wait while user input is pending; clearing the flag lets them run again.
      mQueue.setSuspended(value);
    }
  }

  /**
   * Gets the user facing error message that applies to an authentication action.
   *
   * @param action authentication action
   * @return the error, if any
   */
  public @Nullable String getFailureMessageForAction(@NonNull AuthAction action) {
    String result;
    boolean online = !NetworkService.isOffline(Auth.sharedInstance().getContext());
    switch(action.getType()) {
      case ACTION_FEEDBACK_SYNC:
        result = Rx.s(R.string.feedback_submit_failed);
        break;
      case ACTION_FAVORITE_SYNC_UNSYNCED:
      case ACTION_FAVORITE_SYNC_PULL:
      case ACTION_FAVORITE_SYNC:
        result = online ? Rx.s(R.string.sync_to_web_error) : Rx.s(R.string.sync_internet_connection_required);
        break;
      case ACTION_POLL_SYNC:
        result = Rx.s(R.string.feedback_submit_failed);
        break;
      case ACTION_SYNC:
        if(online) {
          result = Rx.s(R.string.password_error);
          break;
        }
        // Offline: fall through to the default message
      default:
        result = (action.needsOnline() && !online) ? Rx.s(R.string.internet_connection_error) : this.getGenericFailureMessage();
        break;
    }
    return result;
  }

  /**
   * Gets the user facing error message that applies to an HTTP request.
   *
   * @param request HTTP request
   * @return the error, if any
   */
  public @Nullable String getFailureMessageForRequest(@NonNull HttpRequest request) {
    String result = request.getResponseString();
    // Prefers the response body, then the status message. An https request with neither and code 0
    // gets the SSL hint; any other case may return null or empty.
    if(result == null || result.length() == 0) {
      result = request.getResponseMessage();
    }
    if(result == null || result.length() == 0) {
      // An empty https response with code 0 may be caused by a failed SSL certificate validation
      if(request.getResponseCode() == 0 && request.getUrl().getProtocol().equals("https")) {
        result = Rx.s(R.string.ssl_certificate_validation_may_have_failed);
      }
    }
    return result;
  }

  /**
   * Gets the standard error message when a response fails, based on the response code.
   *
   * @param request HTTP request
   * @param serverVersion server version (for checking auth)
   * @param action   authentication action
   * @return HTTP error message, if any
   */
  public AppError getDefaultFailureMessage(@NonNull HttpRequest request, int serverVersion,
        @NonNull AuthAction action) {
    String failMessage = null;
    int status = request.getResponseCode();
    // Code 0 (no response) is reported as a connection problem, even for login actions. Any other
    // failed login reports the password message whatever its code. 403 counts as an auth failure
    // only on server version 0.
    if(status == 0) {
      failMessage = Rx.s(R.string.internet_connection_error);
    }
    else if(status == 401 || ((serverVersion == 0) && (status == 403)) ||
          (action.getType() == AuthAction.Type.ACTION_LOG_IN)) {
      failMessage = this.getLoginPasswordErrorMessage();
    }
    else if(status >= 500) {
      failMessage = this.getServerFailureMessage();
    }
    if(failMessage == null || failMessage.length() == 0) {
      failMessage = this.getFailureMessageForAction(action);
    }
    String debug = this.getFailureMessageForRequest(request);
    if(failMessage == null || failMessage.length() == 0) {
      failMessage = debug;
    }
    return new AppError(failMessage, new Throwable(debug));
  }

  /**
   * Reset the current credentials access token to null.  Does not save any pending changes.
   *
   * @param action authentication action
   * @return true if the access token was reset successfully.
   */
  protected boolean resetAccessToken(@NonNull AuthAction action) {
    boolean ret;
    final AuthCredentials credentials = this.credentialsForAction(action);
    // Returns false when there was no token; handleFailure relies on this to stop retrying. The
    // change is not saved here.
    if(credentials.getAccessToken() != null) {
      credentials.setAccessToken(null);
      this.resetTokenExpiry(action);
      ret = true;
    }
    else {
      ret = false;
    }
    return ret;
  }

  /**
   * Marks the token as expiring "now"
   *
   * @param action authentication action
   */
  protected void resetTokenExpiry(@NonNull AuthAction action) {
    final AuthCredentials credentials = this.credentialsForAction(action);
    // Setting the expiry to now makes refreshRequired() true on the next check. Without a refresh
    // token the expiry is left alone, so no refresh is attempted.
    if(credentials.getRefreshToken() != null) {
      // Force async refresh by marking token as expiring
      credentials.setTokenExpiry(Model.systemDateTime());
    }
  }

  /**
   * Calls relogin on the Eventbase Authority  if Custom authority credentials are set.
   * @param pid pid to do the relogin with.
   */
  @SuppressWarnings("WeakerAccess")
  public void reloginSsoBecauseServerMergesPidInProfile(String pid) {
    Authority custom = this.getCustomStrategyAuthority();
    AuthCredentials credentials = (custom == null) ? null : custom.credentialsForPid(pid);
    // This authority's tokens are cleared and a new login is enqueued only when the custom
    // authority holds an SSO id for this PID.
    if (credentials != null && credentials.getSsoId() != null) {
      AuthCredentials eventbaseCredentials = this.credentialsForPid(pid);
      eventbaseCredentials.setAccessToken(null);
      eventbaseCredentials.setRefreshToken(null);
      eventbaseCredentials.setTokenExpiry(null);
      new AuthAction(this, null, AuthAction.Type.ACTION_LOG_IN, null, null, null).enqueue();
    }
  }

  /**
   * Calls relogin on this if Custom authority credentials are set.
   *
   * @param action action
   */
  protected void reloginSsoWhenUsersProfileIsActivated(@NonNull final AuthAction action) {
    AuthCredentials credentials = this.credentialsForAction(action);
    // Tokens are cleared even when no SSO login follows.
    credentials.setAccessToken(null);
    credentials.setRefreshToken(null);
    credentials.setTokenExpiry(null);
    Authority custom = this.getCustomStrategyAuthority();
    AuthCredentials customCredentials = (custom == null) ? null : custom.credentialsForAction(action);
    // The original action completes with the result of the new login.
    if(customCredentials != null && customCredentials.getSsoId() != null) {
      new AuthAction(this,
            null,
            AuthAction.Type.ACTION_LOG_IN,
            null,
            new AuthAction.IListener() {
              @Override public void complete(@NonNull AuthAction unused, boolean success, @Nullable AppError error) {
                action.handle(success, error);
              }
            },
            null).enqueue();
    }
  }

  /**
   * Checks if response failed with a state that requires re-authentication.
   * 
   * @param statusCode http status code
   * @param serverVersion server version, override this method to handle your own logic with unique server versions
   * @param action       authentication action
   * @return if the failure requires re-auth
   */
  protected boolean failureNeedsReauth(int statusCode, int serverVersion, @NonNull AuthAction action) {
    return statusCode == 401 || (serverVersion == 0 && statusCode == 403);
  }

  /**
   * Response failed, figure out if it was an auth error, and if we need to retry, or if we should just let it fail.
   *
   * @param request plain http request
   * @param serverVersion server version (for checking auth)
   * @param action       authentication action
   * @param allowReauth flag to allow re-authentication
   */
  public void handleFailure(@NonNull HttpRequest request, int serverVersion, @NonNull AuthAction action,
                            boolean allowReauth) {
    //diag
    if(request.getResponseCode() == 500) {
      Log.d(this, "Received: " + request.getUrl() + " " + request.getResponseString());
    }
    // The attempt counter is checked last, so it only grows when a re-auth would otherwise happen.
    // A retry also needs an existing access token to clear; without one the failure is reported
    // instead of retried.
    if(allowReauth && this.failureNeedsReauth(request.getResponseCode(), serverVersion, action) &&
          !this.reachedMaxReauthAttempts(action))
    {
      if(this.resetAccessToken(action)) {
        this.perform(action);
        return;
      }
    }
    AppError error = this.getDefaultFailureMessage(request, serverVersion, action);
    action.failure(error);
  }

  /**
   * Method to check that the next auth attempt does not exceed a limit.
   *
   * @param action auth action
   * @return true if max limit reached
   */
  protected boolean reachedMaxReauthAttempts(@NonNull AuthAction action) {
    // This check also counts: each call under the limit records one more attempt. With a limit of
    // 3, the fourth re-auth-worthy failure of the same type is reported as an error. Counts are
    // kept per action type, not per action.
    Integer attempts = mReauthAttempts.get(action.getType());
    int count = (attempts == null) ? 0 : attempts;
    boolean ret;
    if(count >= MAX_REAUTH_ATTEMPTS) {
      Log.e(this, "Too many attempts to perform " + action);
      ret = true;
    }
    else {
      mReauthAttempts.put(action.getType(), count + 1);
      ret = false;
    }
    return ret;
  }

  /**
   * @see #reachedMaxReauthAttempts
   */
  protected void resetReauthAttempts() {
    mReauthAttempts.clear();
  }

  /**
   * Default request parameters for a given auth action.
   * 
   * @param request http request
   * @param action authentication action
   * @param serverVersion web server version
   * @param addCredentials add credentials
   */
  public void defaultRequestParams(@NonNull HttpRequest request,
                                   @NonNull AuthAction action,
                                   int serverVersion, boolean addCredentials)
  {
    request.addRequestHeader("User-Agent", this.getDefaultUserAgent());
    if(request.getUrl().getProtocol().equals( "https" )) {
      // Only https requests get a pinning key. The key is null for hosts that have no pinned
      // certificate.
      request.setSslPinningPublicKey(this.sslPublicKeyForUrl(request.getUrl()));
    }
    request.addRequestHeader("Content-Type", "application/json");
    // The bearer token header is added only for server version 0 URLs; v1 and v2 requests get no
    // token header here.
    if(addCredentials && (serverVersion == 0)) {
      AuthCredentials credentials = this.credentialsForAction(action);
      request.addRequestHeader("Authorization-Token", "Bearer " + credentials.getAccessToken());
    }
  }

  /**
   * Default POST params.<br/>
   *
   * Override to add custom parameters and call this super function.
   * @param serverVersion server version
   * @return params
   */
  public @NonNull JSONObject defaultPostParamsForServer(int serverVersion) throws Exception {
    return new JSONObject();
  }

  /**
   * User default of 2-char language code.
   * 
   * @return default language code
   */
  public @NonNull String userDefaultLanguage() {
    // The result may carry a region, as in "en-US" becoming "en_US". An empty preference yields
    // "en".
    String lng = Model.getPreferredLanguage().replace("-", "_");
    if(lng.length() == 0) {
      lng = "en";
    }
    return lng;
  }

  /**
   * Provides application specific URL for a given endpoint.
   *
   * @param endPoint end point descendor
   * @return URL for endpoint (can be null)
   */
  public @Nullable URL urlForEndPoint(@Nullable String endPoint) {
    return null;
  }

  /**
   * Provides application specific attendee-only URL for a given endpoint.
   *
   * @param endPoint end point descendor
   * @return URL for endpoint (can be null)
   */
  @SuppressWarnings("WeakerAccess")
  public @Nullable URL attendeeUrlForEndPoint(@Nullable String endPoint) {
    return null;
  }

  /**
   * Amend URL with language information.
   *
   * @param url URL
   * @return URL with language
   */
  @SuppressWarnings("WeakerAccess")
  public @NonNull URL urlWithLanguage(@NonNull URL url) {
    return url;
  }

  /**
   * Shows the login dialog to the user for username, password entry.<br/>
   *
   * The default implementation fails the action as not implemented.
   *
   * @param action action to perform for handling the errors during the login process.
   */
  protected void showLoginDialog(@NonNull AuthAction action) {
    action.failure(new AppError("Not implemented yet"));
  }

  /**
   * Handles a login web URL request from a login web view.
   * Called from login web view during a new request.
   * Defer to the Authority to allow handling of the request.
   *
   * @param url                redirect URL from login web view
   * @param action authentication action
   * @return true if the authority consumed the request
   */
  public boolean handleLoginWebUrl(@NonNull URL url,
                                   @SuppressWarnings("unused") @NonNull AuthAction action) {
    return false;
  }

  /**
   * Returns whether the login web URL wants the HTML of the request so that we can check it.
   * If the authority checks the HTML return true, and then you may check it in handleLoginWebHtml
   *
   * @param url login request URL
   * @param action authentication action to determine the specific login strategy
   * @return true if the authority wants the login HTML
   */
  public boolean loginWebUrlWantsHtml(@SuppressWarnings("unused") @NonNull URL url,
                                      @SuppressWarnings("unused") @NonNull AuthAction action) {
    return false;
  }

  /**
   * Method to allow handling of the login HTML pages.
   *
   * @param html   HTML source for current page
   * @param action authentication action
   * @return true if the authority consumed the request
   */
  public boolean handleLoginWebHtml(@SuppressWarnings("unused") @NonNull String html,
                                    @SuppressWarnings("unused") @NonNull AuthAction action) {
    return false;
  }

  /**
   * Preferred login call. By default we will do nothing if someone calls login on an already
   * verified user.
   * 
   * @param action action to perform login
   */
  public void login(@NonNull AuthAction action, @NonNull Auth.Strategy strategy) {
    if(this.isLoggedIn(action, strategy)) {
      action.success();
    }
    else {
      if(strategy.equals(Auth.Strategy.DEFAULT)) {
        HashSet<Auth.Strategy> supported = this.supportedStrategies();
        // A DEFAULT request with only one supported strategy is redirected to that strategy. With
        // nothing third-party enabled the set holds only DEFAULT, and nothing changes.
        if(supported.size() == 1) {
          strategy = supported.iterator().next();
        }
      }
      switch(strategy) {
        case DEFAULT:
          // The login dialog needs an activity. Headless actions are cancelled rather than failed,
          // except under unit tests.
          if(null == action.getActivity() && !this.unitTestLoaded()) {
            Log.w(this, "Headless action can't login: " + action);
            action.cancel();
          }
          else {
            // The queue stays suspended until the dialog completes. The wrapper's listener lifts
            // the suspension before it hands the result to the original action.
            this.setWaitingForUserInput(true);
            AuthAction ac = new AuthAction(action, new AuthAction.IListener() {
              @Override public void complete(@NonNull AuthAction action, boolean success,
                                             @Nullable AppError error) {
                setWaitingForUserInput(false);
                AuthAction parent = action.getParent();
                if(parent != null) {
                  parent.handle(success, error);
                }
              }
            });
            this.showLoginDialog(ac);
          }
          break;
        default:
          this.doLoginStrategy(strategy, action);
          break;
      }
    }
  }

  /**
   * Logs out the current user.
   *
   * @param action authentication action
   */
  public void logout(@NonNull AuthAction action) {
    final AuthAction child = new AuthAction(action, new AuthAction.IListener() {
      @Override public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
        AuthAction parent = action.getParent();
        if(parent != null) {
          parent.handle(success, error);
        }
        if(success) {
          LoginStatus.notify(LoginStatus.Type.LOGGED_OUT);
        }
      }
    });
    AuthCredentials credentials = this.credentialsForAction(action);
    // Logs out whichever authority holds the login, checking this one first and then the custom
    // one. When neither is logged in, the credentials are only reset and the logout succeeds.
    if(this.isLoggedIn(action, credentials.getStrategy())) {
      this.doLogout(child);
    }
    else {
      Authority custom = this.getCustomStrategyAuthority();
      if(custom != null && custom.isLoggedIn(action, credentials.getStrategy())) {
        custom.doLogout(child);
      }
      else {
        credentials.reset();
        child.success();
      }
    }

    // These steps run right after the logout starts, without waiting for it to finish. Facebook
    // and LinkedIn sessions that are not the login strategy are closed here as well.
    if(EventbaseShareMySchedule.isShareMyScheduleEnabled()) {
      EventbaseShareMySchedule.setShareMyScheduleEnabled(false);
      Friend.helper().resetTable();
    }
    if(FacebookService.sharedInstance().isLoggedIn(action, Auth.Strategy.FACEBOOK) &&
      (credentials.getStrategy() != Auth.Strategy.FACEBOOK))
    {
      FacebookService.sharedInstance().logout(new AuthAction(AuthAction.Type.ACTION_LOG_IN, null));
    }
    if(LinkedInService.sharedInstance().isLoggedIn(action, Auth.Strategy.LINKEDIN) &&
      (credentials.getStrategy() != Auth.Strategy.LINKEDIN))
    {
      LinkedInService.sharedInstance().logout(new AuthAction(AuthAction.Type.ACTION_LOG_IN, null));
    }

  }

  /**
   * Method to submit a login request to the server.<br/>
   *
   * Override to initiate calls to the server API.
   *
   * @param username user login name
   * @param password raw password (if used)
   * @param action authentication action
   */
  @SuppressWarnings({"unused", "EmptyMethod"})
  protected void doLogin(@Nullable String username, @Nullable String password, @NonNull AuthAction action) {
    // this method intentionally left blank for override 
  }

  /**
   * Method to submit a login request to the server on a single sign on authentication.
   *
   * @param ssoId ssoId login id key
   * @param ssoQualifier key to qualify ssoId
   * @param action authentication action
   *
   */
  @SuppressWarnings({"unused", "EmptyMethod"})
  protected void doLoginSso(@Nullable String ssoId, @Nullable String ssoQualifier, @NonNull AuthAction action) {
    // this method intentionally left blank for override 
  }

  /**
   * Method to submit a scanner login request to the server.<br/>
   *
   * Override to initiate calls to the server API.<br/>
   *
   * @param serial     scanner serial
   * @param ssoQualifier key to qualify ssoId
   * @param action authentication action
   *
   */
  @SuppressWarnings({"unused", "EmptyMethod"})
  protected void doScannerLogin(@Nullable String serial, @Nullable String ssoQualifier, @NonNull AuthAction action) {
    // this method intentionally left blank for override 
  }

  /**
   * Returns the URL for a "forgot password" link.
   *
   * @param action current action
   * @return default forgot password URL for the current PID
   */
  @SuppressWarnings("unused")
  public @Nullable String loginDialogForgotPasswordUrlPidSpecific(@NonNull AuthAction action) {
    return null;
  }

  /**
   * Method to submit a login request for verified users using their respective web services.
   * @param strategy strategy to log in
   */
  protected void doLoginStrategy(@NonNull final Auth.Strategy strategy, @NonNull AuthAction action) {
    // Credentials are reset before the third-party login starts, so a failed or abandoned login
    // leaves the user logged out.
    this.credentialsForAction(action).reset();
    this.setWaitingForUserInput(true);

    AuthAction ac = new AuthAction(action, new AuthAction.IListener() {
      @Override public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
        setWaitingForUserInput(false);
        AuthAction parent = action.getParent();
        if(parent != null) {
          if(success) {
            Authority.this.finishLoginStrategy(strategy, parent);
          }
          else {
            parent.failure(error);
          }
        }
      }
    });

    switch(strategy) {
      case DEFAULT:
        Log.e(this, "Default login strategy should have been handled by now");
        break;
      case CUSTOM:
        // The CUSTOM branch passes a wrapper that only lifts the suspension, so
        // finishLoginStrategy is not called from here. The custom authority's own login completes
        // the action.
        Authority custom = this.getCustomStrategyAuthority();
        if(null == custom) {
          this.setWaitingForUserInput(false);
          Log.e(this, Log.currentMethodName() + " tried custom login without custom authority");
        }
        else {
          // Ask the custom authority to login
          custom.login(new AuthAction(action, new AuthAction.IListener() {
            @Override public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
              setWaitingForUserInput(false);
              action.handleWithParent(success, error);
            }
          }), Auth.Strategy.DEFAULT);
        }
        break;
      case FACEBOOK:
        FacebookService.sharedInstance().doLogin(null, null, ac);
        break;
      case LINKEDIN:
        LinkedInService.sharedInstance().doLogin(null, null, ac);
        break;
      case JANRAIN:
        JanrainService.sharedInstance().doLogin(null, null, ac);
        break;
      case MICROSOFT_LIVE:
        MicrosoftLiveService.sharedInstance().doLogin(null, null, ac);
        break;
      default:
    }
  }

  /**
   * Finish setting up a strategy after a user has authenticated with a third party.
   *
   * @param strategy --- Code describing the strategy.
   * @param action   - action to call once complete.
   **/
  protected void finishLoginStrategy(@NonNull Auth.Strategy strategy,
                                     @NonNull AuthAction action) {
    Log.e(this, "We should never get here, should always be overridden by any Authority that allows third party login");
    // The action still succeeds after logging.
    action.success();
  }

  /**
   * Can the current credentials be used to log in again without user interaction?
   *
   * @param action authentication action
   * @return true if relogin is supported
   */
  public boolean supportsRelogin(@NonNull AuthAction action) {
    AuthCredentials credentials = this.credentialsForAction(action);
    return !TextUtils.isEmpty(credentials.getUserName()) &&
           !TextUtils.isEmpty(credentials.getPassword());
  }

  /**
   * Logs in again with the stored user name and password, or resets the access token if there are none.
   *
   * @param action authentication action
   */
  protected void forceRelogin(@NonNull AuthAction action) {
    AuthCredentials credentials = this.credentialsForAction(action);
    if(!TextUtils.isEmpty(credentials.getUserName()) && !TextUtils.isEmpty(credentials.getPassword())) {
      this.doLogin(credentials.getUserName(), credentials.getPassword(), action);
    }
    else {
      // No stored user name/password
      this.resetAccessToken(action);
    }
  }

  /**
   * Method to submit a refresh token call to the server.<br/>
   *
   * Called from perform() when a refresh token exists and the token has expired.
   * @param action authentication action
   */
  @SuppressWarnings("EmptyMethod")
  protected void doRefresh(@NonNull AuthAction action) {
    // this method intentionally left blank for override 
  }

  /**
   * Method to submit a logout request to the server.<br/>
   *
   * Override to initiate calls to the server API.<br/>
   *
   * Resets the credentials, then logs out of the service of the stored strategy.
   * @param action authentication action
   */
  protected void doLogout(@NonNull AuthAction action) {
    AuthCredentials credentials = this.credentialsForAction(action);
    // The strategy is read before reset() so that the matching service is logged out afterwards.
    final Auth.Strategy strategy = credentials.getStrategy();

    credentials.reset();
    this.resetReauthAttempts();

    // If the current Authority we're calling logout() on is the customAuthority, then also
    // do eventbase logout().
    final Authority defAuthority = Auth.sharedInstance().getDefaultAuthority();
    final Authority customAuthority = defAuthority.getCustomStrategyAuthority();
    // When this is the custom authority, the default authority is logged out as well.
    if(this == customAuthority) {
      AuthCredentials defCredentials = defAuthority.credentialsForAction(action);
      if(!TextUtils.isEmpty(defCredentials.getAccessToken())) {
        // If getAccessToken was null, then eventbase logout was already done
        defAuthority.doLogout(new AuthAction(AuthAction.Type.ACTION_LOG_IN, null));
      }
    }

    switch(strategy)
    {
      case DEFAULT:
        action.success();
        break;
      case CUSTOM:
        Authority custom = this.getCustomStrategyAuthority();
        if(custom != null) {
          custom.logout(action);
        }
        break;
      case FACEBOOK:
        FacebookService.sharedInstance().logout(action);
        break;
      case LINKEDIN:
        LinkedInService.sharedInstance().logout(action);
        break;
      case JANRAIN:
        JanrainService.sharedInstance().logout(action);
        break;
      case MICROSOFT_LIVE:
        MicrosoftLiveService.sharedInstance().logout(action);
        break;
      default:
    }
  }

  /**
   * Updates the credentials of the current user from a server response.<br/>
   *
   * This allows a subclass to save user credentials and other related user data.
   * @param jso json object from the server that contains the user credentials.
   * @param serverVersion server version
   * @param action authentication action
   */
  @SuppressWarnings({"EmptyMethod", "unused"})
  public void updateCredentialsForCurrentUserWithJso(@NonNull JSONObject jso, int serverVersion, @NonNull AuthAction action) {
    // this method intentionally left blank for override 
  }

  /**
   * Resync the product details
   *
   * @param action authentication action
   */
  protected void resync(@NonNull AuthAction action) {
    if(this.getCustomStrategyAuthority() == null) {
      // With a custom strategy authority set, the throttles are kept.
      this.resetThrottles();
    }
  }

  /**
   * Notifies system of a login state change.
   * @param action authentication action
   * @param loggedIn logged in flag
   * @param userChanged changed user flag
   */
  protected void loginStateChanged(@NonNull AuthAction action, boolean loggedIn, boolean userChanged) {
    if(loggedIn) {
      // Changing users is a pretty big cycle change
      if(userChanged) {
        AuthCredentials credentials = this.credentialsForAction(action);
        // If the previous user was empty, then it's just a fresh login
        if(!TextUtils.isEmpty(credentials.getPreviousUserName())) {
          // A switch from one named user to another wipes every user-specific table, the attendee
          // DB of the action's PID and the PID preference.
          Schedule.helper().resetTable();
          Index.helper().resetTable();
          Venue.helper().resetTable();
          Attendee.helper().resetTable();
          Lead.helper().resetTable();
          EventbaseShareMySchedule.setShareMyScheduleEnabled(false);
          Friend.helper().resetTable();
          Message.helper().resetTable();
          Model.sharedInstance().deleteAttendeeDb(action.getAuthPid());
          Prefs.sharedInstance().resetPid();
        }
      }
      else {
        // For the same user, only the stored third-party favorite versions are cleared.
        Prefs.sharedInstance().setFavoritesAttendeeVersionThirdParty(null);
        Prefs.sharedInstance().setFavoritesVersionThirdParty(null);
      }

      Store store = Model.sharedInstance().getLocalStore();
      if(store != null) {
        store.resetAllAccess();
      }

      this.resetThrottles();
      this.resync(action);

      // Reset the default Authority if this was the custom one
      Authority def = Auth.sharedInstance().getDefaultAuthority();
      Authority custom = def.getCustomStrategyAuthority();
      // When the custom authority has logged in, the default authority is reset and resynced too.
      // Without a custom authority, this applies when this instance is the default authority.
      if(((custom != null) ? (custom == this) : (this == def))) {
        def.resetThrottles();
        def.resync(action);
      }
    }
    // The user-changed flag is reported only on login; a logout always passes false.
    LoginStatus.notify(loggedIn ? LoginStatus.Type.LOGGED_IN : LoginStatus.Type.LOGGED_OUT, loggedIn && userChanged);
  }

  /**
   * This is called once when a dataset is first downloaded from the schedule server
   * @param changed product changed
   */
  protected void dataSetLoaded(boolean changed) {
    String pid = Model.sharedInstance().getSelectedPid();
    if(changed) {
      AuthCredentials credentials = this.credentialsForPid(pid);
      // If we have a strategy that is no longer supported, reset the strat
      if(!this.supportsStrategy(credentials.getStrategy())) {
        credentials.resetStrategy();
        credentials.save();
      }
    }

    // SSO
    Authority custom = this.getCustomStrategyAuthority();
    if(custom != null) {
      AuthCredentials customCredentials = custom.credentialsForPid(pid);
      // With a stored SSO id but no login for attendee DB updates, a fresh login is enqueued and
      // the resync below is skipped. Otherwise the data set is resynced under a new login action.
      if(customCredentials.getSsoId() != null &&
         !new AuthAction(AuthAction.Type.ACTION_ATTENDEE_DB_UPDATE, null).isLoggedIn())
      {
        // Only relogin if we don't have a token currently
        new AuthAction(this, null, AuthAction.Type.ACTION_LOG_IN, null, null, null).enqueue();
        return;
      }
    }
    this.resync(new AuthAction(AuthAction.Type.ACTION_LOG_IN, null));
  }

  /**
   * Whether web session headers are required for a URL.
   *
   * @param url URL for which you wish to know if you need to set request headers
   * @return true if this URL needs a specific request header to be set
   */
  public boolean webSessionHeadersRequiredForUrl(@SuppressWarnings("unused") @Nullable URL url) {
    return false;
  }

  /**
   * Web session headers for a URL.
   *
   * @param url url for which you need headers
   * @return the headers.  null return means no headers needed.
   */
  @SuppressWarnings("unused")
  public @Nullable HashMap<String,String> webSessionHeadersForUrl(@Nullable URL url) {
    return null;
  }

  /**
   * Indicates if a user is a moderator for the current product
   *
   * @param action action
   * @return true if moderator for the passed in action for current PID data set / product
   */
  public boolean moderates(@SuppressWarnings("unused") @NonNull AuthAction action) {
    return false;
  }

  /**
   * Indicates if the service supports a given authentication action.
   * 
   * @param action authentication action
   * @return supports action
   */
  public boolean supports(@NonNull AuthAction action) {
    boolean result;
    switch (action.getType()) {
      case ACTION_FRIENDS_SYNC:
        result = (this.friendsSyncUrl() != null);
        break;
      case ACTION_FRIENDS_SCHEDULE_SYNC:
        result = true;
        break;
      case ACTION_SHARE_MY_SCHEDULE:
        // Needs a friends sync URL, plus either Share My Schedule enabled or the
        // favorites_always_send_to_xomo setting.
        result = (this.friendsSyncUrl() != null) &&
            (KV.CONFIG_enable_share_my_schedule() || KV.CONFIG_favorites_always_send_to_xomo());
        break;
      case ACTION_SYNC:
        final DataObject obj = action.getObj();
        if(obj instanceof DataSet) {
          result = (this.datasetSyncUrl() != null);
        }
        else if(obj instanceof Attendee) {
          result = !TextUtils.isEmpty(KV.API_url_attendee());
        }
        else {
          result = false;
        }
        break;
      case ACTION_ACTIVATE_BADGE:
        result = true;
        break;
      case ACTION_ACTIVATE_BADGE_RESEND_CODE:
        result = false;
        break;
      case ACTION_ACTIVATE_BADGE_CONFIRM:
        result = true;
        break;
      case ACTION_PID_ACCESS:
        result = false;
        break;
      case ACTION_ACCESS:
        result = true;
        break;
      case ACTION_APP_ACCESS:
        result = true;
        break;
      case ACTION_IMAGE_SEND:
        result = (this.uploadImageUrl() != null);
        break;
      case ACTION_FAVORITE_SYNC_PULL:
        // A pull is supported only when favorite sync is one way.
        result = (this.faveSyncUrl() != null) && this.faveSyncIsOneWay();
        break;
      case ACTION_FAVORITE_SYNC:
        result = (this.faveSyncUrl() != null);
        break;
      // Pushing unsynced favorites needs two-way sync and a logged-in user. The login state is
      // evaluated when support is checked, not when the action runs.
      case ACTION_FAVORITE_SYNC_UNSYNCED:
        result = (this.faveSyncUrl() != null) &&
              !this.faveSyncIsOneWay() && action.isLoggedIn();
        break;
      case ACTION_FAVORITE_UPDATE:
      case ACTION_FEED_UPDATE:
        result = true;
        break;
      case ACTION_POLL_SYNC:
        result = (this.pollSyncUrl() != null);
        break;
      case ACTION_DATA_EXTENSIONS:
        result = (action.getObj() != null && action.getObj().hasJsonDataExtensions());
        break;
      case ACTION_FEEDBACK_SEND:
        result = false;
        break;
      case ACTION_FEEDBACK_SYNC:
        result = (this.feedbackSyncUrl() != null) && KV.CONFIG_feedback_enable_auto_sync();
        break;
      case ACTION_FEEDBACK_SYNC_UNSYNCED:
        result = (this.feedbackSyncUrl() != null) && (action.isLoggedIn() || KV.CONFIG_feedback_anonymous_login()) &&
              KV.CONFIG_feedback_enable_auto_sync();
        break;
      case ACTION_NOTE_SYNC:
      case ACTION_NOTE_SYNC_UNSYNCED:
        result = (this.notesSyncUrl() != null);
        break;
      case ACTION_NOTE_SYNC_PULL:
        result = false;
        break;
      case ACTION_EVENTBRITE_TICKETS_AVAILABILITY:
        result = KV.CONFIG_eventbrite_enable();
        break;
      case ACTION_DOCUMENTS:
        result = true;
        break;
      case ACTION_INDOOR_FOOTFALL_SEND:
        result = KV.CONFIG_indoor_footfall_tracking_enabled();
        break;
      case ACTION_INDOOR_FOOTFALL_CONFIG_DATA_SEND:
        result = KV.CONFIG_indoor_footfall_config_data_enabled();
        break;
      case ACTION_LIVE_SESSION_INFO:
      case ACTION_LIVE_SESSION_USERS:
      case ACTION_LIVE_SESSION_USERS_DETAILED:
      case ACTION_LIVE_SESSION_SET_ACTIVE:
      case ACTION_LIVE_SESSION_SET_INACTIVE:
        //noinspection ConstantConditions
        result = ((action.getObj() instanceof ScheduleDBObject) && (action.getObj().getGuid() != null));
        break;
      case ACTION_LIVE_SESSION_POLLS:
        result = this.sessionLivePollsUrl() != null;
        break;
      case ACTION_SHARE_POST:
        result = true;
        break;
      case ACTION_SHARE_MY_SCHEDULE_CHECK_ENABLED:
      case ACTION_SHARE_MY_SCHEDULE_ENABLE:
        result = true;
        break;
      case ACTION_REMOTE_ANNOTATIONS:
        String url = KV.API_url_tracking_pins();
        // Supported when either the configured pins URL or the object's own annotations URL passes
        // StringUtil.isHttp.
        result = StringUtil.isHttp(url) || ((action.getObj() != null) &&
              StringUtil.isHttp(action.getObj().getRemoteAnnotationsUrl()));
        break;
      case ACTION_DB_UPDATE:
        result = true;
        break;
      case ACTION_ATTENDEE_DB_UPDATE:
        result = this.attendeeDBUrl() != null;
        break;
      case ACTION_LOG_IN:
        result = true;
        break;
      case ACTION_LOG_IN_CREATE_ACCOUNT:
      case ACTION_LOG_IN_FORGOT_PASSWORD:
        result = false;
        break;
      case ACTION_LEADGEN_PRIVATE_DATA:
        result = this.leadgenPrivateDataUrl() != null;
        break;
      case ACTION_GAME_ADD_ACTIONS:
      case ACTION_GAME_GET_RANK:
      case ACTION_GAME_GET_SECTIONS:
      case ACTION_GAME_LEADERBOARD:
        result = KV.CONFIG_actions_enabled();
        break;
      case ACTION_ATTENDEE_MY_PROFILE:
        result = false;
        break;
      case ACTION_ATTENDEE_DETAILS_SYNC:
        result = false;
        break;
      case ACTION_ATTENDEE_PROFILE_EXPORT:
      case ACTION_ATTENDEE_PROFILE_IMPORT:
      case ACTION_ATTENDEE_OPT_IN:
        result = this.attendeeUpdateProfileUrl() != null;
        break;
      case ACTION_MESSAGE_SYNC:
        final DataObject msgObj = action.getObj();
        if((msgObj instanceof DataSet) || (msgObj instanceof Attendee)) {
          result = this.messageSyncUrl() != null;
        }
        else {
          // Stream messages need an object and a stream sync URL.
          result = (msgObj != null && this.messageStreamSyncUrl() != null);
        }
        break;
      case ACTION_MESSAGE_LIKE:
        result = this.messageStreamPSNLikeMessageUrl() != null;
        break;
      case ACTION_MESSAGE_SEND:
        result = this.messageEmailUrl() != null;
        break;
      case ACTION_MESSAGE_PSN_DETAILS:
        result = this.messageStreamPSNDetailUrl() != null;
        break;
      case ACTION_MESSAGE_PSN_SYNC:
        result = this.messageStreamPSNListUrl() != null;
        break;
      case ACTION_MESSAGE_MODERATE_DELETE:
        result = this.messageStreamPSNMessageDeleteUrl() != null;
        break;
      case ACTION_MESSAGE_UNREAD_COUNT:
        result = false;
        break;
      case ACTION_LEADGEN_SYNC:
        result = this.leadgenSyncApi() != null;
        break;
      case ACTION_MATCHES:
        result = (action.getObj() instanceof Attendee) ? (this.actionMatchesAttendeeUrl() != null) : (this.actionMatchesUrl() != null);
        break;
      case ACTION_SUBMIT_QUIZ_RESULTS:
        result = true;
        break;
      case ACTION_REGISTER:
      case ACTION_REGISTRATION_SPOTS:
      case ACTION_REGISTRATION_STATUS:
        result = false;
        break;
      case ACTION_REGISTRATION_SYNC:
        result = false;
        break;
      default:
        // Unknown types are unsupported, so enqueue() cancels them.
        Log.e(this, "Unrecognized action type");
        result = false;
        break;
    }
    return result;
  }
  
  /**
   * Attendee contacts access level for the current user.
   * @return 1 if permissions exist without "attendee.list", 0 otherwise
   */
  public int attendeeAccess() {
    final String pid = Model.sharedInstance().getSelectedPid();
    final AuthCredentials credentials = this.credentialsForPid(pid);
    JSONObject perms = credentials.getUserPermissionsJso();
    // 0 means access. Missing permissions and a present attendee.list entry both give 0; 1 is
    // returned only when permissions exist without attendee.list. allows() treats 0 as granted.
    return ((perms == null) || JsonUtil.nullString(perms, "attendee.list") != null) ? 0 : 1;
  }

  /**
   * Minigame access level for the current user.
   * @return 1 if there is no "action.connections" permission, 0 otherwise
   */
  public int gameAccess() {
    final String pid = Model.sharedInstance().getSelectedPid();
    final AuthCredentials credentials = this.credentialsForPid(pid);
    // As in attendeeAccess, 0 means granted: 0 when action.connections is present, and 1
    // otherwise, including when there are no permissions.
    return JsonUtil.nullString(credentials.getUserPermissionsJso(), "action.connections") == null ? 1 : 0;
  }

  /**
   * Checks to see if attendee has opted out of showing up in contacts.
   * @return boolean of whether or not attendee has opted out
   */
  public boolean attendeeOptedOut() {
    return !AttendeeStatus.sharedInstance().isProfileVisible();
  }

  private boolean hasUserPermission(@NonNull AuthAction action, @NonNull String permissionName) {
    // A permission counts only with an integer value above 0.
    return JsonUtil.nullInt(this.credentialsForAction(action).getUserPermissionsJso(),
          permissionName) > 0;
  }

  /**
   * Indicates if the current user is allowed to perform the action.
   * 
   * @param action authentication action
   * @return allows
   */
  public boolean allows(@NonNull AuthAction action) {
    boolean result;
    switch(action.getType()) {
      case ACTION_POLL_SYNC:
        result = this.hasUserPermission(action, "attendee.polls");
        break;
      case ACTION_ATTENDEE_DB_UPDATE:
        // Actions that need no login always pass. Otherwise, v1 and v2 attendee DB URLs rely on
        // the attendee.list permission, and the version 0 URL needs a profile id and
        // attendeeAccess() of 0.
        if(!action.needsLogin()) {
          result = true;
        }
        else if(this.serverVersion(this.attendeeDBUrl()) > 0) {
          result = this.hasUserPermission(action, "attendee.list");
        }
        else {
          // Server version 0: access requires a profile ID
          if(!TextUtils.isEmpty(AttendeeStatus.sharedInstance().getId()) && (this.attendeeAccess() != 1)) {
            result = true;
          }
          else {
            result = false;
          }
        }
        break;
      case ACTION_ATTENDEE_PROFILE_IMPORT:
      case ACTION_ATTENDEE_PROFILE_EXPORT:
        result = (this.attendeeAccess() == 0) || this.gameAccess() == 0;
        break;
      case ACTION_FRIENDS_SYNC:
        result = KV.CONFIG_friends_sync_on_profile_update() || EventbaseShareMySchedule.isShareMyScheduleEnabled();
        break;
      case ACTION_FRIENDS_SCHEDULE_SYNC:
        result = EventbaseShareMySchedule.isShareMyScheduleEnabled();
        break;
      case ACTION_LIVE_SESSION_USERS:
      case ACTION_LIVE_SESSION_USERS_DETAILED:
      case ACTION_LIVE_SESSION_SET_ACTIVE:
      case ACTION_LIVE_SESSION_SET_INACTIVE:
        result = this.hasUserPermission(action, "attendee.radar") && !this.attendeeOptedOut();
        break;
      case ACTION_GAME_ADD_ACTIONS:
      case ACTION_GAME_GET_RANK:
      case ACTION_GAME_GET_SECTIONS:
      case ACTION_GAME_LEADERBOARD:
        // Either the older game.connections permission or the current action.connections
        // permission is enough.
        final boolean checkDeprecated = this.hasUserPermission(action, "game.connections");
        final boolean checkCurrent = this.hasUserPermission(action, "action.connections");
        result = checkDeprecated || checkCurrent;
        break;
      case ACTION_LEADGEN_SYNC:
      case ACTION_LEADGEN_PRIVATE_DATA:
        // Only Lead objects need the leadgen permission; any other object passes.
        result = !(action.getObj() instanceof Lead) || this.hasUserPermission(action, "exhibitor.leadgen");
        break;
      case ACTION_MESSAGE_SYNC:
        final DataObject msgObj = action.getObj();
        Message msg = (msgObj instanceof Message) ? (Message)msgObj : null;
        DataObject obj = (msg != null) ? msg.getParentObj() : msgObj;
        // Messages are judged by their parent object. Objects in favorite mode 2 are refused
        // unless their favorite degree is 3. Instant messages (data sets and attendees) and stream
        // messages need different permissions.
        if(obj != null && (obj.getFavoriteMode() == 2) && (obj.getFavoriteDegree() != 3)) {
          result = false;
        }
        else if(this.attendeeAccess() != 0) {
          result = false;
        }
        else if(this.attendeeOptedOut()) {
          result = false;
        }
        else {
          result = (obj instanceof DataSet) || (obj instanceof Attendee) ?
            this.hasUserPermission(action, "attendee.messaging.instant") :
            this.hasUserPermission(action, "attendee.stream");
        }
        break;
      case ACTION_MESSAGE_LIKE:
      case ACTION_MESSAGE_PSN_SYNC:
      case ACTION_MESSAGE_PSN_DETAILS:
        result = this.hasUserPermission(action, "attendee.stream");
        break;
      case ACTION_MESSAGE_SEND:
        final DataObject messageObj = action.getObj();
        // Email to objects in favorite mode 2 needs favorite degree 3, the same rule as for
        // instant messages.
        if(messageObj != null && (messageObj.getFavoriteMode() == 2) && (messageObj.getFavoriteDegree() != 3)) {
          result = false;
        }
        else if(this.attendeeAccess() != 0) {
          result = false;
        }
        else {
          result = this.hasUserPermission(action, "attendee.messaging.email") && !this.attendeeOptedOut();
        }
        break;
      case ACTION_SHARE_MY_SCHEDULE:
        result = KV.CONFIG_favorites_always_send_to_xomo() || EventbaseShareMySchedule.isShareMyScheduleEnabled();
        break;
      case ACTION_MATCHES:
        result = (this.attendeeAccess() == 0);
        break;
      case ACTION_NOTE_SYNC:
      case ACTION_NOTE_SYNC_UNSYNCED:
      case ACTION_NOTE_SYNC_PULL:
      case ACTION_REMOTE_ANNOTATIONS:
      case ACTION_LIVE_SESSION_INFO:
      default:
        result = true;
        break;
    }
    return result;
  }

  /**
   * Indicates if a AuthAction is tied to the current selected PID (dependent)
   * @param action authentication action
   * @return pid dependent
   */
  public boolean isPidDependent(@NonNull AuthAction action) {
    boolean result;
    switch (action.getType()) {
      case ACTION_FEEDBACK_SYNC:
      case ACTION_FAVORITE_SYNC:
      case ACTION_FAVORITE_SYNC_PULL:
      case ACTION_FAVORITE_SYNC_UNSYNCED:
      case ACTION_POLL_SYNC:
      case ACTION_SYNC:
      case ACTION_ACCESS:
      case ACTION_ACTIVATE_BADGE:
      case ACTION_ACTIVATE_BADGE_CONFIRM:
      case ACTION_ACTIVATE_BADGE_RESEND_CODE:
      case ACTION_ATTENDEE_DETAILS_SYNC:
      case ACTION_ATTENDEE_MY_PROFILE:
      case ACTION_DATA_EXTENSIONS:
      case ACTION_DOCUMENTS:
      case ACTION_EVENTBRITE_TICKETS_AVAILABILITY:
      case ACTION_FAVORITE_UPDATE:
      case ACTION_FEED_UPDATE:
      case ACTION_FEEDBACK_SEND:
      case ACTION_FEEDBACK_SYNC_UNSYNCED:
      case ACTION_FRIENDS_SYNC:
      case ACTION_FRIENDS_SCHEDULE_SYNC:
      case ACTION_MESSAGE_LIKE:
      case ACTION_MESSAGE_MODERATE_DELETE:
      case ACTION_MESSAGE_SEND:
      case ACTION_MESSAGE_PSN_DETAILS:
      case ACTION_MESSAGE_PSN_SYNC:
      case ACTION_MESSAGE_SYNC:
      case ACTION_MESSAGE_UNREAD_COUNT:
      case ACTION_NOTE_SYNC:
      case ACTION_NOTE_SYNC_UNSYNCED:
      case ACTION_NOTE_SYNC_PULL:
      case ACTION_REGISTER:
      case ACTION_REGISTRATION_SPOTS:
      case ACTION_REGISTRATION_STATUS:
      case ACTION_REGISTRATION_SYNC:
      case ACTION_SHARE_MY_SCHEDULE:
      case ACTION_SHARE_POST:
      case ACTION_SUBMIT_QUIZ_RESULTS:
        // These actions depend on the PID, except when they act on a DataSet itself.
        result = !(action.getObj() instanceof DataSet);
        break;
      case ACTION_PID_ACCESS:
      case ACTION_ATTENDEE_DB_UPDATE:
      case ACTION_ATTENDEE_PROFILE_EXPORT:
      case ACTION_ATTENDEE_PROFILE_IMPORT:
      case ACTION_ATTENDEE_OPT_IN:
      case ACTION_GAME_ADD_ACTIONS:
      case ACTION_GAME_GET_RANK:
      case ACTION_GAME_GET_SECTIONS:
      case ACTION_GAME_LEADERBOARD:
      case ACTION_IMAGE_SEND:
      case ACTION_LEADGEN_PRIVATE_DATA:
      case ACTION_LEADGEN_SYNC:
      case ACTION_LIVE_SESSION_INFO:
      case ACTION_LIVE_SESSION_SET_ACTIVE:
      case ACTION_LIVE_SESSION_SET_INACTIVE:
      case ACTION_LIVE_SESSION_USERS:
      case ACTION_LIVE_SESSION_USERS_DETAILED:
      case ACTION_LIVE_SESSION_POLLS:
      case ACTION_MATCHES:
      case ACTION_REMOTE_ANNOTATIONS:
      case ACTION_SHARE_MY_SCHEDULE_CHECK_ENABLED:
      case ACTION_SHARE_MY_SCHEDULE_ENABLE:
        result = true;
        break;
      case ACTION_APP_ACCESS:
      case ACTION_DB_UPDATE:
      case ACTION_INDOOR_FOOTFALL_SEND:
      case ACTION_INDOOR_FOOTFALL_CONFIG_DATA_SEND:
      case ACTION_LOG_IN:
      case ACTION_LOG_IN_CREATE_ACCOUNT:
      case ACTION_LOG_IN_FORGOT_PASSWORD:
        result = false;
        break;
      default:
        // Unknown types count as PID-dependent, so a PID change cancels them.
        Log.e(this, "Missing case: " + action.getType());
        result = true;
        break;
    }
    return result;
  }

  /**
   * Indicates if an action needs online access.
   * @param action authentication action
   * @return does need online access
   */
  public boolean needsOnline(@NonNull AuthAction action) { 
    boolean result;
    switch(action.getType()) {
      case ACTION_FAVORITE_UPDATE:
        result = false;
        break;
      default:
        result = true;
        break;
    }
    return result;
  }

  /**
   * Indicates whether an action needs a person associated with it to be valid.
   * @param action authentication action
   * @return requires a login
   */
  public boolean needsLogin(@NonNull AuthAction action) {
    boolean result;
    switch(action.getType()) {
      case ACTION_FEEDBACK_SYNC:
      case ACTION_APP_ACCESS:
      case ACTION_PID_ACCESS:
      case ACTION_DB_UPDATE:
      case ACTION_DOCUMENTS:
      case ACTION_EVENTBRITE_TICKETS_AVAILABILITY:
      case ACTION_FAVORITE_UPDATE:
      case ACTION_FEED_UPDATE:
      case ACTION_INDOOR_FOOTFALL_SEND:
      case ACTION_INDOOR_FOOTFALL_CONFIG_DATA_SEND:
      case ACTION_LIVE_SESSION_INFO:
      case ACTION_LIVE_SESSION_USERS:
      case ACTION_LIVE_SESSION_POLLS:
      case ACTION_LOG_IN_CREATE_ACCOUNT:
      case ACTION_LOG_IN_FORGOT_PASSWORD:
      case ACTION_REMOTE_ANNOTATIONS:
      case ACTION_SUBMIT_QUIZ_RESULTS:
        result = false;
        break;
      case ACTION_FAVORITE_SYNC:
      case ACTION_FAVORITE_SYNC_PULL:
      case ACTION_FAVORITE_SYNC_UNSYNCED:
      case ACTION_POLL_SYNC:
      case ACTION_ACCESS:
      case ACTION_ACTIVATE_BADGE:
      case ACTION_ACTIVATE_BADGE_CONFIRM:
      case ACTION_ACTIVATE_BADGE_RESEND_CODE:
      case ACTION_ATTENDEE_DB_UPDATE:
      case ACTION_ATTENDEE_DETAILS_SYNC:
      case ACTION_ATTENDEE_PROFILE_EXPORT:
      case ACTION_ATTENDEE_PROFILE_IMPORT:
      case ACTION_ATTENDEE_OPT_IN:
      case ACTION_ATTENDEE_MY_PROFILE:
      case ACTION_FEEDBACK_SEND:
      case ACTION_FEEDBACK_SYNC_UNSYNCED:
      case ACTION_FRIENDS_SYNC:
      case ACTION_FRIENDS_SCHEDULE_SYNC:
      case ACTION_GAME_ADD_ACTIONS:
      case ACTION_GAME_GET_RANK:
      case ACTION_GAME_GET_SECTIONS:
      case ACTION_GAME_LEADERBOARD:
      case ACTION_IMAGE_SEND:
      case ACTION_LEADGEN_PRIVATE_DATA:
      case ACTION_LEADGEN_SYNC:
      case ACTION_LIVE_SESSION_SET_ACTIVE:
      case ACTION_LIVE_SESSION_SET_INACTIVE:
      case ACTION_LOG_IN:
      case ACTION_MATCHES:
      case ACTION_MESSAGE_LIKE:
      case ACTION_MESSAGE_MODERATE_DELETE:
      case ACTION_MESSAGE_SEND:
      case ACTION_MESSAGE_SYNC:
      case ACTION_MESSAGE_UNREAD_COUNT:
      case ACTION_NOTE_SYNC:
      case ACTION_NOTE_SYNC_UNSYNCED:
      case ACTION_NOTE_SYNC_PULL:
      case ACTION_REGISTER:
      case ACTION_REGISTRATION_SPOTS:
      case ACTION_REGISTRATION_STATUS:
      case ACTION_REGISTRATION_SYNC:
      case ACTION_SHARE_MY_SCHEDULE:
      case ACTION_SHARE_MY_SCHEDULE_CHECK_ENABLED:
      case ACTION_SHARE_MY_SCHEDULE_ENABLE:
      case ACTION_SHARE_POST:
        result = true;
        break;
      case ACTION_SYNC:
        // Only lead syncs need a login
        result = (action.getObj() instanceof Lead);
        break;
      case ACTION_DATA_EXTENSIONS:
        result = (action.getObj() instanceof Attendee);
        break;
      case ACTION_LIVE_SESSION_USERS_DETAILED:
        result = true;
        break;
      case ACTION_MESSAGE_PSN_DETAILS:
      case ACTION_MESSAGE_PSN_SYNC:
        result = KV.CONFIG_psn_optional_login();
        break;
      default:
        // Unknown types are assumed to need a login.
        Log.e(this, "Missing case: " + action.getType());
        result = true;
        break;
    }
    return result;
  }

  /**
   * Enable the facebook service (usually config-driven)
   * @return enable share via social network
   */
  public boolean enableFacebookService() {
    return KV.CONFIG_enable_fb_sync();
  }

  /**
   * Enable the linkedin service (usually config-driven)
   *
   * @return enable share via social network
   */
  public boolean enableLinkedInService() {
    return KV.CONFIG_enable_linkedin_sync();
  }

  /**
   * Third party services that must be logged in before performing an action.
   *
   * @param action action
   * @return required services (empty if none)
   */
  @NonNull public Auth.Strategy[] requiredServices(@NonNull AuthAction action) {
    final ArrayList<Auth.Strategy> result = new ArrayList<Auth.Strategy>();

    String serviceName;
	  Auth.Strategy strategy;

    switch(action.getType()) {
      case ACTION_FRIENDS_SYNC:
      case ACTION_FRIENDS_SCHEDULE_SYNC:
      case ACTION_SHARE_MY_SCHEDULE_CHECK_ENABLED:
      case ACTION_SHARE_MY_SCHEDULE_ENABLE:
		  strategy = this.getStrategyShareMySchedule();
		  if(strategy != null) {
			  result.add(strategy);
		  }
		  break;
      case ACTION_ATTENDEE_PROFILE_IMPORT:
        if(action instanceof ActionAttendeeProfile) {
          final String[] sources = ((ActionAttendeeProfile)action).getImportOnlyImage() ?
                                            KV.CONFIG_change_photo_sources() :
                                            KV.CONFIG_import_profile_sources();
          // Configured sources decide first, with LinkedIn listed before Facebook; perform logs
          // the services in in that order.
          if(StringUtil.contains(sources, "linkedin")) {
            result.add(Auth.Strategy.LINKEDIN);
          }
          if(StringUtil.contains(sources, "facebook")) {
            result.add(Auth.Strategy.FACEBOOK);
          }
          // With no configured source, the enabled services are used instead, Facebook first.
          if(result.size() == 0) {
            if(this.enableFacebookService()) {
              result.add(Auth.Strategy.FACEBOOK);
            }
            if(this.enableLinkedInService()) {
              result.add(Auth.Strategy.LINKEDIN);
            }
          }
        }
        break;
      default:
        break;
    }
    return result.toArray(new Auth.Strategy[result.size()]);
  }

  @NonNull private static String lastErrorKey(@NonNull AuthAction action) {
    // Errors are keyed by the object's DB type name, or by "__global__" when there is no object or
    // it has no type name.
    final String objType = (action.getObj() == null) ? null : action.getObj().getDbTypeName();
    return (objType == null) ? "__global__" : objType;
  }

  /**
   * Gets the last error that occurred for an action.
   *
   * @param action authentication action
   * @return the error, if any
   */
  @Nullable public AppError lastError(@NonNull AuthAction action) {
    HashMap<String,AppError> sub = mLastErrors.get(action.getType());
    return (sub == null) ? null : sub.get(lastErrorKey(action));
  }

  /**
   * Sets the last error that occurred for an action.
   *
   * @param action authentication action
   * @param error error, if present
   */
  public void setLastError(@NonNull AuthAction action, @Nullable AppError error) {
    synchronized (mLastErrors) {
      HashMap<String,AppError> sub = mLastErrors.get(action.getType());
      // A map for the type is created only when an error is stored, so clearing errors never
      // allocates.
      if(sub == null && error != null) {
        sub = new HashMap<>();
        mLastErrors.put(action.getType(), sub);
      }
      if(sub != null) {
        try {
          String key = lastErrorKey(action);
          if(error == null) {
            sub.remove(key);
          }
          else {
            sub.put(key, error);
          }
        } catch(Exception e) {
          Log.e(this, Log.currentMethodName(), e);
        }
      }
    }
  }

  /**
   * Get last error cache.
   *
   * @return last error cache
   */
  @NonNull public HashMap<AuthAction.Type,HashMap<String,AppError>> getLastErrors() {
    return mLastErrors;
  }

  /**
   * Gets the throttle time for sync commands
   * @param action authentication action
   * @return number of seconds to throttle
   */
  protected double throttleSeconds(@NonNull AuthAction action) {
    double seconds = 0;
    switch (action.getType()) {
      case ACTION_NOTE_SYNC:
      case ACTION_NOTE_SYNC_PULL:
      	// Note syncs and pulls are throttled for 300 s (five minutes).
      	seconds = 60 * 5;
      	break;
      case ACTION_SHARE_MY_SCHEDULE:
	  	  seconds = KV.API_share_my_sched_frequency_secs();
	  	  break;
	  case ACTION_FRIENDS_SYNC:
	  	  seconds = KV.CONFIG_friends_sync_throttle_seconds();
	  	  break;
	  case ACTION_FRIENDS_SCHEDULE_SYNC:
		    seconds = KV.API_share_my_sched_frequency_secs();
	  	break;
      case ACTION_SHARE_MY_SCHEDULE_CHECK_ENABLED:
          seconds = KV.API_share_my_schedule_check_frequency_secs();
        break;
      case ACTION_ATTENDEE_DB_UPDATE: 
        seconds = KV.API_attendee_db_update_frequency_secs();
        break;
      case ACTION_FAVORITE_SYNC_UNSYNCED:
        seconds = KV.CONFIG_favorite_sync_unsync_throttle_seconds();
        break;
      case ACTION_FAVORITE_SYNC:
      case ACTION_FAVORITE_SYNC_PULL:
      case ACTION_REGISTRATION_SYNC:
        // Only headless syncs are throttled; a sync started from an activity always gets through.
        if(action.getActivity() == null) {
          seconds = KV.CONFIG_favorite_sync_throttle_seconds();
        }
        break;
      case ACTION_MATCHES:
        // Only attendee matches are throttled.
        seconds = (action.getObj() instanceof Attendee) ? KV.API_attendee_matches_frequency_secs() : 0;
        break;
      case ACTION_EVENTBRITE_TICKETS_AVAILABILITY:
        // Only per-object ticket loads are throttled.
        seconds = (action.getObj() == null) ? 0 : KV.API_eventbrite_load_tickets_frequency_secs();
        break;
      case ACTION_MESSAGE_SYNC:
        if(action.getObj() instanceof DataSet) {
          FilterSet filters = new FilterSet();
          filters.masterType = action.getObj();
          filters.messageType = 0;
          filters.synced = false;
          DataObject unsyncedMessages[] = Message.helper().listForFilters(filters, DataObject.Sort.SORT_NONE);
          // Unsynced outgoing messages for this data set turn the throttle off, so they are sent
          // right away. The message query runs every time the throttle is checked or updated.
          seconds = unsyncedMessages.length > 0 ? 0 : KV.API_instant_messaging_sync_frequency_secs();
        }
        break;
      case ACTION_MESSAGE_UNREAD_COUNT:
        seconds = KV.API_messaging_unread_count_frequency_secs();
        break;
      default:
        break;
    }
    return seconds;
  }

  /**
   * Get throttle timestamps, divided by Action-type.
   * @param action authentication action
   * @return throttle collection
   */
  protected @NonNull HashMap<String,Long> throttles(@NonNull AuthAction action) {
    synchronized(mThrottles) {
      HashMap<String,Long> result = mThrottles.get(action.getType());
      if(result == null) {
        result = new HashMap<>();
        mThrottles.put(action.getType(), result);
      }
      return result;
    }
  }
  
  private @NonNull String throttleTimeKey(@NonNull AuthAction action) {
    // Keys separate throttles by object table name, by class name when there is no table, or by
    // "<null>" when there is no object. PID-dependent actions are split further by the selected
    // PID, for example ":::<null>:::p7".
    String result = ":::";
    DataObject obj = action.getObj();
    String objStr = "<null>"; 
    if(obj != null) {
      objStr = obj.getDbTableName();
      if(objStr == null) {
        objStr = obj.getClass().getName();
      }
    }
    result += objStr;

    if(this.isPidDependent(action)) {
      final String pid = Model.sharedInstance().getSelectedPid();
      result += ":::";
      result += (pid == null) ? "<null>" : pid;
    }
    return result;
  }
  
  /**
   * Whether it's too soon to perform the type of action specified.
   *
   * @param action authentication action
   * @return BOOL
   */
  protected boolean throttled(@NonNull AuthAction action) {
    boolean result = false;
    // Actions with no throttle window skip the lookup entirely.
    if(this.throttleSeconds(action) > 0) {
      synchronized(mThrottles) {
        Long time = this.throttles(action).get(this.throttleTimeKey(action));
        // Stored values are end times, not start times. A 300 s throttle set at 1,000,000 ms stays
        // active until the clock passes 1,300,000 ms; at exactly that time it is no longer
        // throttled.
        if((time != null) && time > Model.systemTimeMillis()) {
          result = true;
        }
        else {
          result = false;
        }
      }
    }
    return result;
  }
  
  /**
   * Enter the current time into the throttle timing repository.
   * 
   * @param action authentication action
   */
  protected void updateThrottle(@NonNull AuthAction action) {
    final double seconds = this.throttleSeconds(action);
    if(seconds > 0) {
      synchronized(mThrottles) {
        // Stores now plus the window in milliseconds, so 1.5 s becomes now + 1500. Nothing is
        // stored for a zero window, so actions without a throttle never build up entries.
        this.throttles(action).put(this.throttleTimeKey(action), Model.systemTimeMillis() + (long)(1000 * seconds));
      }
       // A throttled action also drops the re-auth count for its type, so the next 401 gets a
       // fresh set of retries. Types without a throttle keep their count until logout.
       synchronized(mReauthAttempts) {
        // Don't keep old re-auth attempts around
        mReauthAttempts.remove(action.getType());
      }
    }
  }
  
  /**
   * Reset throttle timing for category.
   * @param action authentication action
   */
  protected void resetThrottle(@NonNull AuthAction action) {
    synchronized(mThrottles) {
      this.throttles(action).remove(this.throttleTimeKey(action));
    }
  }
  
  /**
   * Reset all the throttle timing.
   */
  protected void resetThrottles() {
    synchronized(mThrottles) {
      mThrottles.clear();
    }
  }

  /**
   * Removes all throttles related to Share my schedule, including those pertaining to any backend requests
   * related to Share my schedule.
   */
  protected void resetShareMyScheduleThrottles() {
    synchronized(mThrottles) {
      // Clears every throttle of these types, across all objects and PIDs.
      mThrottles.remove(AuthAction.Type.ACTION_FRIENDS_SYNC);
      mThrottles.remove(AuthAction.Type.ACTION_SHARE_MY_SCHEDULE);
      mThrottles.remove(AuthAction.Type.ACTION_FRIENDS_SCHEDULE_SYNC);
      mThrottles.remove(AuthAction.Type.ACTION_SHARE_MY_SCHEDULE_CHECK_ENABLED);
    }
  }

  /**
   * Indicates the seconds for a sync to be delayed, so that
   * creation of synced fields can catch up
   *
   * @param action auth action
   * @return number of seconds to buffer sync requests by
   */
  @SuppressWarnings("WeakerAccess")
  protected double delaySeconds(@NonNull AuthAction action) {
    double result = 0;
    // Unit tests get no delay, so these syncs are queued immediately.
    if(!this.unitTestLoaded()) {
      switch(action.getType()) {
        case ACTION_FEEDBACK_SYNC_UNSYNCED:
        case ACTION_FAVORITE_SYNC_UNSYNCED:
        case ACTION_NOTE_SYNC_UNSYNCED:
          result = this.syncDelay();
          break;
        default:
          break;
      }
    }
    return result;
  }

  /**
   * Indicates if a specific action is already delayed
   * @param action action
   * @return timer if delayed
   */
  protected Timer delayed(@NonNull AuthAction action) {
    synchronized (mDelays) {
      return mDelays.get(action.getType());
    }
  }

  /**
   * Remove a specific action which is no longer delayed
   * @param action action
   */
  protected void removeFromDelayed(@NonNull AuthAction action) {
    synchronized (mDelays) {
      mDelays.remove(action.getType());
    }
  }

  /**
   * Enters the action into the delay repository pending enqueue
   * @param action action
   */
  protected void delay(@NonNull final AuthAction action) {
    synchronized (mDelays) {
      // Only one delayed action per type is kept. A new delay cancels the earlier timer, so a
      // burst of unsynced-item syncs collapses into one run after the last request.
      Timer old = mDelays.get(action.getType());
      if(old != null) {
        old.cancel();
        mDelays.remove(action.getType());
      }
      double seconds = this.delaySeconds(action);
      Timer timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override public void run() {
          enqueueAfterDelay(timer, action);
          timer.cancel();
        }
      }, (long)(seconds * 1000));
      mDelays.put(action.getType(), timer);
    }
  }

  /**
   * Adds the action to the queue with proper throttling.
   *
   * @param action authentication action
   */
  public void enqueue(@NonNull AuthAction action) {
    // Many actions have no backend Authority, remove them so they don't get handled inappropriately.
    if(!this.supports(action)) {
      Log.v(this, "not supported:" + action);
      action.cancel();
    }
    else if(this.throttled(action)) {
      Log.v(this, "throttled:" + action);
      action.cancel();
    }
    else if(!this.needsOnline(action)) {
      // Offline-capable actions skip the queue and call doPerform directly once validated. They
      // bypass perform(), so no throttle recheck, service login, refresh, login or allows() check
      // runs for them.
      this.validate(new AuthAction(action, new AuthAction.IListener() {
        @Override public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
          AuthAction parent = action.getParent();
          if(parent != null) {
            if(success) {
              Authority.this.doPerform(parent);
            }
            else {
              parent.failure(error);
            }
          }
        }
      }));
    }
    else {
      // A suspended queue holds actions back while a login waits for the user. If no login is
      // waiting, the queue was left suspended, and it is resumed here so this action can run.
      if(mQueue.isSuspended()) {
        if(this.waitingForUserInput()) {
          // The queue is suspended while a login is waiting for the user
          Log.d(this, "Enqueued while login still showing: " + action);
        }
        else {
          Log.e(this, "Queue suspended, everything OK? " +
            "(It's not OK if you're not waiting for user input)");
          mQueue.setSuspended(false);
        }
      }
      Log.v(this, "validating: " + action);
      this.validate(new AuthAction(action, new AuthAction.IListener() {
        @Override public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
          AuthAction parent = action.getParent();
          if(parent != null) {
            if(success) {
              Authority.this.enqueueWithDelay(parent);
            }
            else {
              parent.failure(error);
            }
          }
        }
      }));
    }
  }

  /**
   * Actually enqueue in the mQueue buckets
   * @param action action
   */
  @SuppressWarnings("WeakerAccess")
  protected void enqueueWithDelay(@NonNull AuthAction action) {
    // The && inside the parentheses binds first, so this reads as: a positive delay AND (the
    // object is real OR there is no activity). A user-started action on an object that is not real
    // therefore skips the delay and is queued at once.
    if(this.delaySeconds(action) > 0 && (action.getObj() != null && action.getObj().isReal() || action.getActivity() == null)) {
      Log.d(this, "delayed: " + action);
      this.delay(action);
    }
    else {
      Log.d(this, "queued: " + action);
      mQueue.enqueue(action);
    }
  }

  /**
   * Enqueue the given auth action after a timer delay
   * @param action authentication action
   */
  protected void enqueueAfterDelay(@NonNull Timer timer, @NonNull AuthAction action) {
    synchronized (mDelays) {
      Timer delayed = this.delayed(action);
      // Only the timer still registered for this type may enqueue. A task whose timer has since
      // been replaced cancels its action instead.
      if(delayed == timer) {
        Log.d(this, "queued after delay: " + action);
        mQueue.enqueue(action);
        this.removeFromDelayed(action);
      }
      else {
        Log.d(this, "discarded after delay: " + action);
        action.cancel();
      }
    }
  }

  /**
   * Adds the action to the queue without validation.
   *
   * @param action authentication action
   */
  protected void enqueueWithoutValidation(@NonNull AuthAction action) {
    Log.v(this, "queued: " + action);

    mQueue.enqueue(action);
  }
  
  /**
   * Executes an action when the conditions are valid for execution.
   * 
   * @param action authentication action
   */
  protected void doValidate(@NonNull AuthAction action) {
    action.success();
  }

  /**
   * Actually executes an action when the conditions are valid for execution.
   * 
   * @param action authentication action
   */
  final protected void validate(@NonNull AuthAction action) {
    this.doValidate(action);
  }
  
  /**
   * Do actual perform.
   * 
   * @param action authentication action
   */
  protected void doPerform(@NonNull AuthAction action) {
    switch (action.getType()) {
      case ACTION_SHARE_MY_SCHEDULE:
		  EventbaseShareMySchedule.shareMySchedule(action);
		  break;
	  case ACTION_FRIENDS_SYNC:
		  EventbaseShareMySchedule.loadFriends(action);
		  break;
      case ACTION_SHARE_POST:
        this.sharePost((ActionSharePost)action);
        break;
	  case ACTION_FRIENDS_SCHEDULE_SYNC:
		  EventbaseShareMySchedule.shareFriends(action);
		  break;
      case ACTION_SHARE_MY_SCHEDULE_ENABLE:
          EventbaseShareMySchedule.setSharingIsEnabled((ActionShareMyScheduleEnable)action);
          break;
      case ACTION_SHARE_MY_SCHEDULE_CHECK_ENABLED:
          EventbaseShareMySchedule.checkSharingIsEnabled((ActionShareMyScheduleEnable)action);
          break;
      case ACTION_ATTENDEE_DB_UPDATE:
        EventbaseDBUpdater.downloadChanges((ActionDBUpdate) action);
          break;
      case ACTION_DB_UPDATE:
        EventbaseDBUpdater.downloadChanges((ActionDBUpdate) action);
          break;
      case ACTION_DOCUMENTS:
        EventbaseSync.documentsForSchedule((ActionDocuments)action);
        break;
      case ACTION_EVENTBRITE_TICKETS_AVAILABILITY:
        EventbaseSync.loadEventbriteTicketsAvailability(action);
        break;
      case ACTION_LEADGEN_PRIVATE_DATA:
        EventbaseSync.loadLeadGenPrivateData(action);
        break;
      case ACTION_LEADGEN_SYNC:
          EventbaseSync.syncLeads(action);
          break;
      case ACTION_MATCHES:
          // AttendeeSync handles attendee objects, and every match request when the configuration
          // forces it.
          if(!(action.getObj() instanceof Attendee) && !KV.CONFIG_matches_force_sxsw_version()) {
            EventbaseSync.getMatches(action);
          }
          else {
            AttendeeSync.getMatches(action);
          }
          break;
      case ACTION_MESSAGE_SEND:                  
        if((action.getObj() instanceof Attendee) ||
           (action.getObj() instanceof DataSet)) {
          EventbaseMessaging.syncEmail(action);
        }
        break;
      case ACTION_MESSAGE_SYNC:
          if((action.getObj() instanceof Message) ||
             (action.getObj() instanceof DataSet) ||
             (action.getObj() instanceof Attendee)) {
            EventbaseMessaging.syncMessages(action);
          }
          else {
            EventbaseMessaging.syncStreamMessages(action);
          }
          break;
      case ACTION_MESSAGE_LIKE:
          EventbaseMessaging.psnMessageLike(action);
          break;
      case ACTION_MESSAGE_MODERATE_DELETE:
        final DataObject msgObj = action.getObj();
        if(msgObj instanceof Message) {
          // Only messages from the current user are deleted.
          if(((Message)msgObj).isFromMe()) {
            EventbaseMessaging.psnMessageDelete(action);
          }
        }
        break;
      case ACTION_MESSAGE_PSN_SYNC:
          if(action.getObj() instanceof Message) {
            EventbaseMessaging.postPsnMessages(action);
          }
          else {
            EventbaseMessaging.getPsnMessages((ActionMessageSync)action);
          }
          break;
      case ACTION_MESSAGE_PSN_DETAILS:
          EventbaseMessaging.getPsnMessageDetail(action);
          break;
      case ACTION_NOTE_SYNC:
        EventbaseSync.syncAllNotes(action);
        break;
      case ACTION_FEEDBACK_SYNC:
      case ACTION_FEEDBACK_SEND:
        EventbaseSync.syncAllFeedback(action);
        break;
      case ACTION_NOTE_SYNC_UNSYNCED:
        EventbaseSync.syncUnsyncedNotes(action);
        break;
      case ACTION_FEEDBACK_SYNC_UNSYNCED:
        EventbaseSync.syncUnsyncedFeedback(action);
        break;
      case ACTION_GAME_GET_RANK:
        EventbaseSync.gameGetRank(action);
        break;
      case ACTION_GAME_GET_SECTIONS:
        EventbaseSync.gameGetSections(action);
        break;
      case ACTION_GAME_ADD_ACTIONS:
        EventbaseSync.gameSyncUnsynced(action);
        break;
      case ACTION_GAME_LEADERBOARD:
        EventbaseSync.gameLeaderboard(action);
        break;
      case ACTION_INDOOR_FOOTFALL_CONFIG_DATA_SEND:
        EventbaseSync.sendDeepMapConfigData(action);
        break;
      case ACTION_INDOOR_FOOTFALL_SEND:
        EventbaseSync.sendIndoorFootfall(action);
        break;
      case ACTION_LIVE_SESSION_INFO:
        EventbaseSync.sessionLiveInfo((ActionSessionLiveInfo) action);
        break;
      case ACTION_LIVE_SESSION_POLLS:
        if(action instanceof ActionSessionLiveGetSessionsWithPolls) {
          EventbaseSync.sessionLivePolls((ActionSessionLiveGetSessionsWithPolls) action);
        }
        else {
          Log.e(this, "Wrong class for ACTION_LIVE_SESSION_POLLS");
        }
        break;
      case ACTION_LIVE_SESSION_SET_ACTIVE:
        EventbaseSync.sessionLiveJoin((ActionSessionLiveSetActive)action);
        break;
      case ACTION_LIVE_SESSION_SET_INACTIVE:
        EventbaseSync.sessionLiveLeave((ActionSessionLiveSetActive)action);
        break;
      case ACTION_LIVE_SESSION_USERS:
        EventbaseSync.sessionLiveLoadUsers((ActionSessionLiveGetUsers)action);
        break;
      case ACTION_LIVE_SESSION_USERS_DETAILED:
        EventbaseSync.sessionLiveLoadUsersDetailed((ActionSessionLiveGetUsers)action);
        break;
      case ACTION_LOG_IN:
        // The login has already happened in perform(), so the login action itself just succeeds.
        action.success();
        break;
      case ACTION_FAVORITE_SYNC_UNSYNCED:
        EventbaseSync.syncUnsyncedFaves(action);
        break;
      case ACTION_FAVORITE_SYNC_PULL:
        EventbaseSync.pullFaves(action);
        break;
      case ACTION_FAVORITE_SYNC:
        EventbaseSync.syncAllFaves(action);
        break;
      case ACTION_FAVORITE_UPDATE:
        this.updateFavorite((ActionFavoriteUpdate)action);
        break;
      case ACTION_SYNC:
        // Only ActionSyncDataSet instances are synced here.
        if(action instanceof ActionSyncDataSet) {
          EventbaseSync.syncDatasets((ActionSyncDataSet)action);
        }
        break;
      case ACTION_REMOTE_ANNOTATIONS:
        EventbaseSync.getRemoteAnnotations(action);
        break;
      case ACTION_POLL_SYNC:
        EventbaseSync.syncPolls(action);
        break;
      case ACTION_ATTENDEE_PROFILE_IMPORT:
        AttendeeSync.importAttendeeProfile((ActionAttendeeProfile)action);
        break;
      case ACTION_ATTENDEE_PROFILE_EXPORT:
        AttendeeSync.uploadAttendeeProfile((ActionAttendeeProfile)action);
        break;
      case ACTION_ATTENDEE_OPT_IN:
        AttendeeSync.changeAttendeeOptinSetting(action);
        break;
      case ACTION_DATA_EXTENSIONS:
        EventbaseSync.dataExtensions(action);
        break;
      case ACTION_IMAGE_SEND:
        EventbaseSync.uploadImage((ActionUploadImage)action);
        break;
      case ACTION_SUBMIT_QUIZ_RESULTS:
        EventbaseSync.sendQuizResults((ActionQuizSubmission)action);
        break;
      default:
        // Other actions are handled by subclasses
        break;
    }
  }
  
  /**
   * Whether the service of the given strategy is logged in.
   * 
   * @param strategy strategy to determine if we're logged in
   * @return **true** if logged in **false** otherwise.
   */
  protected boolean serviceLoggedin(@NonNull Auth.Strategy strategy, @NonNull AuthAction action) {
    boolean loggedIn = false;
    switch (strategy) {
      case DEFAULT:
      Log.e(this, "Should not be asking this, default is not a service");
        break;
      case CUSTOM:
        Log.e(this, "Should not be asking this, custom is not a service");
        break;
        case FACEBOOK:
          loggedIn = FacebookService.sharedInstance().isLoggedIn(action, Auth.Strategy.DEFAULT);
        break;
        case LINKEDIN:
          loggedIn = LinkedInService.sharedInstance().isLoggedIn(action, Auth.Strategy.DEFAULT);
        break;
        case JANRAIN:
          loggedIn = JanrainService.sharedInstance().isLoggedIn(action, Auth.Strategy.DEFAULT);
          break;
        case MICROSOFT_LIVE:
          loggedIn = MicrosoftLiveService.sharedInstance().isLoggedIn(action, Auth.Strategy.DEFAULT);
          break;
      default:
        break;
    }
    return loggedIn;
  }

  /**
   * Performs an action if it is valid, thrown into a queue.
   * Actions are performed in this order:
   * 0. Are we throttled?
   * 1. Service login if needed
   * 2. Refresh if needed
   * 3. Default login if needed
   * 4. Actually send
   * 
   * @param action authentication action
   */
  protected void perform(@NonNull AuthAction action) {
    // The throttle is checked again at run time, because the window may have started after the
    // action was queued.
    if(!this.throttled(action)) {
      // Required services are logged in one at a time. Each service login runs perform again, so
      // the loop only moves past services that are already logged in.
      Auth.Strategy[] services = this.requiredServices(action);

      for(Auth.Strategy strategy : services) {
        if(!this.serviceLoggedin(strategy, action)) {
          // A headless action can't show a service login, so it is cancelled.
          if(null == action.getActivity()) {
            action.cancel();
          }
          else {
            this.setWaitingForUserInput(true);
            AuthAction ac = new AuthAction(action, new AuthAction.IListener() {
              @Override public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
                AuthAction parent = action.getParent();
                if(parent != null) {
                  if(success) {
                    Authority.this.perform(parent);
                  }
                  else {
                    parent.failure(error);
                  }
                }
              }
            });
            // Every case returns, so the action only continues through the wrapper's listener.
            switch(strategy) {
              case DEFAULT:
              case CUSTOM:
                Log.e(this, "These are not services, should not be present in required_services");
                return;
              case FACEBOOK:
                FacebookService.sharedInstance().doLogin(null, null, ac);
                return;
              case LINKEDIN:
                LinkedInService.sharedInstance().doLogin(null, null, ac);
                return;
              default:
                return;
            }
          }
          return;
        }
      }

      if(this.needsLogin(action)) {
        // A refresh comes before the login check. On success, the whole of perform runs again,
        // starting from the throttle check.
        if(this.refreshRequired(action)) {
          this.doRefresh(new AuthAction(action, new AuthAction.IListener() {
            @Override public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
              AuthAction parent = action.getParent();
              if(parent != null) {
                if(success) {
                  // If we refreshed the custom authority, also finish the login with the default authority
                  if(Authority.this == Auth.sharedInstance().getDefaultAuthority().
                        getCustomStrategyAuthority())
                  {
                    // When the custom authority was refreshed, the default authority finishes its
                    // CUSTOM login before the action is retried.
                    AuthAction loginAction = new AuthAction(parent, new AuthAction.IListener() {
                      @Override public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
                        AuthAction parent = action.getParent();
                        if(parent != null) {
                          if(success) {
                            Authority.this.perform(parent);
                          }
                          else {
                            parent.failure(error);
                          }
                        }
                      }
                    });
                    Auth.sharedInstance().getDefaultAuthority().
                          finishLoginStrategy(Auth.Strategy.CUSTOM, loginAction);
                  }
                  else {
                    Authority.this.perform(parent);
                  }
                }
                else {
                  parent.failure(error);
                }
              }
            }
          }));
          return;
        }

        final AuthCredentials credentials = this.credentialsForAction(action);
        final Auth.Strategy strategy = credentials.getStrategy();
        
        if(!this.isLoggedIn(action, strategy)) {
          // customOnly is true when this instance is the default authority's custom authority.
          // After a successful login it then also finishes the CUSTOM login on the default
          // authority before retrying. In multi-DB mode that happens only once a PID is selected;
          // in every other case the action is retried directly.
          final boolean customOnly = Auth.sharedInstance().getDefaultAuthority().getCustomStrategyAuthority() == this;

          final AuthAction ac = new AuthAction(action, new AuthAction.IListener() {
            @Override public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
              AuthAction parent = action.getParent();
              if(parent != null) {
                if(success) {
                  // For the custom authority, chain the default authority login before performing the initial action
                  if(customOnly && (ConfigReader.isMultiDb() && (Model.sharedInstance().getSelectedPid() != null) ||
                      !ConfigReader.isMultiDb())) {
                    AuthAction eventbaseAction = new AuthAction(action.getParent(), new AuthAction.IListener() {
                      @Override public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
                        AuthAction parent = action.getParent();
                        if(parent != null) {
                          if(success) {
                            Authority.this.perform(parent);
                          }
                          else {
                            parent.failure(error);
                          }
                        }
                      }
                    });
                    Auth.sharedInstance().getDefaultAuthority().finishLoginStrategy(Auth.Strategy.CUSTOM, eventbaseAction);
                  }
                  else {
                    // The original action is retried first. The profile import below is enqueued
                    // as a separate action and does not wait for that retry.
                    Authority.this.perform(parent);

                    final AuthCredentials credentials = Authority.this.credentialsForAction(action);
                    final DataObject attendee = Attendee.myAttendee();
                    final boolean hasAttendeeListPermission = JsonUtil.nullBoolean(credentials.getUserPermissionsJso(), "attendee.list");
                    final boolean isAttendeeValid = (attendee != null && attendee.isValid());
                    final boolean isFacebookDefaultStrategy = Authority.this.defaultLoginStrategy() == Auth.Strategy.FACEBOOK;
                    final boolean isLinkedinDefaultStrategy = Authority.this.defaultLoginStrategy() == Auth.Strategy.LINKEDIN;
                    final boolean isProfilePopulated = AttendeeStatus.sharedInstance().isProfilePopulated();
                    final boolean hasGamePermissions = Authority.this.gameAccess() == 0;
                    // The import runs only when all of these hold: no valid attendee, no populated
                    // profile, the attendee.list or game permission, and Facebook or LinkedIn as
                    // default login strategy. With a custom authority the base
                    // defaultLoginStrategy() returns CUSTOM, so the import is skipped unless a
                    // subclass overrides it.
                    boolean importAttendee = !isAttendeeValid && !isProfilePopulated && (hasAttendeeListPermission || hasGamePermissions)
                                             && (isFacebookDefaultStrategy || isLinkedinDefaultStrategy);

                    // Import the attendee profile if it hasn't been imported yet
                    if(importAttendee) {
                      new AuthAction(AuthAction.Type.ACTION_ATTENDEE_PROFILE_IMPORT, null).enqueue();
                    }
                  }
                }
                else {
                  // A null error means the login was resolved without error (e.g. cancelled);
                  // update the throttle so the action fails fast.
                  if(error == null) {
                    action.updateThrottle();
                  }
                  parent.failure(error);
                }
              }
            }
          });

          switch(strategy) {
            case DEFAULT:
              this.login(ac, Auth.Strategy.DEFAULT);
              break;
            case CUSTOM:
              Authority customAuthority = this.getCustomStrategyAuthority();
              // If the custom login is already valid, only the default-side finish is needed;
              // otherwise the third-party login runs first.
              if((customAuthority != null) && customAuthority.isLoggedIn(ac, Auth.Strategy.DEFAULT)) {
                // If we already have a custom login to a 3rd party service then build that into eventbase login
                finishLoginStrategy(strategy, ac);
              }
              else {
                // redirect logic to start with the 3rd party authority first
                this.doLoginStrategy(strategy, ac);
              }
              break;
              default:

            // For third-party strategies, an active service session only needs the finish step;
            // otherwise the full service login runs.
            if(this.serviceLoggedin(strategy, ac)) {
              // Needed to finish login with eventbase
              finishLoginStrategy(strategy, ac);
            }
            else {
              this.doLoginStrategy(strategy, ac);
            }
            break;
          }
          return;
        }
      }

      // Permissions are checked last, after any login or refresh, so they read the credentials as
      // they stand then.
      if(this.allows(action)) {
        this.doPerform(action);
        Log.v(this, "performed: " + action);
      }
      else {
        action.failure(new AppError(Rx.s(R.string.you_are_not_authorized_to_perform_this_action)));
      }
    }
    else {
      // It's too soon to perform the sync action.
      Log.v(this, "throttled: " + action);
      action.cancel();
    }
  }

  /**
   * Favorite mode: 2 for attendees in matchmaker mode, 1 for objects with more than two favorite degrees, 0 otherwise.
   * @param obj data object
   * @return mode
   */
  public int getFavoriteMode(@NonNull DataObject obj) {
    // An attendee in matchmaker mode gives 2. Any other object with 3 or more favorite degrees
    // gives 1, and one with 2 degrees gives 0.
    return ((obj instanceof Attendee) && KV.CONFIG_attendee_favorite_mode_matchmaker()) ? 2 :
      ((getFaveDegreeCount(obj) > 2) ? 1 : 0); 
  }

  /**
   * Whether the favorite of an object can be edited.
   * @param obj data object
   * @return editable?
   */
  @SuppressWarnings("unused")
  public boolean canEditFavorite(@NonNull DataObject obj) { 
    return true; 
  }

  /**
   * The credential may override the construction and display of the favorite dialog.
   * @param obj data object
   */
  @SuppressWarnings("unused")
  public void editFavoriteDialog(@NonNull DataObject obj) {
    // this method intentionally left blank for override 
  }

  /**
   * Whether feedback can be given for an object.
   * @param obj data object
   * @return feedback allowed?
   */
  @SuppressWarnings("unused")
  public boolean canFeedback(@NonNull DataObject obj) { 
    return true; 
  }
  
  /**
   * The credential may override the construction and display of the feedback dialog.
   * @param obj data object
   */
  @SuppressWarnings("unused")
  public void feedbackDialog(@NonNull DataObject obj) {
    // this method intentionally left blank for override 
  }

  /**
   * Sync object infos used by favorite sync.
   * @return favorite sync object infos
   */
  public SyncObjInfo[] faveSyncObjInfos() {
    return new SyncObjInfo[0];
  }

  /**
   * Called when the permissions of a data object changed.
   * @param obj data object
   */
  @SuppressWarnings("unused")
  public void permissionsChanged(@NonNull DataObject obj) {
    // this method intentionally left blank for override 
  }

  /**
   * Updates custom permissions.
   * @param jso json object
   */
  public void updateCustomPermissions(@Nullable JSONObject jso) {
    // this method intentionally left blank for override 
  }
 
  /**
   * Return a bit field that contains the parsed "access_effect"
   * @param accessEffect access_effect string from dependencies
   * @return bits: 1 = enable, 2 = visible.
   */
  public int parseAccessEffect(@Nullable String accessEffect) {
    int result = 0;
    if(accessEffect != null) {
      // Tokens are matched exactly and case-sensitively; unknown tokens are ignored.
      // "enabled/visible" gives 3, "visible" gives 2 and "Enable" gives 0.
      for(String effect : accessEffect.split("/")) {
        if("enable".equals(effect) || "enabled".equals(effect)) {
          result |= 1;
        }
        else if("visible".equals(effect)) {
          result |= 2;
        }
      }
    }
    return result;
  }

  /**
   * Is the attendee restricted access?
   * @param obj data object
   * @param restrictions restriction string
   * @return 0 if not restricted, otherwise the access effect bits (1 = enable, 2 = visible).
   */
  protected int access(@NonNull DataObject obj, @Nullable String restrictions) {
    // Restrictions are read as JSON whose keys are permission names; a value that is not JSON is
    // taken as one permission name. Holding any of those permissions returns 0, meaning not
    // restricted. Otherwise the object's access effect applies, and an empty effect gives 2
    // (visible, not enabled). For example, "attendee.list" without that permission and effect
    // "enable/visible" gives 3.
    int result = 0;
    if(restrictions != null && (restrictions.length() != 0)) {
      JSONObject jso = null;
      try { jso = new JSONObject(restrictions); } catch(Exception ex) {}
      if(jso == null) {
        jso = new JSONObject();
        try { jso.put(restrictions, 1); } catch(Exception ex) { return result; }
      }
      JSONObject permissionsJso = this.currentCredentials().getUserPermissionsJso();
      if(permissionsJso != null) {
        for(Iterator<String> iter = jso.keys(); iter.hasNext(); ) {
          String key = iter.next();
          if(JsonUtil.nullBoolean(permissionsJso, key)) {
            return result;
          }
        }
      }
      // else
      String effect = obj.getAccessEffect();
      result = ((effect == null) || (effect.length() == 0)) ? 2 : this.parseAccessEffect(effect);
    }
    return result;
  }
  
  /**
   * Can present a dialog when an access restriction is present.
   * @param obj data object
   * @param access access effect bits
   */
  @SuppressWarnings("unused")
  protected void accessDialog(@NonNull DataObject obj, int access) {
    // this method intentionally left blank for override 
  }
  
  /**
   * Does the attendee need a registration for this object?
   * @param obj data object
   * @return does the object need a registration?
   */
  @SuppressWarnings("unused")
  public boolean isRegistrationRequired(@NonNull DataObject obj) { 
    return false; 
  }
  
  /**
   * Does the current user's profile represent this user?
   * @param obj data object
   * @return is the attendee related to the user? null means this doesn't apply to this Authority.
   */
  @SuppressWarnings("unused")
  public @Nullable Boolean isMyself(@NonNull DataObject obj) { 
    return null; 
  }

  /**
   * Gets the attendee related to a data object.
   * @param obj data object
   * @return attendee object if this is related to an attendee (null means no)
   */
  @SuppressWarnings("unused")
  public @Nullable DataObject getAttendee(@NonNull DataObject obj) {
    return null;
  }

  /**
   * Gets the attendee master type for a data object.
   * @param obj data object
   * @return master type, if any
   */
  @SuppressWarnings("unused")
  public @Nullable DataObject getAttendeeMasterType(@NonNull DataObject obj) {
    return null;
  }

  /**
   * Gets attendee analytics customDimension value
   * @return null by default
   */
  public @Nullable String getAnalyticsCustomDimensionValue() {
    return null;
  }

  /**
   * URL of an external edit profile screen
   * @return url or null if not available
   */
  public @Nullable URL externalEditProfileUrl() {
    return null;
  }

  /**
   * URL of an external inbox/messages screen
   * @return url or null if not available
   */
  public @Nullable URL externalInboxUrl() {
    return null;
  }

  /**
   * URL for external attendee messaging
   * @param attendeeObject DataObject of Attendee
   * @return url or null if not available
   */
  @SuppressWarnings("UnusedParameters")
  public @Nullable URL externalSendMessageUrl(@NonNull DataObject attendeeObject) {
    return null;
  }

  /**
   * Updates a favorite, registering first if the object requires a registration.
   *
   * @param action favorite update action
   */
  protected void updateFavorite(final ActionFavoriteUpdate action) {
    final DataObject obj = action.getObj();
    if(obj != null) {
      if(obj.isRegistrationRequired()) {
        // Objects that need registration go through ACTION_REGISTER, and its result completes this
        // action. The favorite is not set locally on this path.
        new AuthAction(action.getActivity(), AuthAction.Type.ACTION_REGISTER, obj, new AuthAction.IListener() {
          @Override public void complete(@NonNull AuthAction unused, boolean success, @Nullable AppError error) {
            action.handle(success, error);
          }
        }).enqueue();
      }
      else {
        this.localUpdateFavorite(action);
      }
    }
  }

  /**
   * Sets the favorite degree locally.
   * @param action favorite update action
   */
  protected void localUpdateFavorite(@NonNull ActionFavoriteUpdate action) {
    final DataObject obj = action.getObj();
    if(obj == null) {
      action.failure(new AppError("Could not set favorite", new Throwable("Null object")));
    }
    else {
      final Store store = obj.getStore();
      if(store == null) {
        action.failure(new AppError("Could not set favorite", new Throwable("Null object store")));
      }
      else {
        int degree = action.getTargetDegree();

        final int count = this.getFaveDegreeCount(obj);
        if(action.getToggle()) {
          // Toggling cycles through the degrees: with 3 degrees, 0 → 1 → 2 → 0. An explicit degree
          // at or above the count fails instead of wrapping.
          degree = (obj.getFavoriteDegree() + 1);
          if(degree >= count) {
            degree = 0;
          }
        }
        else {
          if(degree >= count) {
            action.failure(new AppError("Could not set favorite", new Throwable("Degree is out of range")));
            return;
          }
        }
        store.setFavorite(obj, degree, 0, null, true);
        action.success();
      }
    }
  }

  /**
   * Gets the AuthAction types that can prompt you to log in, if not logged in
   *
   * @return action types that can show a login prompt
   */
  @NonNull protected AuthAction.Type[] actionsToShowLoginPrompt() {
    final String actionsStr = KV.CONFIG_show_login_prompt_auth_actions();
    final ArrayList<AuthAction.Type> result = new ArrayList<>();

    if(actionsStr != null) {
      final String ACTION_PREFIX = "ACTION_";
      for(String s : StringUtil.arrayValue(actionsStr)) {
        // Entries are upper-cased with the US locale and given the prefix if it is missing:
        // "favorite_sync" becomes "ACTION_FAVORITE_SYNC".
        s = s.toUpperCase(Locale.US);
        if(!s.startsWith(ACTION_PREFIX)) {
          s = ACTION_PREFIX + s;
        }
        AuthAction.Type type;
        try {
          type = AuthAction.Type.valueOf(s);
        } catch(IllegalArgumentException e) {
          type = null;
        }
        if(type != null) {
          result.add(type);
        }
      }
    }
    return result.toArray(new AuthAction.Type[result.size()]);
  }

  /**
   * Default method to handle a ActionSharePost; must be overridden by services that support sharing.
   */
  public void sharePost(@NonNull ActionSharePost action) {
    Log.e(this, "This must be overridden by callers, it should have already been redirected to a Service such as FacebookService");
    return;
  }

  /**
   * Records the synced time for supported favorite and lead sync actions.
   */
  public void updateSyncedDateForAction(@NonNull AuthAction action) {
    // Only unsynced-favorite and lead syncs record a synced time, and only when this authority
    // supports them.
    if((action.getType() == AuthAction.Type.ACTION_FAVORITE_SYNC_UNSYNCED) || (action.getType() == AuthAction.Type.ACTION_LEADGEN_SYNC)) {
      if(this.supports(action)) {
        // Only mark synced items if they are even supported
        Prefs.sharedInstance().setSyncedAuthActionTime(action, Model.systemDateTime());
      }
    }
  }

  /**
   * Returns the prefix (DB type) for the DataObject.  For the base
   * Authority just use the db type name.  Override to provide custom names for subclass
   * DataObjects.
   * @param obj data object
   * @return prefix
   */
  public @Nullable String dbTypeNameForObj(@NonNull DataObject obj) {
    return obj.getDbTypeName();
  }

  /**
   * @return if the login screen shows an OK button in the nav bar
   */
  public boolean loginShowOkInNavBar() {
    return false;
  }

  /***********************
   * Authority Endpoints *
   ***********************/

  /**
   * Returns the login web URL.  This is an optional alternate login scheme (default is null)
   *
   * @return Web based login URL
   */
  @SuppressWarnings("SameReturnValue")
  public @Nullable URL getLoginWebUrl() {
    return null;
  }

  /**
   * Gets default login user name, in debug builds only.
   *
   * @return username (null)
   */
  @SuppressWarnings("WeakerAccess")
  public @Nullable String getLoginDialogDefaultUserName() {
    return Util.isDebugBuild() ? Product.getInstance().debugDefaultUserName() : null;
  }

  /**
   * Gets default login password, in debug builds only.
   *
   * @return password (null)
   */
  public @Nullable String getLoginDialogDefaultPassword() {
    return Util.isDebugBuild() ? Product.getInstance().debugDefaultPassword() : null;
  }

  /**
   * Gets password error message (alternate message during login).
   *
   * @return message for login
   */
  @SuppressWarnings("WeakerAccess")
  public @Nullable String getLoginPasswordErrorMessage() {
    return KV.SEMANTICS_login_password_error_message();
  }

  /**
   * Get generic failure message.
   * @return generic failure message
   */
  public @Nullable String getGenericFailureMessage() {
    return KV.API_generic_failure_message();
  }

  /**
   * Get registration failure message.
   * @return generic failure message
   */
  @SuppressWarnings("WeakerAccess")
  public @Nullable String getRegistrationFailureMessage() {
    return KV.API_registration_failure_message();
  }

  /**
   * Get server failure message.
   * @return generic failure message
   */
  public @Nullable String getServerFailureMessage() {
    return KV.API_server_failure_message();
  }

  /**
   * Specifies if the Authority has support for the scanner login screen.
   * @return if the scanner login is enabled
   */
  public boolean getLoginSupportsScanner() {
    return KV.CONFIG_enable_login_scanner();
  }

  /**
   * Regular expression used to capture the id from a scanned login code.
   *
   * @return capture regex
   */
  @SuppressWarnings("WeakerAccess")
  public @Nullable String getLoginScannerIdCaptureRegex() {
    return KV.CONFIG_login_scanner_id_capture_regex();
  }

  /**
   * Gets http access user name (available to all Authorities).
   *
   * @return user name
   */
  public @NonNull String getHttpAccessUserName() {
    return "default_user";
  }

  /**
   * Gets http access password (available to all Authorities).
   *
   * @return password
   */
  public @NonNull String getHttpAccessPassword() {
    return "HTTP_ACCESS_PASSWORD";
  }

  /**
   * Determines the server version of the URL from its "v1/" or "v2/" path.
   * 
   * @param url web url to get the server version
   * @return API version number
   */
  public int serverVersion(@Nullable URL url) {
    // "v1/" is checked first, so a URL containing both markers counts as 1. A URL with neither, or
    // a null URL, is version 0. Version 0 makes a 403 force re-auth and puts the token in a
    // header.
    int result = 0;
    if(url != null) {
      String s = url.toString();
      if(s.contains("v1/")) {
        result = 1;
      }
      else if(s.contains("v2/")) {
        result = 2;
      }
    }
    return result;
  }

  /**
   * Returns the server to use.
   *
   * @return result.
   */
  @SuppressWarnings("WeakerAccess")
  public @Nullable String apiHost() {
    return KV.AUTH_custom_api_host();
  }

  /**
   * Returns the alternate web host to use
   * @return web host
   */
  @SuppressWarnings("WeakerAccess")
  public @Nullable String webHost() {
    return KV.AUTH_custom_web_host();
  }

  /**
   * Returns the second alternate web host to use
   * @return web host
   */
  @SuppressWarnings("WeakerAccess")
  public @Nullable String webHost2() {
    return KV.AUTH_custom_web_host_2();
  }

  /**
   * Creates and URL from the given string.
   *
   * @param url URL to evaluate
   * @return result
   */
  @SuppressWarnings("WeakerAccess")
  public @Nullable URL webserviceUrl(String url) {
    if(url != null && !StringUtil.isHttp(url)) {
      // Relative paths get the API domain prepended, as in getWebServiceUrl, but the result is a
      // URL object.
      url = ConfigReader.getEventbaseAPIDomain() + url;
    }
    return StringUtil.validUrl(url);
  }

  /**
   * URL for login.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL authorizeUrl() {
    return this.webserviceUrl(KV.API_url_live_authenticate());
  }

  /**
   * URL for facebook login.
   *
   * @return null
   */
  public @Nullable URL authorizeFacebookUrl() {
    return null;
  }

  /**
   * URL for logout.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL logoutUrl() {
    return this.webserviceUrl(KV.API_url_live_logout());
  }

  /**
   * URL for share.
   * 
   * @return null
   */
  public @Nullable URL shareUrl() {
    return null;
  }

  /**
   * URL for attendee DB.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL attendeeDBUrl() {
    return this.webserviceUrl(KV.API_url_attendee_list_get_updates());
  }

  /**
   * URL for updating attendee profile.
   *
   * @return URL, or null if not configured
   */
  public @Nullable URL attendeeUpdateProfileUrl() {
    return this.webserviceUrl(KV.API_url_profile_update());
  }

  /**
   * Retrieves the URL to retrieve the current logged-in attendee profile
   *
   * @return Attendee profile URL
   */
  @SuppressWarnings("WeakerAccess")
  public @Nullable URL attendeeProfileGetUrl() {
    return this.webserviceUrl(KV.API_url_profile_get());
  }

  /**
   * URL for attendee sync.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL attendeeSyncUrl() {
    return this.webserviceUrl(KV.API_url_attendee_sync());
  }
  
  /**
   * URL for Attendee Fave Sync 
   * 
   * @return null
   */
  public @Nullable URL attendeeFaveSyncUrl() {
    return null;
  }

  /**
   * URL for activating badge.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL activateBadgeCheckUrl() {
    return this.webserviceUrl(KV.API_badge_link_check_url());
  }

  /**
   * URL for confirming badge activation.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL activateBadgeConfirmUrl() {
    return this.webserviceUrl(KV.API_badge_link_url());
  }
  
  /**
   * URL for resending activation code.
   * 
   * @return null
   */
  public @Nullable URL activateBadgeResendCode() {
    return null;
  }

  /**
   * Gets synchronization URL for dataset.
   *
   * @return Low level DataSet Synchronization URL
   */
  public @Nullable URL datasetSyncUrl() {
    // Built from the schedule DB domain with the CID as a query value, for example
    // "<domain>v1/admin/info/cluster/guides/?cid=c1".
    return StringUtil.validUrl(ConfigReader.getEventbaseScheduleDBDomain() +
          "v1/admin/info/cluster/guides/?cid=" + ConfigReader.getCid());
  }

  /**
   * Gets synchronization URL for dataset categories.
   *
   * @return null
   */
  public @Nullable URL datasetCategorySyncUrl() {
    return null;
  }

  /**
   * URL for adding a service 3rd party identity.
   *
   * @return API path.
   */
  public @Nullable URL addServiceIdUrl() {
    return this.webserviceUrl(KV.API_url_live_add_identity());
  }

  /**
   * URL for fave sync.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL faveSyncUrl() {
    return this.webserviceUrl(KV.API_url_favorite_sync());
  }

  /**
   * URL for fave attendee sync.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL faveAttendeeSyncUrl() {
    return this.faveSyncUrl();
  }

  /**
   * Does the favorite sync go in a single direction (no download from web)
   * @return boolean whether favorite sync goes in one direction (upload only)
   */
  public boolean faveSyncIsOneWay() {
    return false;
  }

  /**
   * Does the favorite sync api support updating the favorite state of individual objects?
   * @return boolean whether favorite sync add/remove supports individual objects
   */
  @SuppressWarnings("SameReturnValue")
  public boolean faveSyncSupportsPartial() {
    return false;
  }

  /**
   * Gets the number of favorite degrees supported by a given DataObject.
   * 
   * @param dataObject data dataObject
   * @return count
   */
  public int getFaveDegreeCount(DataObject dataObject) {
    TabDefinition[] tabs = Model.sharedInstance().getFavoriteTabs();
    // The first tab that lists the object's display type decides, so tab order matters. When no
    // tab matches, the configured maximum applies.
    for(TabDefinition tab : tabs) {
      String[] types = tab.getTypes();
      for(String type : types) {
        if(type.equals(dataObject.getDetailsDisplayType()))
          return tab.getMaxFavoriteDegree();
      }
    }
    return KV.CONFIG_favorite_degree_max();
  }
  
  /**
   * The sync delay to use when synching.
   * @return delay time in seconds
   */
  @SuppressWarnings("WeakerAccess")
  public double syncDelay() {
    return KV.CONFIG_sync_delay();
  }

  /**
   * URL for feedback sync.
   *
   * @return URL, or null if not configured
   */
  public @Nullable URL feedbackSyncUrl() {
    return Product.getInstance().isOreilly() ? webserviceUrl("v1/feedback/sync/") : this.webserviceUrl(KV.API_url_feedback_sync());
  }

  /**
   * Does feedback sync only support attendance?
   * @return boolean whether URL for feedback only supports synching attendance
   */
  @SuppressWarnings("WeakerAccess")
  public boolean feedbackSyncAttendanceOnly() {
    return false;
  }

  /**
   * Get forgot password url.
   *
   * @return forgot password url
   */
  public @Nullable URL forgotPasswordUrl()
  {
    return null;
  }

  /**
   * URL for friends sync.
   *
   * @return URL
   */
  public @Nullable URL friendsSyncUrl() {
    return StringUtil.validUrl("http://www.sync.example");
  }

  /**
   * URL for minigame actions.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL gameAddActionUrl() {
    return this.webserviceUrl(KV.API_url_game_add_action());
  }

  /**
   * URL for minigame connections.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL gameAddConnectionUrl() {
    return this.webserviceUrl(KV.API_url_game_add_connection());
  }
  
  /**
   * URL for minigame points.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL gameGetPointsUrl() {
    return this.webserviceUrl(KV.API_url_game_get_points());
  }

  /**
   * URL for minigame rank.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL gameGetRankUrl() {
    return this.webserviceUrl(KV.API_url_game_get_rank());
  }

  /**
   * URL for minigame stats.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL gameGetStatsUrl() {
    return this.webserviceUrl(KV.API_url_game_get_stats());
  }

  /**
   * URL for minigame leaderboard.
   *
   * @return URL, or null if not configured
   */
  public @Nullable URL gameLeaderboardUrl() {
    return this.webserviceUrl(KV.API_url_game_leaderboard());
  }

  /**
   * URL for adding actions
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL actionAddActionsUrl() {
    return this.webserviceUrl(KV.API_url_action_add_actions());
  }

  /**
   * Returns action get rank url.
   *
   * @return action get rank url
   */
  public @Nullable URL actionGetRankUrl() {
    return this.webserviceUrl(KV.API_url_action_get_rank());
  }
  
  /**
   * URL for action sections
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL actionGetSectionsUrl() {
    return this.webserviceUrl(KV.API_url_action_get_sections());
  }

  /**
   * URL for action leaderboards.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL actionLeaderboardUrl() {
    return this.webserviceUrl(KV.API_url_action_leaderboard());
  }

  /**
   * URL for action matches
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL actionMatchesUrl() {
    return this.webserviceUrl(KV.API_url_profile_matches());
  }

  /**
   * URL for action matches from the attendee perspective
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL actionMatchesAttendeeUrl() {
    return this.webserviceUrl(KV.API_url_profile_matches_attendees());
  }

  /**
   * URL for sending email messages.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL messageEmailUrl() {
    return this.webserviceUrl(KV.API_url_message_email());
  }

  /**
   * URL for sending messages.
   * @return null
   */
  public @Nullable URL messageSendUrl() {
    return null;
  }

  /**
   * URL for liking a message.
   *
   * @return URL, or null if not configured
   */
  public @Nullable URL messageStreamPSNLikeMessageUrl() {
    return this.webserviceUrl(KV.API_url_psn_message_like());
  }

  /**
   * URL for private social network message detail.
   *
   * @return URL, or null if not configured
   */
  public @Nullable URL messageStreamPSNDetailUrl() {
    return this.webserviceUrl(KV.API_url_psn_message_detail());
  }

  /**
   * URL for retrieving a list of private social network messages.
   *
   * @return URL, or null if not configured
   */
  @SuppressWarnings("WeakerAccess")
  public @Nullable URL messageStreamPSNListUrl() {
    return this.webserviceUrl(KV.API_url_psn_list());
  }

  /**
   * URL for deleting a private social network message.
   *
   * @return URL, or null if not configured
   */
  @SuppressWarnings("WeakerAccess")
  public @Nullable URL messageStreamPSNMessageDeleteUrl() {
    return this.webserviceUrl(KV.API_url_psn_message_delete());
  }

  /**
   * URL for moderating a stream message.
   *
   * @return URL, or null if not configured
   */
  @SuppressWarnings("WeakerAccess")
  public @Nullable URL messageStreamMessageModerateUrl() {
    return this.webserviceUrl(KV.API_url_stream_moderate_message());
  }

  /**
   * URL for syncing stream messages (publish to stream)
   * @return URL, or null if not configured
   */
  public @Nullable URL messageStreamSyncUrl() {
    return this.webserviceUrl(KV.API_url_stream_sync());
  }

  /**
   * URL for messages.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL messageSyncUrl() {
    return this.webserviceUrl(KV.API_url_message_sync());
  }

  /**
   * URL for notes.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL notesSyncUrl() {
    return this.webserviceUrl(KV.API_url_note_sync());
  }
  
  /**
   * URL to sync with share my schedule network
   * 
   * @return URL
   */
  public @Nullable URL shareMyScheduleUrl() {
    return StringUtil.validUrl("http://www.sync.example");
  }

  /**
   * URL for polls feed
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL sessionLivePollsUrl() {
    return this.webserviceUrl(KV.API_url_sessions_with_polls());
  }

  /**
   * URL for listing users.
   *
   * @return URL, or null if not configured
   */
  public @Nullable URL sessionLiveUsersUrl() {
    return this.webserviceUrl(KV.API_url_radar_view());
  }

  /**
   * URL for users detailed.
   *
   * @return URL, or null if not configured
   */
  public @Nullable URL sessionLiveUsersDetailedUrl() {
    return this.webserviceUrl(KV.API_url_radar_details());
  }

  /**
   * URL to set users as being active in the session.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL sessionLiveSetActive() {
    return this.webserviceUrl(KV.API_url_radar_join());
  }

  /**
   * URL to set users as being not in the session.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL sessionLiveSetInactive() {
    return this.webserviceUrl(KV.API_url_radar_leave());
  }

  /**
   * URL to get session live info.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL sessionLiveInfoUrl() {
    return this.webserviceUrl(KV.API_session_live_info_url());
  }
  
  /**
   * URL to sync polls.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL pollSyncUrl() {
    return this.webserviceUrl(KV.API_url_poll_sync());
  }
  
  /**
   * URL to eventbrite tickets
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL eventbriteTicketsUrl() {
    return this.webserviceUrl(KV.API_url_eventbrite_tickets());
  }

  /**
   * URL to leadgen private data.
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL leadgenPrivateDataUrl() {
    return this.webserviceUrl(KV.API_url_profile_get_private_data());
  }
  
  /**
   * URL to sync leads
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL leadgenSyncApi() {
    return this.webserviceUrl(KV.API_url_lead_sync());
  }

  /**
   * URL to attendee data extensions
   * 
   * @return URL, or null if not configured
   */
  public @Nullable URL attendeeDataExtensionsUrl() {
    return this.webserviceUrl(KV.API_attendee_data_extensions_url());
  }

  /**
   * URL to upload an image
   *
   * @return URL, or null if not configured
   */
  public @Nullable URL uploadImageUrl() {
    return StringUtil.validUrl(KV.API_url_upload_image());
  }

  /**
   * Hostname key used to load the certificate for SSL pinning.
   *
   * @param url URL to check
   * @return host key, or null if the URL is not pinned
   */
  @SuppressWarnings("WeakerAccess")
  public @Nullable String sslHostForUrl(@NonNull URL url) {
    final String eventbaseSSLHost = "webservice.api.example";
    // This is a substring match, so any host containing this name, such as a subdomain, uses the
    // same certificate.
    return (url.getHost().contains(eventbaseSSLHost)) ? eventbaseSSLHost : null;
  }

  /**
   * Filename for the certificate to load for SSL pinning for a given URL.
   * The basic implementation simply returns the matched host name.
   *
   * @param url URL to check
   * @return file name, or null if the URL is not pinned
   */
  public @Nullable String sslCertificateFilenameForUrl(@NonNull URL url) {
    return sslHostForUrl(url);
  }

  /**
   * Loads and caches the public key used for SSL pinning of a URL, read from the
   * certificate asset named after {@link #sslCertificateFilenameForUrl(URL)} with a ".der" suffix.
   *
   * @param url URL to check
   * @return public key, or null if the URL is not pinned or the key could not be loaded
   */
  public @Nullable RSAPublicKey sslPublicKeyForUrl(@NonNull URL url) {
    RSAPublicKey result = null;
    String fileName = sslCertificateFilenameForUrl(url);
    if(fileName != null) {
      try {
        // Keys are cached by certificate file name. A failed load is not cached, so it is tried
        // again on every request, and null is returned each time it fails.
        result = mSslPublicKeys.get(fileName);
        if(result == null) {

          // Loading the DER file
          byte[] keyBytes = FileUtil.readAsset(Auth.sharedInstance().getContext(), fileName + ".der");
          CertificateFactory cf = CertificateFactory.getInstance("X509");
          Certificate cert = cf.generateCertificate(new ByteArrayInputStream(keyBytes));
          PublicKey pubKey = cert.getPublicKey();

          // We probably shouldn't assume RSA here...
          result = (RSAPublicKey)pubKey;
          mSslPublicKeys.put(fileName, result);
        }
      }
      catch (Exception ex) {
        Log.e(this, Log.currentMethodName(), ex);
      }
    }
    return result;
  }

  /************
   *  OTHER  *
   ***********/

  /**
   * Whether this Authority overrides the attendee favorite sync.
   *
   * @return boolean of whether or not AttendeeFaveSync is overridden
   */
  public boolean overridesAttendeeFaveSync() {
    return false;
  }

  /**
   * Whether this Authority overrides the schedule favorite sync.
   *
   * @return boolean of whether or not ScheduleFaveSync is overridden
   */
  public boolean overridesScheduleFaveSync() {
    return false;
  }

  /**
   * @return if user name field is shown to user
   */
  public boolean showLoginUsernameField() {
    return true;
  }

  /**
   * @return if password field is shown to user
   */
  public boolean showLoginPasswordField() {
    return true;
  }

  /**
   * Provides the QR Code.
   *
   * Returns the qr_code of the user profile data, or else the original serial of the user's attendee.
   *
   * @return the QR Code
   */
  public @Nullable String getQrCode() {
    String result;
    final AuthCredentials credentials = this.currentCredentials();
    // The code is read from profile.data.qr_code in the stored user data. A missing or empty code
    // falls back to the attendee's original serial.
    JSONObject jso = JsonUtil.nullJso(JsonUtil.nullJso(credentials.getUserDataJso(), "profile"), "data");
    result = JsonUtil.nullString(jso, "qr_code");
    if(result == null || result.length() == 0) {
      // Get from attendee
      final DataObject attendee = Attendee.myAttendee();
      result = (attendee == null) ? null : attendee.getOriginalSerial();
    }
    return result;
  }

  /**
   * Resets all cached credentials after unit tests.
   */
  public void unitTestTeardown() {
    for(AuthCredentials credentials : mCredentialsByGroup.values()) {
      credentials.reset();
    }
  }

}
