/*
 * Maps beacon actions to the "beacon" table. ScheduleDBObject does the reading; this class names
 * the table and the type and builds instances for a uid.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * What to show when a beacon is met, defined in the schedule db, table "beacon".
 */
public class BeaconAction extends ScheduleDBObject {
    private static final String TABLE_NAME = "beacon";

    /**
     * Returns this subclass, so objects made for a uid keep the beacon table and type.
     */
    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new BeaconAction(uid);
    }

    protected BeaconAction(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(BeaconAction.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_BEACON_ACTION;
    }
}
