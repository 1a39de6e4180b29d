/*
 * Builds a single row, with no section title, that shares the object as plain text through a
 * chooser. The row label is the filled section title or a localized fallback. The text comes from
 * getShareText only when the row is tapped, so it reflects the object at that moment.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;

/**
 * A line that shares the object as text through the system share sheet. The text is the
 * "share_txt" option with the object's values filled in, else its name and, for an event, time.
 */
public class ShareSection extends BaseDetailsSection {

    public ShareSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected String getSectionTitle(Context context) {
        // No header is shown; the title text serves as the row label in createContent instead.
        return null;
    }

    @Override
    protected View createContent(final Context context) {
        // fill takes mTitle here; when the result is empty, the localized "Share" string is used.
        String label = fill(context, mTitle);
        if (TextUtils.isEmpty(label)) {
            label = Settings.getString("SEMANTICS_details_share", "Share");
        }
        return makeRow(context, label, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, mDataObject.name());
                send.putExtra(Intent.EXTRA_TEXT, getShareText(context));
                // The chooser is given a null title; the object's name travels as the subject.
                context.startActivity(Intent.createChooser(send, null));
            }
        });
    }

    private String getShareText(Context context) {
        // The filled option is tried first; the name-and-time text is built only when it comes out
        // empty.
        String text = fill(context, getOption("share_txt"));
        if (TextUtils.isEmpty(text)) {
            text = mDataObject.name();
            if (mDataObject instanceof Event) {
                String time = ((Event) mDataObject).getTimeFormatted(context);
                if (!TextUtils.isEmpty(time)) {
                    // For an event with a time, the text reads e.g. "Keynote", a line break, then
                    // the formatted time.
                    text += "\n" + time;
                }
            }
        }
        return text;
    }
}
