package com.selbero.azimov.enums;

import com.pritelor.core.auth.Auth;

/**
 * How an access restricted object is shown to the current user. The access value is the one
 * stored in the Allowed table and matches the Auth.ACCESS_* effects.
 */
public enum DataObjectStatus {
    ENABLED(Auth.ACCESS_NO_EFFECT),
    DISABLED(Auth.ACCESS_DISABLED),
    HIDDEN(Auth.ACCESS_HIDDEN);

    private final int mAccessValue;

    DataObjectStatus(int accessValue) {
        mAccessValue = accessValue;
    }

    public int getAccessValue() {
        return mAccessValue;
    }
}
