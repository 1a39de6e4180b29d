/*
 * Describes the schedule database's "navigation" table to the ScheduleDBObject base: createWithUid
 * builds an entry for a uid, and the table and type names say where such entries are stored and
 * under which type.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An entry of the app navigation, defined in the schedule db, table "navigation".
 */
public class NavigationItem extends ScheduleDBObject {
    private static final String TABLE_NAME = "navigation";

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new NavigationItem(uid);
    }

    protected NavigationItem(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        // Returns the type's helper instance, the object used for type-level calls rather than one
        // entry.
        return helper(NavigationItem.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_NAVIGATION;
    }
}
