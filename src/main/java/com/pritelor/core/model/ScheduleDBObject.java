package com.pritelor.core.model;

import android.support.annotation.Nullable;

/**
 * Base for objects whose rows live in the loaded schedule database. Per-user state (favorites,
 * notes, caches) goes to the local store as for every DataObject. Subclasses fill mName and
 * mPictureUrl in hydrate().
 */
public class ScheduleDBObject extends DataObject {

    protected String mName;
    protected String mPictureUrl;

    protected ScheduleDBObject(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    /**
     * @return the schedule database, or null when none is loaded
     */
    @Nullable
    protected EventbaseDB getDb() {
        return Model.sharedInstance().getScheduleDb();
    }

    @Override
    @Nullable
    public String getName() {
        if (!mHydrated) {
            hydrate();
        }
        return mName;
    }

    @Override
    @Nullable
    public String getPictureUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mPictureUrl;
    }
}
