package com.pritelor.core.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.SqliteDB;

import java.io.File;
import java.util.HashMap;

/**
 * An event database downloaded from the schedule server: the schedule (event content and its
 * settings) or the attendee directory of one pid.
 * <p/>
 * The file is plain SQLite. Its content version is the file's "PRAGMA user_version". Event
 * settings live in its optional table kv(key TEXT PRIMARY KEY, value TEXT).
 */
public class EventbaseDB extends SqliteDB {

    public enum Type {
        SCHEDULE("schedule", "Schedule", "schedule_db"),
        ATTENDEE("attendee", "Attendee", "attendee_db");

        private final String mUid;
        private final String mName;
        private final String mAlias;

        Type(String uid, String name, String alias) {
            mUid = uid;
            mName = name;
            mAlias = alias;
        }

        public String getUid() {
            return mUid;
        }

        public String getName() {
            return mName;
        }

        public String getAlias() {
            return mAlias;
        }
    }

    static final String SETTINGS_TABLE = "kv";

    private final Type mType;
    private final String mPid;

    public EventbaseDB(@NonNull Type type, @NonNull File path, @Nullable String encryptionKey, @NonNull String pid) {
        super(type.getUid(), type.getName(), type.getAlias(), path, encryptionKey);
        mType = type;
        mPid = pid;
    }

    /**
     * Where the database of a type and pid is kept, e.g. databases/42_schedule.sqlite
     */
    @Nullable
    public static File pathForTypeAndPid(@NonNull Context context, @NonNull Type type, @NonNull String pid) {
        File folder = Store.folder(context);
        return folder == null ? null : new File(folder, pid + "_" + type.getUid() + ".sqlite");
    }

    @NonNull
    public Type getType() {
        return mType;
    }

    @NonNull
    public String getPid() {
        return mPid;
    }

    /**
     * @return the content version of the file ("0" when never set)
     */
    @NonNull
    public String getVersion() {
        return Integer.toString(getInt("PRAGMA user_version"));
    }

    /**
     * @return every event setting, empty when the database has none
     */
    @NonNull
    public HashMap<String, String> getSettings() {
        return tableExists(SETTINGS_TABLE)
                ? getStringMap("SELECT key, value FROM " + SETTINGS_TABLE)
                : new HashMap<String, String>();
    }
}
