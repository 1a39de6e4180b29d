/*
 * Shows, as event rows, the sessions a friend and the user have in common. The rows come from the
 * loader that ShareMySchedule builds for the attendee, which LoaderListSection runs before it
 * fills the list.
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
 * On a friend's profile, the recent and coming sessions both the user and the friend have in
 * their schedules.
 */
public class CommonFavoritesSection extends LoaderListSection {

    public CommonFavoritesSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected boolean canLoad(Context context) {
        // Only an Attendee can be loaded. Any other object gets no content, which also guarantees
        // the cast in createLoader succeeds.
        return mDataObject instanceof Attendee;
    }

    @Override
    protected Loader<Cursor> createLoader(Context context) {
        return ShareMySchedule.getInstance().getEventsInCommon((Attendee) mDataObject);
    }

    @Override
    protected View makeItemRow(Context context, Cursor cursor) {
        return makeEventRow(context, cursor);
    }
}
