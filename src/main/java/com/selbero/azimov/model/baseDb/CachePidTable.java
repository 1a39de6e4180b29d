package com.selbero.azimov.model.baseDb;

import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Pid;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The multi-event catalog last downloaded: one row per event (pid) or category. Rows keep the
 * catalog order; parent is the pid of the category holding the row, "" at the top level.
 */
public class CachePidTable {

    static final String TABLE_NAME = "pid";
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + Pid.COL_PID + " TEXT PRIMARY KEY, "
            + Pid.COL_NAME + " TEXT, "
            + Pid.COL_ORIGINAL_CODE + " TEXT, "
            + Pid.COL_THUMB_IMAGE + " TEXT, "
            + Pid.COL_PARENT + " TEXT DEFAULT '', "
            + Pid.COL_IS_CATEGORY + " INTEGER DEFAULT 0, "
            + "sort_order INTEGER)";

    private static CachePidTable sInstance;

    private final Context mContext;

    private CachePidTable(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized CachePidTable getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CachePidTable(context);
        }
        return sInstance;
    }

    /**
     * Replaces the whole catalog, keeping the order of the list.
     */
    public void replaceAll(List<Pid> pids) {
        SQLiteDatabase db = BaseDb.getDb(mContext);
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM " + TABLE_NAME);
            for (int i = 0; i < pids.size(); i++) {
                Pid pid = pids.get(i);
                db.execSQL("INSERT OR REPLACE INTO " + TABLE_NAME + " (" + Pid.COL_PID + ", " + Pid.COL_NAME + ", "
                                + Pid.COL_ORIGINAL_CODE + ", " + Pid.COL_THUMB_IMAGE + ", " + Pid.COL_PARENT + ", "
                                + Pid.COL_IS_CATEGORY + ", sort_order) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{pid.getPid(), pid.getName(), pid.getOriginalCode(), pid.getThumbImage(),
                                pid.getParent() == null ? "" : pid.getParent(), pid.isCategory() ? 1 : 0, i});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @param parent the category pid, "" for the top level
     * @param categories true for the categories, false for the events
     * @return the rows in catalog order, with rowid as _id
     */
    public Cursor getPids(String parent, boolean categories) {
        return BaseDb.getDb(mContext).rawQuery("SELECT rowid AS _id, * FROM " + TABLE_NAME + " WHERE "
                        + Pid.COL_PARENT + " = ? AND " + Pid.COL_IS_CATEGORY + " = ? ORDER BY sort_order",
                new String[]{parent == null ? "" : parent, categories ? "1" : "0"});
    }

    /**
     * @return the catalog entry of a pid, or null
     */
    public Pid getPid(String pid) {
        Cursor cursor = BaseDb.getDb(mContext).rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + Pid.COL_PID + " = ?",
                new String[]{pid});
        Pid result = cursor.moveToFirst() ? new Pid(cursor) : null;
        cursor.close();
        return result;
    }

    /**
     * @return the original event code of the selected pid, or null when it is not in the catalog
     */
    public String getOriginalCodeFromPidFromPrefs(Context context) {
        String selected = Model.getPid();
        Pid pid = selected == null ? null : getPid(selected);
        return pid == null ? null : pid.getOriginalCode();
    }
}
