package com.selbero.azimov.interfaces;

import com.selbero.azimov.enums.DataObjectStatus;
import com.selbero.azimov.pojo.EventWithRestriction;

/**
 * Decides how an event with an access restriction is shown to the current user.
 */
public interface AccessRestrictionValidator {
    DataObjectStatus valid(EventWithRestriction event);
}
