/*
 * Resolves a screen's title and analytics name from the screen table by nav path, and caches the
 * result per full nav URI in a process-wide singleton. When several rows share a path, the row
 * whose unique_params best match the nav wins, and rows without unique_params serve as a fallback.
 * Titles and analytics then get object values filled in and SEMANTICS_ options resolved. Analytics
 * also get their {:nav.key:} placeholders replaced by the nav's query values. clear drops the
 * singleton and with it the cache.
 */
package com.selbero.azimov.pojo;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenInfo {

	private static ScreenInfo mInstance;

	private static String SQL_QUERY = 
			"Select path, title, analytics, unique_params FROM screen WHERE path = ?";
	private static final String TAG = ScreenInfo.class.toString();

	/**
	 * Keyed by the full nav URI string, so the same path with different query values is cached
	 * separately.
	 */
	private HashMap<String, Pair<String, String>> mPathTitleMap = new HashMap<String, Pair<String, String>>();

	private static final int SQL_PATH= 0;
	private static final int SQL_TITLE= 1;
	private static final int SQL_ANALYTICS= 2;
	private static final int SQL_UNIQUE_PARAMS= 3;

	private static final CharSequence SEMANTICS = "SEMANTICS_";

	private ScreenInfo() {

	}

	public static ScreenInfo getInstance() {
		if(mInstance == null) {
			mInstance = new ScreenInfo();
		}

		return mInstance;
	}

	public static void clear() {
		mInstance = null;
	}


	/**
	 * On a cache miss it reads the database, which also fills the cache. Without a screen table,
	 * the placeholder text is returned and not cached.
	 */
	public String getTitleFromPath(Nav navi) {
		final Uri key = navi.toUri();
		String titleForCurrentPage = getCachedTitle(key);
		if (titleForCurrentPage == null) {
			Pair<String, String> titleAndAnalytics = getDataFromDB(navi);
			titleForCurrentPage = titleAndAnalytics.first;
		}
		return titleForCurrentPage;
	}

	private String getCachedTitle(final Uri key) {
		Pair<String, String> pair = getPairForPath(key);
		return pair == null ? null : pair.first;
	}

	private Pair getPairForPath(final Uri key) {
		Pair<String, String> titleAndAnalytics = mPathTitleMap.get(key.toString());
		return titleAndAnalytics;

	}


	private Pair getDataFromDB(Nav navi) {
		// Returned unchanged when the screen table is missing.
		Pair<String, String> res = new Pair<String, String>("no screen table", "no screen table");
		if(SqliteDB.tableExists(Database.getDB(), "screen")) {
			final String key = navi.getPath();
			SqlQuery query = new SqlQuery();
			query.sqlAppend(SQL_QUERY);
			query.sqlArgsAppend(key);
			Cursor cursor = Database.getDB().query(query);
			res = new Pair("", "");
			// A row with unique_params replaces the current pick only when its match count is
			// strictly higher. A row without them is taken only while the best count is 0 or less.
			// For example, row A without params followed by row B with 2 matches gives B, and B
			// then A keeps B. A JSON error leaves the count at -1, which never beats the start
			// value.
			int maxMatches = -1;
			while (cursor.moveToNext()) {
				int res_match_length = -1;
				String title = cursor.getString(SQL_TITLE);
				if (title == null) {
					title = "";
					if (Settings.isDebug()) {
						Log.e(TAG, "Path " + key + " has no title");
					}
				}

				String analytics = cursor.getString(SQL_ANALYTICS);
				if (TextUtils.isEmpty(analytics)) {
					// Analytics fall back to the raw title when empty.
					analytics = title;
				}

                String unique_params = cursor.getString(SQL_UNIQUE_PARAMS);
				if (!TextUtils.isEmpty(unique_params)) {
					try {
						JSONObject jsonObject = new JSONObject(unique_params);
						res_match_length = navi.getNumOfMatches(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (res_match_length > maxMatches) {
						maxMatches = res_match_length;
						res = new Pair(title, analytics);
					}
				}
				else {
					if(maxMatches <=0) {
						res_match_length = 0;
						maxMatches = res_match_length;
						res = new Pair(title, analytics);
					}
				}
			}

		// The processed pair is cached, so later lookups skip both the query and the formatting.
		res = processTitle(res, navi);
			mPathTitleMap.put(navi.toUri().toString(), res);

			cursor.close();
		}
		

		return res;
	}


	private Pair processTitle(Pair<String, String> pair, Nav navi) {
        String title = pair.first;
		DataObject obj = navi.obj();
        title = stringReplace(obj, title);
        String analytics = pair.second;
		analytics = stringReplace(obj, analytics);
        return new Pair(title, analytics);
	}

	private String stringReplace(DataObject obj, String string) {
		// fill in object values, then take the first option that is not an unset SEMANTICS_ key
		if(obj != null){
			string = obj.formatObjectValues(Controller.getContext(),  string, null, false);
		}

		// Options are separated by |. A plain option is taken at once, while a SEMANTICS_ option
		// is looked up in settings and skipped when empty. For example, "SEMANTICS_x|Agenda" gives
		// the setting when it is set and Agenda otherwise. If every option is an unset key, the
		// whole string is returned.
		final String[] split = string.split("\\|");
		String title = string;
		for (String s : split) {
			if (!s.contains(SEMANTICS)) {
				title = s;
				break;
			}
			s = Settings.getString(s);
			if (!TextUtils.isEmpty(s)) {
				title = s;
				break;
			}
		}
		return title;
	}

	
	public String getAnalyticsFromPath(Nav navi) {
		String analytics = getCachedAnalytics(navi.toUri());

		if (analytics == null) {
			Pair<String, String> titleAndAnalytics = getDataFromDB(navi);
			analytics= titleAndAnalytics.second;
		}

		// Empty analytics fall back to the cached title, then to an empty string so the pattern
		// always has input.
		if(TextUtils.isEmpty(analytics)) {
			analytics = getCachedTitle(navi.toUri());
		}
		if (TextUtils.isEmpty(analytics)) {
			analytics = "";
		}
		// Each {:nav.key:} placeholder is replaced by the nav's query value for that key; for
		// example, {:nav.id:} with ?id=7 becomes 7.
		Pattern pattern = Pattern.compile("\\{:nav\\.(.+?):\\}");
		Matcher matcher = pattern.matcher(analytics);
		while (matcher.find()) {
			String group = matcher.group();
			String key = group.replace("{:nav.", "").replace(":}","");
			String value = navi.getQueryString(key);
			analytics = analytics.replace(group, value);
		}

		return analytics;
	}

	private String getCachedAnalytics(final Uri key) {
		Pair<String, String> pair = getPairForPath(key);
		return pair == null ? null : pair.second;
	}

}
