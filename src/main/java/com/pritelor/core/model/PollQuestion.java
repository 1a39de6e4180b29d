/*
 * Stores poll questions in the SQLite table poll_question and loads them back lazily. migrate
 * creates the table and its indexes once. The first getter call runs hydrate, which reads the row
 * for this uid into the fields. save writes every field back with REPLACE INTO, or deletes the row
 * when mDeleted is set. update assigns only the values that differ from the loaded ones and saves
 * only when one did. cursorForFilters turns a FilterSet and a sort into a query that returns
 * matching uids.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.ArrayUtil;
import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class PollQuestion extends FeedbackQuestion {

	private final static String TAG = "eb.PollQuestion";
	private final static String TABLE_NAME = "poll_question";

	public static final int LAYOUT_HORIZONTAL = 0;
	public static final int LAYOUT_VERTICAL = 1;
	
	/**
	 * Parsed from the results column; update replaces it without counting that as a change.
	 */
	private JSONObject mResults;
	private JSONObject mUserAnswers;
	private boolean mIsSynced;
	private int mUsersCount;
	private String mSyncVersion;
	/**
	 * isFirstRound treats null, empty, or this question's own uid as the first round of a group.
	 */
	private String mGroupUid;
	private int mLayout;
	private String mPValue;
	/**
	 * save fills this with the current date-time when it is null, so a saved row always has a
	 * timestamp.
	 */
	private Date mTimestamp;
	private boolean mIsActive;
	/**
	 * Set from the parent in the parent constructor; cursorForFilters matches these against the
	 * parent_type and parent_uid columns.
	 */
	private String mParentType;
	private String mParentUid;

	/**
	 * Does nothing when the table already exists, so an existing table keeps its columns. All
	 * three statements share one try, so if CREATE TABLE fails the indexes are not attempted and
	 * the error is only logged.
	 */
	public static void migrate(@NonNull Store s) {
		if (s.tableExists(TABLE_NAME)) return;

		try {
			s.execute("CREATE TABLE poll_question (" +
				"uid VARCHAR PRIMARY KEY NOT NULL UNIQUE," +
				"parent_type VARCHAR DEFAULT NULL," +
				"parent_uid VARCHAR DEFAULT NULL," +
				"question VARCHAR DEFAULT NULL," +
				"choices VARCHAR DEFAULT NULL," +
				"type VARCHAR DEFAULT NULL," +
				"results VARCHAR DEFAULT NULL," +
				"answers VARCHAR DEFAULT NULL," +
				"users_count VARCHAR DEFAULT NULL," +
				"timestamp TIME DEFAULT NULL," +
				"synced VARCHAR DEFAULT '0'," +
				"version VARCHAR DEFAULT NULL," +
				"time_start TIME DEFAULT NULL," +
				"time_stop TIME DEFAULT NULL," +
				"active VARCHAR DEFAULT '1'," +
				"group_uid VARCHAR DEFAULT NULL," +
				"layout VARCHAR DEFAULT NULL," +
				"pvalue TEXT DEFAULT NULL" +
				")");
			// Serves the parent_type / parent_uid conditions that cursorForFilters builds.
			s.execute("CREATE INDEX " +
				"poll_question_parent ON poll_question(parent_type,parent_uid)");
			// Serves the group_uid filter in cursorForFilters.
			s.execute("CREATE INDEX " +
				"poll_question_group_uid ON poll_question(group_uid)");
		} catch (Exception e) {
			Log.e(TAG, Log.currentMethodName(), e);
		}
	}


	@NonNull
	public DataObject createWithUid(@Nullable String uid) {
		return new PollQuestion(uid);
	}

	protected PollQuestion(@Nullable String uid) {
		super(uid);
	}

	@NonNull
	public PollQuestion createWithUid(@Nullable String uid, @NonNull DataObject parent) {
		return new PollQuestion(uid, parent);
	}

	/**
	 * Marks the object as hydrated so a new question built under a parent never queries for a row
	 * that may not exist yet. Every field except the parent keeps its default until update or
	 * save.
	 */
	protected PollQuestion(@Nullable String uid, @NonNull DataObject parent) {
		this(uid);
		mParentType = parent.getDbTypeName();
		mParentUid = parent.getUid();
		mHydrated = true;
	}


	@NonNull
	public static DataObject helper() {
		return helper(PollQuestion.class);
	}


	@Nullable
	public String getDbTableName() {
		return TABLE_NAME;
	}

	@Nullable
	public String getDbTypeName() {
		// A parent constructor stores this value as parent_type for objects created under a poll
		// question.
		return "pq";
	}

	/**
	 * mValid is cleared first, so a missing row, a missing store or a query error leaves the
	 * object invalid. mHydrated is set on every path, so a failed load is not retried and the
	 * getters return defaults.
	 */
	protected void hydrate() {
		if (mHydrated) return;
		mValid = false;

		Store s = getStore();
		if (s == null) {
			Log.e(TAG, "hydrate no db");
			mHydrated = true;
			return;
		}

		String table = getDbTableName();
		// The column order here must match the pos++ reads below; for example, position 4 is type
		// and position 13 is pvalue.
		String sql = "SELECT parent_type, parent_uid, question, choices, type, results, answers, "+
				"users_count, version, time_start, time_stop, " +
				"group_uid, layout, pvalue, " +
				"timestamp, synced, active";
		sql += " FROM "+ table +" WHERE uid = ?";

		Cursor c = null;
		try {
			c = s.query(sql, mUid);
			if (c.moveToNext()) {
				int pos = 0;
				mParentType = SqliteDB.string(c, pos++, null);
				mParentUid = SqliteDB.string(c, pos++, null);
				mName = SqliteDB.string(c, pos++, null);
				// The choices column holds a JSON array that parseChoices turns into the choice
				// array.
				mChoices = parseChoices(JsonUtil.jsa(SqliteDB.string(c, pos++, null)));
				mType = SqliteDB.integer(c, pos++);
				mResults = JsonUtil.jso(SqliteDB.string(c, pos++, null));
				mUserAnswers = JsonUtil.jso(SqliteDB.string(c, pos++, null));
				mUsersCount = SqliteDB.integer(c, pos++);
				mSyncVersion = SqliteDB.string(c, pos++, null);
				mTimeStart = SqliteDB.date(c, pos++);
				mTimeStop = SqliteDB.date(c, pos++);
				mGroupUid = SqliteDB.string(c, pos++, null);
				mLayout = SqliteDB.integer(c, pos++);
				mPValue = SqliteDB.string(c, pos++, null);
				mTimestamp = SqliteDB.date(c, pos++);
				mIsSynced = SqliteDB.bool(c, pos++, false);
				// A NULL active column reads as false here, even though the column default is '1'.
				mIsActive = SqliteDB.bool(c, pos++, false);
				mValid = true;
			}
		} catch (Exception e) {
			Log.e(TAG, Log.currentMethodName() +" "+ sql, e);
		} finally {
			// A failure while closing is logged on its own and does not replace an earlier query
			// error.
			if (c != null) try {c.close();} catch (SQLiteException e) {
				Log.e(TAG, Log.currentMethodName() +" close "+ sql, e);
			}
		}
		mHydrated = true;
	}

	@Nullable	
	public JSONObject getResults() {
		if (!mHydrated) hydrate();
		return mResults;
	}

	@Nullable	
	public JSONObject getUserAnswers() {
		if (!mHydrated) hydrate();
		return mUserAnswers;
	}
	
	public int getLayout() {
		if (!mHydrated) hydrate();
		return mLayout;
	}

	public boolean isSynced() {
		if (!mHydrated) hydrate();
		return mIsSynced;
	}

	@Nullable	
	public String getSyncVersion() {
		if (!mHydrated) hydrate();
		return mSyncVersion;
	}

	@Nullable
	public String getGroupUid() {
		if (!mHydrated) hydrate();
		return mGroupUid;
	}

	@Nullable
	public String getPValue() {
		if (!mHydrated) hydrate();
		return mPValue;
	}

	public boolean isFirstRound() {
		if (!mHydrated) hydrate();
		// Example: group uid "a1" with uid "a1" gives true; group uid "a1" with uid "b2" gives
		// false.
		return (mGroupUid == null || mGroupUid.length() == 0 || mGroupUid.equals(getUid()));
	}

	/**
	 * A deleted object's row is removed without hydrating. Otherwise the object hydrates first so
	 * that fields not yet loaded are not written back as defaults. Without a store nothing
	 * happens, and any exception is only logged.
	 */
	public void save() {
		Store s = getStore();
		try {
			if (s != null) {
				if (mDeleted) {
					String sql = "DELETE FROM "+ TABLE_NAME +" WHERE uid = ?";
					s.execute(sql, getUid());
				} else {
					if (!mHydrated) hydrate();
					if (mTimestamp == null) { mTimestamp = Model.currentDateTime(); }
					String sql = "REPLACE INTO "+ TABLE_NAME +
						"(uid, parent_type, parent_uid, question, type, choices, results," +
						" users_count, answers, version, timestamp, synced, time_start, time_stop," +
						" active, group_uid, layout, pvalue )" +
						" VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
					// The values follow the INSERT column list, which differs from the SELECT
					// order in hydrate: type comes before choices, and users_count comes before
					// answers.
					s.execute(sql,
						getUid(),
						mParentType,
						mParentUid,
						mName,
						mType,
						choicesJson(mChoices),
						mResults == null ? null : mResults.toString(),
						mUsersCount,
						mUserAnswers == null ? null : mUserAnswers.toString(),
						mSyncVersion,
						mTimestamp,
						mIsSynced,
						mTimeStart,
						mTimeStop,
						mIsActive,
						mGroupUid,
						mLayout,
						mPValue);
				}
			}
		} catch (Exception e) {
			Log.e(this, Log.currentMethodName(), e);
		}
	}

	protected void doResetTable() {
		Store s = getStore();
		if (s != null) try {
			// WHERE 1 matches every row, so the table is emptied.
			s.execute("DELETE FROM "+ TABLE_NAME +" WHERE 1");
		} catch (Exception e) {
			Log.e(this, Log.currentMethodName(), e);
		}
	}
	
	/**
	 * Returns true only when one of the compared fields changed, and save runs only in that case.
	 */
	public boolean update(
			@Nullable String name,
			int type,
			@Nullable Choice[] choices,
			@Nullable JSONObject results,
			int usersCount,
			@Nullable String syncVersion,
			@Nullable Date timeStart,
			@Nullable Date timeStop,
			@Nullable String groupUid,
			int layout,
			@Nullable String pValue,
			@Nullable Date timestamp,
			boolean isSynced,
			boolean isActive) {
		boolean isUpdated = false;
		if (!mHydrated) hydrate();
		if (!StringUtil.nullOrEmptyEquals(mName, name)) {
			isUpdated = true;
			mName = name;
		}
		if (mType != type) {
			isUpdated = true;
			mType = type;
		}
		if (!ArrayUtil.nullOrEmptyDeepEquals(mChoices, choices)) {
			isUpdated = true;
			mChoices = choices;
		}
		// The results assignment does not set isUpdated, so new results reach the database only
		// when another field also differs or a later save runs.
		if (mResults!=null || results!=null) {
			mResults = results;
		}
		if (mUsersCount != usersCount) {
			isUpdated = true;
			mUsersCount = usersCount;
		}
		if (!StringUtil.nullOrEmptyEquals(mSyncVersion, syncVersion)) {
			isUpdated = true;
			mSyncVersion = syncVersion;
		}
		if (!DateUtil.nullEquals(mTimeStart, timeStart)) {
			isUpdated = true;
			mTimeStart = timeStart;
		}
		if (!DateUtil.nullEquals(mTimeStop, timeStop)) {
			isUpdated = true;
			mTimeStop = timeStop;
		}
		if (!StringUtil.nullOrEmptyEquals(mGroupUid, groupUid)) {
			isUpdated = true;
			mGroupUid = groupUid;
		}
		if (mLayout != layout) {
			isUpdated = true;
			mLayout = layout;
		}
		// A null timestamp keeps the stored one, so this method can never clear it.
		if (timestamp != null && !DateUtil.nullEquals(mTimestamp, timestamp)) {
			isUpdated = true;
			mTimestamp = timestamp;
		}
		if (!StringUtil.nullOrEmptyEquals(mPValue, pValue)) {
			isUpdated = true;
			mPValue = pValue;
		}
		if (mIsSynced != isSynced) {
			isUpdated = true;
			mIsSynced = isSynced;
		}
		if (mIsActive != isActive) {
			isUpdated = true;
			mIsActive = isActive;
		}

		if (isUpdated) save();
		return isUpdated;
	}

	public void saveIsSynced(boolean isSynced) {
		mIsSynced = isSynced;
		save();
	}
	
	/**
	 * Answers saved through this overload are marked as not synced.
	 */
	public void saveUserAnswers(@Nullable JSONObject results) {
		saveUserAnswers(results, false);
	}

	public void saveUserAnswers(@Nullable JSONObject results, boolean isSynced) {
		mUserAnswers = results;
		mIsSynced = isSynced;
		save();
	}

	/**
	 * Returns a cursor of distinct uids, or null when there is no store or the query fails. Each
	 * condition starts with WHERE if it is the first one and AND otherwise. Example: a real parent
	 * plus active true gives " WHERE pq.parent_type = ? AND pq.parent_uid = ? AND pq.active = ?"
	 * with the arguments type, uid and "1".
	 */
	@Nullable
	protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section section) {
		Store s = getStore();
		try {
			if (s != null) {
				String tableAlias = "pq";
				String sql = "SELECT DISTINCT " + tableAlias + ".uid";
				String where = "";
				String join = "";
				String from = " FROM " + TABLE_NAME + " AS pq";
				String order = "";
				ArrayList<Object> args = new ArrayList<>();

				// None of these sections change the query; they are only logged.
				switch (section) {
					case SECTION_DEFAULT:
					case SECTION_NAME_INDEX:
					case SECTION_NAME_INDEX_FIRST_LETTER:
					case SECTION_ENTITY_NAME:
					case SECTION_WHATSON:
						Log.e(this, "Unsupported section " + section);
						break;
				}

				if (filters != null) {
					if (filters.parentObj != null) {
						DataObject parentObj = filters.parentObj;
						where += where.length() == 0 ? " WHERE" : " AND";
						where += " " + tableAlias + ".parent_type = ?";
						args.add(parentObj.getDbTypeName());
						// A parent that is not real matches every question with that parent type,
						// whatever its uid.
						if (parentObj.isReal()) {
							where += " AND " + tableAlias + ".parent_uid = ?";
							args.add(parentObj.getUid());
						}
					}

					if (filters.active != null) {
						where += where.length() == 0 ? " WHERE" : " AND";
						where += " " + tableAlias + ".active = ?";
						// The active flag is bound as the string "1" or "0", while synced below is
						// bound as the Boolean itself.
						args.add(filters.active ? "1" : "0");
					}

					if (filters.synced != null) {
						where += where.length() == 0 ? " WHERE" : " AND";
						where += " " + tableAlias + ".synced = ?";
						args.add(filters.synced);
					}

					if (filters.groupUid != null) {
						where += where.length() == 0 ? " WHERE" : " AND";
						where += " " + tableAlias + ".group_uid = ?";
						args.add(filters.groupUid);
					}

					// Excludes one question by uid, but only when that object is real.
					if (filters.except != null && filters.except.isReal()) {
						where += where.length() == 0 ? " WHERE" : " AND";
						where += " " + tableAlias + ".uid != ?";
						args.add(filters.except.getUid());
					}

				}

				// order is still empty at this point, so ORDER BY is always the prefix. Sorting by
				// question ignores case, and uid breaks ties so equal names come back in a stable
				// order.
				switch (sort) {
					case SORT_DEFAULT:
					case SORT_NAME:
						if (order.length() > 0) order += ",";
						else order += " ORDER BY";
						order += " " + tableAlias + ".question COLLATE NOCASE, " + tableAlias + ".uid";
						break;
					case SORT_DATE:
					case SORT_DISTANCE:
					case SORT_TIME_FROM_NOW:
						Log.e(this, "Unsupported sort " + sort);
						break;
				}
				sql += from;
				// join is never filled in, so the query reads from the single table only.
				sql += join;
				sql += where;
				sql += order;

				return s.query(sql, args);
			}
		} catch (Exception e) {
			Log.e(this, Log.currentMethodName(), e);
		}

		return null;
	}

} /* class PollQuestion */
