package com.selbero.azimov.services;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.util.JsonUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Decides what the signed-in user may see from the permissions the server granted.
 */
public class Restrictions {
    private static Restrictions sInstance;

    public enum Permission {
        attendee_list("attendee.list");

        private final String mKey;

        Permission(String key) {
            mKey = key;
        }
    }

    public static synchronized Restrictions getInstance() {
        if (sInstance == null) {
            sInstance = new Restrictions();
        }
        return sInstance;
    }

    @Nullable
    private static JSONObject permissions() {
        return Auth.sharedInstance().getDefaultAuthority().currentCredentials().getUserPermissionsJso();
    }

    public boolean isAllowed(Context context, Permission permission) {
        return JsonUtil.nullBoolean(permissions(), permission.mKey);
    }

    /**
     * An access restriction names permissions, as a JSON object whose keys are the names or as one
     * name. No restriction allows everyone; otherwise holding any one of the permissions allows.
     */
    public boolean isAllowed(Context context, @Nullable String accessRestriction) {
        if (TextUtils.isEmpty(accessRestriction)) {
            return true;
        }
        JSONObject permissions = permissions();
        if (permissions == null) {
            return false;
        }
        JSONObject names = accessRestriction.trim().startsWith("{") ? JsonUtil.jso(accessRestriction) : null;
        if (names == null) {
            return JsonUtil.nullBoolean(permissions, accessRestriction);
        }
        for (Iterator<String> keys = names.keys(); keys.hasNext(); ) {
            if (JsonUtil.nullBoolean(permissions, keys.next())) {
                return true;
            }
        }
        return false;
    }
}
