package co.zalretra.hamloo.util;

import android.icu.text.DateFormatSymbols;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;

import java.util.Calendar;
import java.util.Locale;

/**
 * Writes the date of a Calendar in the Persian (solar hijri) calendar. Numbers use Latin digits,
 * like the "HH:mm" time the callers append.
 */
public class CalendarFormatter {
    private static final ULocale PERSIAN = new ULocale("fa_IR@calendar=persian");

    private android.icu.util.Calendar persianCalendar;

    /**
     * Takes the instant and the time zone of the given calendar.
     */
    public CalendarFormatter(Calendar calendar) {
        persianCalendar = android.icu.util.Calendar.getInstance(TimeZone.getTimeZone(calendar.getTimeZone().getID()), PERSIAN);
        persianCalendar.setTimeInMillis(calendar.getTimeInMillis());
    }

    /**
     * Day, month name and year, e.g. "12 مرداد 1402".
     */
    public String getDateText() {
        String month = new DateFormatSymbols(persianCalendar, PERSIAN).getMonths()[persianCalendar.get(android.icu.util.Calendar.MONTH)];
        return persianCalendar.get(android.icu.util.Calendar.DAY_OF_MONTH) + " " + month + " "
                + persianCalendar.get(android.icu.util.Calendar.YEAR);
    }

    /**
     * Year, month and day as numbers, e.g. "1402/05/12".
     */
    public String getDateString() {
        return String.format(Locale.US, "%d/%02d/%02d", persianCalendar.get(android.icu.util.Calendar.YEAR),
                persianCalendar.get(android.icu.util.Calendar.MONTH) + 1,
                persianCalendar.get(android.icu.util.Calendar.DAY_OF_MONTH));
    }
}
