/*
 * Builds a reminder line for a core object that can still be reminded: it shows the reminder's
 * title, or a prompt when none is set, and tapping it opens a list dialog. The list's first entry
 * clears the reminder, and the other entries are the minute choices from getMinutes. A chosen
 * entry is stored as seconds, and then showReminder redraws the line.
 */
package com.selbero.azimov.pojo.sections;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

import org.json.JSONArray;

/**
 * The reminder of an object that has not started yet. Tapping the line picks how many minutes
 * before the start to be reminded ("minutes" option, default 5, 10, 15, 30 and 60), or none.
 */
public class ReminderSection extends BaseDetailsSection {

    /**
     * Used when the "minutes" option is missing or holds an empty array.
     */
    private static final int[] DEFAULT_MINUTES = {5, 10, 15, 30, 60};

    public ReminderSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(final Context context) {
        final com.pritelor.core.model.DataObject object = getCoreObject();
        if (object == null || !object.canBeReminded()) {
            return null;
        }
        // Read once when the view is built, so the dialog's entries and the index mapping in the
        // click handler use the same array.
        final int[] minutes = getMinutes();
        final TextView line = makeText(context, null);
        showReminder(line, object);
        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One slot more than there are minutes, since index 0 is the "no reminder" entry;
                // with the defaults this gives six entries.
                String[] choices = new String[minutes.length + 1];
                choices[0] = Settings.getString("SEMANTICS_reminder_none", "No reminder");
                for (int i = 0; i < minutes.length; i++) {
                    choices[i + 1] = minutes[i] + " min";
                }
                new AlertDialog.Builder(context)
                        .setTitle(mDataObject.name())
                        .setItems(choices, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 stores 0 seconds; any other index maps back one step
                                // into minutes, e.g. which 3 picks minutes[2] = 15 with the
                                // defaults and stores 900.
                                object.setReminderSeconds(which == 0 ? 0 : minutes[which - 1] * 60);
                                showReminder(line, object);
                            }
                        })
                        .create()
                        .show();
            }
        });
        return line;
    }

    private int[] getMinutes() {
        JSONArray configured = mOptions.optJSONArray("minutes");
        // An empty array falls back too, so the dialog always offers at least one time.
        if (configured == null || configured.length() == 0) {
            return DEFAULT_MINUTES;
        }
        int[] minutes = new int[configured.length()];
        for (int i = 0; i < minutes.length; i++) {
            // Entries that are not numbers become 0 through optInt.
            minutes[i] = configured.optInt(i);
        }
        return minutes;
    }

    private static void showReminder(TextView line, com.pritelor.core.model.DataObject object) {
        // A title is used only when hasReminder() is true; otherwise, or when the title is empty,
        // the prompt is shown.
        String title = object.hasReminder() ? object.getReminderTitle() : null;
        line.setText(TextUtils.isEmpty(title) ? Settings.getString("SEMANTICS_details_add_reminder", "Add a reminder") : title);
    }
}
