/*
 * Persists app and user settings in two key-value stores. One is a master store that applies
 * whichever pid is selected. The other is a per-pid store that changePid opens. initialize creates
 * the single instance and sharedInstance returns it; until changePid runs, each pid-scoped getter
 * returns its default and each pid-scoped setter does nothing. Most members are getter/setter
 * pairs over one fixed key. A few build keys from prefixes, pids or objects, join arrays into
 * comma-separated strings, or store dates as epoch milliseconds with zero meaning unset. Schedule
 * filter state is split between the pid store and the Store of data objects, and handleNav applies
 * preference values carried by a navigation request.
 */
package com.pritelor.core.model;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.LocationUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SharedPrefs;
import com.pritelor.core.util.StringUtil;
import com.pritelor.core.util.Util;
import com.selbero.azimov.pojo.Nav;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Singleton for storing persistent preferences
 */
public class Prefs {
	/**
	 * Stays null until initialize runs, so sharedInstance returns null when called before then.
	 */
	private static Prefs sInstance = null;
	public static Prefs sharedInstance() {
		return sInstance;
	}
	/**
	 * Builds a new instance on every call and replaces any earlier one, together with its pid
	 * store and in-memory schedule date; package-private, so only code in this package can create
	 * it.
	 */
	static void initialize(Context context) {
		sInstance = new Prefs(context);
	}
	
	void stop() {
	}
	
	/**
	 * Kept so that changePid can open a new per-pid store with the same context later.
	 */
	private final Context mContext;
	
	/**
	 * Holds settings that do not depend on the selected pid; resetPid leaves it alone and only
	 * clear wipes it.
	 */
	private final SharedPrefs mMaster;
	/**
	 * Null until changePid is first called, which is why every pid-scoped accessor checks it
	 * before reading or writing.
	 */
	private SharedPrefs mPid;
	
	/**
	 * Read once at construction; it picks the test domain names in masterDomainKey and
	 * pidDomainKey, so unit tests read and write separate stores.
	 */
	private final boolean mUnitTest;
	
	private Prefs(Context context) {
		mContext = context;
		mUnitTest = Util.isUnitTest();
		// The encryption choice is read once here for the master store, while changePid reads it
		// again for each pid store it opens.
		boolean encrypt = Product.getInstance().encryptsLocalStore();
		mMaster = new SharedPrefs(context, masterDomainKey(), encrypt);
		
	}
	/**
	 * Names the master domain: "::master::" normally and "::testmaster::" under unit tests.
	 */
	private String masterDomainKey() {
		return mUnitTest ? "::testmaster::" : "::master::";
	}
	/**
	 * Wraps the pid in separators, so each pid gets its own domain distinct from the master ones;
	 * e.g. pid "42" gives ":::42:::" normally and ":::test:::42:::" under unit tests.
	 */
	private String pidDomainKey(String pid) {
		return (mUnitTest ? ":::test:::" : ":::") + pid + ":::";
	}
	/**
	 * Replaces the pid store without clearing the old one or the schedule date; switching back to
	 * an earlier pid reopens the same domain, so that pid's values are still there.
	 */
	public void changePid(String pid) {
		boolean encrypt = Product.getInstance().encryptsLocalStore();
		mPid = new SharedPrefs(mContext, pidDomainKey(pid), encrypt);
	}
	/**
	 * Wipes both stores but keeps mPid pointing at the same store, so pid-scoped accessors keep
	 * working on it; mScheduleDate is left untouched.
	 */
	public void clear() {
		mMaster.clear();
		if(mPid != null) {
			mPid.clear();
		}
	}
	/**
	 * Resets state that lives only in memory for the pid, which clearing the stores does not
	 * reach.
	 */
	private void resetTransientPidData() {
		mScheduleDate = null;
	}
	/**
	 * Unlike clear, keeps every master setting; it drops the schedule date, then empties the
	 * current pid store, which stays selected.
	 */
	public void resetPid() {
		resetTransientPidData();
		if(mPid != null) {
			mPid.clear();
		}
	}

	private static final String ACTIVE_USERS_PROMPT_DISPLAYED = "ACTIVE_USERS_PROMPT_DISPLAYED";
	public boolean getActiveUsersPromptDisplayed() {
		return mMaster.get(ACTIVE_USERS_PROMPT_DISPLAYED, false);
	}
	public void setActiveUsersPromptDisplayed(boolean val) {
		mMaster.put(ACTIVE_USERS_PROMPT_DISPLAYED, val);
	}
	private static final String ADD_ALL_FAVORITES_TO_CALENDAR = "ADD_ALL_FAVORITES_TO_CALENDAR";
	public boolean getAddAllFavoritesToCalendar() {
		return mMaster.get(ADD_ALL_FAVORITES_TO_CALENDAR, false);
	}
	public void setAddAllFavoritesToCalendar(boolean val) {
		mMaster.put(ADD_ALL_FAVORITES_TO_CALENDAR, val);
	}
	private static final String ALERT_CLOSES_PREFIX = "ALERT_CLOSES_";
	/**
	 * A null type maps to the bare prefix; e.g. type "news" reads "ALERT_CLOSES_news", and the
	 * count defaults to 0.
	 */
	public int getAlertClosesForType(@Nullable String type) {
		String key = ALERT_CLOSES_PREFIX + (type == null ? "" : type);
		return mMaster.get(key,0);
	}
	public void setAlertClosesForType(@Nullable String type, int val) {
		String key = ALERT_CLOSES_PREFIX + (type == null ? "" : type);
		mMaster.put(key, val);
	}
	private static final String ALERTS_HIDDEN_PREFIX = "ALERTS_HIDDEN_";
	/**
	 * Uses the same keying as the alert close counts under its own prefix, and defaults to false.
	 */
	public boolean getAlertsHiddenForType(@Nullable String type) {
		String key = ALERTS_HIDDEN_PREFIX + (type == null ? "" : type);
		return mMaster.get(key,false);
	}
	public void setAlertsHiddenForType(@Nullable String type, boolean val) {
		String key = ALERTS_HIDDEN_PREFIX + (type == null ? "" : type);
		mMaster.put(key, val);
	}
	private static final String APP_PASSWORD_ENTERED = "APP_PASSWORD_ENTERED";
	public boolean getAppPasswordEntered() {
		return mMaster.get(APP_PASSWORD_ENTERED, false);
	}
	public void setAppPasswordEntered(boolean val) {
		mMaster.put(APP_PASSWORD_ENTERED, val);
	}
	private static final String APP_STORE_ID = "APP_STORE_ID";
	@Nullable
	public String getAppStoreId() {
		return mMaster.get(APP_STORE_ID, null);
	}
	public void setAppStoreId(@Nullable String val) {
		mMaster.put(APP_STORE_ID, val);
	}
	private static final String APP_VERSION_AT_LAST_APP_STORE_CHECK = "APP_VERSION_AT_LAST_APP_STORE_CHECK";
	@Nullable
	public String getAppVersionAtLastAppStoreCheck() {
		return mMaster.get(APP_VERSION_AT_LAST_APP_STORE_CHECK, null);
	}
	public void setAppVersionAtLastAppStoreCheck(@Nullable String val) {
		mMaster.put(APP_VERSION_AT_LAST_APP_STORE_CHECK, val);
	}
	
