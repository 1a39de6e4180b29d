package com.pritelor.core.auth;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.util.Log;

/**
 * Auth action carrying the database type, pid, revision, version and encryption key for a database
 * update. It has no target object.
 */
public class ActionDBUpdate extends AuthAction {
    private final EventbaseDB.Type mDbType;
    private final String mPid;
    private final int mRevision;
    private final String mVersion;
    private final String mEncryptionKey;

    public ActionDBUpdate(@Nullable Activity activity, EventbaseDB.Type dbType, @NonNull String pid,
                          int revision, @Nullable String version, @Nullable String encryptionKey,
                          @Nullable IListener listener) {
        super(activity, dbType == EventbaseDB.Type.ATTENDEE ? Type.ACTION_ATTENDEE_DB_UPDATE : Type.ACTION_DB_UPDATE,
                null, listener);

        mDbType = dbType;
        mPid = pid;
        mRevision = revision;
        mVersion = version;
        mEncryptionKey = encryptionKey;
    }

    /**
     * Copies every field of base; the second argument to the super constructor is null.
     */
    public ActionDBUpdate(@NonNull ActionDBUpdate base) {
        super(base, null);

        mDbType = base.mDbType;
        mPid = base.mPid;
        mRevision = base.mRevision;
        mVersion = base.mVersion;
        mEncryptionKey = base.mEncryptionKey;
    }

    public EventbaseDB.Type getDbType() {
        return mDbType;
    }

    public String getPid() {
        return mPid;
    }

    public int getRevision() {
        return mRevision;
    }

    @Nullable
    public String getVersion() {
        return mVersion;
    }

    /**
     * The "version" is totally generic, but in the context of code that isn't "auth", we can convert
     * it to an integer to match the behavior of the other tables.
     *
     * @return The version specified, or 0 if none specified, or if the version is not a valid integer
     */
    public int getVersionInt() {
        // A null version returns 0 without logging. Unparseable text is logged and also returns 0.
        // For example, "12" gives 12, while "1.2" or "abc" gives 0.
        if (mVersion != null) {
            try {
                return Integer.parseInt(mVersion);
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }

        return 0;
    }

    public String getEncryptionKey() {
        return mEncryptionKey;
    }
}
