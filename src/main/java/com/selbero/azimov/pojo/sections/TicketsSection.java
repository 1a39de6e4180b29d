/*
 * Builds a single untitled row that opens the object's tickets_url through a Nav, labelled with
 * the filled section title or a localized "Tickets".
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.Nav;

/**
 * A line that opens the ticket shop of the object (its tickets_url).
 */
public class TicketsSection extends BaseDetailsSection {

    public TicketsSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected String getSectionTitle(Context context) {
        // No header is shown; the title serves as the row label instead.
        return null;
    }

    @Override
    protected View createContent(Context context) {
        String url = value(context, "tickets_url");
        // Without a URL there is nothing to open, so no row is built and the label is never
        // computed.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String label = fill(context, mTitle);
        if (TextUtils.isEmpty(label)) {
            label = Settings.getString("SEMANTICS_details_tickets", "Tickets");
        }
        return makeRow(context, label, null, open(new Nav(url)));
    }
}
