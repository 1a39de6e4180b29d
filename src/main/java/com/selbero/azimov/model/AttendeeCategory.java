package com.selbero.azimov.model;

/**
 * An attendee category. Categories coming from the web service carry their own name.
 */
public class AttendeeCategory extends DataObject {

    public static final String TABLE_NAME = "attendee_category";

    private String mName;

    public AttendeeCategory(long serial) {
        super(serial);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String name() {
        return mName != null ? mName : super.name();
    }

    /**
     * The name, as shown by list adapters.
     */
    @Override
    public String toString() {
        return name();
    }
}
