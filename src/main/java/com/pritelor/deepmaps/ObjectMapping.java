package com.pritelor.deepmaps;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Mapping of map objects to the map's active time, and the time helpers the map views use. Map
 * times are seconds since the epoch.
 */
public class ObjectMapping {

    private static final String ISO_TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * @param timestamp An ISO timestamp without zone, e.g. "2015-03-12T00:00:00"
     * @param timeZone  The zone the timestamp is given in, e.g. "America/Chicago"
     * @return Seconds since the epoch
     */
    public static long getTimeFromIsoTimestamp(String timestamp, String timeZone) throws ParseException {
        return getDateFormatForTimeZone(timeZone).parse(timestamp).getTime() / 1000;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis() / 1000;
    }

    public static Date getDate(long time) {
        return new Date(time * 1000);
    }

    /**
     * An ISO timestamp format (without zone suffix) in the given zone.
     */
    public static DateFormat getDateFormatForTimeZone(String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(ISO_TIMESTAMP, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format;
    }

    /**
     * Releases the mapping. It holds nothing beyond its own fields.
     */
    public void dispose() {
    }
}
