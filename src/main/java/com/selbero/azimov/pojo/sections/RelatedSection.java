/*
 * Lists the objects related to the shown one as rows from makeCoreObjectRows, taken from the core
 * object's getRelated().
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * Objects related to the shown one, each opening its details.
 */
public class RelatedSection extends BaseDetailsSection {

    public RelatedSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        com.pritelor.core.model.DataObject object = getCoreObject();
        // With no core object it returns null, so no view is built.
        return object == null ? null : makeCoreObjectRows(context, object.getRelated());
    }
}
