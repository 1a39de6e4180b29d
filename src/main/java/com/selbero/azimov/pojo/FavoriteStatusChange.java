package com.selbero.azimov.pojo;

import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.model.DataObject;

/**
 * Posted on the bus when an object was added to or removed from the favorites, so every view
 * showing that object's star can update.
 */
public class FavoriteStatusChange {

    private final FavoriteStatus mStatus;

    private final DataObject mDataObject;

    private final String mBaseName;

    /**
     * @param status     the new status
     * @param dataObject the object that changed
     * @param baseName   the base name (origin) of the favorite that made the change, may be null
     */
    public FavoriteStatusChange(FavoriteStatus status, DataObject dataObject, String baseName) {
        mStatus = status;
        mDataObject = dataObject;
        mBaseName = baseName;
    }

    public FavoriteStatus getStatus() {
        return mStatus;
    }

    public DataObject getDataObject() {
        return mDataObject;
    }

    public String getBaseName() {
        return mBaseName;
    }

    /**
     * @return true if the change is about the same row (same table and serial) as the object
     */
    public boolean isFor(DataObject dataObject) {
        return dataObject != null && mDataObject != null
                && dataObject.serial() == mDataObject.serial()
                && dataObject.isType(mDataObject.getTableName());
    }
}
