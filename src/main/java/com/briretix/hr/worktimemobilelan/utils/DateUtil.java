/*
 * Date helpers that work in the device's default time zone, except countDaysDifference, which
 * counts in UTC.
 */
package com.briretix.hr.worktimemobilelan.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateUtil {

    private static final long DAY_MILLIS = 86400000L;

    /**
     * Now as ISO-8601 with the zone offset, e.g. 2024-05-06T08:30:00.000+02:00.
     */
    public static String getCurrentTimeStamp() {
        // Builds a new format on each call because SimpleDateFormat is not thread safe; the XXX
        // pattern writes Z for a zero offset.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
    }

    /**
     * Number of UTC midnights from fromMillis up to toMillis; a toMillis on a midnight counts that
     * midnight.
     */
    public static long countDaysDifference(long fromMillis, long toMillis) {
        // Integer division turns each time into its UTC day number. For example, 23:00 and 01:00
        // the next day give 1, while 00:00 and 23:59 on the same day give 0. Division rounds
        // toward zero, so times before 1970 can be off by one.
        return toMillis / DAY_MILLIS - fromMillis / DAY_MILLIS;
    }

    /**
     * Each day from the day of from up to the day of to, formatted with pattern, one entry a day;
     * the day of to is listed only when includeLast is true.
     */
    public static List<String> getDatesBetween(Date from, Date to, String pattern, boolean includeLast) {
        List<String> dates = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        String last = format.format(to);

        // Starts at local midnight of from's day.
        Calendar day = Calendar.getInstance();
        day.setTime(from);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Stops after the last midnight not later than to, so 6 May 15:00 to 8 May 09:00 lists 6,
        // 7 and 8 May. The includeLast test compares formatted text, so with a month-only pattern
        // every entry of to's month is dropped.
        while (!day.getTime().after(to)) {
            String date = format.format(day.getTime());
            if (includeLast || !date.equals(last)) {
                dates.add(date);
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dates;
    }
}
