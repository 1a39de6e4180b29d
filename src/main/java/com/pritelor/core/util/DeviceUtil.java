package com.pritelor.core.util;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.model.Prefs;

public final class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * The Android id of the device, or the app's persisted uuid when the device has none.
     */
    @Nullable
    public static String getDeviceId(@NonNull Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id) && Prefs.sharedInstance() != null) {
            id = Prefs.sharedInstance().getUuid();
        }
        return id;
    }
}
