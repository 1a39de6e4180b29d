/*
 * Fills a LoaderListSection with the friends whose shared schedules include this event. canLoad
 * gates the load, createLoader supplies the cursor loader from ShareMySchedule, and makeItemRow
 * turns each cursor row into a name row that opens the friend's screen.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.ShareMySchedule;

/**
 * The friends (Share My Schedule) who have the session in their schedule, each opening the
 * friend. Shown only while Share My Schedule is enabled.
 */
public class ShareMyScheduleSection extends LoaderListSection {

    public ShareMyScheduleSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected boolean canLoad(Context context) {
        // Both checks must pass: the object must be an event and Share My Schedule must be
        // enabled.
        return mDataObject instanceof Event && ShareMySchedule.isEnabled(context);
    }

    @Override
    protected Loader<Cursor> createLoader(Context context) {
        return ShareMySchedule.getInstance().getFriendsByEventCursorLoader(context, mDataObject.serial());
    }

    @Override
    protected View makeItemRow(Context context, Cursor cursor) {
        // Column indexes are looked up by name for each row, so the cursor must carry both the id
        // column and the name column.
        String friendId = cursor.getString(cursor.getColumnIndex(ShareMySchedule.FRIENDS_COL_SN_ID));
        // The friend's id becomes the serial of a "/friend" navigation.
        Nav nav = new Nav("/friend");
        nav.setSerial(friendId);
        return makeRow(context, cursor.getString(cursor.getColumnIndex(ShareMySchedule.FRIENDS_COL_NAME)),
                null, open(nav));
    }
}