	/**
	 * Stores the app version at the moment of asking instead of a boolean, so the getter is true
	 * only while the running version equals the stored one; after an app update it reads false
	 * again.
	 */
	private static final String ASKED_FOR_RATING_VERSION = "ASKED_FOR_RATING_VERSION";
	public boolean getAskedForRating() {
		String ver = mMaster.get(ASKED_FOR_RATING_VERSION, null);
		return Util.version(Model.sharedInstance().getContext()).equals(ver);
	}
	/**
	 * Passing true records the running version from Util.version; passing false writes null in its
	 * place.
	 */
	public void setAskedForRating(boolean val) {
		mMaster.put(ASKED_FOR_RATING_VERSION, val ? Util.version(Model.sharedInstance().getContext()) : null);
	}
	
	private static final String ATTENDEE_TOP_FILTER_UID = "ATTENDEE_TOP_FILTER_UID";
	@Nullable
	public String getAttendeeTopFilterUid() {
		// Pid-scoped: null when no pid is selected.
		return mPid != null ? mPid.get(ATTENDEE_TOP_FILTER_UID, null) : null;
	}
	public void setAttendeeTopFilterUid(@Nullable String val) {
		if(mPid != null) {
			mPid.put(ATTENDEE_TOP_FILTER_UID, val);
		}
	}
	
	private static final String AUTH_ACTION_SYNC_TIME_PREFIX = "AUTH_ACTION_SYNC_TIME_";
	/**
	 * Starts from the action type's string and, when the action's object has a table name, appends
	 * ":::" and that name; e.g. a type printing as X on table T gives "X:::T", stored under
	 * "AUTH_ACTION_SYNC_TIME_X:::T".
	 */
	private String authActionTimeKey(@NonNull AuthAction action) {
		String result = action.getType().toString();
		DataObject obj = action.getObj();
		if(obj != null && obj.getDbTableName() != null) {
			result += ":::" + obj.getDbTableName();
		}
		return result;
	}
	
	/**
	 * Reads the ISO text that setSyncedAuthActionTime wrote and parses it with
	 * DateUtil.dateFromISO; returns null when no pid store is open.
	 */
	@Nullable
	public Date getSyncedAuthActionTime(@NonNull AuthAction action) {
		if(mPid != null) {
			String time = mPid.get(AUTH_ACTION_SYNC_TIME_PREFIX + authActionTimeKey(action), null);
			return DateUtil.dateFromISO(time);
		} else {
			return null;
		}
	}
	/**
	 * Writes the date as ISO text, then calls notifySyncedDateChanged; both steps are skipped when
	 * no pid is selected.
	 */
	public void setSyncedAuthActionTime(@NonNull AuthAction action, @Nullable Date val) {
		if(mPid != null) {
			mPid.put(AUTH_ACTION_SYNC_TIME_PREFIX + authActionTimeKey(action), DateUtil.dateToISO(val));
			notifySyncedDateChanged(action);
		}
	}
	
	public void notifySyncedDateChanged(@NonNull AuthAction action) {
	}
	
	private static final String BEACON_LIMITED_TRIGGERS_SECONDS = "BEACON_LIMITED_TRIGGERS_SECONDS";
	
	public double getBeaconLimitedTriggersSeconds() {
		// With no pid store, the int 0 is widened to 0.0.
		return mPid != null ? mPid.get(BEACON_LIMITED_TRIGGERS_SECONDS, 0.0) : 0;
	}
	
	public void setBeaconLimitedTriggersSeconds(double val) {
		if (mPid != null) {
			mPid.put(BEACON_LIMITED_TRIGGERS_SECONDS, val);
		}
	}

	private static final String BEACON_TRIGGERED_COUNT = "BEACON_TRIGGERED_COUNT";

	public int getBeaconTriggeredCount() {
		return mPid != null ? mPid.get(BEACON_TRIGGERED_COUNT, 0) : 0;
	}

	public void setBeaconTriggeredCount(int val) {
		if (mPid != null) {
			mPid.put(BEACON_TRIGGERED_COUNT, val);
		}
	}

	private static final String BEACON_USER_TEST_MESSAGES_ENABLED = "BEACON_USER_TEST_MESSAGES_ENABLED";
	public boolean getBeaconUserTestMessagesEnabled() {
		return mPid != null && mPid.get(BEACON_USER_TEST_MESSAGES_ENABLED, false);
	}
	public void setBeaconUserTestMessagesEnabled(boolean val) {
		if (mPid != null) {
			mPid.put(BEACON_USER_TEST_MESSAGES_ENABLED, val);
		}
	}

	private static final String BEACON_USER_TEST_SETTING_ENABLED = "BEACON_USER_TEST_SETTING_ENABLED";

	public boolean getBeaconUserTestSettingEnabled() {
		return mPid != null && mPid.get(BEACON_USER_TEST_SETTING_ENABLED, false);
	}

	public void setBeaconUserTestSettingEnabled(boolean val) {
		if (mPid != null) {
			mPid.put(BEACON_USER_TEST_SETTING_ENABLED, val);
		}
	}

	private static final String DB_SERVER_DECOMMISSIONED_COUNT = "DB_SERVER_DECOMMISSIONED_COUNT";
	/**
	 * The count is kept as a string in the master store, not as a number.
	 */
	@Nullable
	public String getDbServerDecommissionedCount() {
		return mMaster.get(DB_SERVER_DECOMMISSIONED_COUNT, null);
	}
	public void setDbServerDecommissionedCount(@Nullable String val) {
		mMaster.put(DB_SERVER_DECOMMISSIONED_COUNT, val);
	}

	private static final String DEBUG_CONFIGURATION = "DEBUG_CONFIGURATION";
	@Nullable
	public String getDebugConfiguration() {
		return mMaster.get(DEBUG_CONFIGURATION, null);
	}
	public void setDebugConfiguration(@Nullable String val) {
		mMaster.put(DEBUG_CONFIGURATION, val);
	}
	
	private static final String DEBUG_DATETIME = "DEBUG_DATETIME";
	/**
	 * Stored as epoch milliseconds with 0 as the unset marker, so a date exactly at the epoch
	 * reads back as null.
	 */
	@Nullable
	public Date getDebugDateTime() {
		long t = mMaster.get(DEBUG_DATETIME, (long) 0);
		return t == 0 ? null : new Date(t);
	}
	/**
	 * Null is written as 0, the same marker the getter turns back into null.
	 */
	public void setDebugDatetime(@Nullable Date val) {
		mMaster.put(DEBUG_DATETIME, (val == null ? 0 : val.getTime()));
	}
	
	private static final String DEBUG_DISABLE_SSL_PINNING = "DEBUG_DISABLE_SSL_PINNING";
	/**
	 * Until a value is stored, the default follows Util.isDebugBuild, so debug builds start with
	 * true and other builds with false; once stored, the saved value wins in both.
	 */
	public boolean getDebugDisableSslPinning() {
		boolean debugBuild = Util.isDebugBuild();
		return mMaster.get(DEBUG_DISABLE_SSL_PINNING, debugBuild);
	}
	public void setDebugDisableSslPinning(boolean val) {
		mMaster.put(DEBUG_DISABLE_SSL_PINNING, val);
	}
	
