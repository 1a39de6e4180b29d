/*
 * Builds the schedule block of an event: a line with the formatted time and a row for the venue
 * that opens it through navFor, each added only when present.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Venue;

/**
 * When and where an event takes place: its time, and its venue, which opens the venue.
 */
public class ScheduleSection extends BaseDetailsSection {

    public ScheduleSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        // Only events have a time and a venue; any other object gets no view.
        if (!(mDataObject instanceof Event)) {
            return null;
        }
        Event event = (Event) mDataObject;
        LinearLayout list = makeList(context);

        String time = event.getTimeFormatted(context);
        if (!TextUtils.isEmpty(time)) {
            list.addView(makeText(context, time));
        }

        long venueSerial = event.venueSerial();
        // A serial of 0 or below means no venue; a venue that does not exist in the data is
        // skipped as well.
        if (venueSerial > 0) {
            Venue venue = new Venue(venueSerial);
            if (venue.exist()) {
                list.addView(makeRow(context, venue.name(), value(context, venue, "subtitle"), open(navFor(venue))));
            }
        }
        // Returns null rather than an empty list when neither the time nor the venue was added.
        return list.getChildCount() == 0 ? null : list;
    }
}
