/*
 * Logs the user into the sync account and stores the session the server returns. The static run
 * method checks connectivity, then uses Reflect to call a createRequest method on the class named
 * by the CONFIG_favorite_sync_login_class setting, with SyncLoginRequest as the default class, and
 * createRequest queues a new request on HttpQueue. The request posts getPostValues as JSON to the
 * authenticate or add-identity endpoint, depending on whether a token is already stored for mPid.
 * onRead hands a good response to saveProfile, which writes the token, expiry, profile fields and
 * push tags. Every outcome ends in onFullyFinished or onNetworkError, which dismiss the progress
 * dialog on the UI thread and notify the OnSyncLoginRequest listener.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.dialogs.AlertDialogFragment;
import com.selbero.azimov.exceptions.AccountException;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.EventbaseUser;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.DatabaseAccessRestrictionUpdater;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncLoginRequest extends XomoApiHttpRequest {
	private static final String JSON_QR_CODE = "qr_code";
	protected static final String TAG = "SyncLoginRequest";

	/**
	 * Captured once, when the object is built, from the application Controller; the static
	 * saveProfile takes its own context instead.
	 */
	protected final Context mContext = Controller.getContext();

	protected static final String TOKEN_SALT = "TOKEN_SALT_PLACEHOLDER";

	protected String mUsername;
	protected String mPassword;

	protected OnSyncLoginRequest mOnSyncLoginRequest;
	protected SharedPreferences mDefaultPrefs;

	/**
	 * When true, the progress dialog is not shown and no success or error message is displayed,
	 * but the listener is still notified.
	 */
	protected boolean mSilent = false;

	/**
	 * When offline and silent, nothing happens at all: no request is queued and the listener is
	 * never called. The configured class must offer a createRequest method with exactly these five
	 * parameter types, in this order.
	 */
	public static void run(Activity activity, OnSyncLoginRequest listener, String username, String password, Boolean silent) {
		if (NetworkUtil.isInternetConnected()) {
			Reflect.BuildClass
					.withClassNameSetting("CONFIG_favorite_sync_login_class")
					.setDefaultClassName(SyncLoginRequest.class)
					.setParameterTypes(Activity.class, OnSyncLoginRequest.class, String.class, String.class,
							Boolean.class)
					.setParameters(activity, listener, username, password, silent)
					.runMethod("createRequest");
		} else if (!silent) {
			ViewUtil.displayMsgOnUI(R.string.internet_connection_error, Style.ALERT);
		}
	}
	/**
	 * silent is unboxed into the boolean constructor parameter, so a null Boolean throws a
	 * NullPointerException here.
	 */
	public static void createRequest(Activity activity, OnSyncLoginRequest listener, String username, String password, Boolean silent) {
		HttpQueue.addTask(new SyncLoginRequest(activity, listener, username, password, silent));
	}

	/**
	 * Sets only the listener and the default prefs. Username, password and mLoginDialog stay null,
	 * so callers of this constructor get no progress dialog.
	 */
	public SyncLoginRequest(OnSyncLoginRequest onLoginRequest) {
		mOnSyncLoginRequest = onLoginRequest;

		mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * The dialog cannot be cancelled, so a non-silent caller waits until onFullyFinished or
	 * onNetworkError dismisses it on the UI thread.
	 */
	public SyncLoginRequest(Activity activity, OnSyncLoginRequest onLoginRequest, String username, String password, boolean silent) {
		this(onLoginRequest);

		mUsername = username;
		mPassword = password;

		mLoginDialog = new ProgressDialog(activity);
		mLoginDialog.setMessage(activity.getString(R.string.login_check));
		mLoginDialog.setIndeterminate(true);
		mLoginDialog.setCancelable(false);

		mSilent = silent;
		if (!silent) {
			mLoginDialog.show();
		}
	}

	/**
	 * TextUtils.isEmpty covers both null and "". With no stored token this is a first login
	 * through live_authenticate; otherwise the request adds an identity to the existing session.
	 */
	public String uri() {
		return TextUtils.isEmpty(Sync.getToken(mContext, mPid)) ?
				EbApiEndpoint.live_authenticate.getUrl() :
				EbApiEndpoint.add_identity.getUrl();
	}

	/**
	 * The body is the JSON text of getPostValues plus a push id. The push id is added only when
	 * the push adapter is UrbanAirship and its device id is non-empty.
	 */
	protected Object onWrite() throws IOException {
		Map<String, Object> values = getPostValues();

		// put generated values
		PushServiceAdapter pushAdapter = PushServiceAdapter.getInstance();
		if (pushAdapter instanceof UrbanAirship) {
			String devicePushId = pushAdapter.getDevicePushId();
			if (!TextUtils.isEmpty(devicePushId)) {
				values.put("ua_id", devicePushId);
			}
		}

		// put values to json
		JSONObject jsonObject = new JSONObject();
		try {
			// If a put throws, the error is logged, the loop stops, and the object built so far is
			// still sent.
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				// With org.json, putting a null value removes the key, so a null username or
				// password is simply left out of the body.
				jsonObject.put(entry.getKey(), entry.getValue());
			}
		} catch (JSONException e) {
			Log.e(TAG, "onWrite", e);
		}
		return jsonObject.toString();
	}

	/**
	 * Subclasses override this to send different fields; onWrite still adds the push id on top of
	 * whatever this returns.
	 */
	protected Map<String, Object> getPostValues() {
		Map<String, Object> values = new HashMap<String, Object>(3);
		values.put("user", mUsername);
		values.put("pass", mPassword);
		values.put("pid", Model.getPid());

		return values;
	}

	@Override
	protected void onRead(HttpURLConnection c) throws IOException {
		// A non-empty error body means the HTTP call itself failed. Its "message" is only logged,
		// and the user sees the default failure text.
		String responseError = errorResponse();
		if (!TextUtils.isEmpty(responseError)) {
			try {
				JSONObject json = new JSONObject(responseError);

				String message = json.getString("message");
				android.util.Log.i(TAG, "failed=" + message);
			} catch (JSONException e) {
				android.util.Log.i(TAG, "failed=" + responseError);
			}

			onFullyFinished(false);
		} else {
			String response = readString(c);
			Log.d(TAG,response);
			try {
				JSONObject json = new JSONObject(response);
				// The server can also answer normally but carry an error_code. That code goes to
				// the listener, and no override message is passed, so the default failure text is
				// shown.
				if (json.has("error_code")) {
					int code = json.getInt("error_code");
					onFullyFinished(false, null, code);
				} else {
					// Only a non-empty name is stored, so a login sent without a username keeps
					// the name saved earlier.
					if (!TextUtils.isEmpty(mUsername)) {
						PrefsGlobal.getInstance().put("Sync_username", mUsername);
					}
					// Runs before the listener is told of success, so the listener can already
					// read the stored token. If a required field is missing, the JSONException is
					// thrown before the prefs are committed, and the request reports failure.
					saveProfile(mContext, json, mPid, c);

					onFullyFinished(true, json);
				}
			} catch (JSONException e) {
				Log.e(TAG, "onRead", e);
				onFullyFinished(false);
			}
		}
	}

	/**
	 * Hook for subclasses that need the profile JSON; this default ignores it.
	 */
	protected void onFullyFinished(boolean success, JSONObject profile) {
		onFullyFinished(success);
	}

	/**
	 * Saves the user profile using the JSON response to a routes/live_authenticate call
	 * @param json
	 * @throws JSONException
	 */
	public static void saveProfile(Context context, final JSONObject json, String pid, final HttpURLConnection connection) throws JSONException {
		// save token
		String token = json.getString("token");
		// token, seconds, refresh, user and user.id are required, and getString, getInt and
		// getLong throw if any of them is missing. profile is optional.
		int expire = json.getInt("seconds");

		// calculate the absolute time of expiry
		long tokenExpire = System.currentTimeMillis() + expire * 1000L;

		// refresh token (used to generate token)
		String refreshToken = json.getString("refresh");

		// Expiry is absolute wall-clock millis. For example, seconds=3600 saved at time T gives
		// T+3,600,000.
		JSONObject user = json.getJSONObject("user");
		long userId = user.getLong("id");

		JSONObject profile = user.optJSONObject("profile");

		String profileName = null;

		boolean populated = false;
		boolean hasAttendeeListOptOut = false;
		boolean myscheduleEnabled = false;

		String userData = null;
		String externalUserPictureUrl = null;
		String externalUserPictureBigUrl = null;
		// These defaults apply when the response has no profile or no profile data. When data is
		// present but has no top_filter, the value becomes -1 instead, so no profile gives 0 and a
		// profile without a filter gives -1.
		int topFilter = 0;
		String qrCode = "";

		if (profile != null) {
			populated = profile.optBoolean("populated", false);

			JSONObject data = profile.optJSONObject("data");
			if (data != null) {
				String firstName = data.optString("first_name");
				String lastName = data.optString("last_name");

				// optString returns "" for a missing key, so a profile with neither name part
				// gives " ". The isEmptyOrWhiteSpaces check further down then skips saving it.
				profileName = firstName + " " + lastName;

				// save user visibility for schedule sharing
				myscheduleEnabled = "1".equals(data.optString("share_my_schedule", "0"));

				// save attendee list opt-out
				hasAttendeeListOptOut = "0".equals(data.optString("profile_visible", "1"));

				// save user picture URLs
				externalUserPictureUrl = data.optString("picture_url");
				// Missing picture keys are stored as "", not null.
				externalUserPictureBigUrl = data.optString("picture_big_url");
				// The whole data object is kept as JSON text under Sync_user_data.
				userData = data.toString();

				// save the user top level filter
				topFilter = data.optInt("top_filter", -1);
				//qr code
				qrCode = data.optString("qr_code");
				String orginalSerial = data.optString("original_serial");
			}
		}
		// permissions and roles
		String permissions = json.optString("permissions");
		// roles must be JSON array text, and each entry becomes a push role tag; non-array text
		// throws JSONException. permissions is stored as raw text.
		String roles = json.optString("roles");
		if (!TextUtils.isEmpty(roles)) {
			JSONArray rolesArray = new JSONArray(roles);
			for (int i = 0, n = rolesArray.length(); i < n; i++) {
				String role = rolesArray.getString(i);
				PushServiceAdapter.getInstance().addRoleTag(role);
			}
		}
		String game_role = json.optString("game_role");
		// user tags
		JSONArray tags = user.optJSONArray("ua_tags");
		// Each ua_tags entry is prefixed before it is added; for example, "vip" becomes the push
		// tag "ua_tag/vip".
		if (tags != null) {
			for (int i = 0, n = tags.length(); i < n; i++) {
				String tag = "ua_tag/" + tags.getString(i);
				PushServiceAdapter.getInstance().addTag(tag);
			}
		}
		// User ID
		EventbaseUser eventbaseUser = EventbaseUser.getInstance();
		// A failure to set the account id is only logged; the rest of the profile is still saved.
		try {
			eventbaseUser.getEventbaseAccount().setUserId(userId);
		} catch (AccountException e) {
			Log.e(TAG, e.getMessage());
		}

		// Read before the commit, so the refresh check after the commit compares against the
		// previous permissions.
		List<String> permissionsOld = Sync.getPermissions(context);

		// Every value goes to the prefs for this pid, and nothing is written until the commit
		// below.
		SharedPreferences.Editor editor = Sync.getSharedPrefs(context, pid).edit()
				.putString("Sync_token", token)
				.putLong("Sync_user_id", userId)
				.putLong("Sync_token_expires", tokenExpire)
				.putString("Sync_refresh_token", refreshToken)
				.putString("Sync_user_permissions", permissions)
				.putString("Sync_user_roles", roles)
				.putString("Sync_user_game_role", game_role)
				.putBoolean("Sync_user_profile_exists", populated)
				.putBoolean("Sync_user_share_my_schedule_enabled", myscheduleEnabled)
				.putString("external_user_picture_url", externalUserPictureUrl)
				.putString("external_user_picture_big_url", externalUserPictureBigUrl)
				.putInt("top_filter", topFilter)
				.putString("pref_qr_code", qrCode)
				.putString("Sync_user_data", userData);

		Product.getInstance().getExternalOptInApi();
		// if using external opt-in api then this is handled in API call
		if (Product.getInstance().getExternalOptInApi() == null) {
			// Without an external opt-in API, the opt-out flag is stored locally. Otherwise the
			// external state is made to match the profile; for example, if profile_visible is "0"
			// (opted out) and the API reports not opted out, optOutAttendeeList is called.
			editor.putBoolean("Sync_user_attendee_list_opt_out", hasAttendeeListOptOut);
		} else {
			boolean enabledAttendeeList = AttendeeApi.getInstance().hasAttendeeListOptOut();
			if (hasAttendeeListOptOut != enabledAttendeeList) {
				if (enabledAttendeeList) {
					AttendeeApi.getInstance().optInAttendeeList(null);
				} else {
					AttendeeApi.getInstance().optOutAttendeeList(Controller.getContext(), null);
				}
			}
		}

		// commit is synchronous, so the new token is on disk before the session is shared with
		// core and before the listener runs.
		editor.commit();
		Sync.shareSessionWithCore(context, pid);

		// see if we need to refresh
		if (Sync.getPermissions(context) != permissionsOld || Product.sharedInstance().isGartner()) {
			DatabaseAccessRestrictionUpdater darup = new DatabaseAccessRestrictionUpdater();
			darup.resetTable(true);
		}
		if (!Util.isEmptyOrWhiteSpaces(profileName)) {
			// The profile name goes to the separate external preferences, and apply writes it
			// asynchronously.
			Sync.getExtPreferences().getSharedPrefs().edit().putString("external_user_profile_name", profileName).apply();
		}

		// read HMAC key
		final String sessionInfo = connection.getHeaderField("X-Session-Info");
		// The header is optional; without it, the previously saved HMAC key is left in place.
		if (!TextUtils.isEmpty(sessionInfo)) {
			NetworkUtil.saveEbApiHmacKey(sessionInfo);
		}
	}

	@Override
	protected void onFinish(boolean success) {
		// Success needs nothing here because onRead already reported it. A 401 is a login failure
		// with the default message; any other failure is a network error.
		if (!success) {
			// request failed
			int code = getResponseCode();
			if (code == 401) {
				onFullyFinished(false);
			} else {
				onNetworkError();
			}
		}
	}

	/**
	 * Reports no message override and error code 0.
	 */
	protected void onFullyFinished(final boolean success) {
		onFullyFinished(success, null, 0);
	}

	protected void onFullyFinished(final boolean success, final String messageOverride, final int errorCode) {
		// Runs on the UI thread. With no override, the message is Login_successful on success and
		// login_password_error on failure. Success shows an INFO message; failure posts an alert
		// dialog on the bus. The listener is called in both silent and non-silent mode.
		Util.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mLoginDialog.isShowing()) {
					mLoginDialog.dismiss();
				}

				if (!mSilent) {
					final String message = messageOverride == null ? (success ? mContext.getString(R.string.Login_successful) : mContext.getString(R.string.login_password_error)) : messageOverride;
					if (success == true) {
						ViewUtil.displayMsgOnUI(message, Style.INFO);
					} else {
						Bundle args = new AlertDialogFragment.ArgsBuilder()
								.setTitle(message)
								.setPositiveText(R.string.ok)
								.build();
						AlertDialogFragment errorDialog = new AlertDialogFragment();
						errorDialog.setArguments(args);

						BusProvider.post(errorDialog);
					}
				}
				mOnSyncLoginRequest.onFullyFinished(success, errorCode);
			}
		});
	}

	/**
	 * No message is shown here even when not silent; the listener decides how to report it.
	 */
	protected void onNetworkError() {
		Util.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mLoginDialog.isShowing()) {
					mLoginDialog.dismiss();
				}
				mOnSyncLoginRequest.onNetworkError();
			}
		});
	}

	/**
	 * Null when the request was built with the listener-only constructor.
	 */
	private ProgressDialog mLoginDialog;

	@Override
	protected void onConfigureConnection(HttpURLConnection c) {
		super.onConfigureConnection(c);
		com.pritelor.core.util.HttpRequest.setEventbaseUserAgent(c);
		// get the public key from the resources
		String publicKey = mContext.getString(R.string.eb_endpoint_pin);
		com.pritelor.core.util.HttpRequest.setupSslPinning(c, publicKey);
	}

	/**
	 * errorCode is the server's error_code when one came back, and 0 otherwise, including for a
	 * 401.
	 */
	public interface OnSyncLoginRequest {
		public void onFullyFinished(boolean success, int errorCode);

		public void onNetworkError();
	}
}