	private static final String DEBUG_LOCATION_LAT = "DEBUG_LOCATION_LAT";
	private static final String DEBUG_LOCATION_LON = "DEBUG_LOCATION_LON";
	/**
	 * Latitude and longitude are kept as two separate decimal strings, and
	 * LocationUtil.fromStrings rebuilds a Location from them.
	 */
	@Nullable
	public Location getDebugLocation() {
		return LocationUtil.fromStrings(mMaster.get(DEBUG_LOCATION_LAT, null),
				                        mMaster.get(DEBUG_LOCATION_LON, null));
	}
	/**
	 * Both coordinates are written with Double.toString, or both as null, so the two keys always
	 * change together.
	 */
	public void setDebugLocation(@Nullable Location val) {
		mMaster.put(DEBUG_LOCATION_LAT, (val == null ? null : Double.toString(val.getLatitude())));
		mMaster.put(DEBUG_LOCATION_LON, (val == null ? null : Double.toString(val.getLongitude())));
	}
	
	private static final String DEBUG_MODE = "DEBUG_MODE";
	public boolean getDebugMode() {
		return mMaster.get(DEBUG_MODE, false);
	}
	public void setDebugMode(boolean val) {
		mMaster.put(DEBUG_MODE, val);
	}
	/**
	 * True when either the stored flag is set or the build is a debug build; setDebugMode controls
	 * only the first part.
	 */
	public boolean getDebugModeOrBuild() {
		return getDebugMode() || Util.isDebugBuild();
	}
	
	private static final String DEBUG_REDMINE_API_KEY = "DEBUG_REDMINE_API_KEY";
	@Nullable
	public String getDebugRedmineApiKey() {
		return mMaster.get(DEBUG_REDMINE_API_KEY, null);
	}
	public void setDebugRedmineApiKey(@Nullable String val) {
		mMaster.put(DEBUG_REDMINE_API_KEY, val);
	}
	private static final String DEBUG_REDMINE_ASSIGNEE = "DEBUG_REDMINE_ASSIGNEE";
	public int getDebugRedmineAssignee() {
		return mMaster.get(DEBUG_REDMINE_ASSIGNEE, 0);
	}
	public void setDebugRedmineAssignee(int val) {
		mMaster.put(DEBUG_REDMINE_ASSIGNEE, val);
	}
	
	private static final String DEEP_MAP_DEBUG_MODE = "DEEP_MAP_DEBUG_MODE";
	public boolean getDeepMapDebugMode() {
		return mMaster.get(DEEP_MAP_DEBUG_MODE, false);
	}
	public void setDeepMapDebugMode(boolean val) {
		mMaster.put(DEEP_MAP_DEBUG_MODE, val);
	}
	private static final String DEEP_MAP_VERSION = "DEEP_MAP_VERSION";
	/**
	 * Pid-scoped: with no pid store the version reads 0 and writes are dropped.
	 */
	public int getDeepMapVersion() {
		return mPid != null ? mPid.get(DEEP_MAP_VERSION, 0) : 0;
	}
	public void setDeepMapVersion(int val) {
		if(mPid != null) {
			mPid.put(DEEP_MAP_VERSION, val);
		}
	}
	
	private static final String DEFAULT_CALENDAR_ID = "DEFAULT_CALENDAR_ID";
	public int getDefaultCalendarId() {
		return mMaster.get(DEFAULT_CALENDAR_ID, 0);
	}
	public void setDefaultCalendarId(int val) {
		mMaster.put(DEFAULT_CALENDAR_ID, val);
	}
	private static final String DELETED_FAVS_DISPLAY = "DELETED_FAVS_DISPLAY";
	public boolean getDeletedFavsDisplay() {
		return mPid != null && mPid.get(DELETED_FAVS_DISPLAY, false);
	}
	public void setDeletedFavsDisplay(boolean val) {
		if(mPid != null) {
			mPid.put(DELETED_FAVS_DISPLAY, val);
		}
	}

	private static final String DISCOVER_IS_HERE_HINT_SHOWN = "DISCOVER_IS_HERE_HINT_SHOWN";
	public boolean getDiscoverIsHereHintShown() {
		return mMaster.get(DISCOVER_IS_HERE_HINT_SHOWN, false);
	}
	public void setDiscoverIsHereHintShown(boolean val) {
		mMaster.put(DISCOVER_IS_HERE_HINT_SHOWN, val);
	}
	
	private static final String DISCOVER_QUICKPLAY_HINT_SHOWN = "DISCOVER_QUICKPLAY_HINT_SHOWN";
	public boolean getDiscoverQuickPlayHintShown() {
		return mMaster.get(DISCOVER_QUICKPLAY_HINT_SHOWN, false);
	}
	public void setDiscoverQuickPlayHintShown(boolean val) {
		mMaster.put(DISCOVER_QUICKPLAY_HINT_SHOWN, val);
	}
	
	private static final String DISCOVER_WELCOME_MESSAGE_SHOWN = "DISCOVER_WELCOME_MESSAGE_SHOWN";
	public boolean getDiscoverWelcomeMessageShown() {
		return mMaster.get(DISCOVER_WELCOME_MESSAGE_SHOWN, false);
	}
	public void setDiscoverWelcomeMessageShown(boolean val) {
		mMaster.put(DISCOVER_WELCOME_MESSAGE_SHOWN, val);
	}
	
	private static final String DOWNLOAD_RESUME_ETAG_PREFIX = "DOWNLOAD_RESUME_ETAG_";
	/**
	 * Appends the database type's uid to the prefix, so the master store keeps one ETag per
	 * database type.
	 */
	@NonNull
	private String getDownloadResumeEtagForDbPrefKey(EventbaseDB.Type type) {
		return DOWNLOAD_RESUME_ETAG_PREFIX + type.getUid();
	}
	@Nullable
	public String getDownloadResumeEtagForDb(EventbaseDB.Type type) {
		return mMaster.get(getDownloadResumeEtagForDbPrefKey(type), null);
	}
	/**
	 * Null and empty ETags are both written as null, so a blank string is never stored.
	 */
	public void setDownloadResumeEtagForDb(EventbaseDB.Type type, String etag) {
		etag = (etag == null || etag.length() == 0 ? null : etag);
		mMaster.put(getDownloadResumeEtagForDbPrefKey(type), etag);
	}
		
	private static final String FAVORITES_FOR_RATING = "FAVORITES_FOR_RATING";
	public int getFavoritesForRating() {
		return mPid != null ? mPid.get(FAVORITES_FOR_RATING, 0) : 0;
	}
	public void setFavoritesForRating(int val) {
		if(mPid != null) {
			mPid.put(FAVORITES_FOR_RATING, val);
		}
	}
	
	private static final String FAVORITES_HAS_SYNCED = "FAVORITES_HAS_SYNCED";
	public boolean getFavoritesHasSynced() {
		return mPid != null && mPid.get(FAVORITES_HAS_SYNCED, false);
	}
	public void setFavoritesHasSynced(boolean val) {
		if(mPid != null) {
			mPid.put(FAVORITES_HAS_SYNCED, val);
		}
	}
	
