package com.pritelor.core.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.Util;
import com.selbero.azimov.model.Reflect;

/**
 * PROGRAMMER'S GUIDE: Reads values from application configuration files
 * through reflection (like config.properties or config.xml)
 */
public final class ConfigReader {

    private static final String TAG = "eb.ConfigReader";

    private static final String CONFIGURATIONS = "configurations"; // config.xml


    /**
     * Null means not forced. When set, isStagingScheduleDBDomain returns this value in any build,
     * but isLiveDomain returns its negation only in debug builds.
     */
    private static Boolean UNIT_TEST_FORCE_STAGING = null;

    private static final String EVENTBASE_API_DOMAIN = "Eventbase_api_domain";
    private static String EVENTBASE_API_DOMAIN_OVERRIDE = null;


    private static final String EVENTBASE_AUTH_VERSION = "Eventbase_auth_version";

    private static final String EVENTBASE_SCHEDULE_DB_DOMAIN = "Eventbase_schedule_db_domain";
    private static String EVENTBASE_SCHEDULE_DB_DOMAIN_OVERRIDE = null;

    private static Boolean IS_MULTI_DB = null;

    private static Context sContext = null;

    /**
     * Must run before isMultiDb or isStagingScheduleDBDomain, since both pass sContext to Reflect.
     */
    static void initialize(Context context) {
        sContext = context;
    }

    @Nullable
    private static String readString(String key) {
        return Reflect.getResourceString(key);
    }

    /**
     * @return The branch string
     */
    @Nullable
    public static String getBranch() {
        return readString("branch");
    }


    // URLs used by the core:


    public static @NonNull
    String getEventbaseApiDomain() {
        // Never reads Eventbase_api_domain from config. The host depends only on
        // isStagingScheduleDBDomain. The name differs only in case from getEventbaseAPIDomain,
        // which does read config.
        return isStagingScheduleDBDomain()
                ? "https://staging-webservice.conference.example/"
                : "https://webservice.conference.example/";
    }

    /**
     * Returns the same host pair as getEventbaseApiDomain, so the two always agree.
     */
    public static @NonNull
    String getEventbaseScheduleDbDomain() {
        return isStagingScheduleDBDomain()
                ? "https://staging-webservice.conference.example/"
                : "https://webservice.conference.example/";
    }

    // Other stuff:

    public static @NonNull
    String redmineProjectId() {
        String result = Reflect.getResourceString("redmine_project_id");
        // A missing or empty resource falls back to "30".
        if (result == null || result.length() == 0) {
            result = "30";
        }
        return result;
    }


    // Debugging / Configs support:
    public static @NonNull String getDefaultedConfiguration() {
        String result = Prefs.sharedInstance().getDebugConfiguration();
        return result == null ? "" : result;
    }

    public static @NonNull String getDefaultedPreviousConfiguration() {
        String result = Prefs.sharedInstance().getPreviousConfiguration();

        return result == null ? "" : result;
    }

    /**
     * Returns the stored debug configuration only while debug mode is on. Otherwise it returns "",
     * even if one is stored.
     */
    public static @NonNull String getSelectedConfiguration() {
        String result = null;
        if (Prefs.sharedInstance().getDebugMode()) {
            result = Prefs.sharedInstance().getDebugConfiguration();
        }
        return result == null ? "" : result;
    }

    public static @Nullable
    String[] getConfigurations() {
        return null;
    }


    @Nullable
    public static String getConfigurationsString(String atom) {
        return readString(atom);
    }

    @Nullable
    public static String getInfoString(@NonNull String atom) {
        return null;
    }

    // Convenient nuggets of information:

    @Nullable
    public static String getCid() {
        return getConfigurationsString("cid");
    }

    /**
     * Lookup order is default_pid_<language>, then default_pid, then pid. Only the
     * language-specific value gets '-' replaced with '_', so "ab-cd" becomes "ab_cd". A null
     * language builds the key "default_pid_null".
     */
    @Nullable
    public static String getDefaultPid() {
        String result;
        String prefLanguage = Model.getPreferredLanguage();
        result = getConfigurationsString("default_pid_" + prefLanguage);
        if (result == null) {
            result = getConfigurationsString("default_pid");
            if (result == null) {
                result = getConfigurationsString("pid"); // fall back
            }
        } else {
            result = result.replace("-", "_");
        }
        return result;
    }

    public static boolean isMultiDb() {
        // Read once and cached for the process lifetime. Later resource changes are not seen.
        if (IS_MULTI_DB == null) {
            IS_MULTI_DB = Reflect.getResourceBoolean(sContext, "is_multi_db", false);
        }
        return IS_MULTI_DB;
    }

    // Domain comparison utility functions:

    public static boolean isNewDomain(@Nullable String domain) {
        // This is a substring test, so the staging host "staging-webservice.conference.example"
        // also counts as new.
        return domain != null && domain.contains("webservice.conference.example");
    }

    public static boolean isLiveDomain(@Nullable String domain) {
        if (Util.isDebugBuild() && UNIT_TEST_FORCE_STAGING != null) {
            return !UNIT_TEST_FORCE_STAGING;

        } else {
            // A null domain is never live. Any domain containing "staging-" or "staging." is
            // treated as staging.
            return (domain != null && !domain.contains("staging-") && !domain.contains("staging."));
        }
    }

    public static boolean isNewScheduleDBDomain() {
        return isNewDomain(getEventbaseScheduleDBDomain());
    }


