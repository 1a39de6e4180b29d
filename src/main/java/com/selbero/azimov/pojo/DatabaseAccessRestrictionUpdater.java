/*
 * Rebuilds the Allowed table, which holds one row per event that has an access restriction, with
 * the status the current product's validator gives it. The constructor only makes sure the table
 * exists. resetTable drops, recreates and refills it once, which a preference flag records, unless
 * the caller forces a reset. Refilling reads serial, effect and restriction from event rows that
 * have a restriction, asks the validator for each status, then inserts all rows in one
 * transaction.
 */
package com.selbero.azimov.pojo;

import android.content.Context;
import android.database.Cursor;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.DataObjectStatus;
import com.selbero.azimov.interfaces.AccessRestrictionValidator;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseAccessRestrictionUpdater {

    /**
     * These column indexes follow the SELECT order in createEventsList: serial, access_effect,
     * access_restriction.
     */
    private final int COL_ACCESS_RESTRICTION = 2;
    private final int COL_ACCESS_EFFECT = 1;
    private final int COL_SERIAL = 0;
    private final Context mContext;
    private ArrayList<EventWithRestriction> mEventsList;

    /**
     * Set after the first completed rebuild, so later unforced resets do nothing.
     */
    private static final String PREF_HAS_RUN_RESTRICTIONS = "pref_has_run_restrictions";

    public SqliteDB getDatabase() {
        return Database.getDB(mContext);
    }

    /**
     * Table creation is skipped when no database is available.
     */
    public DatabaseAccessRestrictionUpdater() {
        mContext = Controller.getContext();
        if (canRun()) {
            createAllowedTable();
        }
    }

    private void createAllowedTable() {
        // Creates the table only when it is missing, so building several updaters leaves it
        // intact.
        if (!SqliteDB.tableExistNoCache(getDatabase(), "Allowed")) {
            getDatabase().execSQL("CREATE TABLE Allowed( id TEXT PRIMARY KEY, allowed INTEGER, type TEXT  )");
        }
    }

    /**
     * Needs an open, unlocked database and an event table. If either is missing, nothing changes
     * and the flag stays unset, so the next call tries again.
     */
    public void resetTable(boolean forceReset) {
        if (forceReset || !Prefs.getInstance().get(PREF_HAS_RUN_RESTRICTIONS, false)) {
            if (!dbIsClose()) {
                if (canRun() && hasEventTable()) {
                    dropAllowedTable();
                    createAllowedTable();
                    updateDb();
                    Prefs.getInstance().put(PREF_HAS_RUN_RESTRICTIONS, true);
                }
            }
        }
    }

    private boolean hasEventTable() {
        return SqliteDB.tableExistNoCache(getDatabase(), "event");
    }

    /**
     * A missing wrapper or SQLiteDatabase counts as closed, and so does a database locked by
     * another thread.
     */
    private boolean dbIsClose() {
        SqliteDB db = getDatabase();
        boolean isClose = true;
        if (db != null) {
            SQLiteDatabase sqlite = db.getSQLiteDatabase();
            if (sqlite != null) {
                isClose = !sqlite.isOpen() || sqlite.isDbLockedByOtherThreads();
            }
        }
        return isClose;
    }

    private void dropAllowedTable() {
        getDatabase().execSQL("DROP TABLE Allowed");
    }

    private void updateDb() {
        if (canRun()) {
            createEventsList();
            // With no restricted events, the recreated table stays empty, but the flag is still
            // set.
            if (mEventsList.size() > 0) {
                processEvents();
                markInvalid();
            }
        }
    }

    private boolean canRun() {
        return getDatabase() != null;
    }

    /**
     * All inserts share one transaction, and endTransaction commits them because
     * setTransactionSuccessful is called first.
     */
    private void markInvalid() {
        getDatabase().beginTransaction();
        for (EventWithRestriction events : mEventsList) {
            getDatabase().execSQL("INSERT INTO Allowed(id,allowed,type) VALUES (?,?,?)",
                    String.valueOf(events.getSerial()), String.valueOf(events.accessColumnValue()), events.getType());
        }
        getDatabase().setTransactionSuccessful();
        getDatabase().endTransaction();
    }

    private void createEventsList() {
        Cursor cur = getDatabase().query("SELECT serial, access_effect,access_restriction  FROM event WHERE " +
                "access_restriction IS NOT NULL");

        mEventsList = new ArrayList<EventWithRestriction>();
        while (cur.moveToNext()) {
            long eventSerial = cur.getLong(COL_SERIAL);
            String accessEffect = cur.getString(COL_ACCESS_EFFECT);
            String accessRestriction = cur.getString(COL_ACCESS_RESTRICTION);
            mEventsList.add(new EventWithRestriction(eventSerial, accessRestriction, accessEffect));
        }
        cur.close();
    }

    /**
     * The validator comes from the product singleton, and each event keeps its status for the
     * insert step.
     */
    private void processEvents() {
        AccessRestrictionValidator validator = Product.getInstance().getAccessRestrictionValidator();
        for (EventWithRestriction event : mEventsList) {
            DataObjectStatus status = validator.valid(event);
            event.setDataObjectStatus(status);
        }
    }
}
