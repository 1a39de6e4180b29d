/*
 * Schedule-database model for map regions. It adds nothing to ScheduleDBObject except the table it
 * reads and the type name it reports. Instances come from helper(), whose prototype's
 * createWithUid builds a MapRegion for each uid.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A region (floor plan area) of the maps, defined in the schedule db, table "map_region".
 */
public class MapRegion extends ScheduleDBObject {
    private static final String TABLE_NAME = "map_region";

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new MapRegion(uid);
    }

    protected MapRegion(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(MapRegion.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_MAP_REGION;
    }
}
