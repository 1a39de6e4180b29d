/*
 * Describes the schedule database's "navigation_section" table to the ScheduleDBObject base:
 * createWithUid builds a section for a uid, and the table and type names say where such sections
 * are stored and under which type.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A section grouping navigation entries, defined in the schedule db, table "navigation_section".
 */
public class NavigationSection extends ScheduleDBObject {
    private static final String TABLE_NAME = "navigation_section";

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new NavigationSection(uid);
    }

    protected NavigationSection(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        // Returns the type's helper instance, used for type-level calls rather than for one
        // particular section.
        return helper(NavigationSection.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_NAVIGATION_SECTION;
    }
}
