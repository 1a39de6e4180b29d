/*
 * Maps the schedule database's screen table to a DataObject type by supplying only the table and
 * type names. It overrides neither hydrate nor existsInDb, and createWithUid builds a new,
 * uncached object on each call.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A screen definition (path, title, analytics name) of the schedule db, table "screen".
 */
public class Screen extends ScheduleDBObject {
    private static final String TABLE_NAME = "screen";

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new Screen(uid);
    }

    protected Screen(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(Screen.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_SCREEN;
    }
}
