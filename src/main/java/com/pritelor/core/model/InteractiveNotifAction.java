/*
 * Schedule-database model for interactive notification actions. ScheduleDBObject does the loading,
 * and this class only names its table and its type. helper() returns a prototype of this class,
 * and createWithUid on that prototype makes the per-uid instances, so objects fetched through the
 * helper are InteractiveNotifAction objects.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An action offered by an interactive notification, defined in the schedule db, table "interactive_notif_action".
 */
public class InteractiveNotifAction extends ScheduleDBObject {
    private static final String TABLE_NAME = "interactive_notif_action";

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new InteractiveNotifAction(uid);
    }

    protected InteractiveNotifAction(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(InteractiveNotifAction.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_INTERACTIVE_NOTIF_ACTION;
    }
}
