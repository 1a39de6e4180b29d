package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

/**
 * The object the shown one is part of (its parent_ref row of the same table, e.g. the building of
 * a room), which opens it.
 */
public class ParentObjSection extends BaseDetailsSection {

    public ParentObjSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        String table = mDataObject.getTableName();
        String parent = value(context, "parent_ref");
        if (parent.length() == 0 || "0".equals(parent) || !hasTable(table)) {
            return null;
        }
        return makeObjectRows(context, table,
                query("SELECT serial, name FROM " + table + " WHERE serial = ?", parent));
    }
}
