/*
 * Adds a row that opens tag selection, but only on the profile of the attendee who is logged in.
 * Any other object hides the section.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;

/**
 * On the logged in attendee's own profile, a line that opens the tag selection.
 */
public class AddTagsSection extends BaseDetailsSection {

    public AddTagsSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected String getSectionTitle(Context context) {
        // No header; the title becomes the row label instead.
        return null;
    }

    @Override
    protected View createContent(Context context) {
        // Another attendee's profile, or an object that is not an Attendee, returns null, so
        // getView shows nothing.
        if (!(mDataObject instanceof Attendee)
                || mDataObject.serial() != AttendeeApi.getInstance().getCurrentAttendeeId()) {
            return null;
        }
        String label = fill(context, mTitle);
        if (TextUtils.isEmpty(label)) {
            // Without a configured title, the label is read from Settings under
            // SEMANTICS_add_tags, with R.string.ADD_TAGS passed along.
            label = Settings.getString("SEMANTICS_add_tags", R.string.ADD_TAGS);
        }
        // For serial 42 this builds "/tags_selection/42", which Nav parses as path
        // "/tags_selection" and serial "42". A click posts it through ReplaceInfoUtil.
        return makeRow(context, label, null, open(new Nav("/tags_selection/" + mDataObject.serial())));
    }
}
