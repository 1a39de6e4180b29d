package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.SqliteDB;

import java.util.Date;

/**
 * Conditions for DataObject.cursorForFilters. Each subclass reads the fields it supports; a null
 * (or false, or 0) field adds no condition.
 */
public class FilterSet {
    /** parent object, e.g. the session of a poll or the master of a message */
    public DataObject parentObj;
    /** per type parents of messages: used in this order when parentObj is null */
    public DataObject schedule;
    public DataObject index;
    public DataObject venue;
    /** message master; a helper matches every master of that type */
    public DataObject masterType;
    public DataObject sender;
    public DataObject recipient;
    public DataObject attendee;
    public DataObject category;
    /** excluded object */
    public DataObject except;

    public Integer messageType;
    public int messageModeration;
    public boolean messageBodyExists;
    public boolean messageUnread;
    public boolean messageUnmoderated;
    public boolean recentByAttendee;
    public boolean includeChildren;
    public String hashtag;

    public Boolean synced;
    public Boolean active;
    public boolean isPrivate;
    public boolean featured;
    public boolean isDeepMapsConfig;
    public String badgeId;
    public String groupUid;

    public Date timeStart;
    public Date timeStop;

    /** maximum number of rows, 0 for all */
    public int limit;

    /**
     * The uids of the objects as quoted SQL literals for "uid IN (...)".
     */
    @NonNull
    public static String inStatementFromCollection(@Nullable DataObject[] objects) {
        return SqliteDB.inStatementFromCollection(DataObject.uids(objects));
    }
}
