package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Venue;

/**
 * The sessions of the object, each opening its details: for a venue the events held there by
 * start time, for other objects their schedule items.
 */
public class SubEventSection extends BaseDetailsSection {

    public SubEventSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        if (mDataObject instanceof Venue) {
            if (!hasTable(Event.TABLE_NAME)) {
                return null;
            }
            return makeObjectRows(context, Event.TABLE_NAME,
                    query("SELECT serial, name FROM event WHERE venue = ? ORDER BY time_start, name",
                            String.valueOf(mDataObject.serial())));
        }
        com.pritelor.core.model.DataObject object = getCoreObject();
        return object == null ? null : makeCoreObjectRows(context, object.getScheduleItems());
    }
}
