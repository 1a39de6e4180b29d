package com.selbero.azimov.util;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;

/**
 * Asks the main activity, over the bus, to show a screen.
 */
public class ReplaceInfoUtil {

    public static void post(Nav nav) {
        if (nav != null) {
            BusProvider.post(new ReplaceInfo(nav));
        }
    }

    /**
     * Shows the object's details: "/&lt;table&gt;/&lt;serial&gt;", e.g. "/attendee/12".
     */
    public static void post(DataObject dataObject) {
        if (dataObject != null) {
            post(new Nav("/" + dataObject.getTableName() + "/" + dataObject.serial()));
        }
    }
}
