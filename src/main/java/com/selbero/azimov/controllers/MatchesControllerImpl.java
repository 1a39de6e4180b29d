/*
 * Rebuilds an in-memory, ordered set of matches from the local store's matches table and lets
 * callers read or delete them. createMatchesFromLocalCache empties both collections, queries the
 * rows by sort_order, skips uids listed as hidden in Prefs and turns each remaining row into a
 * Match through createMatch. The identity map ties each Match object to its row uid, so
 * deleteMatches can find the row to delete and the uid to hide, while the list keeps the query
 * order for getMatches. The public methods synchronize on the instance because they share both
 * collections.
 */
package com.selbero.azimov.controllers;

import android.database.Cursor;
import android.text.TextUtils;

import com.pritelor.core.model.Model;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.model.Store;
import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.DataObjectType;
import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.interfaces.MatchesController;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.MatchDescription;
import com.selbero.azimov.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The matches of the last download, read from the local store's "matches" table (one row per
 * recommended object: type, serial and the phrase telling why). Attendees become TAG matches,
 * other objects PHRASE matches; objects missing from the event database are left out. A deleted
 * match is kept hidden (core Prefs' hidden matches, by uid), also when a later download brings it
 * again.
 */
public class MatchesControllerImpl implements MatchesController {

    private static final String TAG = MatchesControllerImpl.class.getSimpleName();

    /**
     * The held matches with their uid in the local store.
     */
    private final Map<Match, String> mMatches = new IdentityHashMap<Match, String>();
    /**
     * The same matches in query order, since the identity map keeps none; map keys compare by
     * identity, so only the exact objects handed out by getMatches can be found again for
     * deletion.
     */
    private final List<Match> mOrdered = new ArrayList<Match>();

    @Override
    public synchronized void createMatchesFromLocalCache() {
        // Both collections are emptied first, so with no store or a failed query the controller
        // holds no matches rather than the previous ones.
        mMatches.clear();
        mOrdered.clear();

        Store store = Model.sharedInstance().getLocalStore();
        if (store == null) {
            return;
        }
        // Hidden uids are read once per rebuild; for example with hidden ["42"] the row whose uid
        // is 42 is skipped even when a new download wrote it again.
        List<String> hidden = hiddenMatches();
        Cursor cursor = null;
        try {
            // The column order here fixes the getString indexes below: 0 uid, 1 phrase, 2 serial,
            // 3 type.
            cursor = store.query("SELECT uid, phrase, serial, type FROM matches ORDER BY sort_order");
            while (cursor.moveToNext()) {
                if (hidden.contains(cursor.getString(0))) {
                    continue;
                }
                Match match = createMatch(cursor.getString(1), cursor.getString(2), cursor.getString(3));
                // Rows whose object can't be resolved are dropped without logging.
                if (match != null) {
                    mMatches.put(match, cursor.getString(0));
                    mOrdered.add(match);
                }
            }
        } catch (Exception e) {
            // A failure stops reading at that row; matches built before it are kept.
            Log.e(TAG, "createMatchesFromLocalCache", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * @return the match of the object, or null when the type is unknown or the object is not in
     * the event database
     */
    private static Match createMatch(String phrase, String serial, String type) {
        // Both serial and type are required; a null or empty one gives no match.
        if (TextUtils.isEmpty(serial) || TextUtils.isEmpty(type)) {
            return null;
        }
        DataObjectType objectType;
        // The type "session" maps to EVENT; any other name is upper-cased in Locale.US and looked
        // up by enum name, so "attendee" becomes ATTENDEE and an unknown name returns null.
        if ("session".equalsIgnoreCase(type)) {
            objectType = DataObjectType.EVENT;
        } else {
            try {
                objectType = DataObjectType.valueOf(type.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (objectType == DataObjectType.INVALID) {
            return null;
        }
        final DataObject dataObject;
        try {
            // A serial the type can't parse throws NumberFormatException, which is treated like a
            // missing object.
            dataObject = objectType.getDataObjectFromSerial(serial);
        } catch (NumberFormatException e) {
            return null;
        }
        if (dataObject == null || !dataObject.exist()) {
            return null;
        }
        final String title = dataObject.name();
        final String pictureUrl = dataObject.formatObjectValues(Controller.getContext(), "{:picture_url:}", null, false);

        // Attendees get a TAG match of weight 1 that ignores the phrase; every other type gets a
        // MatchDescription carrying the phrase.
        if (objectType == DataObjectType.ATTENDEE) {
            return new Match() {
                @Override
                public Type getType() {
                    return Type.TAG;
                }

                @Override
                public int getWeight() {
                    return 1;
                }

                @Override
                public DataObject getDataObject() {
                    return dataObject;
                }

                @Override
                public String getTitle() {
                    return title;
                }

                @Override
                public String getPictureUrl() {
                    return pictureUrl;
                }
            };
        }
        return new MatchDescription(dataObject, title, pictureUrl, phrase, 0);
    }

    @Override
    public synchronized Collection<Match> getMatches() {
        // A copy, so callers can't change the held order.
        return new ArrayList<Match>(mOrdered);
    }

    private static List<String> hiddenMatches() {
        String[] hidden = Prefs.sharedInstance().getHiddenMatches();
        // Copied into an ArrayList because Arrays.asList is fixed size and deleteMatches adds to
        // the result.
        return hidden == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(hidden));
    }

    @Override
    public synchronized void deleteMatches(List<Match> matches) {
        Store store = Model.sharedInstance().getLocalStore();
        List<String> hidden = hiddenMatches();
        for (Match match : matches) {
            // The removed value is the uid; a match not held here, or already deleted, gives null
            // and changes nothing.
            String uid = mMatches.remove(match);
            mOrdered.remove(match);
            if (uid != null && !hidden.contains(uid)) {
                hidden.add(uid);
            }
            // The uid is hidden even when the row delete fails or there is no store, so the match
            // stays out of later rebuilds.
            if (uid != null && store != null) {
                try {
                    store.execute("DELETE FROM matches WHERE uid = ?", uid);
                } catch (Exception e) {
                    Log.e(TAG, "deleteMatches " + uid, e);
                }
            }
        }
        // Written back once after the loop, also when the list was empty.
        Prefs.sharedInstance().setHiddenMatches(hidden.toArray(new String[hidden.size()]));
    }
}
