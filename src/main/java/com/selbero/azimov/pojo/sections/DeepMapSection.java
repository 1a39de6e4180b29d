package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.Nav;

import java.util.Date;

/**
 * The venue of the object on the indoor map: a line that opens the small details map
 * ("/deep_map_details?geo_id=..", shown by BasicDeepMapFragment) on the venue's polygon, at the
 * event's start time for an event.
 */
public class DeepMapSection extends BaseDetailsSection {

    public static final String PATH = "/deep_map_details";

    public DeepMapSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        Venue venue = MapSection.getVenue(mDataObject);
        if (venue == null || !hasTable("geo_mapping")) {
            return null;
        }
        String name = venue.name();
        long geoId = getGeoId(venue);
        if (geoId <= 0) {
            return null;
        }
        String url = PATH + "?geo_id=" + geoId;
        if (mDataObject instanceof Event) {
            Date start = ((Event) mDataObject).timeStart();
            if (start != null) {
                url += "&time=" + start.getTime();
            }
        }
        return makeRow(context, TextUtils.isEmpty(name) ? mDataObject.name() : name,
                value(context, venue, "subtitle"), open(new Nav(url)));
    }

    /**
     * @return the geo id of the venue, or of the first venue above it that is mapped; 0 for none
     */
    private static long getGeoId(Venue venue) {
        Venue current = venue;
        // The parent chain is short; the bound only guards against a cycle in the data.
        for (int depth = 0; depth < 10 && current.exist(); depth++) {
            String originalSerial = current.original_serial();
            if (!TextUtils.isEmpty(originalSerial)) {
                Cursor cursor = query("SELECT geo_id FROM geo_mapping WHERE legacy_id = ?", originalSerial);
                if (cursor != null) {
                    long geoId = cursor.moveToFirst() ? cursor.getLong(0) : 0;
                    cursor.close();
                    if (geoId > 0) {
                        return geoId;
                    }
                }
            }
            long parent = current.parent_ref();
            if (parent <= 0 || parent == current.serial()) {
                break;
            }
            current = new Venue(parent);
        }
        return 0;
    }
}
