/*
 * Supplies the table and type names under which a ScheduleCategory is stored as a venue category,
 * and a factory so that objects made from a uid come back as this class.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A category of venues, table "venue_category".
 */
public class VenueCategory extends ScheduleCategory {
    private static final String TABLE_NAME = "venue_category";

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        // Makes new objects of this class, so records built from this object are VenueCategory
        // instances and not the parent type.
        return new VenueCategory(uid);
    }

    protected VenueCategory(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(VenueCategory.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_VENUE_CATEGORY;
    }
}
