/*
 * Model type for index-entry categories: it inherits ScheduleCategory's behaviour and only
 * supplies its own table and type name. helper() yields a prototype whose createWithUid builds
 * IndexCategory instances, so rows listed through that prototype keep this subclass.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A category of index entries, table "event_type_category".
 */
public class IndexCategory extends ScheduleCategory {
    private static final String TABLE_NAME = "event_type_category";

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        return new IndexCategory(uid);
    }

    protected IndexCategory(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(IndexCategory.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_INDEX_CATEGORY;
    }
}
