package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The indexes (e.g. tracks, exhibitors) of the object in one list, each opening its details.
 */
public class SubIndexSection extends BaseDetailsSection {

    public SubIndexSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        HashMap<String, com.pritelor.core.model.DataObject[]> groups = getGroups();
        if (groups == null) {
            return null;
        }
        List<com.pritelor.core.model.DataObject> all = new ArrayList<>();
        for (com.pritelor.core.model.DataObject[] group : groups.values()) {
            for (com.pritelor.core.model.DataObject index : group) {
                if (!all.contains(index)) {
                    all.add(index);
                }
            }
        }
        return makeCoreObjectRows(context, all.toArray(new com.pritelor.core.model.DataObject[all.size()]));
    }

    /**
     * @return the object's indexes by group name, null when there is no core object
     */
    protected HashMap<String, com.pritelor.core.model.DataObject[]> getGroups() {
        com.pritelor.core.model.DataObject object = getCoreObject();
        return object == null ? null : object.getGroupedIndexes();
    }
}
