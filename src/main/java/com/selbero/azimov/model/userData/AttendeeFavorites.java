package com.selbero.azimov.model.userData;

import android.text.TextUtils;

import com.selbero.azimov.model.Attendee;

import java.util.Arrays;
import java.util.List;

/**
 * The attendees the user starred.
 */
public class AttendeeFavorites {

    /**
     * @return the favorite attendee serials joined by commas, or "" when none
     */
    public static String getActiveAttendees() {
        return TextUtils.join(",", UserData.getInstance().getActiveSerials(Attendee.TABLE_NAME));
    }

    /**
     * @param excludedCsv attendee serials joined by commas, e.g. "3,7"
     * @return the favorite attendee serials not in excludedCsv, joined by commas
     */
    public static String getActiveAttendeesNotIn(String excludedCsv) {
        List<String> excluded = Arrays.asList(TextUtils.isEmpty(excludedCsv) ? new String[0] : excludedCsv.split(","));
        StringBuilder result = new StringBuilder();
        for (Long serial : UserData.getInstance().getActiveSerials(Attendee.TABLE_NAME)) {
            if (!excluded.contains(String.valueOf(serial))) {
                if (result.length() > 0) {
                    result.append(',');
                }
                result.append(serial);
            }
        }
        return result.toString();
    }
}
