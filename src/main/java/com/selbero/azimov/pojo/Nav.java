package com.selbero.azimov.pojo;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.enums.DataObjectType;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Model;

import java.io.Serializable;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A navigation target: a path, an optional serial and query parameters, e.g. "/event/123?x=y" has
 * the path "/event", the serial "123" and the parameter x=y. It is built from a relative string or
 * from an app URL ("&lt;app_url_scheme&gt;://event/123" or "&lt;app_url_scheme&gt;:///event/123"). A
 * URL of any other scheme, such as http, becomes a "/web" nav with that URL as its target url.
 */
public class Nav implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String PATH_WEB = "/web";

    private static final String PARAM_ID = "id";
    private static final String PARAM_URL = "url";
    private static final String PARAM_PID = "pid";
    private static final String PARAM_PREFS = "prefs";
    private static final String PARAM_SCREENSHOT = "screenshot";
    private static final String PARAM_ALERT_NAV = "alert_nav";
    private static final String PARAM_ALERT_MESSAGE = "alert_message";
    private static final String PARAM_ALERT_TITLE = "alert_title";
    private static final String PARAM_ALERT_BACKGROUND = "alert_background";

    /**
     * The app's own URL scheme, read from R.string.app_url_scheme by initialize.
     */
    private static String sScheme;

    private String mPath = "";
    private String mSerial;
    private final LinkedHashMap<String, String> mQuery = new LinkedHashMap<String, String>();

    public static void initialize(Context context) {
        sScheme = context.getString(R.string.app_url_scheme);
    }

    public Nav(String url) {
        this(TextUtils.isEmpty(url) ? null : Uri.parse(url));
    }

    public Nav(URI uri) {
        this(uri == null ? null : Uri.parse(uri.toString()));
    }

    /**
     * A null uri (e.g. an intent without data) gives an empty nav with the path "".
     */
    public Nav(Uri uri) {
        if (uri == null) {
            return;
        }
        String scheme = uri.getScheme();
        if (scheme != null && !scheme.equalsIgnoreCase(sScheme)) {
            mPath = PATH_WEB;
            mQuery.put(PARAM_URL, uri.toString());
            return;
        }
        StringBuilder full = new StringBuilder();
        if (scheme != null && !TextUtils.isEmpty(uri.getHost())) {
            full.append('/').append(uri.getHost());
        }
        if (uri.getPath() != null) {
            full.append(uri.getPath());
        }
        setFullPath(full.toString());
        if (uri.isHierarchical()) {
            for (String key : uri.getQueryParameterNames()) {
                mQuery.put(key, uri.getQueryParameter(key));
            }
        }
    }

    /**
     * The first segment is the path, whatever follows it is the serial: "/friend/fb:::12" has the
     * path "/friend" and the serial "fb:::12".
     */
    private void setFullPath(String fullPath) {
        String trimmed = fullPath;
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (trimmed.length() == 0) {
            mPath = "";
            return;
        }
        int slash = trimmed.indexOf('/');
        if (slash < 0) {
            mPath = "/" + trimmed;
        } else {
            mPath = "/" + trimmed.substring(0, slash);
            mSerial = trimmed.substring(slash + 1);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Path, serial and query
    // ---------------------------------------------------------------------------------------

    /**
     * @return the path without serial and query, e.g. "/event"; "" for an empty nav
     */
    public String getPath() {
        return mPath;
    }

    /**
     * @return the serial from the path, else the "id" parameter; null when neither is set
     */
    public String getSerial() {
        return TextUtils.isEmpty(mSerial) ? mQuery.get(PARAM_ID) : mSerial;
    }

    public void setSerial(String serial) {
        mSerial = serial;
    }

    /**
     * @return the parameter value, "" when it is not set. "id" falls back to the path serial.
     */
    public String getQueryString(String key) {
        String value = mQuery.get(key);
        if (value == null && PARAM_ID.equals(key)) {
            value = mSerial;
        }
        return value == null ? "" : value;
    }

    private void putQueryString(String key, String value) {
        if (value == null) {
            mQuery.remove(key);
        } else {
            mQuery.put(key, value);
        }
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        String value = mQuery.get(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
    }

    private long getLong(String key, long defaultValue) {
        String value = mQuery.get(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // not a number: default
            }
        }
        return defaultValue;
    }

    /**
     * Scores this nav against the unique_params of a screen row: the number of parameters that
     * have the same value here, or -1 when any of them differs or is missing.
     */
    public int getNumOfMatches(JSONObject params) {
        int matches = 0;
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!getQueryString(key).equals(params.optString(key))) {
                return -1;
            }
            matches++;
        }
        return matches;
    }

    /**
     * @return "/path/serial?key=value&amp;..." with the parameters URL encoded
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mPath);
        if (!TextUtils.isEmpty(mSerial)) {
            sb.append('/').append(Uri.encode(mSerial, ":"));
        }
        String separator = "?";
        for (Map.Entry<String, String> entry : mQuery.entrySet()) {
            sb.append(separator).append(Uri.encode(entry.getKey())).append('=')
                    .append(Uri.encode(entry.getValue()));
            separator = "&";
        }
        return sb.toString();
    }

    /**
     * @return the app URL of this nav, "&lt;scheme&gt;:///path/serial?query"; relative when
     * initialize has not run
     */
    public Uri toUri() {
        return Uri.parse(TextUtils.isEmpty(sScheme) ? toString() : sScheme + "://" + toString());
    }

    // ---------------------------------------------------------------------------------------
    // Target object
    // ---------------------------------------------------------------------------------------

    /**
     * @return the app object the nav points at ("/event/12", "/venue/3", "/attendee/8",
     * "/index/5" or "/event_type/5"), or null when the path is no object type, the serial is not a
     * number or no such row exists
     */
    public DataObject obj() {
        DataObjectType type = getDataObjectType();
        String serial = getSerial();
        if (type == null || TextUtils.isEmpty(serial)) {
            return null;
        }
        try {
            DataObject obj = type.getDataObjectFromSerial(serial.trim());
            return obj != null && obj.exist() ? obj : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private DataObjectType getDataObjectType() {
        if (mPath.length() < 2) {
            return null;
        }
        try {
            DataObjectType type = DataObjectType.valueOf(mPath.substring(1).toUpperCase(Locale.US));
            return type == DataObjectType.INVALID ? null : type;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return the core object the nav points at, looked up by its path ("/event", "/venue",
     * "/lead", ...) with the serial as uid; null when the nav has no serial
     */
    public com.pritelor.core.model.DataObject getObj() {
        String serial = getSerial();
        if (TextUtils.isEmpty(serial) || mPath.length() < 2) {
            return null;
        }
        String path = "/event_type".equals(mPath) ? "/index" : mPath;
        com.pritelor.core.model.DataObject helper =
                com.pritelor.core.model.DataObject.helperForTypeOrPath(null, path);
        if (helper == null || helper.getClass() == com.pritelor.core.model.DataObject.class) {
            return null;
        }
        return helper.createWithUid(serial);
    }

    /**
     * @return true unless the nav names a "pid" other than the event (pid) loaded now
     */
    public boolean isCurrentEvent() {
        String pid = mQuery.get(PARAM_PID);
        return TextUtils.isEmpty(pid) || pid.equals(Model.getPid());
    }

    /**
     * @return true for a beacon link whose message is built from who is around ("smart=1")
     */
    public boolean isSmartNotification() {
        return getBoolean("smart", false);
    }

    public String getAction() {
        return mQuery.get("action");
    }

    // ---------------------------------------------------------------------------------------
    // Web page
    // ---------------------------------------------------------------------------------------

    public String getTargetUrl() {
        return mQuery.get(PARAM_URL);
    }

    public boolean getOpenExternally() {
        return getBoolean("open_externally", false);
    }

    public boolean getHideActionBar() {
        return getBoolean("hide_action_bar", false);
    }

    public boolean getForceLandscape() {
        return getBoolean("force_landscape", false);
    }

    /**
     * @return the name of a page bundled in assets/html, without ".html"
     */
    public String getQueryBundleFilename() {
        return mQuery.get("bundle");
    }

    public boolean getCanGoBack() {
        return getBoolean("can_go_back", true);
    }

    public String getPostData() {
        return mQuery.get("post");
    }

    public String getHtml() {
        return mQuery.get("html");
    }

    /**
     * @return the serial of "/html/&lt;serial&gt;", -1 for any other nav
     */
    public long getHtmlPageSerial() {
        if ("/html".equals(mPath) && !TextUtils.isEmpty(mSerial)) {
            try {
                return Long.parseLong(mSerial);
            } catch (NumberFormatException e) {
                // not a page serial
            }
        }
        return -1;
    }

    public boolean isForceLogin() {
        return getBoolean("force_login", false);
    }

    // ---------------------------------------------------------------------------------------
    // Maps
    // ---------------------------------------------------------------------------------------

    public int getGeoId() {
        return (int) getLong("geo_id", 0);
    }

    /**
     * @return the time to show on the map in milliseconds, 0 when not set
     */
    public long getTime() {
        return getLong("time", 0);
    }

    public boolean getStartSearch() {
        return getBoolean("start_search", false);
    }

    public int getStartId() {
        return (int) getLong("start_id", 0);
    }

    // ---------------------------------------------------------------------------------------
    // Prefs, bug report, alert
    // ---------------------------------------------------------------------------------------

    /**
     * @return the "prefs" parameter as JSON, null when not set or not JSON
     */
    public JSONObject getPrefs() {
        String prefs = mQuery.get(PARAM_PREFS);
        if (TextUtils.isEmpty(prefs)) {
            return null;
        }
        try {
            return new JSONObject(prefs);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setPrefs(JSONObject prefs) {
        putQueryString(PARAM_PREFS, prefs == null ? null : prefs.toString());
    }

    public String getBugScreenShotPath() {
        return mQuery.get(PARAM_SCREENSHOT);
    }

    public void setBugScreenShotPath(String path) {
        putQueryString(PARAM_SCREENSHOT, path);
    }

    /**
     * @return the link the "/alert" opens when tapped
     */
    public String getAlertNav() {
        return mQuery.get(PARAM_ALERT_NAV);
    }

    public void setAlertNav(String url) {
        putQueryString(PARAM_ALERT_NAV, url);
    }

    public String getAlertMessage() {
        return mQuery.get(PARAM_ALERT_MESSAGE);
    }

    public void setAlertMessage(String message) {
        putQueryString(PARAM_ALERT_MESSAGE, message);
    }

    public String getAlertTitle() {
        return mQuery.get(PARAM_ALERT_TITLE);
    }

    public void setAlertTitle(String title) {
        putQueryString(PARAM_ALERT_TITLE, title);
    }

    /**
     * @return true if the alert may also be shown while the app is in the background
     */
    public boolean isAlertBackgroundEnabled() {
        return getBoolean(PARAM_ALERT_BACKGROUND, false);
    }

    public void setAlertBackgroundEnabled(boolean enabled) {
        putQueryString(PARAM_ALERT_BACKGROUND, enabled ? "1" : "0");
    }
}
