package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

/**
 * Searches of the event database.
 */
public class Search {

    /**
     * Venues whose name matches a LIKE pattern, by name, with the serial as _id.
     *
     * @param extraJoin   joined after "FROM venue", may be empty
     * @param extraSelect columns selected after _id, e.g. "venue.name,venue.subtitle"
     * @param likePattern e.g. "%hall%"
     */
    public static Loader<Cursor> venuesLoader(Context context, String extraJoin, String extraSelect, String likePattern) {
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT venue.serial AS _id, " + extraSelect + " FROM venue " + extraJoin
                + " WHERE venue.name LIKE ? ORDER BY venue.name");
        query.sqlArgsAppend(likePattern);
        return new SqlCursorLoader(context, query);
    }
}
