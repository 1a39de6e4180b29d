/*
 * Maps the schedule database's sponsor table to a DataObject type by supplying only its table and
 * type names. It overrides neither hydrate nor existsInDb, and each createWithUid call builds a
 * new, uncached object.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A sponsor of the schedule db, table "sponsor".
 */
public class Sponsor extends ScheduleDBObject {
    private static final String TABLE_NAME = "sponsor";

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new Sponsor(uid);
    }

    protected Sponsor(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(Sponsor.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_SPONSOR;
    }
}
