package com.pritelor.core.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.model.Model;
import com.selbero.azimov.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Utility for working with dates and times.
 */
public class DateUtil {

    private static final String TAG = "eb.DateUtil";

    public static final String ISO_DATETIME_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String ISO_DATETIME_FORMAT_PATTERN_TZ = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static SimpleDateFormat ISO_DATE_FORMAT = null;
    private static SimpleDateFormat ISO_DATE_FORMAT_TZ = null;

    private static TimeZone sDeviceTimezone = null;
    private static TimeZone sEventTimezone = null;
    private static boolean sUseEventTimezone = false;
    private static boolean sSameTimezone = true;
    private static int sDeviceUtcOffsetSeconds = 0;
    private static int sEventUtcOffsetSeconds = 0;
    private static String sEventTimezoneAppendage;
    private static String sDeviceTimezoneAppendage;

    /**
     * Call with database values when an event is loaded.
     * @param useEventTimezone true if the event timezone should be used as the default
     * @param eventTimezone event timezone value from the database
     */
    public static void initUiFromDatabase(final boolean useEventTimezone,
                                          final TimeZone eventTimezone) {

        // Capture the device zone only once, before setDefault below replaces the default. A
        // second call would otherwise record the event zone as the device zone, and switching back
        // to device time would no longer be possible.
        if (sDeviceTimezone == null)
            sDeviceTimezone = TimeZone.getDefault();

        sEventTimezone = eventTimezone;
        // This changes the process-wide default zone. uiCalendar, uiOffsetSeconds and the
        // DateFormat instances in uiDate and uiTime all follow it from this point on.
        TimeZone.setDefault(useEventTimezone ? sEventTimezone : sDeviceTimezone);

        sUseEventTimezone = useEventTimezone;
        sDeviceUtcOffsetSeconds = sDeviceTimezone.getRawOffset();
        sEventUtcOffsetSeconds = sEventTimezone.getRawOffset();
        final int tz_diff = sDeviceUtcOffsetSeconds - sEventUtcOffsetSeconds;
        // Only raw offsets are compared. Two zones with different IDs or different daylight rules
        // count as the same when their standard offsets match, and the appendage is then
        // suppressed.
        sSameTimezone = (tz_diff == 0);
        sEventTimezoneAppendage = " (" + sEventTimezone.getID() + ")";
        sDeviceTimezoneAppendage = " (" + sDeviceTimezone.getID() + ")";
    }

    /**
     * Compare two objects for equality, handling nulls
     * @param d1 Date one
     * @param d2 Date two
     * @return true if dates are equal, handling nulls
     */
    public static boolean nullEquals(@Nullable final Date d1, @Nullable final Date d2) {
        // Null equals only null.
        return (d1 == null ? d2 == null : d1.equals(d2));
    }

    /**
     * Date calculation calendar w/ UTC timezone.
     * @param date the reference date
     * @return a calendar initialized w/ the provided date
     */
    @NonNull
    public static Calendar utcCalendar(@Nullable final Date date) {
        // UTC with a US locale keeps the add* arithmetic free of daylight shifts. Adding one day
        // always moves the instant by exactly 86,400,000 ms, and one hour by 3,600,000 ms.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);

        if (date != null)
            calendar.setTime(date);

        return calendar;
    }

    /**
     * Add milliseconds to a date.
     * @param date the reference date
     * @param milliseconds the number of milliseconds to add
     * @return a new date, or null if the input date was null
     */
    @Nullable
    public static Date addMillis(@Nullable final Date date, final int milliseconds) {
        // The int argument limits a single call to about ±24.8 days (2,147,483,647 ms).
        Date result;

        if (date == null)
            result = null;
        else {
            final Calendar calendar = utcCalendar(date);
            calendar.add(Calendar.MILLISECOND, milliseconds);
            result = calendar.getTime();
        }

        return result;
    }

