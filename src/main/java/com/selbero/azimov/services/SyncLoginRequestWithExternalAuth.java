/*
 * Logs in through an external single sign-on session instead of a username and password. It reuses
 * the parent's endpoint choice, response parsing and saveProfile, and replaces only the POST body:
 * a first login sends the SSO id and token, while an existing sync token gets the SSO identity
 * merged into it. The result callbacks skip the dialog and messages and call the listener
 * directly.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.text.TextUtils;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncLoginRequestWithExternalAuth extends SyncLoginRequest {
	protected final static String TAG = "XomoAuthRequest";
	private static final String SSO_PREFIX_SEPARATOR = ":::";

	private final String mSsoPrefix;

	/**
	 * Queues the request directly, with no connectivity check and no reflection step.
	 */
	public static void run(String ssoPrefix, Activity activity, OnSyncLoginRequest listener) {
		HttpQueue.addTask(new SyncLoginRequestWithExternalAuth(ssoPrefix, activity, listener));
	}

	/**
	 * Uses the listener-only parent constructor, so no progress dialog is created.
	 */
	private SyncLoginRequestWithExternalAuth(String ssoPrefix, Activity activity, OnSyncLoginRequest listener) {
		super(listener);
		mSsoPrefix = ssoPrefix;
	}

	@Override
	protected Map<String, Object> getPostValues() {
		Map<String, Object> values = new HashMap<String, Object>();

		String prefExterToken = Product.sharedInstance().getPrefExterToken();
		// mPid is refreshed here, so the token lookup below and saveProfile in onRead both use the
		// current pid.
		mPid = Model.getPid();
		String token = Sync.getToken(mContext, mPid);
		// For example, prefix "corp" with external user id "42" gives "corp:::42".
		String sso_id = mSsoPrefix + SSO_PREFIX_SEPARATOR + getSSOPostFix();
		// No token yet, so this is a fresh login. merge_ids is added only when the attendee API
		// allows it, a previous social network id exists, and CONFIG_sync_login_use_mergeid is on
		// (the default). That id is both the key and the value.
		if (TextUtils.isEmpty(token)) {
			values.put("sso_id", sso_id);
			values.put("sso_token", prefExterToken);
			values.put("pid", mPid);
			// put merge ids if setting enabled
			if (!AttendeeApi.getInstance().shouldOmitSocialNetworkMergdId()) {
				String previous_social_network_id = PrefsGlobal.getInstance().get("Sync_social_network_id", "");
				if (!TextUtils.isEmpty(previous_social_network_id) && Settings.getBoolean("CONFIG_sync_login_use_mergeid", true)) {
					JSONObject mergeids = null;
					try {
						mergeids = new JSONObject();
						mergeids.put(previous_social_network_id, previous_social_network_id);
						values.put("merge_ids",mergeids.toString());
					} catch (JSONException e) {
						Log.e(TAG, "getPostValues", e);
					}
				}
			}
		} else {
			// An existing session sends its token, plus merge_ids mapping the SSO id to the
			// external token; this matches the parent's add_identity endpoint.
			values.put("token", token);
			try {
				JSONObject mergeids = new JSONObject();
				mergeids.put(sso_id, prefExterToken);
				values.put("merge_ids",mergeids.toString());
			} catch (JSONException e) {
				Log.e(TAG, "getPostValues", e);
			}
		}

		return values;
	}

	/**
	 * Supplies the part after the separator in sso_id; subclasses can override it.
	 */
	protected String getSSOPostFix() {
		return Product.sharedInstance().getPrefExterUserId();
	}

	/**
	 * The listener is called on whatever thread finishes the request, not posted to the UI thread.
	 */
	@Override
	protected void onFullyFinished(final boolean success, final String messageOverride, final int errorCode) {
		// No UI feedback. The server error code is passed on to the listener.
		mOnSyncLoginRequest.onFullyFinished(success, errorCode);
	}

	@Override
	protected void onNetworkError() {
		mOnSyncLoginRequest.onNetworkError();
	}
}
