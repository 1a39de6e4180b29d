/*
 * Shows the core object's tags as a single text line of their names joined by ", "; with no core
 * object or no tags it returns null.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags of the object (e.g. an attendee's interests), as one comma separated line.
 */
public class TagsSection extends BaseDetailsSection {

    public TagsSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        com.pritelor.core.model.DataObject object = getCoreObject();
        if (object == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        // Tags keep the order in which getTags returns them.
        for (com.pritelor.core.model.DataObject tag : object.getTags()) {
            names.add(tag.getName());
        }
        // For tags named A and B the line reads "A, B"; an empty list gives no view rather than a
        // blank line.
        return names.isEmpty() ? null : makeText(context, android.text.TextUtils.join(", ", names));
    }
}
