package com.selbero.azimov.pojo;

import android.content.ContentValues;
import android.text.TextUtils;

import com.selbero.azimov.enums.DataObjectType;
import com.selbero.azimov.services.ShareMySchedule;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The shared schedule of one friend as the server sends it: the favorite serials per type and the
 * attendee linked to the friend's social network id.
 */
public class ShareMyScheduleFriend {

    private final String mSocialNetworkId;

    private String mAttendeeId;

    /**
     * Pairs of table name and serial, in the order added, without repeats.
     */
    private final List<String[]> mFavorites = new ArrayList<>();

    public ShareMyScheduleFriend(String socialNetworkId) {
        mSocialNetworkId = socialNetworkId;
    }

    public String getSocialNetworkI() {
        return mSocialNetworkId;
    }

    public void setAttendeeId(String attendeeId) {
        mAttendeeId = attendeeId;
    }

    public void addSerial(DataObjectType type, String serial) {
        final String[] favorite = new String[]{type.getTableName(), serial};
        for (String[] existing : mFavorites) {
            if (existing[0].equals(favorite[0]) && existing[1].equals(favorite[1])) {
                return;
            }
        }
        mFavorites.add(favorite);
    }

    /**
     * Replaces the friend's rows in the Favorites table and, when the attendee is known, its
     * friend_attendee_links row. Runs inside the caller's transaction.
     */
    public void saveToDb(SQLiteDatabase db) {
        final String[] whereArgs = new String[]{mSocialNetworkId};

        db.delete(ShareMySchedule.FAVORITES_TABLE_NAME,
                ShareMySchedule.FAVORITES_COL_FRIEND_SN_ID + " = ?", whereArgs);
        for (String[] favorite : mFavorites) {
            ContentValues values = new ContentValues();
            values.put(ShareMySchedule.FAVORITES_COL_SERIAL, favorite[1]);
            values.put(ShareMySchedule.FAVORITES_COL_TABLE_NAME, favorite[0]);
            values.put(ShareMySchedule.FAVORITES_COL_FRIEND_SN_ID, mSocialNetworkId);
            db.insert(ShareMySchedule.FAVORITES_TABLE_NAME, null, values);
        }

        if (!TextUtils.isEmpty(mAttendeeId)) {
            db.delete(ShareMySchedule.FRIEND_ATTENDEE_LINKS_TABLE_NAME,
                    ShareMySchedule.COL_SOCIAL_NETWORK_ID + " = ?", whereArgs);
            ContentValues link = new ContentValues();
            link.put(ShareMySchedule.COL_ATTENDEE_ID, mAttendeeId);
            link.put(ShareMySchedule.COL_SOCIAL_NETWORK_ID, mSocialNetworkId);
            db.insert(ShareMySchedule.FRIEND_ATTENDEE_LINKS_TABLE_NAME, null, link);
        }
    }
}
