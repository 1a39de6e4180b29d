package com.selbero.azimov.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.DataObject;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Session live (radar): joining a session and listing the attendees who joined it.
 */
public class SessionLiveApi {
    private static final String SESSION_ID = "session_id";

    private static SessionLiveApi sInstance;

    public static synchronized SessionLiveApi getInstance() {
        if (sInstance == null) {
            sInstance = new SessionLiveApi();
        }
        return sInstance;
    }

    /**
     * The id the radar knows a session by: its original serial.
     */
    public static String getSessionIdByDataObject(@NonNull DataObject dataObject) {
        return dataObject.original_serial();
    }

    /**
     * Marks the user as present in the session. Nothing is reported back.
     */
    public void joinSession(@NonNull DataObject session) {
        EbApiRequest.with(EbApiEndpoint.radar_join)
                .withValues(sessionValues(getSessionIdByDataObject(session)))
                .startRequest();
    }

    /**
     * Lists the attendees who joined: [{"user_id", "modified", "active"}, ...].
     */
    public void getRadarUsers(String sessionId, final OnGetRadarUsersListener listener) {
        EbApiRequest.with(EbApiEndpoint.radar_details)
                .asGet()
                .withValues(sessionValues(sessionId))
                .withJsonArrayListener(new ApiRequest.OnJsonArrayListener() {
                    @Override
                    public void onJsonArrayReady(boolean success, @Nullable JSONArray jsonArray) {
                        if (success && jsonArray != null) {
                            listener.onSuccess(jsonArray);
                        } else {
                            listener.onFail();
                        }
                    }
                }).startRequest();
    }

    private static Map<String, Object> sessionValues(String sessionId) {
        Map<String, Object> values = new HashMap<>();
        values.put(SESSION_ID, sessionId);
        return values;
    }

    public interface OnGetRadarUsersListener {
        void onSuccess(JSONArray joinedUsersInfo);

        void onFail();
    }
}
