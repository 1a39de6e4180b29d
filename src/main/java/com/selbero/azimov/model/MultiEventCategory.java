package com.selbero.azimov.model;

import android.database.Cursor;

/**
 * A category of the multi-event catalog. Picking it lists the entries whose parent is its pid.
 */
public class MultiEventCategory extends Pid {

    public MultiEventCategory(Cursor cursor) {
        super(cursor);
    }

    @Override
    public boolean isCategory() {
        return true;
    }
}
