package com.selbero.azimov.fragments;

import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.pritelor.core.model.DataObject;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.ViewUtil;

/**
 * The user's notes ("/notes", the NOTES tile of my profile): one row per session, speaker, room or
 * attendee with a note, the note under its name; a row opens the object.
 */
public class MyNotes_F extends AzimovList_F {

    private static final String[] TYPES = {"event", "event_type", "venue", "attendee"};

    @Override
    protected void initDataset() {
        MergeAdapter adapter = new MergeAdapter();
        for (String type : TYPES) {
            for (final DataObject object : DataObject.helperForType(type).getUserNotes(false)) {
                adapter.addView(ViewUtil.MakeRowItem.with(getActivity(), object.getName())
                        .setSubtitle(object.getUserNote())
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ReplaceInfoUtil.post(new Nav("/" + object.getDbTableName() + "/" + object.getUid()));
                            }
                        }).getView());
            }
        }
        setListAdapter(adapter);
    }
}
