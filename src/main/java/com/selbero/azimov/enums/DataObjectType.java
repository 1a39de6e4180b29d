/*
 * Enumerates the kinds of stored data objects and maps each kind to a model instance built from a
 * numeric serial and to its database table name. INDEX and EVENT_TYPE share the Index model and
 * the event_type table.
 */
package com.selbero.azimov.enums;

import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Venue;

/**
 * All the data object type which extend the <code>DataObject</code>
 */
public enum DataObjectType {

    VENUE,
    ATTENDEE,
    EVENT,
    INVALID,
    INDEX,
    EVENT_TYPE;

    /**
     * The serial is parsed as a long, so a non-numeric string throws NumberFormatException.
     * INVALID matches no case and yields null, e.g. INVALID.getDataObjectFromSerial("5") returns
     * null.
     */
    public DataObject getDataObjectFromSerial(String serialString) {
        long serial = Long.parseLong(serialString);

        DataObject dataObject = null;
        switch (this) {
            case VENUE:
                dataObject = new Venue(serial);
                break;
            case ATTENDEE:
                dataObject = new Attendee(serial);
                break;
            case EVENT:
                dataObject = new Event(serial);
                break;
            case INDEX:
                //noinspection fallthrough
            case EVENT_TYPE:
                dataObject = new Index(serial);
                break;
        }

        return dataObject;
    }

    public String getTableName() {
        // INVALID matches no case below and keeps this empty default, so INVALID.getTableName()
        // returns "".
        String table = "";
        switch (this) {
            case VENUE:
                table = "venue";
                break;
            case ATTENDEE:
                table = "attendee";
                break;
            case EVENT:
                table = "event";
                break;
            case INDEX:
                //noinspection fallthrough
            case EVENT_TYPE:
                table = "event_type";
                break;
        }

        return table;
    }
}
