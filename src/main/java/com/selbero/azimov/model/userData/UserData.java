package com.selbero.azimov.model.userData;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.Store;
import com.selbero.azimov.model.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The user's own data for the current pid, in the local database "&lt;pid&gt;_userdata.db":
 * favorites of any object type and beacon positions (feedback answers are in the core's local
 * store, see FeedbackAnswers). Whether an object is a favorite is kept by the core's local store
 * (Store.setFavorite), which the favorite sync (EventbaseSync) sends and updates; the favorites
 * table here mirrors the app's own changes (active) and keeps in_feedback.
 */
public class UserData {

    private static final String DATABASE_SUFFIX = "_userdata.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * One row per object ever starred. active is 1 while it is a favorite; in_feedback is 1 when
     * the event asks for feedback once attended; synced is 0 until the change has been sent.
     */
    static final String FAVORITES_TABLE = "favorites";
    static final String FOOTFALL_TABLE = "footfall_tracking";

    private static final String FAVORITES_CREATE = "CREATE TABLE " + FAVORITES_TABLE + " ("
            + "table_name TEXT NOT NULL, serial INTEGER NOT NULL, active INTEGER DEFAULT 0, "
            + "in_feedback INTEGER DEFAULT 0, timestamp INTEGER, synced INTEGER DEFAULT 0, "
            + "PRIMARY KEY (table_name, serial))";
    private static final String FOOTFALL_CREATE = "CREATE TABLE " + FOOTFALL_TABLE + " ("
            + "timestamp INTEGER NOT NULL, lat REAL, lng REAL, level INTEGER, rssi INTEGER)";

    private static UserData sInstance;

    private final String mPid;
    private final DatabaseHelper mDbHelper;

    private UserData(Context context, String pid) {
        mPid = pid;
        mDbHelper = new DatabaseHelper(context, pid + DATABASE_SUFFIX);
    }

    /**
     * @return the user data of the current pid
     */
    public static synchronized UserData getInstance() {
        String pid = Model.getPid();
        if (sInstance == null || !TextUtils.equals(sInstance.mPid, pid)) {
            if (sInstance != null) {
                sInstance.mDbHelper.close();
            }
            sInstance = new UserData(Controller.getContext(), pid);
        }
        return sInstance;
    }

    public SQLiteDatabase getDb() {
        return mDbHelper.getWritableDatabase("");
    }

    /**
     * Deletes the current pid's user data, e.g. on logout. The next getInstance starts empty.
     */
    public void deleteDB() {
        synchronized (UserData.class) {
            mDbHelper.close();
            Controller.getContext().deleteDatabase(mPid + DATABASE_SUFFIX);
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    /**
     * @return the core object of the row (its favorite degree is in the core's local store)
     */
    private static DataObject coreObject(String tableName, long serial) {
        return DataObject.helperForType(tableName).createWithUid(String.valueOf(serial));
    }

    public boolean isFavorite(String tableName, long serial) {
        return coreObject(tableName, serial).isFavorite();
    }

    /**
     * Stars (degree 1) or unstars an object in the core's local store, as not synced, and has the
     * unsynced favorites synced when the user is logged in.
     */
    public void setFavorite(String tableName, long serial, boolean favorite) {
        DataObject object = coreObject(tableName, serial);
        Store store = object.getStore();
        if (store != null) {
            store.setFavorite(object, favorite ? 1 : 0, favorite ? object.getRegistrationStatus() : 0, null, true);
        }
        SQLiteDatabase db = getDb();
        db.execSQL("INSERT OR IGNORE INTO " + FAVORITES_TABLE + " (table_name, serial) VALUES (?, ?)",
                new Object[]{tableName, serial});
        db.execSQL("UPDATE " + FAVORITES_TABLE + " SET active = ?, timestamp = ?, synced = 0 WHERE table_name = ? AND serial = ?",
                new Object[]{favorite ? 1 : 0, System.currentTimeMillis(), tableName, serial});
    }

    /**
     * @return the serials of the objects of a type that are favorites now
     */
    public List<Long> getActiveSerials(String tableName) {
        List<Long> serials = new ArrayList<Long>();
        for (DataObject object : DataObject.helperForType(tableName).getFavorites()) {
            serials.add(Long.valueOf(object.getUid()));
        }
        Collections.sort(serials);
        return serials;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(FAVORITES_CREATE);
            db.execSQL(FOOTFALL_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // version 1 is the first
        }
    }
}
