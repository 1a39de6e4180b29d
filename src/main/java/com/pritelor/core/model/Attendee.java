package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

/**
 * An attendee of the attendee db, table "attendee". Per-user state (favorites, notes, ...) is kept
 * in the local store. The logged in user is the attendee whose uid is AttendeeStatus' id.
 */
public class Attendee extends DataObject {
    private static final String TAG = "eb.Attendee";
    private static final String TABLE_NAME = "attendee";

    private String mNameFirst;
    private String mNameLast;
    private String mSubtitle;
    private String mPictureUrl;
    private String mOriginalSerial;
    private String mDetailsDisplayType;

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        // cached per uid, like TopFilter
        Store store = getStore();
        DataObject obj;
        if (store != null) {
            obj = store.getCachedObject(uid, getDbTypeName());
            if (obj == null) {
                obj = new Attendee(uid);
                if (uid != null) {
                    store.setCachedObject(obj);
                } else {
                    obj.mHydrated = true;
                }
            }
        } else {
            obj = new Attendee(uid);
        }
        return obj;
    }

    /**
     * An attendee known only by name (ie. a session live user not in the attendee db)
     */
    @NonNull
    public Attendee createWithName(@Nullable String name) {
        Attendee result = new Attendee(null);
        result.mNameFirst = name;
        result.mHydrated = true;
        return result;
    }

    protected Attendee(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @NonNull
    public static DataObject helper() {
        return helper(Attendee.class);
    }

    /**
     * uid of the logged in user's attendee, if any
     */
    @Nullable
    public static String myAttendeeUid() {
        String uid = AttendeeStatus.sharedInstance().getId();
        return uid == null || uid.length() == 0 ? null : uid;
    }

    /**
     * The logged in user's attendee, even when it is missing from the attendee db (then it is not
     * valid)
     */
    @Nullable
    public static DataObject myAttendee() {
        String uid = myAttendeeUid();
        return uid == null ? null : helper().createWithUid(uid);
    }

    @Nullable
    private static SqliteDB attendeeDb() {
        return Model.sharedInstance().getAttendeeDb();
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return TYPE_ATTENDEE;
    }

    @Override
    public boolean existsInDb(@Nullable String uid) {
        SqliteDB db = attendeeDb();
        return uid != null && db != null && db.getString("SELECT serial FROM " + TABLE_NAME + " WHERE serial = ?", uid) != null;
    }

    @Override
    @Nullable
    protected String getUidForOriginalSerial(@Nullable String originalSerial) {
        SqliteDB db = attendeeDb();
        return originalSerial == null || db == null ? null : db.getString("SELECT serial FROM " + TABLE_NAME + " WHERE original_serial = ?", originalSerial);
    }

    /**
     * Reads the row with SELECT *, so columns an attendee db lacks are left null.
     */
    @Override
    protected void hydrate() {
        if (!mHydrated) {
            SqliteDB db = attendeeDb();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
            }
            mValid = db != null && db.readFirstRow("SELECT * FROM " + TABLE_NAME + " WHERE serial = ?", new SqliteDB.RowReader() {
                @Override
                public void read(@NonNull Cursor c) {
                    mNameFirst = SqliteDB.string(c, "name_first");
                    mNameLast = SqliteDB.string(c, "name_last");
                    mSubtitle = SqliteDB.string(c, "subtitle");
                    mPictureUrl = SqliteDB.string(c, "picture_url");
                    mOriginalSerial = SqliteDB.string(c, "original_serial");
                    mDetailsDisplayType = SqliteDB.string(c, "details_display_type");
                }
            }, mUid);
            mHydrated = true;
        }
    }

    @Override
    @Nullable
    public String getName() {
        return StringUtil.formatName(getNameFirst(), getNameLast());
    }

    @Override
    @Nullable
    public String getNameFirst() {
        if (!mHydrated) { hydrate(); }
        return mNameFirst;
    }

    @Override
    @Nullable
    public String getNameLast() {
        if (!mHydrated) { hydrate(); }
        return mNameLast;
    }

    @Override
    @Nullable
    public String getSubtitle() {
        if (!mHydrated) { hydrate(); }
        return mSubtitle;
    }

    @Override
    @Nullable
    public String getPictureUrl() {
        if (!mHydrated) { hydrate(); }
        return mPictureUrl;
    }

    @Override
    @Nullable
    public String getOriginalSerial() {
        if (!mHydrated) { hydrate(); }
        return mOriginalSerial;
    }

    @Override
    @Nullable
    public String getDetailsDisplayType() {
        if (!mHydrated) { hydrate(); }
        return mDetailsDisplayType;
    }

    @Override
    public boolean canBeFavorited() {
        return true;
    }

    /**
     * The object this attendee stands for in the schedule db, if an authority links one
     */
    @Override
    @Nullable
    public DataObject getMasterType() {
        return Auth.sharedInstance().getAttendeeMasterType(this);
    }

    @Override
    @Nullable
    public SqliteDB getDataExtensionsDb() {
        return attendeeDb();
    }

    @Override
    @Nullable
    public String getDataExtensionsTableName() {
        return TABLE_NAME;
    }

    /**
     * Attendees have extra profile data as JSON when the authority has a URL for it
     */
    @Override
    public boolean hasJsonDataExtensions() {
        return getJsonDataExtensionsUrl() != null;
    }

    /**
     * The authority's attendee data extensions URL for this attendee of the loaded event
     */
    @Override
    @Nullable
    public String getJsonDataExtensionsUrl() {
        String url = Auth.sharedInstance().getDefaultAuthority().getAttendeeDataExtensionsUrl();
        return url == null || mUid == null ? null
                : url + "?pid=" + Model.sharedInstance().getLoadedPid() + "&attendee=" + mUid;
    }
}
