/*
 * Converts, compares and formats times held as epoch milliseconds, java.util.Date, Calendar and
 * Joda-Time values, working in the device's default time zone. ISO strings are the exception: they
 * are parsed and printed in UTC in the compact basic form. Day-level checks such as relative-day
 * labels and isYesterday build on daysBetween, which counts calendar days inclusively. Duration
 * formatting takes seconds and either uses localized resource strings or writes into a
 * caller-supplied reusable StringBuilder.
 */
package com.allalix.moves.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.Days;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class DateHelper {

    private static final String logTag = LogHelper.tagFor(DateHelper.class);

    private static final boolean debugEnabled = AppFlags.debugMode;
    /**
     * Joda formatters are immutable and thread-safe, so one shared UTC formatter serves every
     * parse and print; the basic form has no separators and no milliseconds.
     */
    private static final DateTimeFormatter isoFormatter = ISODateTimeFormat
            .basicDateTimeNoMillis().withZoneUTC();

    /**
     * Moves a time on the elapsedRealtime clock (ms since boot) to wall-clock ms by adding the
     * current gap between the two clocks. For example, wall clock 1,000,000, elapsed 400,000 and
     * bootTime 350,000 give 950,000.
     */
    public static long bootTimeToWallClock(long bootTime) {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime() + bootTime;
    }

    /**
     * Counts the calendar days the span touches, inclusively. Two times on the same day give 1,
     * and times on consecutive days give 2 however few hours apart. If end falls on an earlier day
     * than start, the result is 0 or negative.
     */
    public static int daysBetween(long startDate, long endDate) {
        DateTime start = new DateTime(startDate);
        DateTime end = new DateTime(endDate);

        // one more than the number of midnights between the two times
        int days = 1 + Days.daysBetween(start.toDateMidnight(), end.toDateMidnight()).getDays();

        if (debugEnabled) {
            LogHelper.logDebug(logTag, "daysBetween: " + start + "-" + end + ": " + days);
        }

        return days;
    }

    /**
     * Whole minutes between the two times, truncated toward zero and negative when end is before
     * start.
     */
    public static int minutesBetween(long startDate, long endDate) {
        return Minutes.minutesBetween(new DateTime(startDate), new DateTime(endDate)).getMinutes();
    }

    /**
     * Changes the calendar in place to midnight at the start of its current day, in the calendar's
     * own time zone.
     */
    public static void clearTimeOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static long startOfDay(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);

        clearTimeOfDay(cal);
        return cal.getTimeInMillis();
    }

    /**
     * Compares only the date fields and ignores the time of day; the result is negative, zero or
     * positive, as with a Comparator.
     */
    public static int compareDatesOnly(Date start, Date end) {
        return DateTimeComparator.getDateOnlyInstance().compare(start, end);
    }

    /**
     * Returns null for a null or empty string. Any other string not in basic ISO form makes Joda
     * throw IllegalArgumentException.
     */
    public static Date parseIso(String iso) {
        if (TextUtils.isEmpty(iso)) {
            return null;
        }

        DateTime date = isoFormatter.parseDateTime(iso);
        return date.toDate();
    }

    public static String formatIso(Date date) {
        return isoFormatter.print(date.getTime());
    }

    /**
     * Throws for null instead of returning false, and compares era, year and day of year against
     * the current time in the default zone.
     */
    public static boolean isToday(Date date) {
        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            if (isSameDay(Calendar.getInstance(), cal)) {
                return true;
            }
        } else {
            throw new IllegalArgumentException("date to compare must be non null");
        }

        return false;
    }

    /**
     * Both calendars must be non-null, and each one's fields are read in that calendar's own time
     * zone.
     */
    public static boolean isSameDay(Calendar curr, Calendar past) {
        if (curr != null && past != null) {
            return (curr.get(Calendar.ERA) == past.get(Calendar.ERA) &&
                    curr.get(Calendar.YEAR) == past.get(Calendar.YEAR) &&
                    curr.get(Calendar.DAY_OF_YEAR) == past.get(Calendar.DAY_OF_YEAR));
        } else {
            throw new IllegalArgumentException("dates to compare must be non null");
        }
    }

    /**
     * duration is in seconds, and leftover seconds below a minute are dropped. For example, 3,900
     * gives 1 hour 5 minutes, printed as 1:05 when not localized. 3,600 prints as just 1, and 300
     * prints as 5.
     */
    public static String formatDuration(Resources res, StringBuilder sb,
            long duration, boolean localize) {
        int hours = (int) duration / (60 * 60);
        int minutes = (int) (duration % (60 * 60)) / 60;

        String out;

        if (localize) {
            if (hours > 0) {
                out = res.getString(R.string.m_general_duration_hours_and_minutes, hours, minutes);
            } else {
                out = res.getString(R.string.m_general_duration_minutes, minutes);
            }
        } else {
            // A passed StringBuilder is cleared and reused so repeated calls avoid allocating; the
            // returned String does not change when the builder is reused.
            if (sb == null) {
                sb = new StringBuilder();
            } else {
                sb.setLength(0);
            }

            if (hours > 0) {
                sb.append(hours);

                if (minutes > 0) {
                    sb.append(":");
                    sb.append(String.format("%02d", minutes));
                }
            } else {
                sb.append(minutes);
            }
            out = sb.toString();
        }

        return out;
    }

    /**
     * Parses the three ISO dates and returns true if <b>date</b> is at or before <b>start</b>
     * and <b>end</b> is after <b>start</b>, or if <b>end</b> equals <b>start</b>.
     */
    public static boolean isBetween(String start, String date, String end) {
        // All three strings must be non-empty. parseIso returns null for an empty one, and the
        // Date comparisons below then throw NullPointerException.
        Date start2 = DateHelper.parseIso(start);
        Date date2 = DateHelper.parseIso(date);
        Date end2 = DateHelper.parseIso(end);

        boolean rv = (((date2.before(start2)) || (date2.equals(start2))) && end2.after(start2)) ||
                      (end2.equals(start2));
        return rv;
    }

    /**
     * Maps Calendar's Sunday=1..Saturday=7 to ISO Monday=1..Sunday=7. Monday's 2 becomes 1, and
     * Sunday's 1 becomes 0 and then 7.
     */
    public static int isoDayOfWeek(Calendar calendar) {
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayOfWeek == 0) {
            dayOfWeek = 7;
        }
        return dayOfWeek;
    }

    /**
     * daysBetween is inclusive, so subtracting 1 gives 0 for today and 1 for yesterday. Any other
     * value, including a future day, falls back to the platform date format with the given flags.
     */
    public static String formatRelativeDay(Context context, long millis, int flags) {
        int days = DateHelper.daysBetween(millis, System.currentTimeMillis()) - 1;
        String rv;
        switch (days) {
        case 0:
            rv = context.getString(R.string.m_general_today);
            break;
        case 1:
            rv = context.getString(R.string.m_general_yesterday);
            break;
        default:
            rv = DateUtils.formatDateTime(context, millis, flags);
        }
        return rv;
    }

    public static Date today() {
        Calendar cal = Calendar.getInstance();

        clearTimeOfDay(cal);
        return cal.getTime();
    }

    /**
     * Calendar.add rolls back across month and year boundaries before the time of day is cleared.
     */
    public static Date yesterday() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);

        clearTimeOfDay(cal);
        return cal.getTime();
    }

    /**
     * True when the range starts before noon and ends at noon or later, or when the end falls on a
     * later day of the year. For example, 11:30 to 12:10 on the same day gives true, and 13:00 to
     * 18:00 gives false. Only day of year is compared, so a range running from the last day of one
     * year into the next counts only if the noon rule holds.
     */
    public static boolean crossesNoonOrDay(Date range_start, Date range_end) {
        Calendar start_cal = Calendar.getInstance();
        start_cal.setTime(range_start);
        int start_hour = start_cal.get(Calendar.HOUR_OF_DAY);
        int start_day = start_cal.get(Calendar.DAY_OF_YEAR);

        Calendar end_cal = Calendar.getInstance();
        end_cal.setTime(range_end);
        int end_hour = end_cal.get(Calendar.HOUR_OF_DAY);
        int end_day = end_cal.get(Calendar.DAY_OF_YEAR);

        return ((start_hour < 12 && end_hour >= 12) || end_day > start_day);
    }

    /**
     * Uses the same inclusive day count as formatRelativeDay, so this is true only when date falls
     * on the calendar day before today.
     */
    public static boolean isYesterday(Date date) {
        int days = DateHelper.daysBetween(date.getTime(), System.currentTimeMillis()) - 1;
        return (days == 1);
    }

    /**
     * formatElapsedTime renders seconds as MM:SS, or H:MM:SS once an hour is reached; for example,
     * 3,725 seconds shows as 1:02:05.
     */
    public static String elapsedSince(long startTime) {
        long secondsSince = (System.currentTimeMillis() - startTime) / 1000L;
        return DateUtils.formatElapsedTime(secondsSince);
    }

    public static String timeZoneOffset() {
        SimpleDateFormat format = new SimpleDateFormat("ZZZZZ");
        // only the zone offset is formatted, taken at the current date
        return format.format(new Date());
    }

    public static String timeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Shows weekday and date with abbreviated names and no year, formatted for the device's
     * locale.
     */
    public static String formatDate(Context context, long millis) {
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY |
                    DateUtils.FORMAT_NO_YEAR |
                    DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_ABBREV_WEEKDAY |
                    DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(context, millis, flags);
    }

    public static String formatTime(Context context, long millis) {
        int flags = DateUtils.FORMAT_CAP_AMPM |
                DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, millis, flags);
    }

    /**
     * Seconds since local midnight in the default time zone, from 0 to 86,399, returned as a
     * double. For example, 01:02:03 gives 3,723.
     */
    public static double secondsOfDay() {
        Calendar cal = Calendar.getInstance();
        int seconds = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60;
        seconds += cal.get(Calendar.SECOND);

        return seconds;
    }

}