    /**
     * Add seconds to a date.
     * @param date the reference date
     * @param seconds the number of seconds to add
     * @return a new date, or null if the input date was null
     */
    @Nullable
    public static Date addSeconds(@Nullable final Date date, final int seconds) {
        Date result;

        if (date == null)
            result = null;
        else {
            final Calendar calendar = utcCalendar(date);
            calendar.add(Calendar.SECOND, seconds);
            result = calendar.getTime();
        }

        return result;
    }
    @Nullable
    public static Date addSeconds(@Nullable final Date date, final double seconds) {
        Date result;

        if (date == null)
            result = null;
        else {
            final Calendar calendar = utcCalendar(date);
            // The cast truncates toward zero, so 1.9 adds 1 second and -1.9 subtracts 1.
            calendar.add(Calendar.SECOND, (int) seconds);
            result = calendar.getTime();
        }

        return result;
    }

    /**
     * Round minutes to some interval.
     * @param date the reference date
     * @param interval the number of minutes to round to
     * @return a new date, or null if the input date was null
     */
    @Nullable
    public static Date roundMinutes(@Nullable final Date date, final int interval) {
        Date result;

        if (date == null)
            result = null;
        else {
            final Calendar calendar = utcCalendar(date);
            calendar.set(Calendar.MINUTE, interval * (calendar.get(Calendar.MINUTE) / interval));
            result = calendar.getTime();
        }

        return result;
    }

    /**
     * Add hours to a date.
     * @param date the reference date
     * @param hours the number of hours to add
     * @return a new date, or null if the input date was null
     */
    @Nullable
    public static Date addHours(@Nullable final Date date, final int hours) {
        Date result;

        if (date == null)
            result = null;
        else {
            final Calendar calendar = utcCalendar(date);
            calendar.add(Calendar.HOUR, hours);
            result = calendar.getTime();
        }

        return result;
    }

    /**
     * Add days to a date.
     * @param date the reference date
     * @param days the number of days to add
     * @return a new date, or null if the input date was null
     */
    @Nullable
    public static Date addDays(@Nullable final Date date, final int days) {
        Date result;

        if (date == null)
            result = null;
        else {
            final Calendar calendar = utcCalendar(date);
            calendar.add(Calendar.DATE, days);
            result = calendar.getTime();
        }

        return result;
    }

    /**
     * Calendar for use to operate in the current device timezone.
     * @param date the reference date
     * @return a calendar initialized w/ the provided date
     */
    @NonNull
    public static Calendar uiCalendar(@Nullable final Date date) {
        // Follows the default zone chosen in initUiFromDatabase, unlike the UTC calendar used for
        // arithmetic.
        final Calendar calendar = Calendar.getInstance();

        if (date != null)
            calendar.setTime(date);

        return calendar;
    }

    /**
     * Get the date representing midnight on the input date
     * @param date the reference date
     * @return the midnight date of the reference date, or null if the reference date was null
     */
    @Nullable
    public static Date uiMidnight(@Nullable final Date date) {
        Date result;

        // If null, just return a null
        if (date == null)
            result = null;

        // If not null, calculate midnight date
        else {

            // Build the calendar object w/ the input date
            final Calendar cal = uiCalendar(date);

            // Modify the calendar and extract the resulting date
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            result = cal.getTime();
        }

        return result;
    }

