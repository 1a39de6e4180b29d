/*
 * Builds the note line of a details screen: the core object's user note, or a localized prompt
 * when there is none, shown in a text view that opens an edit dialog when tapped. Confirming the
 * dialog trims the text, stores it on the core object and redraws the line. Cancelling leaves both
 * the object and the line unchanged.
 */
package com.selbero.azimov.pojo.sections;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * The user's note on the object. Tapping it opens an editor; the note is saved to the user's
 * notes, which are synced.
 */
public class NotesSection extends BaseDetailsSection {

    public NotesSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(final Context context) {
        final com.pritelor.core.model.DataObject notesObject = getCoreObject();
        // Without a core object there is nothing to hold a note, so no view is returned.
        if (notesObject == null) {
            return null;
        }
        final TextView noteView = makeText(context, null);
        showNote(noteView, notesObject.getUserNote());
        noteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh editor is made on each tap and prefilled with the note as it is stored
                // now, so a cancelled edit leaves nothing behind.
                final EditText editor = new EditText(context);
                editor.setText(notesObject.getUserNote());
                new AlertDialog.Builder(context)
                        .setTitle(mDataObject.name())
                        .setView(editor)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String note = editor.getText().toString().trim();
                                // An all-blank entry such as "   " trims to "" and is stored as
                                // null, which clears the note; getActivity() is passed along to
                                // the setter.
                                notesObject.setUserNote(note.length() == 0 ? null : note, getActivity());
                                // Shows the trimmed text rather than reading the object again; an
                                // empty string falls back to the prompt in showNote.
                                showNote(noteView, note);
                            }
                        })
                        .create()
                        .show();
            }
        });
        return noteView;
    }

    private static void showNote(TextView noteView, String note) {
        // Null and "" both count as empty here and show the prompt.
        noteView.setText(TextUtils.isEmpty(note)
                ? Settings.getString("SEMANTICS_details_add_note", "Add a note") : note);
    }
}
