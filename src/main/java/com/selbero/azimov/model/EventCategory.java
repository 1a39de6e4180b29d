/*
 * Reads an event_category row by serial and stores the serials of the categories picked as the
 * grid filter in a private preferences file. Serials are saved as decimal strings because
 * preferences hold string sets; getSelected parses them back and drops any entry that is not a
 * number.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * A row of the event_category table.
 */
public class EventCategory extends DataObject {

    public static final String TABLE_NAME = "event_category";

    private static final String PREFS_NAME = "event_category";
    private static final String KEY_SELECTED = "selected_categories";

    public EventCategory(long serial) {
        super(serial);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * @return the serials of the categories selected as the grid view filter, empty when none
     */
    public static Set<Long> getSelected(Context context) {
        Set<Long> selected = new HashSet<Long>();
        // A missing key reads as an empty set, so nothing counts as selected before the first
        // save.
        for (String serial : getPrefs(context).getStringSet(KEY_SELECTED, new HashSet<String>())) {
            try {
                selected.add(Long.parseLong(serial));
            } catch (NumberFormatException e) {
                // not a serial
            }
        }
        return selected;
    }

    public static void setSelected(Context context, Set<Long> serials) {
        Set<String> values = new HashSet<String>();
        for (Long serial : serials) {
            values.add(String.valueOf(serial));
        }
        // The new set replaces the old one as a whole, and apply writes it in the background.
        getPrefs(context).edit().putStringSet(KEY_SELECTED, values).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
