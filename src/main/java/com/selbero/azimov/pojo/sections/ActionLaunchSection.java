/*
 * Builds a single row that opens an external app on a link made from the section's "link" option.
 * getView first calls createContent; when this returns null, the whole section, header included,
 * is left out. The link is the template with the object's values filled in, URL encoded. The row
 * label is the filled title, or else the link itself.
 */
package com.selbero.azimov.pojo.sections;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.util.ViewUtil;

/**
 * A line that opens the "link" option, with the object's values filled in URL encoded, in
 * another app (browser, phone, mail, ...).
 */
public class ActionLaunchSection extends BaseDetailsSection {

    public ActionLaunchSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected String getSectionTitle(Context context) {
        // No header goes above the row, because the title is already used as the row's own label.
        return null;
    }

    @Override
    protected View createContent(final Context context) {
        String template = getOption("link");
        final String link = TextUtils.isEmpty(template) ? null
                : mDataObject.formatObjectValues(context, template, null, true);
        // An unset option, or a template that fills to "", hides the section.
        if (TextUtils.isEmpty(link)) {
            return null;
        }
        String label = fill(context, mTitle);
        return makeRow(context, TextUtils.isEmpty(label) ? link : label, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException e) {
                    ViewUtil.showCroutonAlert("No application can open " + link);
                }
            }
        });
    }
}
