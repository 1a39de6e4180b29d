package com.selbero.azimov.model;

import android.database.Cursor;

/**
 * An entry of the multi-event catalog: an event, identified by its pid.
 */
public class Pid {

    public static final String COL_PID = "pid";
    public static final String COL_NAME = "name";
    public static final String COL_ORIGINAL_CODE = "original_code";
    public static final String COL_THUMB_IMAGE = "thumb_image";
    public static final String COL_PARENT = "parent";
    public static final String COL_IS_CATEGORY = "is_category";

    private final String mPid;
    private final String mName;
    private final String mOriginalCode;
    private final String mThumbImage;
    private final String mParent;
    private final boolean mCategory;

    /**
     * @param parent the pid of the category holding this entry, null or "" at the top level
     */
    public Pid(String pid, String name, String originalCode, String thumbImage, String parent, boolean category) {
        mPid = pid;
        mName = name;
        mOriginalCode = originalCode;
        mThumbImage = thumbImage;
        mParent = parent;
        mCategory = category;
    }

    /**
     * Reads the current row of a CachePidTable cursor.
     */
    public Pid(Cursor cursor) {
        this(string(cursor, COL_PID), string(cursor, COL_NAME), string(cursor, COL_ORIGINAL_CODE),
                string(cursor, COL_THUMB_IMAGE), string(cursor, COL_PARENT), "1".equals(string(cursor, COL_IS_CATEGORY)));
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    public String getPid() {
        return mPid;
    }

    public String getName() {
        return mName;
    }

    public String getOriginalCode() {
        return mOriginalCode;
    }

    public String getThumbImage() {
        return mThumbImage;
    }

    public String getParent() {
        return mParent;
    }

    /**
     * @return true for a category, whose entries have it as parent
     */
    public boolean isCategory() {
        return mCategory;
    }

    /**
     * The name, as shown in lists.
     */
    @Override
    public String toString() {
        return mName;
    }
}
