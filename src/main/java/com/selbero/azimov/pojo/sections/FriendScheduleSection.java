/*
 * Lists, as event rows, the sessions of an attendee's shared schedule. The rows come from the
 * loader ShareMySchedule gives for that attendee, and LoaderListSection runs it and builds the
 * rows.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.services.ShareMySchedule;

/**
 * On a friend's profile, the sessions of the friend's shared schedule by start time.
 */
public class FriendScheduleSection extends LoaderListSection {

    public FriendScheduleSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected boolean canLoad(Context context) {
        // Non-attendee objects get no content and no loader, which guarantees the cast in
        // createLoader succeeds.
        return mDataObject instanceof Attendee;
    }

    @Override
    protected Loader<Cursor> createLoader(Context context) {
        return ShareMySchedule.getInstance().getAttendeeEvents((Attendee) mDataObject);
    }

    @Override
    protected View makeItemRow(Context context, Cursor cursor) {
        return makeEventRow(context, cursor);
    }
}
