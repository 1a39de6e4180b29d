/*
 * Holds one beacon-triggered action's settings and derives from them a navigation target, a
 * time-window check and an action id. All settings are fixed at construction except the message.
 * getNav chooses between the primary and fallback deep links, and isSmartMessage and getActionId
 * each build a Nav from those links. Equality and hashing use only the serial, so two actions with
 * the same serial match in sets and maps even when their other fields differ.
 */
package com.selbero.azimov.beacons;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.model.Model;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.pojo.Nav;

import java.net.URI;
import java.util.Date;

public class BeaconAction {

    public static enum ActionWhen {
        ON_ARRIVAL,
        ON_DEPARTURE,
        ON_DWELL_TIME
    }

    private long mSerial;
    private ActionWhen mWhen;
    private Date mTimeStart;
    private Date mTimeStop;
    private long mMinDwellTimeInMilli;
    private boolean mIsInRange;
    private boolean mIsBackgroundModeEnabled;
    private String mMessage;
    private String mIconUrl;
    private String mIconName;
    private String mDeeplinkUrl = "";
    private String mFallbackDeeplinkUrl = "";
    private String mFallbackMessage;
    private boolean mIsTrackingFootFall;

    public BeaconAction(
            long serial,
            ActionWhen when,
            Date timeStart,
            Date timeStop,
            long minDwellTimeInMilli,
            String message,
            String deepLinkUrl,
            String iconUrl,
            String iconName,
            String fallbackDeeplinkUrl,
            String fallbackMessage,
            boolean isBackgroundModeEnabled,
            boolean isInRange,
            boolean isTrackingFootFall
    ) {
        mSerial = serial;
        mWhen = when;
        mTimeStart = timeStart;
        mTimeStop = timeStop;
        mMinDwellTimeInMilli = minDwellTimeInMilli;
        mMessage = message;
        mIconUrl = iconUrl;
        mIconName = iconName;
        mFallbackMessage = fallbackMessage;
        // A null primary link is stored as an empty string, so mDeeplinkUrl is never null after
        // construction and getActionId can pass it to URI.create.
        if (deepLinkUrl != null) {
            mDeeplinkUrl = deepLinkUrl;
        } else {
            mDeeplinkUrl = "";
        }
        // The fallback link is stored as given and may be null; getNav tolerates that because
        // TextUtils.isEmpty treats null as empty.
        mFallbackDeeplinkUrl = fallbackDeeplinkUrl;
        mIsBackgroundModeEnabled = isBackgroundModeEnabled;
        mIsInRange = isInRange;
        mIsTrackingFootFall = isTrackingFootFall;
    }

    public long getSerial() {
        return mSerial;
    }

    public ActionWhen getWhen() {
        return mWhen;
    }

    public Date getTimeStart() {
        return mTimeStart;
    }

    public Date getTimeStop() {
        return mTimeStop;
    }

    public long getMinDwellTimeInMilli() {
        return mMinDwellTimeInMilli;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * False when neither deep link is set, because getNav then returns null; otherwise Nav decides
     * from the chosen link.
     */
    public boolean isSmartMessage() {
        Nav nav = getNav();
        return nav != null && nav.isSmartNotification();
    }


    @Nullable
    public Nav getNav () {
        // The primary link wins whenever it is non-empty; the fallback is used only when the
        // primary is empty. If both are empty or null, the result is null and no URI is parsed.
        String url = mDeeplinkUrl;

        if (TextUtils.isEmpty(mDeeplinkUrl)) {
            url = mFallbackDeeplinkUrl;
        }

        return TextUtils.isEmpty(url) ? null : new Nav(URI.create(url));
    }

    public void setMessage(String msg) {
        mMessage = msg;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getIconName() {
        return mIconName;
    }

    public String getFallbackMessage() {
        return mFallbackMessage;
    }

    public String getDeeplinkUrl() {
        return mDeeplinkUrl;
    }

    public String getFallbackDeeplinkUrl() {
        return mFallbackDeeplinkUrl;
    }

    public boolean isBackgroundModeEnabled() {
        return mIsBackgroundModeEnabled;
    }

    public boolean isInRange() {
        return mIsInRange;
    }

    public boolean isTrackingFootFall() {
        return mIsTrackingFootFall;
    }

    /**
     * Both bounds are strict and a null bound is open. With start 10:00 and stop 11:00, a current
     * time of exactly 10:00 gives false and 10:30 gives true. With both bounds null, the result is
     * always true.
     */
    public boolean isOnTime() {
        Date now = Model.currentDateTime();
        return (mTimeStart == null || mTimeStart.before(now)) && (mTimeStop == null || mTimeStop.after(now));
    }

    /**
     * Only the primary link is parsed here, never the fallback. When that link points to the
     * current event and its object is an Event, the event serial is appended: serial 42 with event
     * 7 gives "42_7". Otherwise the result is just the serial.
     */
    public String getActionId() {
        String action = Long.toString(mSerial);
        Nav nav = new Nav(URI.create(mDeeplinkUrl));
        DataObject obj = nav.obj();
        if (nav.isCurrentEvent() && (obj != null && obj instanceof Event)) {
            action = action + "_" + obj.serial();
        }
        return action;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconAction that = (BeaconAction) o;

        // Identity is the serial alone; the time window, message and links are ignored.
        return mSerial == that.mSerial;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit serial into an int as Long.hashCode does: 0x100000002 gives 1 XOR 2 =
        // 3. Equal serials give equal hashes, which keeps this consistent with equals.
        return (int) (mSerial ^ (mSerial >>> 32));
    }

    @Override
    public String toString() {
        return "BeaconAction{" +
                "mSerial=" + mSerial +
                ", mWhen=" + mWhen +
                ", mTimeStart=" + mTimeStart +
                ", mTimeStop=" + mTimeStop +
                ", mMinDwellTimeInMilli=" + mMinDwellTimeInMilli +
                ", mMessage='" + mMessage + '\'' +
                ", mIconUrl='" + mIconUrl + '\'' +
                ", mIconName='" + mIconName + '\'' +
                ", mFallbackMessage='" + mFallbackMessage + '\'' +
                ", mDeeplinkUrl='" + mDeeplinkUrl + '\'' +
                ", mFallbackDeeplinkUrl='" + mFallbackDeeplinkUrl + '\'' +
                ", mIsBackgroundModeEnabled=" + mIsBackgroundModeEnabled +
                ", mIsInRange=" + mIsInRange +
                ", mIsTrackingFootFall=" + mIsTrackingFootFall +
                '}';
    }
}
