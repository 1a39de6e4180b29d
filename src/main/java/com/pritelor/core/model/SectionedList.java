package com.pritelor.core.model;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Objects grouped under section keys (a title string or a section DataObject), in the order the
 * sections and objects were added.
 */
public class SectionedList {

    private final ArrayList<Object> mKeys = new ArrayList<>();
    private final ArrayList<ArrayList<DataObject>> mSections = new ArrayList<>();

    /**
     * Adds the object to the section of the key, opening a new section when the key differs from
     * every earlier one.
     */
    public void add(@NonNull DataObject obj, @NonNull Object key) {
        int index = mKeys.indexOf(key);
        if (index == -1) {
            mKeys.add(key);
            mSections.add(new ArrayList<DataObject>());
            index = mKeys.size() - 1;
        }
        mSections.get(index).add(obj);
    }

    public int getSectionCount() {
        return mKeys.size();
    }

    @NonNull
    public Object getSectionKey(int section) {
        return mKeys.get(section);
    }

    @NonNull
    public ArrayList<DataObject> getSectionItems(int section) {
        return mSections.get(section);
    }
}
