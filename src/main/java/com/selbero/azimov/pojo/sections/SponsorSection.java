/*
 * Lists the sponsors of the shown object as rows made by makeCoreObjectRows from the core object's
 * getSponsors(); with no core object it returns null and no view is built.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * The sponsors of the object, each opening its details.
 */
public class SponsorSection extends BaseDetailsSection {

    public SponsorSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        com.pritelor.core.model.DataObject object = getCoreObject();
        return object == null ? null : makeCoreObjectRows(context, object.getSponsors());
    }
}
