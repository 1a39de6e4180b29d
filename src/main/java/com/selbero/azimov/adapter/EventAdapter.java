/*
 * Binds event rows from a cursor into views built in code: newView creates a fixed tree whose
 * child positions bindView relies on, and bindView fills it for the cursor's current row. The day
 * header compares this row's start with the previous row's by briefly moving the cursor, so it
 * gives one header per day only when rows come ordered by start time. The two setters flip a flag
 * and call notifyDataSetChanged so visible rows rebind with it.
 */
package com.selbero.azimov.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.FavoriteView;

import java.util.Date;

/**
 * Rows of events from an event cursor (serial, name, time_start, time_stop, picture_url): name,
 * time range and, optionally, the favorite star and a header above the first event of each day.
 * Each row's tag is the event serial (a Long).
 */
public class EventAdapter extends CursorAdapter {

    /**
     * Indexes of the root's children in the order newView adds them, header frame first and then
     * the line; reordering newView breaks the casts in bindView.
     */
    private static final int CHILD_HEADER = 0;
    private static final int CHILD_LINE = 1;

    private final View.OnClickListener mOnClickListener;

    /**
     * The analytics page the rows are on, the base name of their favorites.
     */
    private final String mGAPageUri;

    private boolean mShowFavorites = true;
    private boolean mShowDaySectionHeader = false;

    private EventAdapter(Context context, Cursor cursor, View.OnClickListener onClickListener, String gaPageUri) {
        super(context, cursor, 0);
        mOnClickListener = onClickListener;
        mGAPageUri = gaPageUri;
    }

    public static EventAdapter newInstance(Context context, Cursor cursor, View.OnClickListener onClickListener,
                                           String gaPageUri) {
        return new EventAdapter(context, cursor, onClickListener, gaPageUri);
    }

    /**
     * Rebinds visible rows so the star column shows or hides at once.
     */
    public void setShowFavorites(boolean showFavorites) {
        mShowFavorites = showFavorites;
        notifyDataSetChanged();
    }

    public void setShowDaySectionHeader(boolean showDaySectionHeader) {
        mShowDaySectionHeader = showDaySectionHeader;
        notifyDataSetChanged();
    }

    /**
     * @return the serial of the event row, -1 when the view is no event row
     */
    public static long getEventSerialFromViewTag(View view) {
        // A null view or any tag that is not a Long gives -1; event rows carry the serial set in
        // bindView.
        Object tag = view == null ? null : view.getTag();
        return tag instanceof Long ? (Long) tag : -1;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The listener sits on the whole row and can recover the event with
        // getEventSerialFromViewTag.
        root.setOnClickListener(mOnClickListener);

        root.addView(new FrameLayout(context), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width with weight 1 lets the text row take all the width left of the star.
        line.addView(View.inflate(context, R.layout.row_2lines, null), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        line.addView(new FavoriteView(context), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(line, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        long serial = cursor.getLong(cursor.getColumnIndex("serial"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        Date start = DateUtil.datetime_from_utc(cursor.getString(cursor.getColumnIndex("time_start")));
        Date stop = DateUtil.datetime_from_utc(cursor.getString(cursor.getColumnIndex("time_stop")));
        int pictureColumn = cursor.getColumnIndex("picture_url");
        // picture_url is optional and gives a null url when missing, while serial, name,
        // time_start and time_stop are read by name and expected to exist.
        String pictureUrl = pictureColumn < 0 ? null : cursor.getString(pictureColumn);

        // Autoboxed to Long, which is the type getEventSerialFromViewTag checks for.
        view.setTag(serial);
        LinearLayout root = (LinearLayout) view;

        // day header above the first event of each day
        FrameLayout header = (FrameLayout) root.getChildAt(CHILD_HEADER);
        // A recycled row may still hold another day's header, so it is cleared before deciding.
        header.removeAllViews();
        // E.g. starts Mon 09:00, Mon 14:00, Tue 09:00 give headers on rows 0 and 2 only; a null
        // start never gets a header.
        if (mShowDaySectionHeader && start != null && !isSameDayAsPrevious(cursor, start)) {
            header.addView(ViewUtil.MakeSectionHeaderItem.with(context, DateUtil.uiFullWeekdayMonthDay(start)).getView());
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }

        LinearLayout line = (LinearLayout) root.getChildAt(CHILD_LINE);
        View row = line.getChildAt(0);
        ((TextView) row.findViewById(R.id.title)).setText(name);
        ((TextView) row.findViewById(R.id.subtitle)).setText(DateUtil.uiTimeRange(start, stop, false));
        ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
        ImageUtil.PopulateImageView.with(thumbnail, pictureUrl)
                .placeholder(ViewUtil.PLACEHOLDER_TYPE.EVENT)
                .run();

        FavoriteView favorite = (FavoriteView) line.getChildAt(1);
        // The favorite view needs an Activity; with any other context the star stays hidden even
        // when favorites are on.
        if (mShowFavorites && mContext instanceof Activity) {
            favorite.setVisibility(View.VISIBLE);
            favorite.initFavoriteViewWith(new Event(serial), mGAPageUri, (Activity) mContext, false);
        } else {
            favorite.setVisibility(View.GONE);
        }
    }

    /**
     * Position 0 has no previous row, so the first row always counts as a new day.
     */
    private static boolean isSameDayAsPrevious(Cursor cursor, Date start) {
        int position = cursor.getPosition();
        if (position == 0 || !cursor.moveToPrevious()) {
            return false;
        }
        Date previous = DateUtil.datetime_from_utc(cursor.getString(cursor.getColumnIndex("time_start")));
        // Moves back to the row being bound so the cursor's position is unchanged for the caller.
        cursor.moveToPosition(position);
        return DateUtil.uiIsSameDay(previous, start);
    }
}
