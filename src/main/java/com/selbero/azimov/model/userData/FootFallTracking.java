package com.selbero.azimov.model.userData;

import android.database.Cursor;

import com.selbero.azimov.Settings;

/**
 * An indoor position of the user given by a beacon, kept for a day to answer "find me".
 */
public class FootFallTracking {

    private static final long KEEP_MILLIS = 24L * 60 * 60 * 1000;

    private final long mTimestamp;
    private final double mLat;
    private final double mLong;
    private final int mLevel;
    private final int mRssi;

    /**
     * A position seen now.
     *
     * @param level the floor level
     * @param rssi  the beacon signal strength, e.g. -65
     */
    public FootFallTracking(double lat, double lng, int level, int rssi) {
        this(System.currentTimeMillis(), lat, lng, level, rssi);
    }

    private FootFallTracking(long timestamp, double lat, double lng, int level, int rssi) {
        mTimestamp = timestamp;
        mLat = lat;
        mLong = lng;
        mLevel = level;
        mRssi = rssi;
    }

    public static boolean isEnabled() {
        return Settings.getBoolean("CONFIG_beacon_footfall_tracking", false);
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public double getLat() {
        return mLat;
    }

    public double getLong() {
        return mLong;
    }

    public int getLevel() {
        return mLevel;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * Stores the position and drops those older than a day.
     */
    public void save() {
        UserData data = UserData.getInstance();
        data.getDb().execSQL("INSERT INTO " + UserData.FOOTFALL_TABLE + " (timestamp, lat, lng, level, rssi) VALUES (?, ?, ?, ?, ?)",
                new Object[]{mTimestamp, mLat, mLong, mLevel, mRssi});
        data.getDb().execSQL("DELETE FROM " + UserData.FOOTFALL_TABLE + " WHERE timestamp < ?",
                new Object[]{mTimestamp - KEEP_MILLIS});
    }

    /**
     * The strongest signal among the positions of the last intervalSec seconds before the latest
     * one seen since sinceMillis. For example with sinceMillis = now - 60 s and intervalSec 10,
     * if the latest position is 5 s old, positions from 15 s to 5 s ago compete.
     *
     * @param sinceMillis epoch milliseconds
     * @return the best position, or null when none was seen since sinceMillis
     */
    public static FootFallTracking findBest(long sinceMillis, int intervalSec) {
        UserData data = UserData.getInstance();
        Cursor cursor = data.getDb().rawQuery("SELECT MAX(timestamp) FROM " + UserData.FOOTFALL_TABLE + " WHERE timestamp >= ?",
                new String[]{String.valueOf(sinceMillis)});
        Long latest = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        cursor.close();
        if (latest == null) {
            return null;
        }
        long windowStart = Math.max(sinceMillis, latest - intervalSec * 1000L);
        cursor = data.getDb().rawQuery("SELECT timestamp, lat, lng, level, rssi FROM " + UserData.FOOTFALL_TABLE
                + " WHERE timestamp >= ? ORDER BY rssi DESC, timestamp DESC LIMIT 1", new String[]{String.valueOf(windowStart)});
        FootFallTracking best = null;
        if (cursor.moveToFirst()) {
            best = new FootFallTracking(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getInt(3), cursor.getInt(4));
        }
        cursor.close();
        return best;
    }
}