	private static final String FAVORITES_SYNCED_ONCE = "FAVORITES_SYNCED_ONCE";
	public boolean getFavoritesSyncedOnce() {
		return mPid != null && mPid.get(FAVORITES_SYNCED_ONCE, false);
	}
	public void setFavoritesSyncedOnce(boolean val) {
		if(mPid != null) {
			mPid.put(FAVORITES_SYNCED_ONCE, val);
		}
	}
	
	private static final String FAVORITES_VERSION = "FAVORITES_VERSION";
	@Nullable
	public String getFavoritesVersion() {
		return mPid != null ? mPid.get(FAVORITES_VERSION, null) : null;
	}
	public void setFavoritesVersion(@Nullable String val) {
		if(mPid != null) {
			mPid.put(FAVORITES_VERSION, val);
		}
	}
	
	private static final String FAVORITES_VERSION_THIRD_PARTY = "FAVORITES_VERSION_THIRD_PARTY";
	@Nullable
	public String getFavoritesVersionThirdParty() {
		return mPid != null ? mPid.get(FAVORITES_VERSION_THIRD_PARTY, null) : null;
	}
	public void setFavoritesVersionThirdParty(@Nullable String val) {
		if(mPid != null) {
			mPid.put(FAVORITES_VERSION_THIRD_PARTY, val);
		}
	}
	
	private static final String FAVORITES_ATTENDEE_VERSION_THIRD_PARTY = "FAVORITES_ATTENDEE_VERSION_THIRD_PARTY";
	@Nullable
	public String getFavoritesAttendeeVersionThirdParty() {
		return mPid != null ? mPid.get(FAVORITES_ATTENDEE_VERSION_THIRD_PARTY, null) : null;
	}
	public void setFavoritesAttendeeVersionThirdParty(@Nullable String val) {
		if(mPid != null) {
			mPid.put(FAVORITES_ATTENDEE_VERSION_THIRD_PARTY, val);
		}
	}
	
	private static final String FEEDBACK_VERSION = "FEEDBACK_VERSION";
	@Nullable
	public String getFeedbackVersion() {
		return mPid != null ? mPid.get(FEEDBACK_VERSION, null) : null;
	}
	public void setFeedbackVersion(@Nullable String val) {
		if(mPid != null) {
			mPid.put(FEEDBACK_VERSION, val);
		}
	}
	private static final String FEEDBACK_VERSION_THIRD_PARTY = "FEEDBACK_VERSION_THIRD_PARTY";
	@Nullable
	public String getFeedbackVersionThirdParty() {
		return mPid != null ? mPid.get(FEEDBACK_VERSION_THIRD_PARTY, null) : null;
	}
	public void setFeedbackVersionThirdParty(@Nullable String val) {
		if(mPid != null) {
			mPid.put(FEEDBACK_VERSION_THIRD_PARTY, val);
		}
	}
	
	
	private static final String FIRST_RUN = "FIRST_RUN";
	@Nullable
	public Date getFirstRun() {
		// Uses the same 0-means-unset millisecond encoding as the debug date and time.
		long t = mMaster.get(FIRST_RUN, (long) 0);
		return t == 0 ? null : new Date(t);
	}
	public void setFirstRun(@Nullable Date val) {
		mMaster.put(FIRST_RUN, val == null ? 0 : val.getTime());
	}
	private static final String FIRST_TIME_HIDE = "FIRST_TIME_HIDE";
	public boolean getFirstTimeHide() {
		return mMaster.get(FIRST_TIME_HIDE, false);
	}
	public void setFirstTimeHide(boolean val) {
		mMaster.put(FIRST_TIME_HIDE, val);
	}
	
	private static final String GOOGLE_ANALYTICS_OPT_OUT = "GOOGLE_ANALYTICS_OPT_OUT";
	public boolean getGoogleAnalyticsOptOut() {
		return mPid != null && mPid.get(GOOGLE_ANALYTICS_OPT_OUT, false);
	}
	public void setGoogleAnalyticsOptOut(boolean val) {
		if(mPid != null) {
			mPid.put(GOOGLE_ANALYTICS_OPT_OUT, val);
		}
	}
	
	private static final String GRID_VIEW_SCHEDULE_HINT_SHOWN = "GRID_VIEW_SCHEDULE_HINT_SHOWN";
	public boolean getGridViewScheduleHintShown() {
		return mMaster.get(GRID_VIEW_SCHEDULE_HINT_SHOWN, false);
	}
	public void setGridViewScheduleHintShown(boolean val) {
		mMaster.put(GRID_VIEW_SCHEDULE_HINT_SHOWN, val);
	}
	
	private static final String HIDDEN_MATCHES = "HIDDEN_MATCHES";
	@Nullable
	public String[] getHiddenMatches() {
		// Unlike the comma-joined lists in this class, this array goes through the store's own
		// string-array support.
		return mPid != null ? mPid.getStringArray(HIDDEN_MATCHES, null) : null;
	}
	public void setHiddenMatches(@Nullable String[] val) {
		if(mPid != null) {
			mPid.put(HIDDEN_MATCHES, val);
		}
	}
	private static final String ICEBREAKER_ATTEMPTS = "ICEBREAKER_ATTEMPTS";
	public int getIcebreakerAttempts() {
		return mPid != null ? mPid.get(ICEBREAKER_ATTEMPTS, 0) : 0;
	}
	public void setIcebreakerAttempts(int val) {
		if(mPid != null) {
			mPid.put(ICEBREAKER_ATTEMPTS, val);
		}
	}
	private static final String INTRO_SCREENS_PRESENTED = "INTRO_SCREENS_PRESENTED";
	/**
	 * Stored as one comma-joined string; e.g. {"a","b"} is written as "a,b" and splits back into
	 * two entries. An entry that itself contains a comma comes back as several entries. With
	 * nothing stored, the StringUtil.EMPTY_ARRAY constant is returned.
	 */
	@NonNull
	public String[] getIntroScreensPresented() {
		String val = mPid != null ? mPid.get(INTRO_SCREENS_PRESENTED, null) : null;
		return val == null ? StringUtil.EMPTY_ARRAY : val.split(",");
	}
	/**
	 * A null or zero-length array is written as null, which the getter turns back into an empty
	 * array.
	 */
	public void setIntroScreensPresented(@Nullable String[] val) {
		if(mPid != null) {
			boolean valid = val != null && val.length != 0;
			mPid.put(INTRO_SCREENS_PRESENTED, valid ? TextUtils.join(",", val) : null);
		}
	}
	private static final String LANGUAGE = "LANGUAGE";
	@Nullable
	public String getLanguage() {
		return mMaster.get(LANGUAGE, null);
	}
	public void setLanguage(@Nullable String val) {
		mMaster.put(LANGUAGE, val);
	}
	private static final String LAST_APP_STORE_VERSION = "LAST_APP_STORE_VERSION";
	@Nullable
	public String getLastAppStoreVersion() {
		return mMaster.get(LAST_APP_STORE_VERSION, null);
	}
	public void setLastAppStoreVersion(@Nullable String val) {
		mMaster.put(LAST_APP_STORE_VERSION, val);
	}
	private static final String LAST_CID = "LAST_CID";
	@Nullable
	public String getLastCid() {
		return mMaster.get(LAST_CID, null);
	}
	public void setLastCid(@Nullable String val) {
		mMaster.put(LAST_CID, val);
	}
	private static final String LAST_STORY_EMAIL = "LAST_STORY_EMAIL";
	@Nullable
	public String getLastStoryEmail() {
		return mMaster.get(LAST_STORY_EMAIL, null);
	}
	public void setLastStoryEmail(@Nullable String val) {
		mMaster.put(LAST_STORY_EMAIL, val);
	}
	private static final String LAST_STORY_NAME = "LAST_STORY_NAME";
	@Nullable
	public String getLastStoryName() {
		return mMaster.get(LAST_STORY_NAME, null);
	}
	public void setLastStoryName(@Nullable String val) {
		mMaster.put(LAST_STORY_NAME, val);
	}
	private static final String LAST_WEB_SERVICE_DOMAIN = "LAST_WEB_SERVICE_DOMAIN";
	@Nullable
	public String getLastWebServiceDomain() {
		return mMaster.get(LAST_WEB_SERVICE_DOMAIN, null);
	}
	public void setLastWebServiceDomain(@Nullable String val) {
		mMaster.put(LAST_WEB_SERVICE_DOMAIN, val);
	}
	
