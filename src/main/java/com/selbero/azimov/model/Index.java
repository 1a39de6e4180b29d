package com.selbero.azimov.model;

/**
 * A row of the event_type table.
 */
public class Index extends DataObject {

    public static final String TABLE_NAME = "event_type";

    public Index(long serial) {
        super(serial);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * @return the venue serial, 0 when none
     */
    public long venue() {
        return getLong("venue", 0);
    }
}
