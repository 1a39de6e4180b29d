/*
 * Interprets a JSON array of attendee records for a session, each with user_id, modified and
 * active fields, and answers who has joined and who is active. The constructor reads the
 * social-friend ids and the comma-separated favorite ids once. The string methods then split the
 * joined attendees, other than the current one, into friends, non-friend favorites and the rest,
 * each returned as a comma-joined id list. Every query reparses the whole array through
 * JoinedAttendee.
 */
package com.selbero.azimov.collection;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeesInSessionLive {
    private static final String TAG = AttendeesInSessionLive.class.getName();
    private static final String KV_ATTENDEE_INACTIVE_INTERVAL = "CONFIG_session_live_time_till_inactive";
    private static final long attendeeInactiveInterval = Settings.getLong(KV_ATTENDEE_INACTIVE_INTERVAL, 0L);

    private static final String JSON_LAST_TIME_JOINED = "modified";
    private static final String JSON_ACTIVE = "active";
    private static final String JSON_USER_ID = "user_id";
    private final List<String> mSocialFriends;
    private final List<String> mFavoritedAttendees;
    private JSONArray rawAttendeeInfo;

    public AttendeesInSessionLive(JSONArray rawAttendeeInfo) {
        this.rawAttendeeInfo = rawAttendeeInfo;
        this.mSocialFriends = ShareMySchedule.getInstance().getAttendeeIds();
        // The favorite ids are split once here, so later changes to favorites are not seen by this
        // object. An empty favorites string gives a single empty entry, which matches no numeric
        // id.
        this.mFavoritedAttendees = Arrays.asList(AttendeeFavorites.getActiveAttendees().split(","));
    }

    /**
     * Grab all the attendees joined to the session
     * @return the list of serials of attendees joined in this session
     */
    public ArrayList<String> getSerialsOfJoinedAttendees() {
        ArrayList<String> attendees = new ArrayList<>();

        if (rawAttendeeInfo != null) {
            for (int i = 0; i < rawAttendeeInfo.length(); i++) {
                try {
                    JSONObject curRawAttendee = rawAttendeeInfo.getJSONObject(i);
                    JoinedAttendee joinedAttendee = new JoinedAttendee(curRawAttendee);
                    // Drops the entry whose id matches the current attendee's id, so the current
                    // attendee never appears in any of the three string lists built from this
                    // method.
                    if (joinedAttendee.getAttendeeId() != AttendeeApi.getInstance().getCurrentAttendeeId()) {
                        attendees.add("" + joinedAttendee.getAttendeeId());
                    }
                } catch (JSONException e) {
                    // Only elements that are not JSON objects reach this catch, because
                    // JoinedAttendee handles its own field errors; such an element is skipped and
                    // the loop goes on.
                    Log.e(TAG, "getSerialsOfJoinedAttendees", e);
                }
            }
        }

        return attendees;
    }

    /**
     * Check if the attendee is active or not
     */
    public boolean isAttendeeActive(long serial) {
        if (rawAttendeeInfo == null) {
            return false;
        }
        for (int i = 0; i < rawAttendeeInfo.length(); i++) {
            try {
                JSONObject curRawAttendee = rawAttendeeInfo.getJSONObject(i);
                JoinedAttendee joinedAttendee = new JoinedAttendee(curRawAttendee);
                // The first record with this id decides the answer; a missing id, an empty array
                // or a null array all give false.
                if (joinedAttendee.getAttendeeId() == serial) {
                    return joinedAttendee.isActive();
                }
            } catch (JSONException e) {
                Log.e(TAG, "isAttendeeActive", e);
            }
        }

        return false;
    }

    /**
     * Get all active attendees
     */
    public List<Long> getSerialsOfActive() {
        List<Long> activeList = new ArrayList<>();
        if (rawAttendeeInfo == null) {
            return activeList;
        }
        for (int i = 0; i < rawAttendeeInfo.length(); i++) {
            try {
                JSONObject curRawAttendee = rawAttendeeInfo.getJSONObject(i);
                JoinedAttendee joinedAttendee = new JoinedAttendee(curRawAttendee);
                if (joinedAttendee.isActive()) {
                    activeList.add(joinedAttendee.getAttendeeId());
                }
            } catch (Exception e) {
                Log.e(TAG, "getSerialsOfActive", e);
            }
        }
        return activeList;
    }

    /**
     * Looks through attendees in session that you don't have favorited and get their serialIds
     * minus attendees that are social friends
     */
    public String getAttendees() {
        List<String> joinedSerials = getSerialsOfJoinedAttendees();
        // removeAll drops every copy of a matching id. Example: joined [5, 7, 9], friends [7] and
        // favorites [9] give "5".
        joinedSerials.removeAll(mSocialFriends);
        joinedSerials.removeAll(mFavoritedAttendees);
        StringBuilder serialsOfJoinedWithOutFavorites = new StringBuilder();
        for (String serial : joinedSerials) {
            // A comma is added before every id except the first, so the result has no leading or
            // trailing separator and is empty when nothing matches.
            if (!serialsOfJoinedWithOutFavorites.toString().equals("")) {
                serialsOfJoinedWithOutFavorites.append(",");
            }
            serialsOfJoinedWithOutFavorites.append(serial);
        }
        return serialsOfJoinedWithOutFavorites.toString();
    }

    /**
     * Looks through attendees in session that you have favorited and get their serialIds
     * minus attendees that are social friends
     */
    public String getAttendeeFavorites() {
        List<String> joinedSerials = getSerialsOfJoinedAttendees();
        StringBuilder favoritedSerialsOnly = new StringBuilder();
        for (String serial : joinedSerials) {
            // Friend membership outranks favorites, so the three string methods never list the
            // same attendee twice. Example: joined [5, 7, 9], friends [7] and favorites [7, 9]
            // give "9" here, "7" from getSocialFriendAttendees and "5" from getAttendees.
            if (mFavoritedAttendees.contains(serial) && !mSocialFriends.contains(serial)) {
                if (!favoritedSerialsOnly.toString().equals("")) {
                    favoritedSerialsOnly.append(",");
                }
                favoritedSerialsOnly.append(serial);
            }
        }
        return favoritedSerialsOnly.toString();
    }

    /**
     * Looks through attendees in session that you have friended
     */
    public String getSocialFriendAttendees() {
        List<String> joinedSerials = getSerialsOfJoinedAttendees();
        StringBuilder favoritedSerialsOnly = new StringBuilder();
        for (String serial : joinedSerials) {
            // Favorite status is ignored, so a friend who is also a favorite appears here and in
            // neither of the other two lists.
            if (mSocialFriends.contains(serial)) {
                if (!favoritedSerialsOnly.toString().equals("")) {
                    favoritedSerialsOnly.append(",");
                }
                favoritedSerialsOnly.append(serial);
            }
        }
        return favoritedSerialsOnly.toString();
    }

    private class JoinedAttendee {
        private long attendeeId;
        private long lastTimeJoined;
        private boolean isActive;

        /**
         * The fields are read in order: id, then join time, then the active flag. If a read fails,
         * the error is logged and the remaining fields keep their defaults. A record without
         * user_id therefore gets id 0 and is inactive, and a record with an id but no modified
         * field keeps its id but stays inactive.
         */
        JoinedAttendee(JSONObject rawAttendeeInfo) {
            try {
                this.attendeeId = rawAttendeeInfo.getLong(JSON_USER_ID);
                String isoDateLastTimeJoined = rawAttendeeInfo.getString(JSON_LAST_TIME_JOINED);
                this.lastTimeJoined = DateUtil.datetimeFromIso8601(isoDateLastTimeJoined).getTime();
                int booleanInt = rawAttendeeInfo.getInt(JSON_ACTIVE);
                // Only the integer 1 counts as active; 0 or any other value means inactive.
                isActive = booleanInt == 1;
            } catch (JSONException e) {
                Log.e(TAG, "JoinedAttendee", e);
            }
        }

        public long getAttendeeId() {
            return attendeeId;
        }

        public boolean isActive() {
            return isActive;
        }
    }
}
