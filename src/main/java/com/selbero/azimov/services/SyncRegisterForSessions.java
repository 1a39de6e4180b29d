/*
 * Registers or unregisters the logged-in user for a session. run saves the session details and
 * listener on this instance and queues it only when the live_authenticate endpoint is enabled and
 * a sync token exists. An expired token is refreshed first, and the request is queued only after a
 * successful refresh. If the user is not logged in, nothing happens. The body carries the token,
 * event code, session id and name, and the action; the server's status goes to the listener on the
 * UI thread. Failed requests show an error message instead.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncRegisterForSessions extends HttpRequest {
	/**
	 * Registration states sent back by the server in "status"; -1 is also used when no status can
	 * be read.
	 */
	public static final int REGISTRATION_NO_REGISTERING = -1;
	public static final int REGISTRATION_UNREGISTER = 0;
	public static final int REGISTRATION_REGISTER = 1;
	private static final String TAG = "com.selbero.azimov.services.SyncRegisterForSessions";

	protected IOnRegisterForSessionsResult mOnRegisterForSessionsResult;
	protected Context mContext = Controller.getContext();
	/**
	 * Resolved once, when the object is built, from the cached pid prefs.
	 */
	protected String mEventCode = CachePidTable.getInstance(mContext).getOriginalCodeFromPidFromPrefs(mContext);
	protected boolean mCancelRequest;
	protected String mSessionName;
	protected String mOriginalSerial;

	/**
	 * If the user is not logged in, this returns without queueing a request and without calling
	 * the listener.
	 */
	public void run(final Activity activity,String sessionName,String session_id, boolean cancelRequest,IOnRegisterForSessionsResult onRegisterForSessionsResult) {
		mCancelRequest = cancelRequest;
		mSessionName = sessionName;
		mOriginalSerial = session_id;
		mOnRegisterForSessionsResult = onRegisterForSessionsResult;

		boolean isLoggedIn = EbApiEndpoint.live_authenticate.isEnabled() && Sync.containsToken();
		if (isLoggedIn){
			if (NetworkUtil.isInternetConnected()) {
				long expires = Sync.getTokenExpire(activity);
				// The expiry is absolute wall-clock millis, as saveProfile stores it, so once the
				// current time passes it the token is refreshed first.
				if (System.currentTimeMillis() > expires) {
					// refresh the token, then favorite the session
					SyncRefreshTokenRequest.run(activity, new OnSyncFinishListener() {
						@Override
						public void onFinish(final boolean success, final int errorCode) {
							// The refresh result is ignored if the activity is gone or finishing,
							// so no request is queued then.
							if (activity != null && !activity.isFinishing()) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (success) {
											createRequest();
										} else  if (errorCode == 401) {
											if (Settings.getBoolean("CONFIG_authorize_mandatory", false)) {
												// prompt user to login and stay active
												AttendeeApi.getInstance().login(((FragmentActivity) activity), null);
											}
										}
									}
								});
							}
						}
					});
				} else {
					createRequest();
				}
			} else {
				// Offline: shows an informational dialog whose only button just closes it, and
				// queues nothing.
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.schedule_event_favorite_unregistered_title)
						.setMessage(R.string.schedule_event_favorite_unregistered_message)
						.setNegativeButton(R.string.schedule_event_favorite_unregistered_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						})
						.create();
				dialog.show();
			}
		}
	}


	public void createRequest() {
		HttpQueue.addTask(this);
	}

	@Override
	public String uri() {
		// The URL comes from the API_register_for_sessions_url setting and is made absolute.
		return EbApiEndpoint.toAbsoluteUrl(Settings.getString("API_register_for_sessions_url"));
	}

	@Override
	protected Object onWrite() throws IOException {
		Map<String, Object> values = new HashMap<>();
		// The token is read when the body is written, not when run was called, so a token
		// refreshed in run is the one sent.
		values.put("token", Sync.getToken(mContext, mPid));
		values.put("event_code", mEventCode);
		values.put("session_id", mOriginalSerial);
		values.put("session_name", mSessionName);
		values.put("action", mCancelRequest ? "unregister" : "register");
		return values;
	}

	/**
	 * The answer is {"status": n}, the user's registration once the request is done:
	 * REGISTRATION_REGISTER, REGISTRATION_UNREGISTER or REGISTRATION_NO_REGISTERING. The result
	 * goes to the listener on the UI thread, as "registered" and that status.
	 */
	@Override
	protected void onRead(HttpURLConnection c) throws IOException {
		// Stays -1 if the body is not JSON or has no status, so the listener then gets (false,
		// -1).
		int status = REGISTRATION_NO_REGISTERING;
		try {
			status = new JSONObject(readString(c)).optInt("status", REGISTRATION_NO_REGISTERING);
		} catch (JSONException e) {
			android.util.Log.e(TAG, "onRead", e);
		}
		final int registrationStatus = status;
		// With no listener, the status is dropped.
		if (mOnRegisterForSessionsResult != null) {
			Util.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mOnRegisterForSessionsResult.OnRefreshRegistrationStatus(
							registrationStatus == REGISTRATION_REGISTER, registrationStatus);
				}
			});
		}
	}

	@Override
	protected void onFinish(boolean success) {
		// A 401 shows the internet-connection message, but only when mContext is set; any other
		// failure shows the generic alert. Success is handled in onRead.
		if (!success) {
			// request failed
			int code = getResponseCode();
			if (code == 401) {
				if (mContext != null) {
					ViewUtil.displayMsgOnUI(R.string.internet_connection_error, Style.ALERT);
				}
			} else {
				ViewUtil.displayAlertMsgOnUI(R.string.generic_error_msg);
			}
		}
	}


	public interface IOnRegisterForSessionsResult {
		/**
		 * success is true only for REGISTRATION_REGISTER; for example, status 0 arrives as (false,
		 * 0).
		 */
		public void OnRefreshRegistrationStatus(boolean success, int registration_status);
	}
}
