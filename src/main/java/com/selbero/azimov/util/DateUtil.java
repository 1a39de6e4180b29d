package com.selbero.azimov.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The core DateUtil plus the date forms used by the event database and the app's APIs. Database
 * datetimes are UTC strings "yyyy-MM-dd HH:mm:ss".
 */
public class DateUtil extends com.pritelor.core.util.DateUtil {

    private static final String TAG = "DateUtil";

    /**
     * @return the event's time zone once the event is loaded, else the device's
     */
    public static TimeZone getFestivalTimeZone() {
        TimeZone timeZone = getEventTimezone();
        return timeZone == null ? TimeZone.getDefault() : timeZone;
    }

    /**
     * @param utc a database datetime, "yyyy-MM-dd HH:mm:ss" in UTC (an ISO 8601 value with a 'T'
     *            is accepted too)
     * @return the date, or null when it cannot be read
     */
    public static Date datetime_from_utc(String utc) {
        if (utc != null && utc.indexOf('T') > 0) {
            return datetimeFromIso8601(utc);
        }
        return dateFromISO(utc);
    }

    /**
     * @return the date as a database datetime, "yyyy-MM-dd HH:mm:ss" in UTC
     */
    public static String getDatetimeAsUtcIsoString(Date date) {
        return dateToISO(date);
    }

    /**
     * Reads ISO 8601 datetimes such as "2015-03-01T10:00:00Z", "2015-03-01T10:00:00.250+01:00" or
     * "2015-03-01T10:00:00" (taken as UTC).
     *
     * @return the date, or null when it cannot be read
     */
    public static Date datetimeFromIso8601(String iso) {
        if (iso == null || iso.length() < 19) {
            return null;
        }
        // date and time without fractions, then the zone if any
        String dateTime = iso.substring(0, 19);
        String zone = iso.substring(19);
        if (zone.startsWith(".")) {
            int end = 1;
            while (end < zone.length() && Character.isDigit(zone.charAt(end))) {
                end++;
            }
            zone = zone.substring(end);
        }
        if (zone.length() == 0 || zone.equals("Z")) {
            zone = "+0000";
        } else {
            zone = zone.replace(":", "");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        try {
            return format.parse(dateTime + zone);
        } catch (ParseException e) {
            Log.e(TAG, "datetimeFromIso8601: " + iso, e);
            return null;
        }
    }

    /**
     * Formats a date for the app's APIs.
     */
    public static class DateBuilder {

        private final Date mDate;

        private DateBuilder(Date date) {
            mDate = date;
        }

        public static DateBuilder withDateNow() {
            return new DateBuilder(new Date());
        }

        /**
         * @return the date as "yyyy-MM-dd'T'HH:mm:ss'Z'"
         */
        public String getUtcIsoString() {
            return dateToISOTZ(mDate);
        }
    }
}
