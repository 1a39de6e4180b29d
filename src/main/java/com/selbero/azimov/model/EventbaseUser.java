package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbero.azimov.Controller;
import com.selbero.azimov.exceptions.AccountException;

/**
 * The Eventbase user of this device, shared by all pids.
 */
public class EventbaseUser {

    private static final String PREFS_NAME = "eventbase_account";
    private static final String KEY_USER_ID = "user_id";

    private static EventbaseUser sInstance;

    private final EventbaseAccount mAccount = new EventbaseAccount();

    private EventbaseUser() {
    }

    public static synchronized EventbaseUser getInstance() {
        if (sInstance == null) {
            sInstance = new EventbaseUser();
        }
        return sInstance;
    }

    public EventbaseAccount getEventbaseAccount() {
        return mAccount;
    }

    /**
     * The account data, kept in its own preferences file.
     */
    public static class EventbaseAccount {

        private SharedPreferences getPrefs() {
            return Controller.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        /**
         * @throws AccountException when the id is not a valid user id (0 or less)
         */
        public void setUserId(long userId) throws AccountException {
            if (userId <= 0) {
                throw new AccountException("Invalid Eventbase user id: " + userId);
            }
            getPrefs().edit().putLong(KEY_USER_ID, userId).apply();
        }

        /**
         * @return the user id, 0 when none was set
         */
        public long getUserId() {
            return getPrefs().getLong(KEY_USER_ID, 0);
        }
    }
}
