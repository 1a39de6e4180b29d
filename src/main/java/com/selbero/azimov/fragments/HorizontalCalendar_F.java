package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.GridViewCalendar;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.CalendarFromTo;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.Util;

import java.util.Calendar;
import java.util.Set;

/**
 *
 * Create day calendar venue on a scrollable layout
 *
 * Displays the day for each venue in its own column
 * Columns are separated by a vertical line
 */
public class HorizontalCalendar_F extends Azimov_F {

    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_horizontal_calendar_gridview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int dayVenueWidth = Util.dpToPixel(150);
        // container for the venue columns
        LinearLayout l = (LinearLayout) getView().findViewById(R.id.scene_container);

        int nbVenues = Venue.nbVenues(getActivity());

        // Columns follow the name-sorted venue list: column i shows the venue at row i of that
        // ordering.
        for (int venue_index = 0; venue_index < nbVenues; venue_index++) {
            // get venue
            Cursor c = Database.getDB(getActivity()).query("SELECT * FROM venue ORDER BY name");
            c.moveToPosition(venue_index);

            // get venue serial
            int venueSerial = c.getInt(c.getColumnIndex("serial"));

            // close cursor
            c.close();

            // add day view into current venue_index
            View oneDay = getDayVenue(venueSerial);
            l.addView(oneDay);

            // add screen separator between each DayVenue
            View v = new View(getActivity());
            // The separator is 1 px wide and as tall as 24 hour rows, so it spans the whole day
            // grid.
            v.setLayoutParams(new ViewGroup.LayoutParams(1, GridViewCalendar.getOneHourHeight(getActivity()) * 24));
            v.setBackgroundResource(R.color.light_grey);
            l.addView(v);
        }

