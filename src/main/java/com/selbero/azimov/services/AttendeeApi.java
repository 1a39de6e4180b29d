/*
 * Keeps a per-product attendee SQLite file on disk, opens it with a key derived from a server
 * header, and attaches it to the main app database under the "attendees" alias that the table
 * constants use. sync asks the API for the latest version, then either downloads a whole file to a
 * ".tmp" path or applies a text change list to a copy of the live file. Both paths end with a
 * ".new" file, which attachDB detaches, swaps in and re-attaches. Login, profile creation and
 * profile updates call into sync and post bus events. Instances are cached per product id, and the
 * downloading flag, the attached flag and the cached current attendee are state shared between
 * these asynchronous paths.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.Loader;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.dialogs.AlertDialogFragment;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFinishResultListener;
import com.selbero.azimov.interfaces.OnSocialNetworkProfileListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.AttendeeCategory;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Intro;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Profile;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.multievent.MultiEventPicker;
import com.selbero.azimov.otto.DialogPostWrapper;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for handling everything related to the attendee database downloading,
 * authenticating, attaching the DB. Can be overridden per product.
 */
public abstract class AttendeeApi {
	/**
	 * Schema alias for the attached file; the qualified table names below, such as
	 * "attendees.attendee", resolve only after attachDB has run.
	 */
	public static final String DATABASE_NAME = "attendees";
	public static final String ATTND_TABLE_NAME = DATABASE_NAME + ".attendee";
	public static final String ATTND_CAT_LINKS_TABLE_NAME = DATABASE_NAME
			+ ".attendee_category_links";
	public static final String ATTND_INFO_TABLE_NAME = DATABASE_NAME + ".info";

	public static final String LAST_NAME = "last_name";
	public static final String FIRST_NAME = "first_name";
	public static final String PICTURE_URL = "picture_url";
	public static final String PICTURE_BIG_URL = "picture_big_url";
	public static final String ORIGINAL_SERIAL = "original_serial";
	public static final String PROFILE_KEY_PROFILE_VISIBLE = "profile_visible";
	public static final String PREFS_IGNORE_LEADS = "prefs_ignore_leads_prompt";

	public static final String PREF_READ_PROFILE_FROM_DB = "pref_read_profile_from_db";

	/**
	 * Minimum gap between syncAllData runs allowed by shouldSync: 60 * 15 * 1000 = 900000 ms.
	 */
	private static final long SYNC_DELAY = 60 * 15 * 1000; // 15MIN
	/**
	 * Prefs key for the wall-clock millis of the last successful version check or update; sync
	 * compares it with the configured check delay.
	 */
	private static final String DB_PREFS_KEY_LAST_DLD_SUCCESS = "lastDownloadSuccess";
	/**
	 * Fallback for the configurable check delay, in seconds; sync multiplies it by 1000, so 300
	 * becomes 300000 ms.
	 */
	private static final int DEFAULT_DB_UPDATE_CHECK_DELAY_SEC = 300; // 5MIN
	private static final String TAG = "com.selbero.azimov.services.AttendeeApi";
	/**
	 * Stops sync runs from overlapping: it is set before the version request and cleared on each
	 * completion path of sync's callbacks. The accessors are synchronized so every thread reads
	 * and writes the flag under the instance monitor.
	 */
	private boolean mDbDownloading = false;
	private synchronized boolean isDatabaseDownloading() {
		return mDbDownloading;
	}
	private synchronized void setDatabaseStatusDownloading() {
		mDbDownloading = true;
	}
	private synchronized void stopDatabaseStatusDownloading() {
		mDbDownloading = false;
	}

	/**
	 * Cache keyed by product id; getInstance fills it lazily and clearInstance empties it.
	 */
	protected static HashMap<String, AttendeeApi> sAttendeeApis = new HashMap<>();

	/**
	 * Fixed at construction; all file paths and Sync lookups use it, and attachDB refuses to
	 * attach once the global pid no longer equals it.
	 */
	protected String mPid = "";// product id
	/**
	 * Millis of the last syncAllData run let through by shouldSync; the initial 0 lets the first
	 * check pass.
	 */
	private long mLastAllDataSyncTime = 0;

	/**
	 * Dismissed at the end of finishActivate when set.
	 */
	private DialogFragment mDialog;

	// cached current attendee
	private Attendee sCurrentAttendee = null;

	protected AttendeeApi() {
		mPid = Model.getPid();
	}

	/**
	 * Returns the cached instance for the current pid, creating it through the product's factory
	 * on first use. The method is synchronized and static, so two threads cannot both create and
	 * store an instance for the same pid. After a pid change a different instance, with its own
	 * flags and cache, is returned.
	 */
	@NonNull
	public synchronized static AttendeeApi getInstance() {
		String currentPid = Model.getPid();

		AttendeeApi api = sAttendeeApis.get(currentPid);

		if (api == null) {
			api = Product.getInstance().getAttendeeApi();
			sAttendeeApis.put(currentPid, api);
		}

		return api;
	}

	/**
	 * Only empties the map; callers still holding an old instance keep its state, and the next
	 * getInstance builds a new one.
	 */
	public static void clearInstance() {
		sAttendeeApis.clear();
	}

	/**
	 * Set by login; authenticate implementations report their result to it through
	 * runOnFinishListener.
	 */
	private OnFinishListener mOnLoginFinishListener;

	/**
	 * Forwards an authentication result to the listener stored by login, so login must have run
	 * before this is called.
	 */
	public void runOnFinishListener(Boolean result) {
		mOnLoginFinishListener.onFinish(result);
	}

	/**
	 * Looks up the stored user id for this instance's pid, not for the current global pid.
	 */
	public long getCurrentAttendeeId() {
		return Sync.getUserId(Controller.getContext(), mPid);
	}

	/**
	 * Prefers the serial stored by Sync and falls back to the attendee row in the local database,
	 * returning null when neither has it; the context parameter is not read.
	 */
	@Nullable
	public String getCurrentAttendeeOriginalSerial(Context context) {
		String currentAttendeesSerialOnline = Sync.getUserOriginalSerial(mPid);

		// if it's not in the shared preferences
		if (currentAttendeesSerialOnline == null) {
			Attendee currentAttendee = getCurrentAttendee();

			// if it's in the local db
			if (currentAttendee != null) {
				currentAttendeesSerialOnline = currentAttendee.original_serial();
			}
		}
		return currentAttendeesSerialOnline;
	}

	public boolean isCurrentAttendee(DataObject object) {
		// True only for objects of type "attendee" whose serial equals the stored user id.
		return object.isType("attendee")
				&& object.serial() == Sync.getUserId(Controller.getContext(),
						mPid);
	}

	/**
	 * Returns the current attendee, or null if all goes wrong
	 * 
	 * @return
	 */
	@Nullable
	public Attendee getCurrentAttendee() {
		// grab the context
		Context context = Controller.getContext();

		// The database is queried only when nothing is cached and the file exists with a non-zero
		// size. A missing row leaves the cache null, so the lookup is tried again on the next
		// call.
		if (sCurrentAttendee == null && isDBPresent(context)) {
			// attach the db, no force attach!
			attachDB(context, false);

			// The id comes from the instance for the current pid.
			long attendeeSerial = AttendeeApi.getInstance()
					.getCurrentAttendeeId();
			Attendee localAttendee = new Attendee(attendeeSerial);
			if (!localAttendee.exist()) {
				localAttendee = null;
			}
			sCurrentAttendee = localAttendee;
		}

		return sCurrentAttendee;
	}

	/**
	 * Product-specific sign-in; login reads the listener's result as true for success, false for
	 * failure and null for cancel.
	 */
	public abstract void authenticate(FragmentActivity activity,
			OnFinishListener listener);

	public void authenticate(FragmentActivity activity, boolean cancellable,
			OnFinishListener listener) {
		// by default the cancellable flag is ignored
		authenticate(activity, listener);
	}

