package com.selbero.azimov.model;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Base of the schedule items of the event table.
 */
public abstract class EventObj extends DataObject {

    /**
     * How an event cell is headed in lists, from the event's tbl_header_type column.
     */
    public enum HeaderType {
        DEFAULT,
        NONE
    }

    protected EventObj(long serial) {
        super(serial);
    }

    /**
     * @param value a tbl_header_type value such as "none"; empty or unknown values give DEFAULT
     */
    public static HeaderType getHeaderType(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                return HeaderType.valueOf(value.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                // unknown header type
            }
        }
        return HeaderType.DEFAULT;
    }
}
