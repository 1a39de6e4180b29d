/*
 * Builds the grouped form of the index section: it takes the same group map from getGroups and,
 * for each group name in sorted order, adds a header followed by that group's rows.
 */
package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The indexes of the object under a header per group, groups by name.
 */
public class SubIndexByGroupSection extends SubIndexSection {

    public SubIndexByGroupSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        HashMap<String, com.pritelor.core.model.DataObject[]> groups = getGroups();
        if (groups == null) {
            return null;
        }
        List<String> names = new ArrayList<>(groups.keySet());
        // HashMap keys come in no fixed order, so the names are sorted to give a stable display
        // order.
        Collections.sort(names);
        LinearLayout list = makeList(context);
        for (String name : names) {
            View rows = makeCoreObjectRows(context, groups.get(name));
            // When a group's rows come back null, its header is skipped as well.
            if (rows != null) {
                list.addView(ViewUtil.MakeSectionHeaderItem.with(context, name).getView());
                list.addView(rows);
            }
        }
        // Null when no group produced any rows.
        return list.getChildCount() == 0 ? null : list;
    }
}
