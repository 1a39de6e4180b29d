/*
 * Lists the venues whose parent_ref is the shown venue, ordered by name, as rows built by
 * makeObjectRows for the venue table.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Venue;

/**
 * The venues inside a venue (parent_ref), each opening its details.
 */
public class SubVenuesSection extends BaseDetailsSection {

    public SubVenuesSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        // Only a venue can contain venues, and the query runs only when the venue table exists.
        if (!(mDataObject instanceof Venue) || !hasTable(Venue.TABLE_NAME)) {
            return null;
        }
        // The serial is passed as a bound query argument rather than joined into the SQL text.
        return makeObjectRows(context, Venue.TABLE_NAME,
                query("SELECT serial, name FROM venue WHERE parent_ref = ? ORDER BY name",
                        String.valueOf(mDataObject.serial())));
    }
}