	/**
	 * Sends the current file version, so an unchanged server version leads to no download.
	 */
	public void sync(final Context context,
			final OnFinishListener onFinishListener) {
		sync(context, onFinishListener, false);
	}

	/**
	 * Each early exit reports null: no permission, a sync already running, or a check made too
	 * recently. Example: with the last success at time T and a 300 s delay, the next check is
	 * allowed only after T + 300000 ms, but a missing file always lets it run. The reply carries a
	 * version and a content url, and these choose between no change, a full download and a change
	 * list.
	 */
	public void sync(final Context context,
			final OnFinishListener onFinishListener, boolean forceUpToDate) {
		if (!hasAttendeeListPermission()) {
			if (onFinishListener != null) {
				onFinishListener.onFinish(null);
			}
			return;
		}

		// how often do we check for updates?
		int delayMillis = 1000 * Settings.getInt(
				"CONFIG_attendee_db_check_min_delay_seconds",
				DEFAULT_DB_UPDATE_CHECK_DELAY_SEC);

		// is there a newer file available? check if we haven't only recently
		// attempted
		boolean shouldSync = !isDatabaseDownloading() // if we're not already
														// dling
				&& (!isDBPresent(context) // or it's the first download
						|| System.currentTimeMillis() > Prefs.getInstance(
								context, mPid).get(
								DB_PREFS_KEY_LAST_DLD_SUCCESS, 0L)
								+ delayMillis); // or the last success is old enough

		if (!shouldSync) {
			if (onFinishListener != null) {
				onFinishListener.onFinish(null);
			}
			return;
		}

		Log.i(TAG, "Attempting Sync");
		// Set before the asynchronous request so a second call made meanwhile takes the shouldSync
		// false branch and reports null.
		setDatabaseStatusDownloading();

		final String currentSyncVersion;
		// With a null version the equals check in the callback can never match, so an update is
		// always fetched; the change-list retry and a failed attach use this.
		if (forceUpToDate) {
			currentSyncVersion = null;
		} else {
			currentSyncVersion = getCurrentDBVersion(context);
		}

		// talk to the API to get a URL. Pass the current version.
		EbApiRequest
				.with(EbApiEndpoint.attendee_list_get_updates)
				.asGet()
				.withVersion(currentSyncVersion)
				.withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
					@Override
					public void onJsonObjectReady(boolean success,
							JSONObject json) {

						// A failed request clears the flag and reports false, leaving the success
						// timestamp unchanged.
						if (!success) {
							stopDatabaseStatusDownloading();
							if (onFinishListener != null) {
								onFinishListener.onFinish(false);
							}
							return;
						}

						String version = null;
						String url = null;

						// A missing key or a null json throws here, and both values are then
						// treated as absent.
						try {
							version = json.getString("version");
							url = json.getString("content");
						} catch (Exception e) {
							Log.e(TAG, "Error during DB sync", e);
							version = null;
							url = null;
						}

						// An empty or missing version counts as failure even if a url came back.
						boolean failure = TextUtils.isEmpty(version);

						if (failure) {
							stopDatabaseStatusDownloading();
							if (onFinishListener != null) {
								onFinishListener.onFinish(false);
							}
						} else {
							// The server has the same version as the attached file, so nothing is
							// downloaded. The timestamp is still refreshed, which holds off
							// further checks for another delay period.
							if (version.equals(currentSyncVersion)) {
								// no change
								Log.i(TAG, "No change");
								stopDatabaseStatusDownloading();
								Prefs.getInstance(context, mPid).put(
										DB_PREFS_KEY_LAST_DLD_SUCCESS,
										System.currentTimeMillis());
								if (onFinishListener != null) {
									onFinishListener.onFinish(true);
								}
							} else {
								// there has been a change, download the new db
								// file to tmp loc.
								final String finalUrl = url;

								// Wraps the caller's listener so the timestamp is written only on
								// a true result, and the downloading flag is cleared before the
								// caller hears the result.
								final OnFinishListener onFinishListenerAfterUpdate = new OnFinishListener() {
									@Override
									public void onFinish(Boolean result) {
										if (result != null && result) {
											Prefs.getInstance(context, mPid)
													.put(DB_PREFS_KEY_LAST_DLD_SUCCESS,
															System.currentTimeMillis());
										}

										stopDatabaseStatusDownloading();
										if (onFinishListener != null) {
											onFinishListener.onFinish(result);
										}
									}
								};

								// When a database is already attached, the profile is marked to be
								// read again from it after the update.
								if (getInstance().isDBAttached()) {
									Prefs.getInstance().put(
											PREF_READ_PROFILE_FROM_DB, true);
								}

								// The url decides the path. A "/sqlite/" url is a whole database
								// file, fetched with the encoded session token appended as a query
								// parameter; any other url is fetched as a change list.
								if (finalUrl.contains("/sqlite/")) {
									fullDbUpdate(
											context,
											onFinishListenerAfterUpdate,
											finalUrl
													+ "?token="
													+ Uri.encode(Sync.getToken(context,
															mPid)));
								} else {
									changeListUpdate(context,
											onFinishListenerAfterUpdate,
											finalUrl);
								}
							}
						}

					}
				}).startRequest();
	}

	/**
	 * Attaches if needed and reads the version row from the info table; returns null when the
	 * attach fails, and sync sends that as having no version.
	 */
	public String getCurrentDBVersion(Context context) {
		String currentSyncVersion = null;
		if (attachDB(context, false)) {
			currentSyncVersion = Database.getDB().getString(
					"SELECT value FROM " + ATTND_INFO_TABLE_NAME
							+ " WHERE key='version'");
		}
		return currentSyncVersion;
	}

	/**
	 * Fetches the change list text with authentication. If the download and the apply both
	 * succeed, it reports true and posts OnAttendeeDbReady. Otherwise it clears the downloading
	 * flag and calls sync with forceUpToDate, passing the same listener along so the caller gets
	 * the result of that second attempt.
	 */
	private void changeListUpdate(final Context context,
			final OnFinishListener onFinishListener, final String finalUrl) {
		Log.i(TAG, "Changelist");
		// talk to xomo api
		XomoApiStringDownloaderWithAuth downloader = new XomoApiStringDownloaderWithAuth(
				context, finalUrl, new OnStringListener() {

					@Override
					public void onStringReady(boolean success, String rs,
							boolean inBackground) {
						if (success && applyChangeList(context, rs)) {
							if (onFinishListener != null) {
								onFinishListener.onFinish(true);
							}

							BusProvider.getInstance().post(
									new OnAttendeeDbReady());
							return;
						}

						stopDatabaseStatusDownloading();

						// refire
						sync(context, onFinishListener, true);
					}
				}) {

			@Override
			protected Object onWrite() throws IOException {
				return null;
			}
		};

		downloader.startRequest();
	}

	/**
	 * Serializes change-list application so two callers never copy to, or rename, the same ".tmp"
	 * file at once.
	 */
	private final Object mLock = new Object();

	/**
	 * Works on a copy: the live file is copied to ".tmp", every statement runs in one transaction
	 * on the copy, and the copy is renamed to ".new" only if all of it succeeded. The live
	 * attached file is not written here. Returns false if the copy, the open, any statement or the
	 * end of the transaction fails.
	 */
	private boolean applyChangeList(Context context, String rs) {
		boolean success = true;

		synchronized (mLock) {
			File db = new File(getAttendeeDbPath(context));
			File newDb = new File(getAttendeeDbPathTemp(context));

			try {
				FileUtil.copyFileToFile(db, newDb);
			} catch (IOException e) {
				Log.e(TAG,
						"Error copying current db to a temp one when applying change list",
						e);
				return false;
			}

			// The header saved with the last validated full download decides the key, so the copy
			// opens with the same key as the live file.
			String encryption = Prefs.getInstance().get(
					ATTENDEE_DB_HEADER_ENCRYPTION, "");
			try {
				SqliteDB dbInstance = new SqliteDB(getAttendeeDbPass(encryption));
				Log.d(TAG, "Opening changelist tmp db...");
				dbInstance.open(newDb);

				dbInstance.beginTransaction();

				String query = "";
				try {
					// Statements are separated by five semicolons with optional whitespace around
					// them. For example, "UPDATE a ... ;;;;; INSERT ..." yields two statements,
					// and empty pieces such as one after a trailing separator are skipped.
					for (String q : rs.split("\\s*;;;;;\\s*")) {
						if (!TextUtils.isEmpty(q)) {
							// Kept so the error log names the statement that failed.
							query = q;
							dbInstance.execSQL(q);
						}
					}
					// Reached only when every statement ran; an exception skips it, so
					// endTransaction rolls all of them back.
					dbInstance.setTransactionSuccessful();
				} catch (Exception e) {
					success = false;
					Log.e(TAG,
							"Error while executing attendee incremental database update (query='"
									+ query + "', changeList='" + rs + "')", e);
				} finally {
					try {
						// if the transaction ended in success and now can't be
						// closed, there was probably an error on closing the
						// transaction... that's however unlikely
						dbInstance.endTransaction();
						Log.d(TAG, "Closing changelist tmp db...");
						dbInstance.close();
					} catch (IllegalStateException ise) {
						success = false;
						Log.e(TAG,
								"Error while executing attendee incremental database update (endTransaction, changeList='"
										+ rs + "')", ise);
					}
				}
			} catch (SQLiteException e) {
				success = false;
				Log.e(TAG, "Failed to open the db with the stored key", e);
			}

			// if all went well
			if (success && isDBTempPresent(context)) {
				Log.d(TAG, "Change list copied over");
				success = newDb.renameTo(new File(getAttendeeDbPathNew(context)));
			}
		}

		if (success) {
			// drop the cached attendee so it is re-read from the updated db
			sCurrentAttendee = null;
			// Reading the attendee again goes through attachDB, which finds the ".new" file and
			// swaps it in. So the name and picture urls copied into the shared preferences below
			// come from the updated data.
			Attendee att = getCurrentAttendee();
			if(att != null) {
				String profileName = att.name();
				String bigUrl = att.picture_big_url();
				String url = att.picture_url();
				// getProfile reads these keys first, so they override the database values there.
				SharedPreferences prefs = Sync.getSharedPrefs(context, Model.getPid());
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("external_user_profile_name", profileName);
				edit.putString("external_user_picture_url", url);
				edit.putString("external_user_picture_big_url", bigUrl);
				edit.commit();
			}
			Prefs.getInstance().put(PREF_READ_PROFILE_FROM_DB, true);
		}
		return success;
	}

	/**
	 * Uses the part after ":::" in the header; for a header of the form a:::b that is b. It
	 * combines that part with a string resource through MathUtil.hmac, using the algorithm from
	 * settings, which defaults to HmacSHA256. An empty header, or one with no second part (the
	 * exception is caught), returns the empty string.
	 */
	private String getAttendeeDbPass(String encryption) {
		String dbPass = "";

		if (!TextUtils.isEmpty(encryption)) {
			try {
				String salt = encryption.split(":::")[1];
				String prefix = Controller.getContext().getString(R.string.attendee_db_key);
				dbPass = MathUtil.hmac(prefix, salt, Settings.getString("CONFIG_attendee_db_algo", "HmacSHA256"));
			} catch (Exception e) {
				Log.e(TAG, "getAttendeeDbPass", e);
			}
		}
		return dbPass;
	}

	/**
	 * Header of the database currently in use; it is written only after a downloaded file passes
	 * validation.
	 */
	private static final String ATTENDEE_DB_HEADER_ENCRYPTION = "ATTENDEE_DB_HEADER_ENCRYPTION";
	/**
	 * Header of the file still being downloaded, kept apart so a failed download does not replace
	 * the key of the working database.
	 */
	private static final String ATTENDEE_DB_HEADER_ENCRYPTION_TMP = "attendee_db_header_encryption_tmp";

	/**
	 * Downloads to ".tmp" through the shared HTTP queue. A zero-byte file is deleted, tracked as
	 * an analytics error and reported as false. Otherwise the file is checked with the key from
	 * the temporary header. If it passes, the header is promoted, the file is renamed to ".new"
	 * and attached, and OnAttendeeDbReady is posted; if it fails, the file is deleted. A null
	 * download result reaches the listener unchanged.
	 */
	private void fullDbUpdate(final Context context,
			final OnFinishListener onFinishListener, final String finalUrl) {
		Log.i(TAG, "Full DB change");
		final File dest = new File(getAttendeeDbPathTemp(context));

		FileDownloader downloader = new FileDownloader(dest, finalUrl, null,
				new OnFinishListener() {
					@Override
					public void onFinish(Boolean success) {
						if (success != null && success) {
							if (dest.length() == 0) {
								success = false;
								Log.e(TAG,
										"Downloaded an Attendee DB of 0 bytes. "
												+ finalUrl);
								AnalyticsUtils
										.getInstance()
										.trackEvent(
												"ERROR",
												"Downloaded an Attendee DB of 0 bytes",
												finalUrl, 0);
								dest.delete();
							} else {

								String header = Prefs.getInstance().get(
										ATTENDEE_DB_HEADER_ENCRYPTION_TMP, "");

								if (isDbValid(dest, getAttendeeDbPass(header))) {
									Prefs.getInstance().put(
											ATTENDEE_DB_HEADER_ENCRYPTION,
											header);
									File newLoc = new File(
											getAttendeeDbPathNew(context));
									// attachDB sees this ".new" file, detaches the old one and
									// renames the new file into place before running ATTACH.
									success = dest.renameTo(newLoc);

									// attempt to attach it if success so far.
									success = success
											&& attachDB(context, true);
									if (success) {
										BusProvider.getInstance().post(
												new OnAttendeeDbReady());
									}
								} else {
									dest.delete();
									success = false;
								}
							}
						}

						// return the other listener
						onFinishListener.onFinish(success);
					}
				}) {
			// Saves the encryption header of this response under the temporary key, so the
			// download callback can derive the key to validate the file.
			@Override
			protected boolean onReceiveHeaders(HttpURLConnection conn)
					throws IOException {

				// store the encryption info of the downloaded DB

				Prefs.getInstance().put(ATTENDEE_DB_HEADER_ENCRYPTION_TMP,
						conn.getHeaderField("X-Db-Info"));

				return super.onReceiveHeaders(conn);
			}
		};

		HttpQueue.addTask(downloader);
	}

	/**
	 * Detaches the attendee database
	 * 
	 * @param context
	 * @return true if the database is no longer attached
	 */
	private boolean detachDB(Context context) {
		// mDbAttached becomes false when the DETACH succeeds or nothing was attached. A failed
		// DETACH leaves the flag true and returns false.
		boolean result = true;

		try {
			SqliteDB dbInstance = Database.getDB(context);
			if (SqliteDB.isDatabaseAttached(dbInstance, DATABASE_NAME, null)) {
				dbInstance.execSQL("DETACH DATABASE " + DATABASE_NAME);
			}
		} catch (SQLiteException e) {
			Log.e(TAG, "error detaching " + DATABASE_NAME + " database", e);
			result = false;
		}

		mDbAttached = !result;

		return result;
	}

	/**
	 * Attaches the current database
	 *
	 * @param context
	 * @param forceAttach
	 *            if true will attach DB even if already attached. NOT
	 *            recommended.
	 * @return
	 */
	private int sAttempts = 0;
	/**
	 * Needs a live or ".new" file and a matching pid. When ".new" exists, it detaches, backs the
	 * live file up under a timestamped name and renames ".new" over it. If that rename fails, it
	 * restores the backup and deletes ".new"; on success it deletes the backup. It then runs
	 * ATTACH with the derived key unless the helper reports the alias already attached at this
	 * path, and stores the outcome in mDbAttached.
	 */
	public boolean attachDB(Context context, boolean forceAttach) {
		// DB must be present
		boolean result = isDBPresent(context) || isDBNewPresent(context);

		// this instance must belong to the current pid
		result = result && Model.getPid().equals(mPid);

		if (result) {
			String dbPath = getAttendeeDbPath(context);

			// a newly downloaded DB replaces the current one
			if (isDBNewPresent(context)) {
				Log.d(TAG, "New DB found. Use it.");

				// The file is replaced only once it has been detached; a failed detach makes the
				// whole attach fail.
				if (detachDB(context)) {
					File destFile = new File(dbPath);
					File tmpDestFile = new File(
							getAttendeeDbPathTimeStamp(context));

					if (destFile.exists()) {
						// back up just in case.
						if (!destFile.renameTo(tmpDestFile)) {
							Log.e(TAG, "Could not backup: " + destFile);
						}
					}

					// File ready to go!
					File activateFile = new File(getAttendeeDbPathNew(context));

					// success?
					result = activateFile.renameTo(destFile);

					// U oh!
					if (!result) {
						Log.e(TAG, "Could not rename: " + activateFile + " to "
								+ destFile);

						// OK. Revert
						result = tmpDestFile.renameTo(destFile);

						// did the revert work
						if (result) {
							// try to delete the new
							if (activateFile.exists()) {
								activateFile.delete();
							}
						}
					} else {
						if (tmpDestFile.exists()) {
							result = tmpDestFile.delete();
						}
					}
				} else {
					result = false;
				}
			}
			try {
				SqliteDB dbInstance = Database.getDB(context);

				// Attaches when forced, or when the helper reports the alias not attached for this
				// path.
				if (forceAttach
						|| !SqliteDB.isDatabaseAttached(dbInstance,
								DATABASE_NAME, dbPath)) {
					String encryption = Prefs.getInstance().get(
							ATTENDEE_DB_HEADER_ENCRYPTION, "");

					String pass = getAttendeeDbPass(encryption);

					// The derived key goes into the ATTACH statement as a quoted literal, so the
					// file opens with the same key used to validate it or apply change lists to
					// it.
					String attach = "ATTACH DATABASE '" + dbPath + "' AS "
							+ DATABASE_NAME + " KEY '" + (pass == null ? "" : pass) + "'";

					dbInstance.execSQL(attach);

					Log.dev(TAG, "KEY set");
				}
				// Reset after any attach that did not throw, including when no ATTACH was needed.
				sAttempts = 0;
			} catch (SQLiteException e) {
				// On a failed ATTACH the live file is deleted and a forced sync is requested, but
				// only while the count is 0, 1 or 2; later failures only log.
				if (sAttempts <= 2) {
					new File(dbPath).delete();
					sync(context, null, true);
				}
				sAttempts++;

				Log.e(TAG, "error attaching " + DATABASE_NAME + " database", e);
				result = false;
			}
		}

		// Also records false when the file is missing or the pid no longer matches.
		mDbAttached = result;

		return result;
	}

	private boolean mDbAttached;

	public boolean tableExists(Context context, String databaseName,
			String toCheck) {
		// Relies on the cached flag and returns false without touching the database when it is not
		// set.
		if (isDBAttached()) {
			SqliteDB dbInstance = Database.getDB(context);
			return SqliteDB.tableExistsInAttachedDb(dbInstance, databaseName,
					toCheck);
		}

		return false;
	}

	private String getAttendeeDbPath(Context context) {
		// Example: pid "42" gives the database folder plus "42_attendees.sqlite"; the temp and new
		// variants append ".tmp" and ".new".
		return Database.getDatabaseFolder(context) + mPid + "_" + DATABASE_NAME + ".sqlite";
	}

	private String getAttendeeDbPathTimeStamp(Context context) {
		return Database.getDatabaseFolder(context) + mPid + System.currentTimeMillis() + "_" + DATABASE_NAME + ".sqlite";
	}

	private String getAttendeeDbPathTemp(Context context) {
		return getAttendeeDbPath(context) + ".tmp";
	}

	private String getAttendeeDbPathNew(Context context) {
		return getAttendeeDbPath(context) + ".new";
	}

	/**
	 * @param context
	 *
	 * @return true if attendee is authed and db available
	 */
	public boolean isActivated(Context context) {
		// A token alone is not enough; the file must also exist and be non-empty.
		return isLoggedIn() && isDBPresent(context);
	}

	public static boolean needsLoginOnAppStart(Context context) {
		// Read from a boolean resource, so it is fixed per build.
		boolean needsLoginOnAppStart = context.getResources().getBoolean(
				R.bool.needs_login_on_app_start);
		return needsLoginOnAppStart;
	}

	/**
	 * @return true if attendee is logged in, does not mean it's downloaded
	 */
	public boolean isLoggedIn() {
		// Logged in means a token is stored for this pid.
		return Sync.containsToken(Controller.getContext(), mPid);
	}

	public boolean isLoginNetworkErrorOk() {
		// By default errors are not allowed
		return false;
	}

	public boolean hasAttendeeListPermission() {
		// Needs both the app restriction permission and no opt-out; sync reports null and does
		// nothing without it.
		Context context = Controller.getContext();

		// Checking whether app permissions allow to have access to attendee list
		return Restrictions.getInstance().isAllowed(context,
				Restrictions.Permission.attendee_list) && !Sync.hasAttendeeListOptOut();
	}

	public boolean hasAttendeeListOptOut() {
		return Sync.hasAttendeeListOptOut();
	}

	protected boolean requiresDbPresentForLogin() {
		// When this returns true, login runs authenticate whenever the file is missing, even with
		// a stored token.
		return true;
	}

	/**
	 * @param context
	 * @return true if attendee db is present
	 */
	public boolean isDBPresent(Context context) {
		// A zero-byte file counts as absent and is tracked as an analytics error on each call that
		// finds it.
		File file = new File(getAttendeeDbPath(context));
		boolean exists = file.exists();
		boolean isDbEmpty = file.length() == 0;

		if (exists && isDbEmpty) {
			Log.e(TAG, "Attendee DB is 0 bytes");
			AnalyticsUtils.getInstance().trackEvent("ERROR", "Attendee DB is 0 bytes", "isDBPresent", 0);
		}
		return exists && !isDbEmpty;
	}

	public long getDbSize(Context context) {
		File file = new File(getAttendeeDbPath(context));
		// File.length gives 0 for a missing file, so absent and empty look the same here.
		return file.length();
	}

	/**
	 * @param context
	 * @return true if attendee temp db is present
	 */
	public boolean isDBTempPresent(Context context) {
		File file = new File(getAttendeeDbPathTemp(context));
		return file.exists();
	}

	/**
	 * @param context
	 * @return true if attendee new db is present
	 */
	public boolean isDBNewPresent(Context context) {
		File file = new File(getAttendeeDbPathNew(context));
		return file.exists();
	}

	/**
	 * @param file
	 * @return true if db is valid
	 */
	public boolean isDbValid(File file, String pass) {
		boolean result = false;
		SqliteDB dbInstance = new SqliteDB(pass);
		try {
			Log.d(TAG, "Opening attendee db for validity check...");
			dbInstance.open(file);
			Cursor c = dbInstance.query("PRAGMA QUICK_CHECK");
			c.moveToFirst();

			result = TextUtils.equals(c.getString(0), "ok");

			c.close();
			Log.d(TAG, "Closing attendee db for validity check...");
		} catch (Throwable t) {
			Log.e(TAG, "isDbValid( " + file + " )", t);
			return false;
		} finally {
			dbInstance.close();
		}

		return result;
	}

	/**
	 * Removes the attendee db.
	 * 
	 * @param context
	 */
	private void removeDB(Context context) {
		// Deletes the live, temp and new files with their headers; logout and opt-out call
		// detachDB first so no deleted file is still attached.
		FileDownloader.deleteFileAndHeader(getAttendeeDbPath(context));
		FileDownloader.deleteFileAndHeader(getAttendeeDbPathTemp(context));
		FileDownloader.deleteFileAndHeader(getAttendeeDbPathNew(context));
	}

	/**
	 * @param context
	 * @return true if profile has been created
	 */
	public boolean hasProfileCreated(Context context) {
		// Stored per pid by Sync; checkProfileCreated uses it to choose between syncing and
		// creating the profile.
		return Sync.hasProfileCreated(context, mPid);
	}

	/**
	 * Sets the profile as created
	 * 
	 * @param context
	 */
	public void setProfileCreated(Context context) {
		Sync.setProfileCreated(context, mPid);
	}

    /**
     * Logs the attendee out and deletes the database
     *
     * @param context
     */
    public void logout(Context context) {
        // Tries to destroy the hidden instance
        sCurrentAttendee = null;

		// When unsynced leads need a warning, only the dialog is posted and the logout steps below
		// are skipped; the cached attendee has already been cleared either way.
		if (!showLeadDialog()) {
			// The server logout is fired without a listener; local cleanup continues whatever its
			// result.
			EbApiRequest.with(EbApiEndpoint.logout).asGet().startRequest();

            NetworkUtil.clearEbApiHmacKey();

            // Clear attendee specific stored settings
            Sync.onLogout(context);

            UserData.getInstance().deleteDB();

            // Detached before removeDB deletes the files.
            detachDB(context);
            ShareMySchedule.getInstance().clearDatabase();

            PushServiceAdapter.getInstance().clearRolesTags();

			// And removing the attendees database
			removeDB(context);

			FacebookApi.getInstance().logout();
			LinkedIn.logout(context);

			boolean goToLoader;

			// With the multi-database picker, the pid is cleared and the picker opened only when
			// login is needed on app start. Otherwise the loader starts when that flag is set or a
			// startup login is mandatory.
			if (context.getResources().getBoolean(R.bool.CONFIG_multi_db_picker)) {
				// go back to DB picker instead
				goToLoader = context.getResources().getBoolean(
						R.bool.needs_login_on_app_start);

				if (goToLoader) {
					// Reset current Pid for changing between multiple dbs
					Model.clearCurrentPid();
					MultiEventPicker.launch(context);
				}
			} else {
				goToLoader = context.getResources().getBoolean(
						R.bool.needs_login_on_app_start);

				if (Intro.isStartupLoginMandatory()) {
					goToLoader = true;
					Intro.resetLoginHasBeenShown();
				}

				if (goToLoader) {
					Intent loader = new Intent(context,
							Loader.getLoaderClass());
					// CLEAR_TASK with NEW_TASK drops the back stack and lets a non-activity
					// context start the loader.
					loader.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(loader);
				}
			}
			
			// Posted on each navigation branch once cleanup is done.
			BusProvider.getInstance().post(new OnAttendeeLogout());
		}
	}

	/**
	 * Returns true when the warning was posted. When PREFS_IGNORE_LEADS is true the lead count is
	 * not checked at all. The dialog carries the LEADS_LOGOUT action id and is posted on the bus,
	 * so whatever handles that id drives the next step.
	 */
	private boolean showLeadDialog() {
		boolean isShowed = false;

		boolean unsynced = Prefs.getInstance().get(
				PREFS_IGNORE_LEADS, false);
		if (!unsynced) {
			final int numOfUnSyncedLeads = LeadSyncApi.getInstance().numOfUnSyncedLeads();
			if (numOfUnSyncedLeads > 0) {
				AlertDialogFragment dialog = new AlertDialogFragment();
				Bundle args = new AlertDialogFragment.ArgsBuilder()
						.setTitle(R.string.title_warning_dialog)
						.setMessage(R.string.message_warning_unsynced_leads)
						.setPositiveText(R.string.logout)
						.setNegativeText(android.R.string.cancel)
						.setId(DialogController.Action.LEADS_LOGOUT).build();
				dialog.setArguments(args);
				DialogPostWrapper busParam = new DialogPostWrapper(dialog);

				BusProvider.post(busParam);
				isShowed = true;
			}
		}
		return isShowed;
	}

	public void login(final FragmentActivity activity,
			final OnAttendeeActivatedListener callback) {
		// Defaults to activating the badge when the product needs it.
		login(activity, callback, true);
	}

	/**
	 * Checks if the credentials are true an attempts to activate the attendee
	 *
	 * @param activity
	 * @param activateBadgeIfNeeded
	 * @param callback
	 */
	public void login(final FragmentActivity activity,
			final OnAttendeeActivatedListener callback,
			final boolean activateBadgeIfNeeded) {
		// Save the web callback function
		mOnLoginFinishListener = new OnFinishListener() {
			// On true, OnAttendeeLogin is posted and badge activation takes precedence; a null
			// badge result counts as activated. Without badge activation, the profile check runs
			// when the attendee list is allowed; otherwise activation finishes as a success. A
			// false or null login result goes to finishActivate as failure or cancel.
			@Override
			public void onFinish(Boolean result) {
				// Check if its success
				if (result != null && result) {
					BusProvider.getInstance().post(new OnAttendeeLogin());

					// Return if should activate badge
					if (activateBadgeIfNeeded && needsBadgeActivation(activity)) {
						activateBadge(activity, new OnFinishListener() {
							@Override
							public void onFinish(Boolean result) {
								if (callback != null) {
									if (result != null) {
										if (result) {
											callback.onAttendeeActivated(false);
										} else {
											callback.onFail();
										}
									} else {
										callback.onAttendeeActivated(false);
									}
								}
							}
						});
						return;
					}

					// Check if profile is created
					if (getInstance().hasAttendeeListPermission()) {
						checkProfileCreated(activity, callback);
					} else {
						finishActivate(activity, true, callback, false);
					}
				} else {
					finishActivate(activity, result, callback, false);
				}
			}
		};

		// Authenticates when there is no token, or when the subclass needs the file and it is
		// missing; otherwise the stored listener runs at once with true.
		if (!isLoggedIn() || (requiresDbPresentForLogin() && !isDBPresent(activity))) {
			authenticate(activity, mOnLoginFinishListener);
		} else {
			mOnLoginFinishListener.onFinish(true);
		}
	}

	/**
	 * An existing profile syncs the database first, and a null sync result, meaning the sync was
	 * skipped, counts as success. A missing profile is created, and activation is then flagged as
	 * just created.
	 */
	private void checkProfileCreated(final Activity activity,
			final OnAttendeeActivatedListener callback) {
		// Check if profile has been created
		if (hasProfileCreated(activity)) {
			sync(activity, new OnFinishListener() {
				@Override
				public void onFinish(Boolean success) {
					finishActivate(activity, success == null ? Boolean.TRUE : success, callback, false);
					// Runs after finishActivate, so OnAttendeeProfileUpdated is posted after the
					// callback has been told.
					profileAlreadyCreated(activity, success, callback);
				}
			});
		} else {
			createAttendeeProfile(activity, new OnFinishListener() {
				@Override
				public void onFinish(Boolean result) {
					finishActivate(activity, result, callback, true);
				}
			});
		}
	}

	/**
	 * Tasks to be performed when the attendee has {@link #hasProfileCreated}
	 * 
	 * @param activity
	 * @param success
	 * @param callback
	 */
	private void profileAlreadyCreated(final Activity activity,
			Boolean success, final OnAttendeeActivatedListener callback) {
		// Only posts the update event; the other parameters are not read.
		BusProvider.getInstance().post(new OnAttendeeProfileUpdated());
	}

	/**
	 * Method called to finish off
	 * 
	 * @param activity
	 * @param result
	 * @param callback
	 * @param profileJustCreated
	 */
	private void finishActivate(Activity activity, Boolean result,
			final OnAttendeeActivatedListener callback,
			boolean profileJustCreated) {
		// Three-state result: true activates and starts syncAllData, false reports failure, and
		// null reports cancel.
		if (result != null) {
			// If success
			if (result) {
				// we also sync stuff here
				syncAllData(activity);

				// If there is a callback function
				if (callback != null) {
					// Run the callback
					callback.onAttendeeActivated(profileJustCreated);
				}
			} else {
				// if fail
				// If there is a callback
				if (callback != null) {
					// Run the callback function
					callback.onFail();
				}
			}
		} else {
			// else, on cancel
			// if there is a callback
			if (callback != null) {
				// Run the callback
				callback.onCancel();
			}
		}
		// The dialog is dismissed whatever the result.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * Displays the popup offering to open the newly created profile
	 * 
	 * @param fragment
	 * @param onSkippedListener
	 */
	public void showProfileCreatedPopup(final Fragment fragment,
			final Runnable onSkippedListener) {
		// Skip and cancel both run onSkippedListener; the positive button opens the current
		// attendee's details page. The dialog is built on the calling thread and shown on the UI
		// thread.
		final FragmentActivity activity = fragment.getActivity();
		// get popup view
		View dialogView = View.inflate(activity,
				R.layout.attendee_profile_created_popup, null);

		TextView dialogSubtitle = (TextView) dialogView
				.findViewById(R.id.attendee_profile_created_popup_subtitle);

		dialogSubtitle
				.setText(getProfileCreatedPopupSubtitle(activity));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialogView);
		builder.setNegativeButton(activity.getString(R.string.skip),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(onSkippedListener != null) {
							onSkippedListener.run();
						}
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(
				activity.getString(R.string.attendee_profile_created_popup_button),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This opens the profile
				Attendee.launchDetailsPageFromAttendeeSerial(getCurrentAttendeeId());

				// This dismisses the popup
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(onSkippedListener != null) {
					onSkippedListener.run();
				}
			}
		});

		final AlertDialog.Builder pb = builder;
		Util.runOnUiThread(activity, new Runnable() {
			@Override
			public void run() {
				pb.create();
				pb.show();
			}
		});
	}

	/**
	 * Products supply the subtitle text of the profile-created popup.
	 */
	protected abstract String getProfileCreatedPopupSubtitle(Activity activity);

	/**
	 * Called when the attendee profile has not been created yet
	 * 
	 * @param activity
	 * @param finishListener
	 */
	private void createAttendeeProfile(Activity activity,
			OnFinishListener finishListener) {
		importProfile(activity, finishListener);
	}

	/**
	 * By default creates the profile from an empty data map
	 * 
	 * @param activity
	 * @param onFinishListener
	 */
	protected void importProfile(final Activity activity,
			final OnFinishListener onFinishListener) {
		// By default there is no social data, so the profile is created from an empty map plus a
		// category when one is mandatory.
		Map<String, String> attendeesInfo = Collections.emptyMap();
		getOnSocialNetworkProfileListener(activity, onFinishListener)
				.onSocialNetworkProfileSuccess(attendeesInfo);
	}

	/**
	 * On success, a mandatory category is fetched and chosen by the user before the update;
	 * otherwise the update goes out directly. A successful update marks the profile created before
	 * reporting true. Cancel reports null and failure reports false.
	 */
	public OnSocialNetworkProfileListener getOnSocialNetworkProfileListener(
			final Activity activity, final OnFinishListener onFinishListener) {
		return new OnSocialNetworkProfileListener() {
			@Override
			public void onSocialNetworkProfileSuccess(Map<String, String> attendeesInfo) {
				final OnFinishListener onProfileUpdatedListener = new OnFinishListener() {
					@Override
					public void onFinish(Boolean result) {
						if (result != null && result) {
							setProfileCreated(activity);
							onFinishListener.onFinish(true);
						} else {
							onFinishListener.onFinish(result);
						}
					}
				};

				if (Settings.getBoolean("CONFIG_attendee_category_mandatory",
						false)) {
					getCategoriesFromAPI(new OnGetCategoriesListener() {
						@Override
						public void onGetCategoriesListener(List<AttendeeCategory> categories) {
							// if we can't grab the categories, set as fail and
							// return
							if (categories == null) {
								// A null list means the request or its parsing failed.
								onFinishListener.onFinish(false);
								return;
							}
							// if we can get the categories through the API, we
							// can ask the user
							showCategorySelectionPopup(activity, categories,
									new OnCategorySelectedListener() {
										@Override
										public void onCategorySelected(AttendeeCategory selectedCategory) {
											// Update the profile using the
											// selected category
											updateAttendeeProfile(attendeesInfo, selectedCategory, onProfileUpdatedListener);
										}
									});
						}
					});

				} else {
					updateAttendeeProfile(attendeesInfo, null, onProfileUpdatedListener);
				}
			}

			@Override
			public void onSocialNetworkProfileCancel() {
				onFinishListener.onFinish(null);
			}

			@Override
			public void onSocialNetworkProfileFail(String errorMessage) {
				onFinishListener.onFinish(false);
			}
		};
	}

	/**
	 * Shows a popup with a spinner with all the possible categories asking the
	 * user to choose one
	 * 
	 * @param activity
	 * @param categories
	 * @param onCategorySelectedListener
	 */
	@SuppressWarnings("unchecked")
	private void showCategorySelectionPopup(final Activity activity,
			final List<AttendeeCategory> categories,
			final OnCategorySelectedListener onCategorySelectedListener) {

		// Runs on the UI thread; the dialog cannot be cancelled, so the flow continues only
		// through the button.
		Util.runOnUiThread(activity, new Runnable() {
			@Override
			public void run() {
				// get popup view
				final View dialogView = View.inflate(activity,
						R.layout.attendee_select_category, null);

				// get the message id and set the text according to the settings
				TextView messageTextView = (TextView) dialogView
						.findViewById(R.id.message);
				String message = Settings.getString("SEMANTICS_attendee_category_selection_message", activity.getString(R.string.attendee_profile_select_categories_message));
				messageTextView.setText(message);

				// set up the spinner
				final Spinner categoriesSpinner = (Spinner) dialogView
						.findViewById(R.id.category_selector);
				ArrayAdapter<AttendeeCategory> spinnerAdapter = new ArrayAdapter<>(
						activity, android.R.layout.simple_spinner_dropdown_item,
						android.R.id.text1, categories);
				// Apply the adapter to the spinner
				categoriesSpinner.setAdapter(spinnerAdapter);

				// create alert dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setView(dialogView);
				builder.setTitle(R.string.attendee_profile_select_categories_title);
				builder.setCancelable(false);
				builder.create();

				builder.setPositiveButton(
						R.string.attendee_profile_select_categories_button,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// dismiss the dialog
						dialog.dismiss();
						// pass the selected category back
						AttendeeCategory selectedCategory = (AttendeeCategory) categoriesSpinner
								.getSelectedItem();
						onCategorySelectedListener
								.onCategorySelected(selectedCategory);
					}
				});

				builder.show();
			}
		});
	}

	/**
	 * Gets the categories from the API and if the category should be visible on
	 * the app it returns a list with those categories
	 */
	public void getCategoriesFromAPI(
			final OnGetCategoriesListener onGetCategoriesListener) {
		// Keeps only entries whose "active" string is "1". Example:
		// [{"id":3,"category":"A","active":"1"},{"id":4,"category":"B","active":"0"}] yields one
		// category with serial 3 and name "A". A failed request or any missing field throws inside
		// the try and yields null.
		EbApiRequest
				.with(EbApiEndpoint.profile_get_categories)
				.withJsonArrayListener(new ApiRequest.OnJsonArrayListener() {
					@Override
					public void onJsonArrayReady(boolean success,
							JSONArray jsonArray) {
						try {
							// create the list to store the categories
							List<AttendeeCategory> toBeDisplayedCategories = new ArrayList<>(
									jsonArray.length());
							// loop through the category array
							for (int i = 0; i < jsonArray.length(); i++) {
								// get the category
								JSONObject categoryJSONObject = jsonArray
										.getJSONObject(i);
								// checks if it should be displayed
								boolean toBeDisplayed = categoryJSONObject
										.getString("active").equals("1");
								// if it should, add it to the list
								if (toBeDisplayed) {
									int serial = categoryJSONObject.getInt("id");
									String name = categoryJSONObject
											.getString("category");

									AttendeeCategory category = new AttendeeCategory(
											serial);
									category.setName(name);

									toBeDisplayedCategories.add(category);
								}
							}
							onGetCategoriesListener
									.onGetCategoriesListener(toBeDisplayedCategories);
						} catch (Exception e) {
							Log.e(TAG, "Error retrieving attendee categories",
									e);
							onGetCategoriesListener.onGetCategoriesListener(null);
						}
					}
				}).startRequest();
	}

	/**
	 * Updates the attendee's information using the key-value map
	 * 
	 * @param attendeeData
	 * @param category
	 * @param onFinishListener
	 */
	public void updateAttendeeProfile(Map<String, String> attendeeData,
                                      AttendeeCategory category,
			@NonNull OnFinishListener onFinishListener) {
		// Defaults to applying the returned change list to the local database.
		updateAttendeeProfile(attendeeData, category, true, onFinishListener);
	}

	public void updateAttendeeProfile(Map<String, String> attendeeData,
			AttendeeCategory category, boolean incrementalDbUpdate,
			@NonNull OnFinishListener onFinishListener) {
		updateAttendeeProfile(attendeeData, category, incrementalDbUpdate,
				onFinishListener, null);
	}

	/**
	 * Updates the attendee's information using the key-value map
	 * 
	 * @param attendeeData
	 * @param category
	 * @param incrementalDbUpdate
	 *            - if true, the returned change list is applied to the local
	 *            database
	 * @param onFinishListener
	 * @param beforeSyncListener
	 *            - run before the attendee database is synced when it is not
	 *            present yet
	 */
	public void updateAttendeeProfile(Map<String, String> attendeeData,
			AttendeeCategory category, boolean incrementalDbUpdate,
			@NonNull OnFinishListener onFinishListener,
			Runnable beforeSyncListener) {

		// Builds {"data":{...},"categories":serial}, leaving out "categories" when none is given;
		// a JSON error is logged and whatever was built is still sent.
		JSONObject jsonBody = new JSONObject();
		try {
			JSONObject jsonData = new JSONObject();
			for (Map.Entry<String, String> entry : attendeeData.entrySet()) {
				jsonData.put(entry.getKey(), entry.getValue());
			}

			jsonBody.put("data", jsonData);

			if (category != null) {
				jsonBody.put("categories", category.serial());
			}

		} catch (JSONException e) {
			Log.e(TAG, "updateAttendeeProfile", e);
		}

		submitProfileUpdate(incrementalDbUpdate, onFinishListener, beforeSyncListener, jsonBody);
	}

	/**
	 * Sends the body as "updates" with the external auth token, and adds "changelist"="1" when an
	 * incremental update is wanted. A non-incremental call reports true on success. An incremental
	 * call decodes the Base64 change list; if no local file exists it runs beforeSyncListener,
	 * downloads the database and then applies the list, otherwise it applies the list at once.
	 */
	public void submitProfileUpdate(boolean incrementalDbUpdate, @NonNull OnFinishListener onFinishListener, Runnable beforeSyncListener, JSONObject jsonBody) {
		final Context context = Controller.getContext();

		Map<String, Object> params = new HashMap<>(4);
		params.put("updates", jsonBody.toString());

		String product = Product.sharedInstance().getPrefExterToken();
        // Only whether the token is non-empty is logged, not its value.
        Log.d(TAG, "auth_token set: " + !TextUtils.isEmpty(product));
		params.put("auth_token", product);

		if (incrementalDbUpdate) {
			params.put("changelist", "1");
		}

		EbApiRequest
				.with(EbApiEndpoint.profile_update)
				.withExternalAuthToken(true)
        .withValues(params)
				.withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
					@Override
					public void onJsonObjectReady(boolean success,
							JSONObject json) {

						if (!success) {
							onFinishListener.onFinish(false);
						} else {
							if (!incrementalDbUpdate) {
								// Success
								onFinishListener.onFinish(true);
							} else {
								// started a changelist update
								try {
									// A missing "changelist" gives an empty string, which applies
									// no statements but still goes through the copy and rename.
									String base64ChangeList = json.optString(
											"changelist", "");
									final String changeList = new String(
											Base64.decode(base64ChangeList, 0));

									final OnFinishListener applyAndFinishListener = new OnFinishListener() {

										@Override
										public void onFinish(Boolean result) {

											if (result != null && result) {
												// OnAttendeeProfileUpdated is posted only when the
												// change list was actually applied.
												boolean updateMade = applyChangeList(context, changeList);

											// if the changelist can't be
											// applied
											if (updateMade) {
												BusProvider.getInstance().post(
														new OnAttendeeProfileUpdated());
												onFinishListener.onFinish(true);
											} else {
												onFinishListener.onFinish(false);
											}
										} else {
											onFinishListener.onFinish(result);
										}
									}
								};
								// importing the DB
								if (!isDBPresent(context)) {
									if (beforeSyncListener != null) {
										beforeSyncListener.run();
									}
									// sync the download stuff
									sync(context, applyAndFinishListener);
								} else {
										applyAndFinishListener.onFinish(true);
									}

							} catch (Exception e) {
								Log.e(TAG,
										"Error during attendee profile update",
										e);
								onFinishListener.onFinish(false);
							}
						}
					}
				}
			}).startRequest();
	}

	public interface OnGetAdditionalAttendeeInfoListener {
		void onGetAdditionalAttendeeInfo(@Nullable Map<String, String> attendeeInfo);
	}
	/**
	 * The dummy function that needs to be overridden in product when you
	 * override scan page
	 * 
	 * @param context
	 * @param badgeId
	 * @param resultListener
	 */
	public void getAdditionalAttendeeInfoFromBadgeId(Context context,
			String badgeId, OnFinishResultListener<Map<String, String>> resultListener) {
		// Default reports success with an empty map; products with their own scan page override
		// it.
		resultListener.onFinish(true, new HashMap<String, String>(0));
	}

	/**
	 * Opt in Attendee List
	 * @param onFinishListener
	 */
	public void optInAttendeeList(final OnFinishListener onFinishListener) {
		Map<String,String> attendeeInfo = new HashMap<>(3);
		attendeeInfo.put(AttendeeApi.PROFILE_KEY_PROFILE_VISIBLE, "1");
		updateAttendeeProfile(attendeeInfo, null, true, onFinishListener != null ? onFinishListener : new OnFinishListener() {
			@Override
			public void onFinish(Boolean result) {
			}
		}, new Runnable() {
			@Override
			public void run() {
				Sync.setHasAttendeeListOptOut(false);
			}
		});
	}

	/**
	 * Sends profile_visible "0" without a change list. On success it sets the opt-out flag,
	 * detaches the database and deletes its files before reporting true.
	 */
	public void optOutAttendeeList(final Context context, final OnFinishListener onFinishListener) {
		Map<String,String> attendeeInfo = new HashMap<>(3);
		attendeeInfo.put(AttendeeApi.PROFILE_KEY_PROFILE_VISIBLE, "0");
		updateAttendeeProfile(attendeeInfo, null, false, new OnFinishListener() {
			@Override
			public void onFinish(Boolean result) {
				if (result != null && result == true) {
					Sync.setHasAttendeeListOptOut(true);
					detachDB(context);
					removeDB(context);
					if (onFinishListener != null) {
						onFinishListener.onFinish(true);
					}
				} else {
					if (onFinishListener != null) {
						onFinishListener.onFinish(result);
					}
				}
			}
		});
	}

	/**
	 * @param activity
	 * @param onFinishListener
	 */
	public void removePhoto(Activity activity,
			final OnFinishListener onFinishListener) {
		// Blank strings, not removed keys, clear both picture fields on the server.
		Map<String, String> profile = new HashMap<>();
		profile.put(AttendeeApi.PICTURE_URL, "");
		profile.put(AttendeeApi.PICTURE_BIG_URL, "");

		updateAttendeeProfile(profile, null, onFinishListener);
	}

    public boolean needsBadgeActivation(Context context) {
        // Default is false, so login skips activateBadge; products needing activation override
        // both methods.
        return false;
    }

    public void activateBadge(Activity activity,
			final OnFinishListener onFinishListener) {

	}

	/**
	 * The pair from the social network gives the small picture url first and the big one second,
	 * and both are sent as one profile update. Sources other than the two listed start nothing.
	 */
	public void importPhoto(final Activity activity,
			final SocialNetwork source,
			final OnFinishListener onFinishListener) {

		OnFinishResultListener<Pair<String, String>> resultListener = new OnFinishResultListener<Pair<String, String>>() {
			@Override
			public void onFinish(Boolean result, Pair<String, String> data) {
				if (result != null && result) {
					String pictureUrl = data.first;
					String pictureBigUrl = data.second;

					Map<String, String> newData = new HashMap<>();
					newData.put(AttendeeApi.PICTURE_URL, pictureUrl);
					newData.put(AttendeeApi.PICTURE_BIG_URL, pictureBigUrl);

					updateAttendeeProfile(newData, null,
							onFinishListener);
				} else {
					onFinishListener.onFinish(result);
				}
			}
		};

		switch (source) {
		case FACEBOOK:
			FacebookApi.getInstance().importPictureUrl(resultListener);
			break;
		case LINKEDIN:
			LinkedIn.getLinkedInPictureUrl(activity, resultListener);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the imported fields as a profile update. Unless the setting is turned off, it also
	 * starts share-my-schedule activation without waiting for that update to finish.
	 */
	public void importProfileFromSocialNetwork(final Activity activity,
			final SocialNetwork source,
			final OnFinishListener onFinishListener) {
		OnSocialNetworkProfileListener onSocialNetworkProfileListener = new OnSocialNetworkProfileListener() {
			@Override
			public void onSocialNetworkProfileSuccess(Map<String, String> attendeesInfo) {
				updateAttendeeProfile(attendeesInfo, null, onFinishListener);

                if (Settings.getBoolean("CONFIG_share_my_schedule_force_signup", true)) {
                    ShareMySchedule.getInstance().activate((FragmentActivity) activity, null);
                }
            }

			@Override
			public void onSocialNetworkProfileCancel() {
				onFinishListener.onFinish(null);
			}

			@Override
			public void onSocialNetworkProfileFail(String errorMessage) {
				onFinishListener.onFinish(false);
			}
		};

		switch (source) {
		case FACEBOOK:
			FacebookApi.getInstance().getFacebookProfile(activity,
					onSocialNetworkProfileListener);
			break;
		case LINKEDIN:
			LinkedIn.getLinkedInProfile(onSocialNetworkProfileListener);
			break;
		default:
			break;
		}
	}

	/**
	 * Will check if last sync was not too long ago and connection is online
	 * before attempting to sync
	 * 
	 * @param activity
	 */
	public void syncAllUserData(Activity activity) {
		// Goes through shouldSync, which also uses up the time window.
		if (shouldSync()) {
			syncAllData(activity);
		}
	}

	/**
	 * Runs only with a token, and starts each data sync without waiting for any of them; the
	 * attendee database sync gets a no-op listener.
	 */
	protected void syncAllData(final Activity activity) {
		if (isLoggedIn()) {
			FavoriteSyncApi.getInstance().syncFavorites(null);

			NoteSyncApi.getInstance().syncNotes(activity, null);
			LeadSyncApi.getInstance().syncLeads();

			MatchesApi api = new MatchesApi();
			api.getMatches();

			FeedbackSyncApi.getInstance().sync(activity, null);

			if (ShareMySchedule.isEnabled(activity)) {
				ShareMySchedule.getInstance().sync(null);
			}

			MeetingsApi meetingsApi = new MeetingsApi();
			meetingsApi.getMeetings();

			GameApi.getInstance().sync();

			AttendeeMessagingApi.getInstance().syncDirectMessages(activity);

			// update the attendee database
			sync(activity,
					new OnFinishListener() {
						@Override
						public void onFinish(Boolean result) {
						}
					});

			SocialMessageApi.getInstance().syncAll();
		}
	}

	/**
	 * Will return true if the conditions for a sync have been met
	 * 
	 * @return
	 */
	private boolean shouldSync() {
		// Returns true, and records the time, only when online and more than 900000 ms have
		// passed. Offline calls leave the timestamp alone. Example: with the last run at 0, a
		// check at 600000 returns false and a check at 900001 returns true.
		boolean hasToSync = false;
		if (NetworkUtil.isInternetConnected()) {
			long now = System.currentTimeMillis();
			// fire only when delay since last sync is exceeded
			long lastSyncDelay = now - mLastAllDataSyncTime;
			if (lastSyncDelay > SYNC_DELAY) {
				mLastAllDataSyncTime = now;
				hasToSync = true;
			}
		}
		return hasToSync;
	}

	/**
	 * True if succesfully attached and matches current pid
	 * 
	 * WARNING DOES NOT CHECK IF DB STILL NEEDS TO BE ATTACHED.
	 * 
	 * @return
	 */
	public boolean isDBAttached() {
		// Returns the flag from the last attachDB or detachDB call without checking the
		// connection.
		return mDbAttached;
	}

	public boolean shouldOmitSocialNetworkMergdId() {
		return false;
	}

    /**
     * Returns the Profile
     *
     * @return
     */
    public Profile getProfile() {
        // Database values are only defaults here; the shared preference keys written by
        // applyChangeList take precedence when present.
        Context context = Controller.getContext();

        String name = null;
        String photoBig = null;
        String photo = null;

        Attendee currentAttendee = getCurrentAttendee();
        if(currentAttendee != null) {
            name = currentAttendee.name();
            photoBig = currentAttendee.picture_big_url();
            photo = currentAttendee.picture_url();
        }

        SharedPreferences prefs = Sync.getSharedPrefs(context, Model.getPid());

        name = prefs.getString("external_user_profile_name", name);
        photo = prefs.getString("external_user_picture_url", photo);
        photoBig = prefs.getString("external_user_picture_big_url", photoBig);

        return new Profile(name, photo, photoBig);
    }

    /**
     * Login outcome: activated (with whether the profile was just created), failed or cancelled,
     * matching true, false and null in finishActivate.
     */
    public interface OnAttendeeActivatedListener {
		/**
		 * 
		 * @param isProfileJustCreated
		 *            is true if the profile has just being successfully created
		 */
		void onAttendeeActivated(boolean isProfileJustCreated);

		void onFail();

		void onCancel();
	}
	
	/**
	 * Bus event posted after a successful login result.
	 */
	public static class OnAttendeeLogin {
	}
	
	/**
	 * Bus event posted after logout cleanup, but not when the unsynced-leads warning was shown
	 * instead.
	 */
	public static class OnAttendeeLogout {
	}
	
	/**
	 * Bus event posted after a profile update was applied locally, or once profile activation has
	 * finished.
	 */
	public static class OnAttendeeProfileUpdated {
	}
	
	/**
	 * Bus event posted after a full download was attached or a change list was applied by sync.
	 */
	public static class OnAttendeeDbReady {
	}

    public static class OnAttendeeBadgeActivated {
        // No parameters needed
    }

    /**
     * Receives the active categories, or null when they could not be fetched.
     */
    private interface OnGetCategoriesListener {
		void onGetCategoriesListener(List<AttendeeCategory> categories);
	}

	/**
	 * A custom interface to pass the selected category back
	 */
	private interface OnCategorySelectedListener {
		void onCategorySelected(AttendeeCategory selectedCategory);
	}

}
