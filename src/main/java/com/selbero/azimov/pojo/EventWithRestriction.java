package com.selbero.azimov.pojo;

import com.selbero.azimov.enums.DataObjectStatus;

/**
 * An event row with an access restriction, and the status the validator gave it. Written to the
 * Allowed table by DatabaseAccessRestrictionUpdater.
 */
public class EventWithRestriction {

    public static final String TYPE = "event";

    private final long mSerial;

    private final String mAccessRestriction;

    private final String mAccessEffect;

    private DataObjectStatus mDataObjectStatus;

    public EventWithRestriction(long serial, String accessRestriction, String accessEffect) {
        mSerial = serial;
        mAccessRestriction = accessRestriction;
        mAccessEffect = accessEffect;
    }

    public long getSerial() {
        return mSerial;
    }

    public String getAccessRestriction() {
        return mAccessRestriction;
    }

    /**
     * @return the event's access_effect, e.g. "enable/visible"
     */
    public String getAccessEffect() {
        return mAccessEffect;
    }

    public String getType() {
        return TYPE;
    }

    public DataObjectStatus getDataObjectStatus() {
        return mDataObjectStatus;
    }

    public void setDataObjectStatus(DataObjectStatus status) {
        mDataObjectStatus = status;
    }

    /**
     * @return the value of the Allowed.allowed column: the access effect of the status, 0 (no
     * effect) while no status is set
     */
    public int accessColumnValue() {
        return mDataObjectStatus == null ? DataObjectStatus.ENABLED.getAccessValue()
                : mDataObjectStatus.getAccessValue();
    }
}
