/*
 * Lists the categories of an event or a venue as one text view per name in a vertical list, and
 * leaves the section out when there are none. getCategoryNames is static so LongHeaderSectionImpl
 * can join the same names into its category line.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Venue;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories of an event (event_event_category_links) or a venue (venue_category_ref), one
 * per line.
 */
public class CategoriesSection extends BaseDetailsSection {

    public CategoriesSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        List<String> names = getCategoryNames(mDataObject);
        if (names.isEmpty()) {
            // With no names, null content means no empty list is built.
            return null;
        }
        LinearLayout list = makeList(context);
        for (String name : names) {
            list.addView(makeText(context, name));
        }
        return list;
    }

    /**
     * @return the names of the object's categories in name order; empty for other types
     */
    static List<String> getCategoryNames(DataObject object) {
        Cursor cursor = null;
        // The serial is bound as a string argument to the query's placeholder.
        String serial = String.valueOf(object.serial());
        // Each needed table is checked first. If one is missing, cursor stays null and the result
        // is an empty list.
        if (object instanceof Event && hasTable("event_event_category_links") && hasTable("event_category")) {
            cursor = query("SELECT event_category.name FROM event_category"
                    + " JOIN event_event_category_links ON event_category.serial = event_event_category_links.event_category"
                    + " WHERE event_event_category_links.event = ? ORDER BY event_category.name", serial);
        } else if (object instanceof Venue && hasTable("venue_category")) {
            // The venue's own venue_category_ref column picks the category, so no link table is
            // needed here, unlike for events.
            cursor = query("SELECT venue_category.name FROM venue_category"
                    + " JOIN venue ON venue.venue_category_ref = venue_category.serial"
                    + " WHERE venue.serial = ? ORDER BY venue_category.name", serial);
        }
        List<String> names = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // NULL names are skipped, so the list holds only real strings and the join in
                // LongHeaderSectionImpl never shows "null".
                if (!cursor.isNull(0)) {
                    names.add(cursor.getString(0));
                }
            }
            // The cursor is local to this method and is closed here once read.
            cursor.close();
        }
        return names;
    }
}
