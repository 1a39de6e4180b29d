package com.selbero.azimov.services;

import android.content.Context;
import android.support.annotation.Nullable;

import com.selbero.azimov.Settings;
import com.selbero.azimov.message.EbApiEndpoint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks how many seats are left in a session: GET API_get_seats_url with "session_id", answered by
 * {"seats": n}. The listener gets n, or null when the request failed, on the UI thread.
 */
public class GetSeatsRequest extends EbApiRequest {

    public GetSeatsRequest(Context context, String sessionId, final OnSeatsResultsListener listener) {
        super(context, EbApiEndpoint.toAbsoluteUrl(Settings.getString("API_get_seats_url")));
        Map<String, Object> values = new HashMap<>();
        values.put("session_id", sessionId);
        asGet();
        withValues(values);
        withJsonObjectListener(new OnJsonObjectListener() {
            @Override
            public void onJsonObjectReady(boolean success, @Nullable JSONObject jsonObject) {
                listener.OnResult(success && jsonObject != null && jsonObject.has("seats")
                        ? Integer.valueOf(jsonObject.optInt("seats")) : null);
            }
        });
    }

    public interface OnSeatsResultsListener {
        void OnResult(Integer seats);
    }
}