	private static final String LEAD_GEN_VERSION = "LEAD_GEN_VERSION";
	@Nullable
	public String getLeadGenVersion() {
		return mPid != null ? mPid.get(LEAD_GEN_VERSION, null) : null;
	}
	public void setLeadGenVersion(@Nullable String val) {
		if(mPid != null) {
			mPid.put(LEAD_GEN_VERSION, val);
		}
	}
	/**
	 * Kept in the pid store, so resetPid or clear erases it; the master key below and the per-pid
	 * keys from getPidEncryptionKey live in the master store instead.
	 */
	private static final String LOCAL_DB_ENCRYPTION_KEY = "LOCAL_DB_ENCRYPTION_KEY";
	@Nullable
	public String getLocalDbEncryptionKey() {
		return mPid != null ? mPid.get(LOCAL_DB_ENCRYPTION_KEY, null) : null;
	}
	public void setLocalDbEncryptionKey(@Nullable String val) {
		if(mPid != null) {
			mPid.put(LOCAL_DB_ENCRYPTION_KEY, val);
		}
	}
	
	private static final String LOGIN_PROMPT_ATTEMPTS = "LOGIN_PROMPT_ATTEMPTS";
	
	public int getLoginPromptAttempts() {
		return mPid != null ? mPid.get(LOGIN_PROMPT_ATTEMPTS, 0) : 0;
	}
		
	public void setLoginPromptAttempts(int val) {
		if (mPid != null) {
			mPid.put(LOGIN_PROMPT_ATTEMPTS, val);
		}
	}
	
	private static final String MASTER_DB_ENCRYPTION_KEY = "MASTER_DB_ENCRYPTION_KEY";
	@Nullable
	public String getMasterDbEncryptionKey() {
		return mMaster.get(MASTER_DB_ENCRYPTION_KEY, null);
	}
	public void setMasterDbEncryptionKey(@Nullable String val) {
		mMaster.put(MASTER_DB_ENCRYPTION_KEY, val);
	}
	private static final String MESSAGES_NOTIFICATION_DISPLAYED = "MESSAGES_NOTIFICATION_DISPLAYED";
	public boolean getMessagesNotificationDisplayed() {
		return mMaster.get(MESSAGES_NOTIFICATION_DISPLAYED, false);
	}
	public void setMessagesNotificationDisplayed(boolean val) {
		mMaster.put(MESSAGES_NOTIFICATION_DISPLAYED, val);
	}
	
	private static final String MY_PROFILE_LOGIN_SHOWN = "MY_PROFILE_LOGIN_SHOWN";
	public boolean getMyProfileLoginShown() {
		return mPid != null && mPid.get(MY_PROFILE_LOGIN_SHOWN, false);
	}
	public void setMyProfileLoginShown(boolean val) {
		if(mPid != null) {
			mPid.put(MY_PROFILE_LOGIN_SHOWN, val);
		}
	}
	private static final String MULTIPLE_FAVORITES_PROMPT_DISPLAYED = "MULTIPLE_FAVORITES_PROMPT_DISPLAYED";
	public boolean getMultipleFavoritesPromptDisplayed() {
		return mMaster.get(MULTIPLE_FAVORITES_PROMPT_DISPLAYED, false);
	}
	public void setMultipleFavoritesPromptDisplayed(boolean val) {
		mMaster.put(MULTIPLE_FAVORITES_PROMPT_DISPLAYED, val);
	}
	/**
	 * Uses the caller's string directly as the pid-store key, so it must not match any other key
	 * stored there.
	 */
	@Nullable
	public String getMessagesVersion(@NonNull String where) {
		return mPid != null ? mPid.get(where, null) : null;
	}
	public void setMessagesVersion(@NonNull String where, @Nullable String val) {
		if(mPid != null) {
			mPid.put(where, val);
		}
	}
	
	private static final String NOTES_VERSION = "NOTES_VERSION";
	@Nullable
	public String getNotesVersion() {
		return mPid != null ? mPid.get(NOTES_VERSION, null) : null;
	}
	public void setNotesVersion(@Nullable String val) {
		if(mPid != null) {
			mPid.put(NOTES_VERSION, val);
		}
	}
	private static final String PEEKED_SIDE_MENU = "PEEKED_SIDE_MENU";
	public boolean getPeekedSideMenu() {
		return mPid != null && mPid.get(PEEKED_SIDE_MENU, false);
	}
	public void setPeekedSideMenu(boolean val) {
		if(mPid != null) {
			mPid.put(PEEKED_SIDE_MENU, val);
		}
	}
	
	private static final String PID_REVISION_PREFIX = "PID_REVISION_";
	/**
	 * Combines pid and database type uid; e.g. pid "42" with uid "x" gives "PID_REVISION_42_x".
	 * Kept in the master store, so it survives changePid and resetPid.
	 */
	@NonNull
	private String getPidRevisionPrefKey(EventbaseDB.Type type, @NonNull String pid) {
		return PID_REVISION_PREFIX + pid + "_" + type.getUid();
	}
	public int getPidRevision(EventbaseDB.Type type, @NonNull String pid) {
		return mMaster.get(getPidRevisionPrefKey(type, pid), 0);
	}
	public void setPidRevision(EventbaseDB.Type type, @NonNull String pid, int rev) {
		mMaster.put(getPidRevisionPrefKey(type, pid), rev);
	}
	
	private static final String PID_KEY_PREFIX = "PID_KEY_";
	/**
	 * Uses the same layout as the revision key under its own prefix, e.g. "PID_KEY_42_x", also in
	 * the master store.
	 */
	@NonNull
	private String getPidEncryptionPrefKey(EventbaseDB.Type type, @NonNull String pid) {
		return PID_KEY_PREFIX + pid + "_" + type.getUid();
	}
	@Nullable
	public String getPidEncryptionKey(EventbaseDB.Type type, @NonNull String pid) {
		return mMaster.get(getPidEncryptionPrefKey(type, pid), null);
	}
	public void setPidEncryptionKey(EventbaseDB.Type type, @NonNull String pid, @Nullable String key) {
		mMaster.put(getPidEncryptionPrefKey(type, pid), key);
	}
	

