package com.selbero.azimov.model;

import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Builds a query on the event table: all columns, with the serial also as _id.
 */
public class EventsQueryBuilder {

    private List<Long> mSerials;
    private long mInLastSeconds = -1;
    private String mOrderBy;

    /**
     * Only events with these serials. An empty list gives no rows.
     */
    public EventsQueryBuilder withEventSerialsIn(List<Long> serials) {
        mSerials = new ArrayList<Long>(serials);
        return this;
    }

    /**
     * Only events not ended more than the given seconds ago. For example 86400 keeps upcoming
     * events and those that ended within the last 24 hours.
     */
    public EventsQueryBuilder withInLast(long seconds) {
        mInLastSeconds = seconds;
        return this;
    }

    /**
     * @param orderBy the ORDER BY terms, e.g. "event.time_start, event.name"
     */
    public EventsQueryBuilder withOrderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public SqlQuery getSqlQuery() {
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT event.serial AS _id, event.* FROM event WHERE 1");
        if (mSerials != null) {
            query.sqlAppend(" AND event.serial IN (" + TextUtils.join(",", Collections.nCopies(mSerials.size(), "?")) + ")");
            for (Long serial : mSerials) {
                query.sqlArgsAppend(String.valueOf(serial));
            }
        }
        if (mInLastSeconds >= 0) {
            Date cutoff = new Date(System.currentTimeMillis() - mInLastSeconds * 1000L);
            query.sqlAppend(" AND event.time_stop >= ?");
            query.sqlArgsAppend(DateUtil.getDatetimeAsUtcIsoString(cutoff));
        }
        if (!TextUtils.isEmpty(mOrderBy)) {
            query.sqlAppend(" ORDER BY " + mOrderBy);
        }
        return query;
    }

    public SqlCursorLoader getSqlCursorLoader() {
        return new SqlCursorLoader(Controller.getContext(), getSqlQuery());
    }
}
