package com.selbero.azimov.model;

import com.selbero.azimov.Controller;
import com.selbero.azimov.services.AttendeeApi;

/**
 * A row of the attendee table (the attendee database attached to the event database).
 */
public class Attendee extends DataObject {

    public static final String TABLE_NAME = "attendee";

    public Attendee(long serial) {
        super(serial);
        // the event database's connection is opened anew when the event database changes, which
        // drops the attachment
        AttendeeApi.getInstance().attachDB(Controller.getContext(), false);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public String picture_url() {
        return getString("picture_url");
    }

    public String picture_big_url() {
        return getString("picture_big_url");
    }

    public static void launchDetailsPageFromAttendeeSerial(long serial) {
        new Attendee(serial).openDetails();
    }
}
