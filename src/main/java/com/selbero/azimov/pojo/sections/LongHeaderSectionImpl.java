/*
 * Extends the standard header in two ways. After the parent builds the header, the name may wrap
 * over any number of lines. The category line shows the object's category names from
 * CategoriesSection in place of the event time.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * A header whose name is shown in full however many lines it takes, with the object's categories
 * on the category line.
 */
public class LongHeaderSectionImpl extends HeaderSectionImpl {

    public LongHeaderSectionImpl(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        View header = super.createContent(context);
        TextView name = (TextView) header.findViewById(R.id.header_name);
        if (name != null) {
            // All three calls are needed to undo any single-line, line-limit or ellipsis setting
            // in the header layout, so a long name is not cut.
            name.setSingleLine(false);
            name.setMaxLines(Integer.MAX_VALUE);
            name.setEllipsize(null);
        }
        return header;
    }

    @Override
    protected String getCategoryLine(Context context) {
        String categories = TextUtils.join(", ", CategoriesSection.getCategoryNames(mDataObject));
        // With categories "Keynote" and "Workshop" this returns "Keynote, Workshop". With none it
        // returns null, which the parent treats as no line.
        return categories.length() == 0 ? null : categories;
    }
}
