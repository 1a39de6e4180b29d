package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

/**
 * A row of the venue table.
 */
public class Venue extends DataObject {

    public static final String TABLE_NAME = "venue";

    public Venue(long serial) {
        super(serial);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * @return the parent venue serial, 0 for a top level venue
     */
    public long parent_ref() {
        return getLong("parent_ref", 0);
    }

    /**
     * @return true if this venue, or the venue it is part of, is mapped on the indoor map
     * (geo_mapping.legacy_id = venue.original_serial)
     */
    public boolean isRegionInDeepMap() {
        SqliteDB db = Database.getDB();
        if (db == null || !SqliteDB.tableExists(db, "geo_mapping")) {
            return false;
        }
        Venue venue = this;
        // The parent chain is short; the bound only guards against a cycle in the data.
        for (int depth = 0; depth < 10 && venue.exist(); depth++) {
            String originalSerial = venue.original_serial();
            if (!TextUtils.isEmpty(originalSerial)) {
                SqlQuery query = new SqlQuery();
                query.sqlAppend("SELECT geo_id FROM geo_mapping WHERE legacy_id = ?");
                query.sqlArgsAppend(originalSerial);
                Cursor cursor = db.query(query);
                boolean mapped = cursor.getCount() > 0;
                cursor.close();
                if (mapped) {
                    return true;
                }
            }
            long parent = venue.parent_ref();
            if (parent <= 0 || parent == venue.serial()) {
                break;
            }
            venue = new Venue(parent);
        }
        return false;
    }

    /**
     * @return the number of venues in the event database
     */
    public static int nbVenues(Context context) {
        SqliteDB db = Database.getDB(context);
        if (db == null) {
            return 0;
        }
        Cursor cursor = db.query("SELECT COUNT(*) FROM venue");
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }
}
