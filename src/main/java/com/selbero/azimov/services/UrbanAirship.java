package com.selbero.azimov.services;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * Urban Airship push notifications.
 * <p>
 * Stand-in: the Urban Airship SDK is not part of this build. The device never registers (it has
 * no push id) and the tags are only kept in memory.
 */
public class UrbanAirship extends PushServiceAdapter {
    private static final String ROLE_TAG_PREFIX = "role/";

    private final Set<String> mTags = new HashSet<>();

    @Override
    public void init(Context context) {
    }

    @Nullable
    @Override
    public String getDevicePushId() {
        return null;
    }

    @Override
    public synchronized void addRoleTag(String role) {
        mTags.add(ROLE_TAG_PREFIX + role);
    }

    @Override
    public synchronized void addTag(String tag) {
        mTags.add(tag);
    }

    @Override
    public synchronized void clearRolesTags() {
        for (String tag : new HashSet<>(mTags)) {
            if (tag.startsWith(ROLE_TAG_PREFIX)) {
                mTags.remove(tag);
            }
        }
    }
}