	private static final String PID_KEY = "PID_KEY";
	private static final String PID_KEY_GROUP = "PID_KEY_GROUP";
	private static final String SELECTED_PID = "SELECTED_PID";
	@Nullable
	public String getSelectedPid() {
		return mMaster.get(SELECTED_PID, null);
	}
	public void setSelectedPid(@Nullable String val) {
		mMaster.put(SELECTED_PID, val);
	}
	
	private static final String PREVIOUS_APP_VERSION = "PREVIOUS_APP_VERSION";
	@Nullable
	public String getPreviousAppVersion() {
		return mMaster.get(PREVIOUS_APP_VERSION, null);
	}
	public void setPreviousAppVersion(@Nullable String val) {
		mMaster.put(PREVIOUS_APP_VERSION, val);
	}
	
	private static final String PREVIOUS_CONFIGURATION = "PREVIOUS_CONFIGURATION";
	@Nullable
	public String getPreviousConfiguration() {
		return mMaster.get(PREVIOUS_CONFIGURATION, null);
	}
	public void setPreviousConfiguration(@Nullable String val) {
		mMaster.put(PREVIOUS_CONFIGURATION, val);
	}
	
	private static final String FLICKR_GROUP_PREFIX = "flickr_group_";
	/**
	 * Stores one flag per uid under a lowercase prefix in the pid store; it reads false without a
	 * pid.
	 */
	public boolean getProcessedFlickrGroup(@NonNull String uid) {
		return mPid != null && mPid.get(FLICKR_GROUP_PREFIX + uid, false);
	}
	public void setProcessedFlickrGroup(@NonNull String uid, boolean val) {
		if(mPid != null) {
			mPid.put(FLICKR_GROUP_PREFIX + uid, val);
		}
	}
	private static final String REMIND_ALL_FAVORITES = "REMIND_ALL_FAVORITES";
	private static final String REMIND_ALL_FAVORITES_SECONDS = "REMIND_ALL_FAVORITES_SECONDS";
	public double getRemindAllFavoritesSeconds() {
 		return mPid == null ? 0 : mPid.get(REMIND_ALL_FAVORITES_SECONDS, 0.0);
	}
	public void setRemindAllFavoritesSeconds(double val) {
		if(mPid != null) {
			mPid.put(REMIND_ALL_FAVORITES_SECONDS, val);
		}
	}
	
	/**
	 * Kept only in memory and never written to either store; resetPid clears it and it is lost
	 * when the instance is replaced.
	 */
	private Date mScheduleDate;
	@Nullable
	public Date getScheduleDate() {
		return mScheduleDate;
	}
	/**
	 * Assigns and notifies only when DateUtil.nullEquals reports a difference, so setting the same
	 * date twice notifies once.
	 */
	public void setScheduleDate(@Nullable Date val) {
		if(!DateUtil.nullEquals(mScheduleDate, val)) {
			mScheduleDate = val;
			notifyScheduleDateChanged();
		}
	}
	public void notifyScheduleDateChanged() {
	}
	/**
	 * Chooses the object that scopes category filters in the Store. When
	 * KV.CONFIG_filters_preserve_history() is true, it is the saved top filter; otherwise it is a
	 * fresh all-filter from TopFilter.initAsAllTopFilter. Filters stored under another top filter
	 * are therefore not seen.
	 */
	private DataObject scheduleCategoryFilterContext() {
		// If we aren't retaining the history, we'll want to reset the filters
		return (KV.CONFIG_filters_preserve_history() ? getScheduleTopFilter() : TopFilter.initAsAllTopFilter());
	}
	@NonNull
	public String[] getScheduleCategoryFilters() {
		DataObject tmp = ScheduleCategory.helper();
		Store store = tmp.getStore();
		return store == null ? StringUtil.EMPTY_ARRAY : store.getFiltersForObj(tmp, scheduleCategoryFilterContext());
	}
	/**
	 * Reads false when the object has no Store, so such objects always count as unfiltered.
	 */
	public boolean isScheduleCategoryFilterOn(@NonNull DataObject obj) {
		Store store = obj.getStore();
		return store != null && store.isFilterOn(obj, scheduleCategoryFilterContext());
	}
	/**
	 * Compares with the current state first, writes through the object's Store, and notifies only
	 * when the requested state differs.
	 */
	public void setScheduleCategoryFilterOn(@NonNull DataObject obj, boolean val) {
		if(val != isScheduleCategoryFilterOn(obj)) {
			Store store = obj.getStore();
			if(store != null) {
				store.setFilterOn(obj, scheduleCategoryFilterContext(), val);
			}
			notifyScheduleFiltersChanged();
		}
	}
	/**
	 * Checks each object on its own and sends a single notification at the end if any object
	 * changed, instead of one per object.
	 */
	public void setScheduleCategoryFilterOn(@NonNull DataObject[] objs, boolean val) {
		boolean changed = false;
		scheduleCategoryFilterContext();
		for(DataObject obj : objs) {
			if(val != isScheduleCategoryFilterOn(obj)) {
				Store store = obj.getStore();
				if(store != null) {
					store.setFilterOn(obj, scheduleCategoryFilterContext(), val);
				}
				changed = true;
			}
		}
		if(changed) {
			notifyScheduleFiltersChanged();
		}
	}
	/**
	 * Flips the current state and always notifies, including when the object has no Store and
	 * nothing was written.
	 */
	public void toggleScheduleCategoryFilter(@NonNull DataObject obj) {
		boolean val = !isScheduleCategoryFilterOn(obj);
		Store store = obj.getStore();
		if(store != null) {
			store.setFilterOn(obj, scheduleCategoryFilterContext(), val);
		}
		notifyScheduleFiltersChanged();
	}
	/**
	 * Counts through the Store of the TopFilter helper, not the stores of the passed objects; with
	 * no store, it returns 0.
	 */
	public int getScheduleCategoryFilterMatchCount(@NonNull DataObject[] objs) {
		Store store = TopFilter.helper().getStore();
		return store == null ? 0 : store.getFilterMatchCount(objs, scheduleCategoryFilterContext());
	}
	
	
	
	private static final String SCHEDULE_FILTER_FRIENDS = "SCHEDULE_FILTER_FRIENDS";
	public boolean getScheduleFilterFriends() {
		return mPid != null && mPid.get(SCHEDULE_FILTER_FRIENDS, false);
	}
	/**
	 * Writes and notifies only when the value changes; the proximity and time-slider setters
	 * follow the same compare-then-notify pattern.
	 */
	public void setScheduleFilterFriends(boolean val) {
		if(mPid != null && getScheduleFilterFriends() != val) {
			mPid.put(SCHEDULE_FILTER_FRIENDS, val);
			notifyScheduleFiltersChanged();
		}
	}
	
