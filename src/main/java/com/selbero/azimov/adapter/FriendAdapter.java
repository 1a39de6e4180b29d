/*
 * Binds friend rows from a cursor the owner supplies later: it starts with no cursor, so the list
 * is empty until one is set, and each bound row carries its Friend as tag for the shared click
 * listener.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;

/**
 * Rows of social network friends from a ShareMySchedule friends cursor (id, name, thumbnail url,
 * picture url, in that order). Each row's tag is its ShareMySchedule.Friend.
 */
public class FriendAdapter extends CursorAdapter {

    private final View.OnClickListener mOnClickListener;

    public FriendAdapter(Context context, View.OnClickListener onClickListener) {
        // With a null cursor getCount is 0 until changeCursor or swapCursor provides one.
        super(context, null, 0);
        mOnClickListener = onClickListener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = View.inflate(context, R.layout.row_1line, null);
        view.setOnClickListener(mOnClickListener);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Read by index, not by name, so a query with another column order would put values in the
        // wrong fields.
        ShareMySchedule.Friend friend = new ShareMySchedule.Friend(cursor.getString(0), cursor.getString(1),
                cursor.getString(2), cursor.getString(3));
        view.setTag(friend);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(friend.name);

        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        // Made visible on every bind whatever the inflated layout's default is; only the thumbnail
        // url is shown, not the picture url.
        thumbnail.setVisibility(View.VISIBLE);
        ImageUtil.PopulateImageView.with(thumbnail, friend.thumbnailUrl)
                .placeholder(ViewUtil.PLACEHOLDER_TYPE.ATTENDEE)
                .run();
    }
}
