package com.selbero.azimov.services;

import android.text.TextUtils;

import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in to the Eventbase API with the social network identity that FacebookApi or LinkedIn
 * stored ("Sync_social_network_id", "_email" and "_token"). When already signed in, the
 * identity is added to the account instead. No dialog and no message are shown.
 */
public class SocialNetworkAuthRequest extends SyncLoginRequest {

    public static void run(OnSyncLoginRequest listener) {
        HttpQueue.addTask(new SocialNetworkAuthRequest(listener));
    }

    private SocialNetworkAuthRequest(OnSyncLoginRequest listener) {
        super(listener);
    }

    @Override
    protected Map<String, Object> getPostValues() {
        Map<String, Object> values = new HashMap<>();
        PrefsGlobal prefs = PrefsGlobal.getInstance();
        String ssoId = prefs.get("Sync_social_network_id", "");
        String token = Sync.getToken(mContext, mPid);
        if (TextUtils.isEmpty(token)) {
            values.put("sso_id", ssoId);
            values.put("sso_token", prefs.get("Sync_social_network_token", ssoId));
            values.put("email", prefs.get("Sync_social_network_email", ""));
            values.put("pid", mPid);
        } else {
            values.put("token", token);
            try {
                JSONObject mergeIds = new JSONObject();
                mergeIds.put(ssoId, prefs.get("Sync_social_network_token", ssoId));
                values.put("merge_ids", mergeIds.toString());
            } catch (JSONException e) {
                Log.e(TAG, "getPostValues", e);
            }
        }
        return values;
    }

    @Override
    protected void onFullyFinished(boolean success, String messageOverride, int errorCode) {
        mOnSyncLoginRequest.onFullyFinished(success, errorCode);
    }

    @Override
    protected void onNetworkError() {
        mOnSyncLoginRequest.onNetworkError();
    }
}