	private static final String SCHEDULE_PRICE_IS_FREE = "SCHEDULE_PRICE_IS_FREE";
	@Nullable
	public String getSchedulePriceIsFree() {
		return mPid != null ? mPid.get(SCHEDULE_PRICE_IS_FREE, null) : null;
	}
	public void setSchedulePriceIsFree(@Nullable String val) {
		// Compares with StringUtil.nullOrEmptyEquals before writing, so only a value that differs
		// by that test is stored and notified.
		if(mPid != null && !StringUtil.nullOrEmptyEquals(getSchedulePriceIsFree(), val)) {
			mPid.put(SCHEDULE_PRICE_IS_FREE, val);
			notifyScheduleFiltersChanged();
		}
	}
	
	private static final String SCHEDULE_PROXIMITY_METERS = "SCHEDULE_PROXIMITY_METERS";
	/**
	 * 0 is the unset value; hasScheduleFilters treats any nonzero distance as an active filter.
	 */
	public int getScheduleProximityMeters() {
		return mPid != null ? mPid.get(SCHEDULE_PROXIMITY_METERS, 0) : 0;
	}
	public void setScheduleProximityMeters(int val) {
		if(mPid != null && getScheduleProximityMeters() != val) {
			mPid.put(SCHEDULE_PROXIMITY_METERS, val);
			notifyScheduleFiltersChanged();
		}
	}
	private static final String SCHEDULE_TIME_SLIDER_HOUR_MAX = "SCHEDULE_TIME_SLIDER_HOUR_MAX";
	public int getScheduleTimesliderHourMax() {
		return mPid != null ? mPid.get(SCHEDULE_TIME_SLIDER_HOUR_MAX, 0) : 0;
	}
	public void setScheduleTimeSliderHourMax(int val) {
		if(mPid != null) {
			// Reads the old value from the same pid store, so notification fires only when the
			// stored hour actually changes.
			int old = getScheduleTimesliderHourMax();
			if(val != old) {
				mPid.put(SCHEDULE_TIME_SLIDER_HOUR_MAX, val);
				notifyScheduleFiltersChanged();
			}
		}
	}
	private static final String SCHEDULE_TIME_SLIDER_HOUR_MIN = "SCHEDULE_TIME_SLIDER_HOUR_MIN";
	public int getScheduleTimesliderHourMin() {
		return mPid != null ? mPid.get(SCHEDULE_TIME_SLIDER_HOUR_MIN, 0) : 0;
	}
	public void setScheduleTimeSliderHourMin(int val) {
		if(mPid != null) {
			int old = getScheduleTimesliderHourMin();
			if(val != old) {
				mPid.put(SCHEDULE_TIME_SLIDER_HOUR_MIN, val);
				notifyScheduleFiltersChanged();
			}
		}
	}
	private static final String SCHEDULE_TOP_FILTER_UID = "SCHEDULE_TOP_FILTER_UID";
	@Nullable
	public String getScheduleTopFilterUid() {
		return mPid != null ? mPid.get(SCHEDULE_TOP_FILTER_UID, null) : null;
	}
	/**
	 * A null or empty stored uid yields a fresh all-filter; otherwise the TopFilter helper builds
	 * one with that uid.
	 */
	public DataObject getScheduleTopFilter() {
		String uid = getScheduleTopFilterUid();
		return TextUtils.isEmpty(uid) ? TopFilter.initAsAllTopFilter() : TopFilter.helper().createWithUid(uid);
	}
	/**
	 * Reads the old uid before the pid check. Unlike the other schedule setters, it writes on
	 * every call with a pid store, and only the notification depends on a change.
	 */
	public void setScheduleTopFilterUid(@Nullable String val) {
		String oldTopFilter = getScheduleTopFilterUid();
		if(mPid != null) {
			mPid.put(SCHEDULE_TOP_FILTER_UID, val);
			if(!StringUtil.nullOrEmptyEquals(oldTopFilter, val)) {
				notifyScheduleFiltersChanged();
			}
		}
	}
	
	/**
	 * True as soon as any schedule setting is away from its default: friends on, a non-empty price
	 * value, a nonzero proximity or slider hour, a real top filter, or at least one category
	 * filter. The Store lookup for category filters runs only when every earlier check is false.
	 */
	public boolean hasScheduleFilters() {
		return getScheduleFilterFriends() || !TextUtils.isEmpty(getSchedulePriceIsFree()) ||
				getScheduleProximityMeters() != 0 || getScheduleTopFilter().isReal() ||
				getScheduleTimesliderHourMax() != 0 || getScheduleTimesliderHourMin() != 0 ||
				getScheduleCategoryFilters().length > 0;
	}
	/**
	 * Resets category filters in the ScheduleCategory Store with a null context and removes the
	 * six schedule keys from the pid store; it then notifies in every case, even with no pid
	 * store.
	 */
	public void resetScheduleFilters() {
		Store store = ScheduleCategory.helper().getStore();
		if(store != null) {
			store.resetFiltersForObj(ScheduleCategory.helper(), null);
		}
		if(mPid != null) {
			mPid.remove(SCHEDULE_FILTER_FRIENDS);
			mPid.remove(SCHEDULE_PRICE_IS_FREE);
			mPid.remove(SCHEDULE_PROXIMITY_METERS);
			mPid.remove(SCHEDULE_TIME_SLIDER_HOUR_MAX);
			mPid.remove(SCHEDULE_TIME_SLIDER_HOUR_MIN);
			mPid.remove(SCHEDULE_TOP_FILTER_UID);
		}
		notifyScheduleFiltersChanged();
	}
	public void notifyScheduleFiltersChanged() {
	}
	public void notifyScheduleTicketsChanged() {
	}

	
	private static final String SELECTED_SIDE_MENU_ITEM = "SELECTED_SIDE_MENU_ITEM";
	@Nullable
	public String getSelectedSideMenuItem() {
		return mPid != null ? mPid.get(SELECTED_SIDE_MENU_ITEM, null) : null;
	}
	public void setSelectedSideMenuItem(@Nullable String val) {
		if(mPid != null) {
			mPid.put(SELECTED_SIDE_MENU_ITEM, val);
		}
	}
	private static final String USER_SHARE_MY_SCHEDULE_ENABLE = "USER_SHARE_MY_SCHEDULE_ENABLE";
	public boolean isShareMyScheduleOn() {
		return mPid != null && mPid.get(USER_SHARE_MY_SCHEDULE_ENABLE, false);
	}
	public void setShareMyScheduleOn(boolean val) {
		if(mPid != null) {
			mPid.put(USER_SHARE_MY_SCHEDULE_ENABLE, val);
		}
	}
	private static final String SHARE_MY_SCHEDULE_POST_ON_WALL_PROMPT_DISPLAYED = "SHARE_MY_SCHEDULE_POST_ON_WALL_PROMPT_DISPLAYED";
	public boolean getShareMySchedulePostOnWallPromptDisplayed() {
		return mMaster.get(SHARE_MY_SCHEDULE_POST_ON_WALL_PROMPT_DISPLAYED, false);
	}
	public void setShareMySchedulePostOnWallPromptDisplayed(boolean val) {
		mMaster.put(SHARE_MY_SCHEDULE_POST_ON_WALL_PROMPT_DISPLAYED, val);
	}
	private static final String SHOW_COMING_SOON_PIDS = "SHOW_COMING_SOON_PIDS";
	public boolean getShowComingSoonPids() {
		return mMaster.get(SHOW_COMING_SOON_PIDS, false);
	}
	public void setShowComingSoonPids(boolean val) {
		mMaster.put(SHOW_COMING_SOON_PIDS, val);
	}
	private static final String SIDE_MENU_ITEMS_VISITED = "SIDE_MENU_ITEMS_VISITED";
	@NonNull
	public HashSet<String> getSideMenuItemsVisited() {
		String[] val = mPid != null ? mPid.getStringArray(SIDE_MENU_ITEMS_VISITED, null) : null;
		return val != null && val.length > 0 ? StringUtil.setValue(val) : StringUtil.EMPTY_SET;
	}
	/**
	 * Null is written as null; a set is written as an array in the set's iteration order.
	 */
	public void setSideMenuItemsVisited(@Nullable HashSet<String> val) {
		if(mPid != null) {
			mPid.put(SIDE_MENU_ITEMS_VISITED, val == null ? null : val.toArray(new String[val.size()]));
		}
	}
	private static final String SPLASH_SHOWN = "SPLASH_SHOWN";
	public boolean getSplashShown() {
		return mMaster.get(SPLASH_SHOWN, false);
	}
	public void setSplashShown(boolean val) {
		mMaster.put(SPLASH_SHOWN, val);
	}
	private static final String STARTUP_VIDEO_SHOWN = "STARTUP_VIDEO_SHOWN";
	public boolean getStartupVideoShown() {
		return mMaster.get(STARTUP_VIDEO_SHOWN, false);
	}
	public void setStartupVideoShown(boolean val) {
		mMaster.put(STARTUP_VIDEO_SHOWN, val);
	}
	
