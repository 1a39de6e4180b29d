/*
 * Finds the venue behind the object with getVenue, reads its gps_lat and gps_long values, and
 * shows a row with the venue's name and subtitle. Tapping the row sends a geo: URI to whatever app
 * handles ACTION_VIEW. getVenue is static and also used by DeepMapSection. A missing venue or
 * missing coordinates leave the section out.
 */
package com.selbero.azimov.pojo.sections;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.ViewUtil;

/**
 * The venue of the object (itself, an event's or an index's venue) with a link that shows its
 * GPS position in the map app.
 */
public class MapSection extends BaseDetailsSection {

    public MapSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(final Context context) {
        final Venue venue = getVenue(mDataObject);
        // getVenue can build a Venue from a serial with no matching row, so exist() is checked as
        // well as null.
        if (venue == null || !venue.exist()) {
            return null;
        }
        final String lat = value(context, venue, "gps_lat");
        final String lng = value(context, venue, "gps_long");
        if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) {
            return null;
        }
        return makeRow(context, venue.name(), value(context, venue, "subtitle"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For lat 48.1, lng 11.5 and name "Hall A" this gives
                // "geo:48.1,11.5?q=48.1,11.5(Hall%20A)". The name is encoded so that spaces and
                // reserved characters do not break the URI.
                Uri geo = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng
                        + "(" + Uri.encode(venue.name()) + ")");
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, geo));
                } catch (ActivityNotFoundException e) {
                    // When no app on the device handles the geo URI, an alert is shown and the
                    // exception is not thrown on.
                    ViewUtil.showCroutonAlert("No map application found");
                }
            }
        });
    }

    /**
     * @return the venue shown for the object, null when it has none
     */
    static Venue getVenue(DataObject object) {
        long serial = 0;
        if (object instanceof Venue) {
            return (Venue) object;
        } else if (object instanceof Event) {
            serial = ((Event) object).venueSerial();
        } else if (object instanceof Index) {
            serial = ((Index) object).venue();
        }
        // A zero or negative serial means no venue is linked. Any other object type keeps serial
        // 0, so both cases give null.
        return serial > 0 ? new Venue(serial) : null;
    }
}
