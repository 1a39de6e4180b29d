package com.selbero.azimov.model;

import android.content.Context;
import android.text.TextUtils;

import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.model.Store;
import com.selbero.azimov.Controller;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

import java.io.File;

/**
 * The event (schedule) database of the current pid, "&lt;pid&gt;_schedule.sqlite" in the databases
 * folder (see EventbaseDB.pathForTypeAndPid). One connection is kept open; it is reopened when the
 * pid changes or a new download raises the pid revision.
 */
public class Database {

    private static final String TAG = Database.class.getSimpleName();

    private static SqliteDB sDb;
    private static File sDbFile;
    /**
     * The pid revision (see core Prefs.getPidRevision) the connection was opened at. A new
     * download raises it, and the replaced file is then reopened.
     */
    private static int sDbRevision;

    public static SqliteDB getDB() {
        return getDB(Controller.getContext());
    }

    /**
     * @return the open event database, or null when it has not been downloaded yet or cannot be
     * opened
     */
    public static synchronized SqliteDB getDB(Context context) {
        File file = getDatabasePathFile(context);
        if (file == null || !file.exists()) {
            close();
            return null;
        }
        String pid = Model.getPid();
        com.pritelor.core.model.Prefs prefs = com.pritelor.core.model.Prefs.sharedInstance();
        int revision = prefs == null ? 0 : prefs.getPidRevision(EventbaseDB.Type.SCHEDULE, pid);
        if (sDb == null || !file.equals(sDbFile) || revision != sDbRevision) {
            close();
            String key = prefs == null ? null : prefs.getPidEncryptionKey(EventbaseDB.Type.SCHEDULE, pid);
            SqliteDB db = new SqliteDB(key == null ? "" : key);
            try {
                db.open(file);
                sDb = db;
                sDbFile = file;
                sDbRevision = revision;
            } catch (Exception e) {
                Log.e(TAG, "Could not open " + file, e);
            }
        }
        return sDb;
    }

    /**
     * Closes the open connection, e.g. before the file is replaced; the next getDB reopens it.
     */
    public static synchronized void close() {
        if (sDb != null) {
            try {
                sDb.close();
            } catch (Exception e) {
                Log.e(TAG, "close", e);
            }
        }
        sDb = null;
        sDbFile = null;
    }

    /**
     * @return the databases folder, ending with a separator
     */
    public static String getDatabaseFolder(Context context) {
        File folder = Store.folder(context);
        return folder == null ? null : folder.getAbsolutePath() + File.separator;
    }

    /**
     * @return the schedule file of the current pid, the one the core downloads, or null when there
     * is no pid or no databases folder
     */
    public static File getDatabasePathFile(Context context) {
        String pid = Model.getPid();
        return TextUtils.isEmpty(pid) ? null : EventbaseDB.pathForTypeAndPid(context, EventbaseDB.Type.SCHEDULE, pid);
    }

    /**
     * @return the content version of the event database (its user_version), "0" when there is none
     */
    public static String getDatabaseVersion(Context context) {
        SqliteDB db = getDB(context);
        String version = db == null ? null : db.getString("PRAGMA user_version");
        return version == null ? "0" : version;
    }
}
