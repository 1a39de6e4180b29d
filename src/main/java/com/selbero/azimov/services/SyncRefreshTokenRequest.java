/*
 * Queued on HttpQueue: onWrite builds the body from the current session, onRead parses the answer
 * and stores a new token through Sync.saveRefreshedToken, and onFinish reports the outcome.
 * mRefreshed and mErrorCode carry that outcome from onRead to onFinish.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trades the stored refresh token for a new session token: posts {"token", "refresh", "pid"} to
 * live_authenticate and stores the "token", "seconds" and "refresh" of the answer. The listener
 * gets the server's "error_code", or the HTTP status when the request failed.
 */
public class SyncRefreshTokenRequest extends XomoApiHttpRequest {
    private static final String TAG = "SyncRefreshTokenRequest";

    private final Context mContext = Controller.getContext();
    private final OnSyncFinishListener mListener;
    /**
     * True only after a non-empty token was stored.
     */
    private boolean mRefreshed;
    private int mErrorCode;

    public static void run(Activity activity, OnSyncFinishListener listener) {
        HttpQueue.addTask(new SyncRefreshTokenRequest(listener));
    }

    private SyncRefreshTokenRequest(OnSyncFinishListener listener) {
        mListener = listener;
    }

    @Override
    public String uri() {
        return EbApiEndpoint.live_authenticate.getUrl();
    }

    @Override
    protected Object onWrite() throws IOException {
        JSONObject jso = new JSONObject();
        try {
            jso.put("token", Sync.getToken(mContext, mPid));
            jso.put("refresh", Sync.getRefreshToken(mContext));
            jso.put("pid", mPid);
        } catch (JSONException e) {
            Log.e(TAG, "onWrite", e);
        }
        return jso.toString();
    }

    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {
        try {
            JSONObject json = new JSONObject(readString(conn));
            // An answer that has an error_code is not read any further.
            if (json.has("error_code")) {
                mErrorCode = json.getInt("error_code");
            } else {
                String token = json.getString("token");
                // The expiry is now plus the lifetime, so "seconds": 3600 gives now + 3,600,000
                // ms; the 1000L keeps the product in long arithmetic.
                long expires = System.currentTimeMillis() + json.getInt("seconds") * 1000L;
                if (!TextUtils.isEmpty(token)) {
                    // A missing "refresh" gives null, which keeps the stored refresh token.
                    Sync.saveRefreshedToken(mContext, token, expires, json.optString("refresh", null));
                    mRefreshed = true;
                }
            }
        } catch (JSONException e) {
            // Bad JSON, or a missing token or seconds field, stores nothing, so mRefreshed stays
            // false.
            Log.e(TAG, "onRead", e);
        }
    }

    @Override
    protected void onFinish(boolean success) {
        if (mListener != null) {
            // On HTTP success the code is the server's error_code, or 0 when none came; on failure
            // it is the HTTP status.
            mListener.onFinish(success && mRefreshed, success ? mErrorCode : getResponseCode());
        }
    }
}
