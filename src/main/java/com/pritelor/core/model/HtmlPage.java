/*
 * Maps uids to rows of the schedule db's html_page table. Reading and lookup are inherited from
 * ScheduleDBObject. This class only supplies the constructor, the table name and the type name.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An HTML page bundled in the schedule db, table "html_page".
 */
public class HtmlPage extends ScheduleDBObject {
    private static final String TABLE_NAME = "html_page";

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        // Makes a new object on every call. There is no per-uid cache here, unlike Index.
        return new HtmlPage(uid);
    }

    protected HtmlPage(@Nullable String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(HtmlPage.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_HTML;
    }
}