    public static boolean isStagingScheduleDBDomain() {
        // Defaults to staging. It is live only when not forced, isTestSingle is false and
        // is_live_api is true. The forced value applies even in release builds.
        boolean result = true;

        if (UNIT_TEST_FORCE_STAGING != null) {
            result = UNIT_TEST_FORCE_STAGING;
        } else if (!Product.getInstance().isTestSingle() && Reflect.getResourceBoolean(sContext, "is_live_api", false)){
            result = false;
        }

        return result;
    }


    /******************** Legacy web service calls ********************/

    /**
     * @return The Eventbase schedule db domain
     */
    @Nullable
    public static String getEventbaseScheduleDBDomain() {
        // An empty schedule domain falls back to Eventbase_api_domain. If both are missing, the
        // error is logged and null or "" is still returned.
        String myurl = getConfigurationsString(EVENTBASE_SCHEDULE_DB_DOMAIN);
        if (myurl == null || myurl.length() == 0) {
            myurl = getConfigurationsString(EVENTBASE_API_DOMAIN);
        }

        if (myurl == null || myurl.length() == 0) {
            Log.e(TAG, "config.xml must define " + EVENTBASE_API_DOMAIN);
        }

        // In debug builds the override replaces even a configured value.
        if (Util.isDebugBuild() && EVENTBASE_SCHEDULE_DB_DOMAIN_OVERRIDE != null) {
            myurl = EVENTBASE_SCHEDULE_DB_DOMAIN_OVERRIDE; // shortcut for test servers
        }

        return myurl;
    }

    /**
     * @return The Eventbase API domain
     */
    @Nullable
    public static String getEventbaseAPIDomain() {
        String myurl = getConfigurationsString(EVENTBASE_API_DOMAIN);
        if (myurl == null || myurl.length() == 0) {
            Log.e(TAG, "config.xml must define " + EVENTBASE_API_DOMAIN);
        }

        if (Util.isDebugBuild() && EVENTBASE_API_DOMAIN_OVERRIDE != null) {
            myurl = EVENTBASE_API_DOMAIN_OVERRIDE; // shortcut for test servers
        }
        return myurl;
    }

    /**
     * @return The Eventbase authentication version
     */
    @Nullable
    public static String getEventbaseAuthVersion() {
        return getConfigurationsString(EVENTBASE_AUTH_VERSION);
    }

    /**
     * @return The attendees web service api
     */
    @Nullable
    public static String getAttendeeWebServiceDomain() {
        return getEventbaseAPIDomain();
    }

    /**
     * @return The legacy web service to make schedule db calls
     */
    @Nullable
    public static String getLegacyWebServiceDomain() {
        String myurl;


        if (!isNewScheduleDBDomain()) {

            // If we're still using the old URLs, get the Eventbase Schedule db domain from the config.xml
            myurl = getEventbaseScheduleDBDomain();

        } else {

            // Otherwise we're using the new endpoints, if we're debugging, direct all the calls
            // to the override
            if (Util.isDebugBuild() && EVENTBASE_SCHEDULE_DB_DOMAIN_OVERRIDE != null) {
                myurl = EVENTBASE_SCHEDULE_DB_DOMAIN_OVERRIDE;

                // Otherwise check for a legacy API domain and fall back on the LIVE/STAGING default
            } else {
                // A missing or empty legacy domain falls back to the staging or live default,
                // picked by isStagingScheduleDBDomain.
                myurl = getConfigurationsString("Legacy_Xomo_web_service_domain");
                if (TextUtils.isEmpty(myurl)) {
                    if (isStagingScheduleDBDomain()) {
                        myurl = "http://staging.legacy.example/";
                    } else {
                        myurl = "http://live.legacy.example/";
                    }
                }
            }
        }
        return myurl;
    }

    /**
     * @return Get the Client ID legacy or current depending on which URL we are using
     */
    @Nullable
    public static String getLegacyCID() {
        // Same logic as getLegacyCid; change both together.
        if (!isNewScheduleDBDomain()) {
            return getCid();

        } else {
            return getConfigurationsString("legacy_cid");
        }
    }

    /**
     * @return Get the Client ID legacy or current depending on which URL we are using
     */
    @Nullable
    public static String getLegacyCid() {
        if (!isNewScheduleDBDomain()) {
            return getCid();

        } else {
            return getConfigurationsString("legacy_cid");
        }
    }

    /**
     * @return The HockeyApp token for the current app
     */
    public static @Nullable
    String getHockeyAppToken() {
        return getConfigurationsString("hockey_app_token");
    }


    /**
     * @return The Microsoft Social client Id for the current app
     */
    public static @Nullable
    String getMicrosoftLiveClientId() {
        return getConfigurationsString("microsoft_live_client_id");
    }



    /**
     * @return A string suitable for display to the user, about which domain is set:
     */
    public static @NonNull
    String getDebugString() {
        String api = getEventbaseAPIDomain();
        String db = getEventbaseScheduleDBDomain();
        String result = isLiveDomain(api) ? "LIVE" : "STAGING";
        // MISMATCHED needs both domains to be new-style and to differ.
        if (isNewDomain(api) && isNewDomain(db) && !api.equals(db)) {
            result += " MISMATCHED!";
        }
        // Reflects only the API override; a schedule DB override is not shown.
        if (Util.isDebugBuild() && EVENTBASE_API_DOMAIN_OVERRIDE != null) {
            result += " OVERRIDDEN!";
        }

        return result;
    }

    /**
     * Forces the staging (true) or live (false) domain selection; null clears it.
     */
    public static void setUnitTestForceStaging(Boolean force) {
        // No debug-build guard here; the forced value affects isStagingScheduleDBDomain in every
        // build.
        UNIT_TEST_FORCE_STAGING = force;
    }


}
