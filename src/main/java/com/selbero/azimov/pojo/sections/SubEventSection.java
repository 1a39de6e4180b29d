package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.pritelor.core.row.DataObjectRow;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.Nav;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sessions of the object, each a row with its time and favorite star (DataObjectRow) that
 * opens its details: for a venue the events held there by start time, for other objects their
 * schedule items. Sessions that take registrations show no star here.
 */
public class SubEventSection extends BaseDetailsSection {

    public SubEventSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        List<com.pritelor.core.model.DataObject> events = new ArrayList<>();
        if (mDataObject instanceof Venue) {
            Cursor cursor = hasTable(Event.TABLE_NAME) ? query("SELECT serial FROM event WHERE venue = ? ORDER BY time_start, name",
                    String.valueOf(mDataObject.serial())) : null;
            if (cursor == null) {
                return null;
            }
            com.pritelor.core.model.DataObject helper = com.pritelor.core.model.DataObject.helperForType(Event.TABLE_NAME);
            while (cursor.moveToNext()) {
                events.add(helper.createWithUid(cursor.getString(0)));
            }
            cursor.close();
        } else {
            com.pritelor.core.model.DataObject object = getCoreObject();
            if (object != null) {
                events.addAll(Arrays.asList(object.getScheduleItems()));
            }
        }
        if (events.isEmpty()) {
            return null;
        }
        LinearLayout list = makeList(context);
        ArrayAdapter<com.pritelor.core.model.DataObject> adapter = new ArrayAdapter<>(context, 0, events);
        DataObjectRow.Factory rows = new DataObjectRow.Factory(context, R.layout.row_data_object);
        for (int i = 0; i < events.size(); i++) {
            View row = rows.getRow(adapter, i, null, list);
            row.setOnClickListener(open(new Nav("/" + events.get(i).getDbTableName() + "/" + events.get(i).getUid())));
            // a session that takes registrations is starred by registering, on its details
            if (Event.TABLE_NAME.equals(events.get(i).getDbTableName())
                    && new Event(Long.parseLong(events.get(i).getUid())).getRegistrationRequirement() > 0) {
                row.findViewById(R.id.favorite).setVisibility(View.GONE);
            }
            list.addView(row);
        }
        return list;
    }
}
