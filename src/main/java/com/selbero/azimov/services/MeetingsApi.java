package com.selbero.azimov.services;

import android.support.annotation.Nullable;

import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Prefs;

import org.json.JSONArray;

/**
 * Downloads the user's meetings (a JSON array) and keeps the last list in the event's preferences
 * under {@link #PREF_MEETINGS}. Nothing is requested when the meetings endpoint is not configured.
 */
public class MeetingsApi {
    public static final String PREF_MEETINGS = "pref_meetings";

    public void getMeetings() {
        if (!EbApiEndpoint.meetings.isEnabled()) {
            return;
        }
        EbApiRequest.with(EbApiEndpoint.meetings)
                .asGet()
                .withJsonArrayListener(new ApiRequest.OnJsonArrayListener() {
                    @Override
                    public void onJsonArrayReady(boolean success, @Nullable JSONArray jsonArray) {
                        if (success && jsonArray != null) {
                            Prefs.getInstance().put(PREF_MEETINGS, jsonArray.toString());
                        }
                    }
                }).startRequest();
    }
}
