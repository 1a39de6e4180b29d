package com.pritelor.core.service;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;

import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.Model;
import com.pritelor.core.util.Log;

import java.util.Date;

/**
 * Puts objects with a time (sessions) in the device calendar through the calendar app's insert
 * screen. The calendar app does not report back an event id, so the start time is remembered as
 * the object's calendar identifier to mark it as added.
 */
public class CalendarService {

    private static CalendarService sInstance;

    @NonNull
    public static synchronized CalendarService sharedInstance() {
        if (sInstance == null) {
            sInstance = new CalendarService();
        }
        return sInstance;
    }

    private CalendarService() {
    }

    public void addToCalendar(@NonNull DataObject obj) {
        Date start = obj.getTimeStart();
        if (start == null) {
            Log.w(this, Log.currentMethodName() + " no start time for " + obj);
            return;
        }
        Date end = obj.getTimeStopDefaulted();
        DataObject venue = obj.getVenue();
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, obj.getName())
                .putExtra(CalendarContract.Events.DESCRIPTION, obj.getDesc())
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (end == null ? start : end).getTime())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (venue != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, venue.getName());
        }
        Context context = Model.sharedInstance().getContext();
        try {
            context.startActivity(intent);
            obj.setCalendarEventIdentifier(start.getTime());
        } catch (Exception ex) {
            Log.e(this, Log.currentMethodName(), ex);
        }
    }

    /**
     * Forgets that the object was added; the event itself stays for the user to delete in the
     * calendar app.
     */
    public void removeFromCalendar(@NonNull DataObject obj) {
        obj.setCalendarEventIdentifier(0);
    }
}
