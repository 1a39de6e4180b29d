package com.selbero.azimov.model.baseDb;

import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.Settings;

/**
 * When each cached url was last downloaded.
 */
public class CacheRecordTable {

    static final String TABLE_NAME = "cache_record";
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (url TEXT PRIMARY KEY, timestamp INTEGER)";

    /**
     * How long a download stays fresh, in seconds.
     */
    private static final long DEFAULT_MAX_AGE_SECONDS = 3600;

    private static CacheRecordTable sInstance;

    private final Context mContext;

    private CacheRecordTable(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized CacheRecordTable getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CacheRecordTable(context);
        }
        return sInstance;
    }

    public boolean hasRecord(String url) {
        return getTimeStamp(url) != null;
    }

    /**
     * @return true when the url was never downloaded or its download is older than
     * CONFIG_multi_event_catalog_cache_seconds (an hour by default)
     */
    public boolean isExpired(String url) {
        Long timestamp = getTimeStamp(url);
        long maxAgeMillis = Settings.getLong("CONFIG_multi_event_catalog_cache_seconds", DEFAULT_MAX_AGE_SECONDS) * 1000L;
        return timestamp == null || System.currentTimeMillis() - timestamp > maxAgeMillis;
    }

    /**
     * Records that the url was downloaded now.
     */
    public void updateTimeStamp(String url) {
        BaseDb.getDb(mContext).execSQL("REPLACE INTO " + TABLE_NAME + " (url, timestamp) VALUES (?, ?)",
                new Object[]{url, System.currentTimeMillis()});
    }

    private Long getTimeStamp(String url) {
        Cursor cursor = BaseDb.getDb(mContext).rawQuery("SELECT timestamp FROM " + TABLE_NAME + " WHERE url = ?",
                new String[]{url});
        Long timestamp = cursor.moveToFirst() ? cursor.getLong(0) : null;
        cursor.close();
        return timestamp;
    }
}
