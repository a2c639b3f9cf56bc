package app.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date, time and duration texts in the user's format.
 */
public class DateFormatter {

    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null)
            return false;
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** The time of day in the device's 12/24-hour format; a null time zone means the default one. */
    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        return format(android.text.format.DateFormat.getTimeFormat(context), date, timeZone);
    }

    /** The date in the device's medium date format; a null time zone means the default one. */
    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        return format(android.text.format.DateFormat.getMediumDateFormat(context), date, timeZone);
    }

    private static String format(DateFormat format, Date date, TimeZone timeZone) {
        if (date == null)
            return "";
        if (timeZone != null)
            format.setTimeZone(timeZone);
        return format.format(date);
    }

    /** A duration in seconds as "h:mm:ss" from one hour up, else "m:ss"; empty when unknown. */
    public static String formatDuration(Integer seconds) {
        if (seconds == null || seconds < 0)
            return "";
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
