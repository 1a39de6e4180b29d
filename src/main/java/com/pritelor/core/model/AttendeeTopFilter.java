/*
 * Ties attendee-list top filter entries to the "attendee_top_filter" table and the attendee top
 * filter type name. Reading, saving and querying come from TopFilter; this class supplies only the
 * table, the type and a factory for a uid.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Top filter entry of the attendee list, table "attendee_top_filter"; works like TopFilter.
 */
public class AttendeeTopFilter extends TopFilter {
    private static final String TABLE_NAME = "attendee_top_filter";

    /**
     * Returns an AttendeeTopFilter rather than a plain TopFilter, so objects created for a uid
     * report this table and type name.
     */
    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new AttendeeTopFilter(uid);
    }

    protected AttendeeTopFilter(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(AttendeeTopFilter.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_ATTENDEE_TOP_FILTER;
    }
}
