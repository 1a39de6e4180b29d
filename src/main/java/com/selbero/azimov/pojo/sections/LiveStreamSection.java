/*
 * Shows one row that opens the object's live_stream_url value. The row is labelled with the filled
 * title or the SEMANTICS_session_live_stream setting, and with no URL the section is left out.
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
 * A line that opens the session's live stream (its live_stream_url) in the in-app browser, which
 * plays video links itself.
 */
public class LiveStreamSection extends BaseDetailsSection {

    public LiveStreamSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected String getSectionTitle(Context context) {
        // The label is on the row itself, so no separate title is shown.
        return null;
    }

    @Override
    protected View createContent(Context context) {
        String url = value(context, "live_stream_url");
        if (TextUtils.isEmpty(url)) {
            // An empty or missing URL gives null content, so no row without a target appears.
            return null;
        }
        String label = fill(context, mTitle);
        if (TextUtils.isEmpty(label)) {
            label = Settings.getString("SEMANTICS_session_live_stream", "Watch the live stream");
        }
        // The URL value is passed to Nav as it is.
        return makeRow(context, label, null, open(new Nav(url)));
    }
}