        // width covers all venue columns
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dayVenueWidth * nbVenues, ViewGroup.LayoutParams.WRAP_CONTENT);
        l.setLayoutParams(lp);
    }

    private View getDayVenue(int venueSerial) {

        RelativeLayout.LayoutParams rlp;

        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        // This 150dp width must stay equal to dayVenueWidth in onActivityCreated, which sizes the
        // container from it.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Util.dpToPixel(150), ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(llp);

        // background grid layout
        LinearLayout linearLayoutBgGrid = new LinearLayout(getActivity());
        rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutBgGrid.setLayoutParams(rlp);
        linearLayoutBgGrid.setOrientation(LinearLayout.VERTICAL);

        linearLayoutBgGrid.setBackgroundResource(R.color.white);

        // line height for background
        int lineSeparatorHeight = 1;

        // increments of hours from start to end
        GridViewCalendarPager_F.sHourStart = 0;
        GridViewCalendarPager_F.sCounterHourEnd = 24;

        // Each hour adds a 1 px line plus (hour height − 1) of blank space, so every hour takes
        // exactly one hour height. The full grid is 24 hour heights plus the first line's top
        // margin.
        for (int i = GridViewCalendarPager_F.sHourStart; i < GridViewCalendarPager_F.sCounterHourEnd; i++) {
            // add line for current hour
            View v = new View(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineSeparatorHeight);

            // add margins if it's first line
            if (i == GridViewCalendarPager_F.sHourStart) {
                int topMarginFirstLine = getResources().getDimensionPixelSize(R.dimen.gridview_time_axis_top_padding);
                lp.setMargins(0, topMarginFirstLine, 0, 0);
            }

            v.setLayoutParams(lp);
            v.setBackgroundResource(R.color.light_grey);
            linearLayoutBgGrid.addView(v);

            // create view for white space for current hour
            v = new View(getActivity());
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GridViewCalendar.getOneHourHeight(getActivity()) - lineSeparatorHeight);
            v.setLayoutParams(lp);
            linearLayoutBgGrid.addView(v);
        }

        relativeLayout.addView(linearLayoutBgGrid);

        // retrieve start/end date
        CalendarFromTo calendarFromTo = new CalendarFromTo(getActivity(), true).invoke();

        if (calendarFromTo.isValid()) {
            Calendar fromCal = calendarFromTo.getFromCal();
            Calendar toCal = calendarFromTo.getToCal();

            // With no end date, the window is exactly one day after the start.
            if (toCal == null) {
                // pick date + 1 day
                toCal = (Calendar) fromCal.clone();
                // Adding to DAY_OF_WEEK moves the date forward by one whole day, the same as
                // adding to DAY_OF_MONTH.
                toCal.add(Calendar.DAY_OF_WEEK, 1);
            }

            // build query
            SqlQuery sqlQuery = new SqlQuery();
            sqlQuery.sqlAppend("SELECT e.serial, e.name, e.time_start, e.time_stop, e.picture_url, e.tbl_header_type" + " FROM event AS e");

            // check the preference to see if we need to filter out by category
            String selectedCategories = null;
            // Category filtering applies only when the config flag is on. An empty selection joins
            // to an empty string, which disables both the join and the filter, so every event of
            // the venue is shown.
            if (Settings.getBoolean("CONFIG_enable_gridview_filters", false)) {
                Set<Long> selectedArrayList = EventCategory.getSelected(getActivity());
                selectedCategories = TextUtils.join(",", selectedArrayList);
            }

            // join on category only if we need it
            if (!TextUtils.isEmpty(selectedCategories)) {
                // This join must come before WHERE, because the category clause added later refers
                // to the link and category tables.
                sqlQuery.sqlAppend(" JOIN event_event_category_links ON e.serial = event_event_category_links.event" + " JOIN event_category ON event_category.serial = event_event_category_links.event_category");
            }

            sqlQuery.sqlAppend(" WHERE venue=" + venueSerial);
            // The start bound is inclusive and the end bound exclusive, and only time_start is
            // tested. An event that began before fromCal is left out even if it is still running.
            // Both bounds are passed as UTC ISO strings.
            sqlQuery.sqlAppend(" AND e.time_start >= ?1 AND e.time_start < ?2");
            sqlQuery.sqlArgsAppend(DateUtil.getDatetimeAsUtcIsoString(fromCal.getTime()));
            sqlQuery.sqlArgsAppend(DateUtil.getDatetimeAsUtcIsoString(toCal.getTime()));

            // lastly add category to query
            if (!TextUtils.isEmpty(selectedCategories)) {
                // The parentheses keep the OR inside the AND chain. An event matches when its own
                // category is selected or when its category's parent is selected.
                sqlQuery.sqlAppend(" AND (event_event_category_links.event_category IN (" + selectedCategories + ")");
                sqlQuery.sqlAppend(" OR event_category.parent_ref IN (" + selectedCategories + "))");
            }

            sqlQuery.sqlAppend(" ORDER BY e.time_start");

            // query
            Cursor c = Database.getDB(getActivity()).query(sqlQuery);

            while (c.moveToNext()) {
                // retrieve id first
                int serial = c.getInt(c.getColumnIndex("serial"));

                // get name
                String eventName = c.getString(c.getColumnIndex("name"));

                // get event time start/stop
                String timeStart = c.getString(c.getColumnIndex("time_start"));
                String timeStop = c.getString(c.getColumnIndex("time_stop"));

                // get picture url
                String pictureUrl = c.getString(c.getColumnIndex("picture_url"));

                // get header type
                EventObj.HeaderType headerType = Event.getHeaderType(c.getString(c.getColumnIndex("tbl_header_type")));

                // Event cells are added after the background grid, so they draw over the hour
                // lines.
                View itemView = buildEventCell(lineSeparatorHeight, fromCal, serial, eventName, timeStart, timeStop, pictureUrl, headerType);
                relativeLayout.addView(itemView);
            }

            // close cursor
            c.close();

            // draw red line for current time if current time is between
            // fromCal and toCal
            Calendar currentCal = Calendar.getInstance(DateUtil.getFestivalTimeZone());

            // The red line is drawn only when now lies strictly between fromCal and toCal. It is
            // added last, so it draws above the event cells.
            if (fromCal.before(currentCal) && toCal.after(currentCal)) {
                // red line start in milliseconds between current time and grid
                // time start
                long currentTimeStartInMillis = currentCal.getTimeInMillis() - fromCal.getTimeInMillis();

                int topMargin = GridViewCalendarDayVenue_F.getHeightFromMs(getActivity(), currentTimeStartInMillis);

                // show red line for current time start
                View v = new View(getActivity());
                rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dpToPixel(2));
                rlp.setMargins(0, topMargin, 0, 0);
                v.setLayoutParams(rlp);
                v.setBackgroundResource(R.color.red);

                relativeLayout.addView(v);
            }
        }

        return relativeLayout;
    }

    /**
     * Build event cell, with a thumbnail if the cell is tall enough
     */
    private View buildEventCell(int lineSeparatorHeight, final Calendar fromCal, final int serial, String eventName, String timeStart, String timeStop, String pictureUrl, EventObj.HeaderType headerType) {

        View itemView;
        int fontColor, bgColor;

        // event height depends of time start and time end
        int eventHeight = GridViewCalendarDayVenue_F.getEventHeight(getActivity(), timeStart, timeStop) - lineSeparatorHeight;

        // Below 80dp the cell uses the text-only layout; at 80dp or more it uses the layout with a
        // thumbnail.
        if (eventHeight < Util.dpToPixel(80)) {
            // if less than 80dp height, only displays the
            // text
            itemView = View.inflate(getActivity(), R.layout.gridview_calendar_eventcell_short, null);

            // retrieve colors
            fontColor = Theme.getColor(getActivity(), R.color.gridView_cell_textColor);
            bgColor = Theme.getColor(getActivity(), R.color.gridView_cell_bgColor);

        } else {
            // display thumbnail
            itemView = View.inflate(getActivity(), R.layout.gridview_calendar_eventcell, null);

            // retrieve colors
            fontColor = Theme.getColor(getActivity(), R.color.gridView_cell_textColor);
            bgColor = Theme.getColor(getActivity(), R.color.gridView_cell_bgColor);

            // retrieve image view
            ImageView thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            ImageUtil.PopulateImageView.with(thumbnail, pictureUrl).run();
        }

        itemView.setBackgroundColor(bgColor);

        // The top is pushed down by one separator height and the height is reduced by the same
        // amount, so the cell starts just below an hour line. For example, a 1 px line moves the
        // top down 1 px and makes the cell 1 px shorter.
        int topMargin = getEventTopMargin(fromCal, timeStart) + lineSeparatorHeight;
        // horizontal margin on both sides
        int horizontalMargin = Util.dpToPixel(1);

        // add layout params
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, eventHeight);
        rlp.setMargins(horizontalMargin, topMargin, horizontalMargin, 0);
        itemView.setLayoutParams(rlp);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open event details
                Event.launchDetailsDialogFragment(serial);
            }
        });

        // set text in all cases
        TextView textName = (TextView) itemView.findViewById(R.id.gridview_calendar_eventcell_text);
        textName.setTextColor(fontColor);
        textName.setText(eventName);

        return itemView;
    }

    private int getEventTopMargin(final Calendar defaultStartDayCal, String timeStart) {
        // event start
        Calendar eventStartCal = Calendar.getInstance(DateUtil.getFestivalTimeZone());
        eventStartCal.setTime(DateUtil.datetime_from_utc(timeStart));

        long _timeInMillis;
        // A non-null static sFirstEventHourTimeInMillis overrides fromCal as the origin. The
        // red-line offset, by contrast, is always measured from fromCal.
        if (GridViewCalendarPager_F.sFirstEventHourTimeInMillis != null) {
            _timeInMillis = GridViewCalendarPager_F.sFirstEventHourTimeInMillis;
        } else {
            _timeInMillis = defaultStartDayCal.getTimeInMillis();
        }

        long timeEventStartSinceMidnightInMillis = eventStartCal.getTimeInMillis() - _timeInMillis;

        return GridViewCalendarDayVenue_F.getHeightFromMs(getActivity(), timeEventStartSinceMidnightInMillis);
    }

}