    /**
     * Render the day of the month for the provided date
     * @param date the reference date to render the day of
     * @return the day of the month for the provided date
     */
    public static @NonNull
    String uiDay(@Nullable final Date date) {
        // The day number has no padding, for example "7". A null date gives an empty string.
        return date == null ? "" : Integer.toString(DateUtil.uiCalendar(date).get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Compare two dates to determine if they are the same month
     * @param d1 first date to compare
     * @param d2 second date to compare
     * @return true if the month and year of d1 and d2 are equal
     */
    public static boolean uiIsSameMonth(@Nullable final Date d1, @Nullable final Date d2) {
        boolean same;

        // Two nulls count as the same, while exactly one null does not.
        if (d1 == null || d2 == null)
            same = d1 == d2;
        else {
            final Calendar calendar = uiCalendar(d1);
            final int y1 = calendar.get(Calendar.YEAR);
            final int m1 = calendar.get(Calendar.MONTH);

            // The calendar is reused for the second date, and setTime recomputes its year and
            // month fields.
            calendar.setTime(d2);

            final int y2 = calendar.get(Calendar.YEAR);
            final int m2 = calendar.get(Calendar.MONTH);

            same = y1 == y2 && m1 == m2;
        }

        return same;
    }

    /**
     * Compare two dates to determine if they are the same day.
     * @param d1 first date to compare
     * @param d2 second date to compare
     * @return true if the month, day and year of d1 and d2 are equal
     */
    public static boolean uiIsSameDay(@Nullable final Date d1, @Nullable final Date d2) {
        boolean same;

        if (d1 == null || d2 == null)
            same = d1 == d2;
        else {
            // Calculate the midnight of both dates
            final Date m1 = uiMidnight(d1);
            final Date m2 = uiMidnight(d2);

            // m1 cannot be null here because d1 is non-null, and comparing the midnights in the UI
            // zone ignores the time of day.
            same = m1 != null && m1.equals(m2);
        }

        return same;
    }

    /**
     * Determine if the provided date is TODAY
     * @param date the date in question
     * @return true if the provided date is today
     */
    public static boolean uiIsToday(@Nullable final Date date) {
        return DateUtil.uiIsSameDay(date, Model.currentDateTime());
    }

    /**
     * Determine if the provided date was YESTERDAY
     * @param date the date in question
     * @return true if the provided date was yesterday
     */
    public static boolean uiIsYesterday(@Nullable final Date date) {
        // Yesterday's date plus 24 hours falls on the current day. A null date stays null, so the
        // result is false unless the current time is also null.
        return uiIsSameDay(addDays(date, 1), Model.currentDateTime());
    }

    public static int uiOffsetSeconds(@Nullable final Date date) {
        // A null date measures the offset at the epoch instant. The milliseconds from getOffset
        // are divided down to seconds, so -18,000,000 becomes -18000.
        final long millis = date == null ? 0 : date.getTime();
        final TimeZone tz = TimeZone.getDefault();

        return tz.getOffset(millis) / 1000;
    }

    /**
     * Parse a date string per the provided pattern.
     * @param date the date string to parse
     * @param fmt format pattern
     * @return the parsed date, or null if something went wrong
     */
    @Nullable
    public static Date dateFromFormat(@Nullable final String date,
                                      @Nullable final String fmt) {
        Date result = null;

        // Null or empty input returns null without logging.
        if (fmt != null && date != null && date.length() > 0) {
            try {
                result = DateUtils.parseDate(date, new String[] {fmt });
            }

            // Swallow the date parse exception
            catch (final DateParseException e) {
                Log.e(TAG, Log.currentMethodName() + ": " + fmt, e);
            }
        }

        return result;
    }

    /**
     * Parse an ISO string.
     */
    @Nullable
    public static Date dateFromISO(@Nullable final String iso) {
        Date result = null;

        if (iso != null && iso.length() > 0) {
            try {
                // Stored strings carry no zone, so they are read as UTC: a stored 12:00:00 means
                // 12:00 UTC. The US locale keeps digits and parsing independent of the device
                // language.
                if( ISO_DATE_FORMAT == null ) {
                    ISO_DATE_FORMAT = new SimpleDateFormat(ISO_DATETIME_FORMAT_PATTERN, Locale.US);
                    ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                result = ISO_DATE_FORMAT.parse(iso);
            } catch (final ParseException e) {
                Log.e(TAG, Log.currentMethodName() + ": " + iso, e);
            }
        }

        return result;
    }

    public static @Nullable
    String dateToISO(@Nullable Date date) {
        String result = null;
        // Shares the formatter with dateFromISO, so the two round-trip. The pattern has no
        // milliseconds, so a time of 12:00:00.750 is written as 12:00:00 and reads back 750 ms
        // earlier.
        if (date != null) {
            if (ISO_DATE_FORMAT == null) {
                ISO_DATE_FORMAT = new SimpleDateFormat(ISO_DATETIME_FORMAT_PATTERN, Locale.US);
                ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            result = ISO_DATE_FORMAT.format(date);
        }

        return result;
    }

    /**
     * Parse an ISO string w/ timezone.
     */
    @Nullable
    public static Date dateFromISOTZ(@Nullable final String iso) {
        Date result = null;

        if (iso != null && iso.length() > 0) {
            try {
                // The trailing Z is quoted, so it is matched as literal text and not read as a
                // zone. Only the UTC setting on the formatter makes the value UTC.
                if (ISO_DATE_FORMAT_TZ == null) {
                    ISO_DATE_FORMAT_TZ = new SimpleDateFormat(ISO_DATETIME_FORMAT_PATTERN_TZ, Locale.US);
                    ISO_DATE_FORMAT_TZ.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                result = ISO_DATE_FORMAT_TZ.parse(iso);
            } catch (final ParseException e) {
                Log.e(TAG, Log.currentMethodName() + ": " + iso, e);
            }
        }

        return result;
    }

    public static @Nullable
    String dateToISOTZ(@Nullable Date date) {
        String result = null;
        if (date != null) {
            if (ISO_DATE_FORMAT_TZ == null) {
                ISO_DATE_FORMAT_TZ = new SimpleDateFormat(ISO_DATETIME_FORMAT_PATTERN_TZ, Locale.US);
                ISO_DATE_FORMAT_TZ.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            result = ISO_DATE_FORMAT_TZ.format(date);
        }

        return result;
    }

    /**
     * Parse an RFC 1123 string.
     */
    @Nullable
    public static Date dateFromRFC1123(@Nullable final String rfc1123) {
        Date result;

        if (rfc1123 != null && rfc1123.length() > 0) {

            // Add the weekday and seconds to the pattern only if the string contains them
            String weekday = "", seconds = "";
            // A comma means the string begins with a weekday, so "EEE, " is added to the pattern.
            if (rfc1123.contains(",")) weekday = "EEE, ";
            // A time of 08:49:37 splits into three pieces and gets ":ss", while 08:49 splits into
            // two pieces and gets no seconds. The full pattern can then be "EEE, dd MMM yyyy
            // HH:mm:ss zzz".
            final String[] time = rfc1123.split(":");
            if (time.length == 3) seconds = ":ss";

            final String fmt = weekday + "dd MMM yyyy HH:mm" + seconds + " zzz";
            result = dateFromFormat(rfc1123, fmt);
        } else
            result = null;

        return result;
    }

    /**
     * Helper method; determine if two time ranges conflict.
     * @return true if there is conflict.
     */
    public static boolean timeRangesConflict(@Nullable final Date start1, final @Nullable Date stop1,
                                             @Nullable final Date start2, @Nullable final Date stop2) {
        boolean result;

        if (start1 == null || stop1 == null ||
                start2 == null || stop2 == null)
            result = false;
        else {
            // A range ending exactly when the other starts does not conflict, because the
            // comparison is strict. For example, 9:00-10:00 and 10:00-11:00 do not conflict.
            // Identical starts always conflict, even for zero-length ranges. Any null bound gives
            // false.
            final int cmpStart = start1.compareTo(start2);
            if (cmpStart == 0) result = true;

                // Start1 is before start2
            else if (cmpStart < 0) result = stop1.compareTo(start2) > 0;

                // Start1 is after start2
            else
                result = stop2.compareTo(start1) > 0;
        }

        return result;
    }

    /**
     * Do all of the timezones match?
     * @return true if all timezones match
     */
    public static boolean uiSameTimezone() { return sSameTimezone; }

    /////
    // Event Timezone Methods
    /////

    /**
     * The current event timezone.
     * @return the event timezone
     */
    public static TimeZone getEventTimezone() { return sEventTimezone; }

    /**
     * Get the current timezone offset from UTC.
     * @param date the date to offset
     * @return the offset, in milliseconds
     */
    public static int utcOffsetSeconds(@NonNull final Date date) {
        // Requires initUiFromDatabase to have run first, since both zone fields start out null.
        // getOffset includes daylight saving at that instant, and the value is in milliseconds,
        // for example -18,000,000 for five hours behind UTC.
        final TimeZone tz = sUseEventTimezone ? sEventTimezone : sDeviceTimezone;
        return tz.getOffset(date.getTime());
    }

    /**
     * Return the timezone string to use for the UI.
     * @return empty string if the event and device timezones match,
     *          else the appropriate timezone string based on the event setting
     */
    public static @NonNull String uiTimezoneAppendage() {
        // Empty whenever the raw offsets matched in initUiFromDatabase. Otherwise it shows the ID
        // of whichever zone the UI is currently using.
        return sSameTimezone ? "" :
                (sUseEventTimezone ? sEventTimezoneAppendage : sDeviceTimezoneAppendage);
    }

    /////
    // UI Date Methods
    /////

    /**
     * Method to render a UI date.
     * @return the date string
     */
    public static @NonNull
    String uiDate(@Nullable final Date dt) {
        // Uses the default locale and zone at the time of the call.
        return (dt == null) ? "" : DateFormat
                .getDateInstance()
                .format(dt);
    }

    /**
     * Render a UI time
     * @param dt the date/time to render
     * @return the rendered time string
     */
    public static @NonNull
    String uiTime(@Nullable final Date dt, final boolean timezoned) {
        String result = (dt == null) ? "" : DateFormat
                .getTimeInstance()
                .format(dt);

        // The zone suffix is added only to non-empty text, so a null date stays "".
        if (timezoned && result.length() > 0) {
            result += DateUtil.uiTimezoneAppendage();
        }

        return result;
    }

    /**
     * Get the local month's name.
     * @return SimpleDateFormat of "MMMM"
     */
    private static SimpleDateFormat UI_MONTH_NAME_DATE_FORMAT = null;
    public static @NonNull
    String uiMonthName(final @Nullable Date dt) {
        // The formatter is built on first use with the locale current at that moment, and takes
        // the default zone current at each call.
        if (UI_MONTH_NAME_DATE_FORMAT == null) {
            UI_MONTH_NAME_DATE_FORMAT = new SimpleDateFormat("MMMM", Locale.getDefault());
        }
        UI_MONTH_NAME_DATE_FORMAT.setTimeZone(TimeZone.getDefault());

        return (dt == null) ? "" : UI_MONTH_NAME_DATE_FORMAT.format(dt);
    }

    /**
     * Get the local date as a "Month Date" string
     * @return SimpleDateFormat equivalent to "MMM d"
     */
    private static SimpleDateFormat UI_MONTH_DAY_DATE_FORMAT = null;
    public static @NonNull
    String uiMonthDay(final @Nullable Date dt) {
        if (UI_MONTH_DAY_DATE_FORMAT == null) {
            UI_MONTH_DAY_DATE_FORMAT = new SimpleDateFormat("MMM d", Locale.getDefault());
        }
        UI_MONTH_DAY_DATE_FORMAT.setTimeZone(TimeZone.getDefault());

        return (dt == null) ? "" : UI_MONTH_DAY_DATE_FORMAT.format(dt);
    }

    /**
     * Get a date formatted as MMMM yyyy
     * @return SimpleDateFormat equivalent to "MMMM yyyy"
     */
    private static SimpleDateFormat UI_FULL_MONTH_YEAR_DATE_FORMAT = null;
    public static @NonNull
    String uiFullMonthYear(final @Nullable Date dt) {
        if (UI_FULL_MONTH_YEAR_DATE_FORMAT == null) {
            UI_FULL_MONTH_YEAR_DATE_FORMAT = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        }
        UI_FULL_MONTH_YEAR_DATE_FORMAT.setTimeZone(TimeZone.getDefault());

        return (dt == null) ? "" : UI_FULL_MONTH_YEAR_DATE_FORMAT.format(dt);
    }

    /**
     * Get a date formatted as EEEE
     * @return SimpleDateFormat equivalent to "EEEE"
     */
    private static SimpleDateFormat UI_WEEKDAY_DATE_FORMAT = null;
    public static @NonNull
    String uiWeekday(final @Nullable Date dt) {
        if (UI_WEEKDAY_DATE_FORMAT == null) {
            UI_WEEKDAY_DATE_FORMAT = new SimpleDateFormat("EEEE", Locale.getDefault());
        }
        UI_WEEKDAY_DATE_FORMAT.setTimeZone(TimeZone.getDefault());

        return (dt == null) ? "" : UI_WEEKDAY_DATE_FORMAT.format(dt);
    }

    /**
     * Get a date formatted as EEEE MMMM d
     * @return SimpleDateFormat equivalent to "EEEE MMMM d"
     */
    private static SimpleDateFormat UI_FULL_WEEKDAY_MONTH_DAY_DATE_FORMAT = null;
    public static @NonNull
    String uiFullWeekdayMonthDay(final @Nullable Date dt) {
        if (UI_FULL_WEEKDAY_MONTH_DAY_DATE_FORMAT == null) {
            UI_FULL_WEEKDAY_MONTH_DAY_DATE_FORMAT = new SimpleDateFormat("EEEE MMMM d", Locale.getDefault());
        }
        UI_FULL_WEEKDAY_MONTH_DAY_DATE_FORMAT.setTimeZone(TimeZone.getDefault());

        return (dt == null) ? "" : UI_FULL_WEEKDAY_MONTH_DAY_DATE_FORMAT.format(dt);
    }

    /**
     * Get a date formatted as short weekday, day and short month.
     * @return date as "EEE, d MMM", using "EEE" for the weekday.
     */
    private static SimpleDateFormat UI_SHORT_WEEKDAY_DAY_MONTH_DATE_FORMAT = null;
    public static @NonNull
    String uiShortWeekdayDayMonth(final @Nullable Date dt) {
        if (UI_SHORT_WEEKDAY_DAY_MONTH_DATE_FORMAT == null) {
            UI_SHORT_WEEKDAY_DAY_MONTH_DATE_FORMAT = new SimpleDateFormat("EEE, d MMM", Locale.getDefault());
        }
        UI_SHORT_WEEKDAY_DAY_MONTH_DATE_FORMAT.setTimeZone(TimeZone.getDefault());

        return (dt == null) ? "" : UI_SHORT_WEEKDAY_DAY_MONTH_DATE_FORMAT.format(dt);
    }

    /**
     * Render a month, day and hours to minutes
     * @param dt the date/time to render
     * @param timezoned timezone indicated/appended?
     * @return the rendered time string
     */
    public static @NonNull String uiMonthDayTime(@Nullable final Date dt,
                                                 final boolean timezoned) {
        String result;

        if (dt == null)
            result = "";
        else
            result = DateUtil.uiMonthDay(dt) + " " + DateUtil.uiTime(dt, false);

        if (timezoned && result.length() > 0)
            result += DateUtil.uiTimezoneAppendage();

        return result;
    }

    /**
     * Render a date range as Month Date - Date
     * @param start start date
     * @param stop stop date
     * @return UI rendered date range string
     */
    public static @NonNull String uiMonthDayRange(@Nullable final Date start,
                                                @Nullable final Date stop, final boolean timezoned) {
        String result;

        // Pointless to process w/o a start date
        if (start == null)
            result = "";

        // Start the range w/ the start day and month
        else {
            result = DateUtil.uiMonthDay(start);

            // Need a valid stop date
            if (stop != null) {

                // A difference exists?
                if (!DateUtil.uiIsSameDay(start, stop)) {

                    // Same month, just append day
                    if (DateUtil.uiIsSameMonth(start, stop)) {
                        final String d = DateUtil.uiDay(stop);
                        // A digit first means the locale puts the day before the month. Day-first
                        // text such as "5 <month>" becomes "5-9 <month>", and month-first text
                        // such as "<month> 5" becomes "<month> 5-9".
                        if (TextUtils.isDigitsOnly(result.substring(0, 1))) {

                            // Insert between components (day, month)
                            final String[] parts = result.split(" ");
                            // When the text does not split into exactly two words, it is left as
                            // the start day alone and no range is shown.
                            if (parts.length == 2)
                                result = parts[0] + "-" + d + " " + parts[1];

                        // Prepend/idomatic
                        } else
                            result += "-" + d;
                    }

                    // If month and year differ, append the full month and day
                    else
                        result += "-" + DateUtil.uiMonthDay(stop);
                }
            }

            // Provide timezone indicator if required
            if (timezoned && result.length() > 0)
                result += DateUtil.uiTimezoneAppendage();
        }

        return result;
    }

    /**
     * Render a date range as Month Date -\n Date; will not append months if they are same
     * @param start start date
     * @param stop stop date
     * @return UI rendered date range string
     */
    public static @NonNull String uiMonthDayRangeTwoLines(@Nullable final Date start,
                                                          @Nullable final Date stop) {
        String result;

        // Pointless to process w/o a start date
        if (start == null)
            result = "";

        // Start the range w/ the start day and month
        else {
            result = DateUtil.uiMonthDay(start);

            // Need a valid stop date
            if (stop != null) {

                // A difference exists?
                if (!DateUtil.uiIsSameDay(start, stop)) {

                    // Same month, just append day
                    if (DateUtil.uiIsSameMonth(start, stop)) {
                        // Only two-word month-day text is rewritten. Same-month ranges in any
                        // other shape show just the start month-day.
                        final String[] parts = result.split(" ");
                        if (parts.length == 2) {
                            final String d = DateUtil.uiDay(stop);
                            if (TextUtils.isDigitsOnly(parts[0].substring(0, 1)))
                                result = parts[0] + "-" + d + "\n" + parts[1];
                            else
                                result = parts[0] + "\n" + parts[1] + "-" + d;
                        }
                    }

                    // If month and year differ, append the full month and day
                    else
                        result += "-\n" + DateUtil.uiMonthDay(stop);
                }
            }
        }

        return result;
    }

    /**
     * Render a date range as H:M Date - H:M
     * @param start start date
     * @param stop stop date
     * @return UI rendered date range string
     */
    public static @NonNull String uiTimeRange(@Nullable final Date start,
                                              @Nullable final Date stop,
                                              final boolean timezoned) {
        String result;

        // Pointless to process w/o a start date
        if (start == null)
            result = "";

        // Start the range w/ the start time
        else {
            result = uiTime(start, false);

            // Need a valid stop date
            if (stop != null && !start.equals(stop)) {

                // Format the date
                String s = uiTime(stop, false);

                // Just append/idomatic
                if (s.length() > 0)
                    result += "-" + s;
            }

            // Provide timezone indicator if required
            if (timezoned && result.length() > 0)
                result += DateUtil.uiTimezoneAppendage();
        }

        return result;
    }

    /**
     * Render a date range as H:M Date - H:M
     * @param start start date
     * @param stop stop date
     * @return UI rendered date range string
     */
    public static @NonNull String monthDayTimeRange(@Nullable final Date start,
                                              @Nullable final Date stop,
                                              final boolean timezoned) {
        // First determine if there are multiple days involved; since Date Range uses a hyphen to
        // indicate multiple days
        String result = DateUtil.uiMonthDayRange(start, stop, false);

        // No day range; if there is a time element then append it
        if (!result.contains("-")) {
            // The time range is added only when uiMonthDayRange produced no hyphen, which happens
            // when start and stop fall on the same day or stop is null.
            String s = DateUtil.uiTimeRange(start, stop, false);
            if (s.length() > 0) {
                result += " ";
                result += s;
            }
        }

        // Provide timezone indicator if required
        if (timezoned && result.length() > 0)
            result += DateUtil.uiTimezoneAppendage();

        return result;
    }

    /**
     * In seconds: 60, 3,600, 86,400 and 604,800.
     */
    public static final int MINUTE_SECONDS = 60;
    public static final int HOUR_SECONDS = MINUTE_SECONDS * 60;
    public static final int DAY_SECONDS = HOUR_SECONDS * 24;
    public static final int WEEK_SECONDS = DAY_SECONDS * 7;

    /**
     * Render seconds into the form of N Weeks, N Days, N Hours, N Minutes.
     * @param secondsIn the input seconds to render
     * @return the rendered string
     */
    public static @NonNull
    String humanReadableSeconds(long secondsIn) {
        String result = "";

        // Negative input gives an empty string. Input under 60 seconds also gives an empty string,
        // because no unit reaches one. For example, 694,861 s is 1 week (604,800) plus 1 day
        // (86,400), which leaves 3,661 s. That is 1 hour and 61 s, which gives 1 minute, and the
        // last second is dropped.
        if (secondsIn < 0)
            result = "";
        else {
            long seconds = secondsIn;

            final long weeks = seconds / WEEK_SECONDS;
            if (weeks > 0) {
                result += Rx.plural(R.plurals.n_weeks, weeks);
                // Keep only the remainder so that the smaller units count what is left over.
                seconds %= WEEK_SECONDS;
            }

            final long days = seconds / DAY_SECONDS;
            if (days > 0) {
                if (result.length() > 0) result += " ";
                result += Rx.plural(R.plurals.n_days, days);
                seconds %= DAY_SECONDS;
            }

            final long hours = seconds / HOUR_SECONDS;
            if (hours > 0) {
                if (result.length() > 0) result += " ";
                result += Rx.plural(R.plurals.n_hours, hours);
                seconds %= HOUR_SECONDS;
            }

            final long minutes = seconds / MINUTE_SECONDS;
            if (minutes > 0) {
                if (result.length() > 0) result += " ";
                result += Rx.plural(R.plurals.n_minutes, minutes);
            }
        }

        return result;
    }


}
