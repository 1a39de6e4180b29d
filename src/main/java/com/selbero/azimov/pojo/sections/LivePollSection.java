/*
 * Only for events, builds one tappable row that opens "/live_polls/" followed by the event serial.
 * The row is labelled with the filled title, or a configured default when that is empty.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.pojo.Nav;

/**
 * A line that opens the live polls of a session ("/live_polls/&lt;event serial&gt;").
 */
public class LivePollSection extends BaseDetailsSection {

    public static final String PATH = "/live_polls";

    public LivePollSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected String getSectionTitle(Context context) {
        // The label sits on the row itself, so no title is shown above it.
        return null;
    }

    @Override
    protected View createContent(Context context) {
        if (!(mDataObject instanceof Event)) {
            // Only events have live polls here, and null content leaves the section out.
            return null;
        }
        String label = fill(context, mTitle);
        if (TextUtils.isEmpty(label)) {
            label = Settings.getString("SEMANTICS_session_live_polls", "Live polls");
        }
        // For event serial 42 the row opens "/live_polls/42".
        return makeRow(context, label, null, open(new Nav(PATH + "/" + mDataObject.serial())));
    }
}