	private static final String STORIES_TYPE = "STORIES_TYPE";
	@Nullable
	public String getStoriesType() {
		return mPid != null ? mPid.get(STORIES_TYPE, null) : null;
	}
	public void setStoriesType(@Nullable String val) {
		if(mPid != null) {
			mPid.put(STORIES_TYPE, val);
		}
	}
	private static final String SUBMITTED_QUIZ_PREFIX = "quiz_submitted_";
	/**
	 * Reads false when no pid is selected or obj is null; the key is the lowercase prefix plus the
	 * object's uid.
	 */
	public boolean getSubmittedQuiz(@Nullable DataObject obj) {
		return mPid != null && obj != null && mPid.get(SUBMITTED_QUIZ_PREFIX + obj.getUid(), false);
	}
	public void setSubmittedQuiz(@Nullable DataObject obj, boolean val) {
		if(mPid != null && obj != null) {
			mPid.put(SUBMITTED_QUIZ_PREFIX + obj.getUid(), val);
		}
	}
	private static final String SYNC_TAGS = "SYNC_TAGS";
	/**
	 * Uses the same comma-joined encoding as the intro screens, so tags must not contain commas;
	 * the external tags below follow the same rules.
	 */
	@NonNull
	public String[] getSyncTags() {
		String val = mPid != null ? mPid.get(SYNC_TAGS, null) : null;
		return val == null ? StringUtil.EMPTY_ARRAY : val.split(",");
	}
	public void setSyncTags(@Nullable String[] val) {
		if(mPid != null) {
			boolean valid = val != null && val.length != 0;
			mPid.put(SYNC_TAGS, valid ? TextUtils.join(",", val) : null);
		}
	}
	private static final String SYNC_TAGS_EXTERNAL = "SYNC_TAGS_EXTERNAL";
	@NonNull
	public String[] getSyncTagsExternal() {
		String val = mPid != null ? mPid.get(SYNC_TAGS_EXTERNAL, null) : null;
		return val == null ? StringUtil.EMPTY_ARRAY : val.split(",");
	}
	public void setSyncTagsExternal(@Nullable String[] val) {
		if(mPid != null) {
			boolean valid = val != null && val.length != 0;
			mPid.put(SYNC_TAGS_EXTERNAL, valid ? TextUtils.join(",", val) : null);
		}
	}
	private static final String SYNCED_PUSH_TOKEN = "SYNCED_PUSH_TOKEN";
	@Nullable
	public String getSyncedPushToken() {
		return mPid != null ? mPid.get(SYNCED_PUSH_TOKEN, null) : null;
	}
	public void setSyncedPushToken(@Nullable String val) {
		if(mPid != null) {
			mPid.put(SYNCED_PUSH_TOKEN, val);
		}
	}
	private static final String SYNCING_HOWTO_MESSAGE_DISPLAYED = "SYNCING_HOWTO_MESSAGE_DISPLAYED";
	public boolean getSyncingHowtoMessageDisplayed() {
		return mMaster.get(SYNCING_HOWTO_MESSAGE_DISPLAYED, false);
	}
	public void setSyncingHowtoMessageDisplayed(boolean val) {
		mMaster.put(SYNCING_HOWTO_MESSAGE_DISPLAYED, val);
	}
	
	private static final String TERMS_OF_USE_SHOWN = "TERMS_OF_USE_SHOWN";
	public boolean getTermsOfUseShown() {
		return mMaster.get(TERMS_OF_USE_SHOWN, false);
	}
	public void setTermsOfUseShown(boolean val) {
		mMaster.put(TERMS_OF_USE_SHOWN, val);
	}
	
	private static final String UUID = "UUID";
	@NonNull
	public String getUuid() {
		String val = mMaster.get(UUID, null);
		if(val == null) {
			val = StringUtil.uuid();
			mMaster.put(UUID, val);
		}
		return val;
	}
	
	//************************************************************************
	// Navigation
	//************************************************************************
		
	public boolean handleNav(@NonNull Nav nav) {
		// Returns true only for the "/testing_show_all_pids" path; prefs carried by any other nav
		// are still applied, but the result stays false.
		boolean result = false;
		if("/testing_show_all_pids".equals(nav.getPath())) {
			// For the testing path, the nav's prefs are replaced by a JSON object that sets
			// SHOW_COMING_SOON_PIDS to true, which the loop below then applies. If building it
			// throws, the error is logged and the method still returns true.
			try {
				JSONObject json = new JSONObject();
				json.put("SHOW_COMING_SOON_PIDS", true);
				nav.setPrefs(json);
			} catch (Exception e) {
				Log.e(this, Log.currentMethodName(), e);
			}
			result = true;
		}
		
		JSONObject params = nav.getPrefs();
		if(params != null) {
			// Keys are matched without regard to case by upper-casing with Locale.ROOT, so
			// "show_coming_soon_pids" also matches; every other key is ignored.
			Iterator<String> i = params.keys();
			while(i.hasNext()) {
				String key = i.next();
				if(key.toUpperCase(Locale.ROOT).equals("SHOW_COMING_SOON_PIDS")) {
					// optBoolean yields false for a value it cannot read as a boolean, so a
					// malformed value turns the setting off.
					boolean val = params.optBoolean(key);
					setShowComingSoonPids(val);
				}
			}
		}
		return result;
	}
}
