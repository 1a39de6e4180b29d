package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;

import com.selbero.azimov.collection.AttendeesInSessionLive;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The attendees who joined the session live (the radar), each opening their profile. The list is
 * fetched from the server when the section is built and filled in when it arrives; it stays
 * hidden when nobody else joined or the fetch fails.
 */
public class LiveRadarSection extends BaseDetailsSection {

    public LiveRadarSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(final Context context) {
        if (!(mDataObject instanceof Event)) {
            return null;
        }
        final LinearLayout list = makeList(context);
        list.setVisibility(View.GONE);
        SessionLiveApi.getInstance().getRadarUsers(SessionLiveApi.getSessionIdByDataObject(mDataObject),
                new SessionLiveApi.OnGetRadarUsersListener() {
                    @Override
                    public void onSuccess(JSONArray joinedUsersInfo) {
                        final List<Attendee> attendees = new ArrayList<>();
                        for (String serial : new AttendeesInSessionLive(joinedUsersInfo).getSerialsOfJoinedAttendees()) {
                            try {
                                Attendee attendee = new Attendee(Long.parseLong(serial));
                                if (attendee.exist()) {
                                    attendees.add(attendee);
                                }
                            } catch (NumberFormatException e) {
                                // not an attendee serial
                            }
                        }
                        Util.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (Attendee attendee : attendees) {
                                    list.addView(makeRow(context, attendee.name(), null, open(navFor(attendee))));
                                }
                                showSection(list, !attendees.isEmpty());
                            }
                        });
                    }

                    @Override
                    public void onFail() {
                        // nothing to show
                    }
                });
        return list;
    }

    /**
     * Shows or hides the list together with the title wrapped around it by getView.
     */
    private static void showSection(View list, boolean show) {
        list.setVisibility(show ? View.VISIBLE : View.GONE);
        if (list.getParent() instanceof View) {
            ((View) list.getParent()).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
