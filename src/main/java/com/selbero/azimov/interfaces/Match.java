package com.selbero.azimov.interfaces;

import com.selbero.azimov.model.DataObject;

/**
 * A recommendation shown on the matches screen.
 */
public interface Match {

    /**
     * PHRASE: an object with a sentence telling why it is recommended. TAG: an attendee with the
     * tags shared with the user.
     */
    enum Type {
        PHRASE,
        TAG
    }

    Type getType();

    /**
     * @return the share of a row the match takes; a row holds a weight of 2 in portrait, 4 in
     * landscape
     */
    int getWeight();

    /**
     * @return the recommended object, opened when the match is tapped
     */
    DataObject getDataObject();

    String getTitle();

    String getPictureUrl();
}
