package com.selbero.azimov.util;

import java.util.ArrayList;

/**
 * An SQL statement built in parts, with its "?" arguments kept apart from the text.
 */
public class SqlQuery {

    private final StringBuilder mSql = new StringBuilder();
    private final ArrayList<String> mArgs = new ArrayList<String>();

    public SqlQuery sqlAppend(String sql) {
        mSql.append(sql);
        return this;
    }

    /**
     * Adds the value for the next "?" (or "?n") placeholder.
     */
    public SqlQuery sqlArgsAppend(String arg) {
        mArgs.add(arg);
        return this;
    }

    public String getSql() {
        return mSql.toString();
    }

    /**
     * @return the arguments in order, or null when there are none
     */
    public String[] getArgs() {
        return mArgs.isEmpty() ? null : mArgs.toArray(new String[mArgs.size()]);
    }

    @Override
    public String toString() {
        return getSql() + " " + mArgs;
    }
}
