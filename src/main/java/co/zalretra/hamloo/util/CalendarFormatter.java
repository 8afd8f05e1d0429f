/*
 * Converts an instant to a Persian calendar date once, in the constructor, and keeps the year, the
 * 0-based month and the day; the two getters only format those values.
 */
package co.zalretra.hamloo.util;

import java.util.Calendar;
import java.util.Locale;

import co.zalretra.hamloo.HamlooApplication;
import co.zalretra.hamloo.R;

/**
 * Writes the date of a Calendar in the Persian (solar hijri) calendar. Numbers use Latin digits,
 * like the "HH:mm" time the callers append.
 */
public class CalendarFormatter {
    private static final long DAY_MILLIS = 86400000L;
    /** Days from 1 Farvardin of year 1 to 1 January 1970. */
    private static final long EPOCH_DAYS = 492268L;

    private int year;
    /** 0 for Farvardin. */
    private int month;
    private int day;

    /**
     * Takes the instant and the time zone of the given calendar. A year is leap when
     * (25 * year + 11) mod 33 is below 8; the first six months have 31 days, the next five 30,
     * and Esfand 29, or 30 in a leap year.
     */
    public CalendarFormatter(Calendar calendar) {
        long millis = calendar.getTimeInMillis();
        // Local time is the instant plus the zone offset. The epoch days are added before dividing
        // so the numerator stays positive and the truncating division rounds down. For 1 January
        // 1970 00:00 UTC this gives 492268.
        long days = (millis + calendar.getTimeZone().getOffset(millis) + EPOCH_DAYS * DAY_MILLIS) / DAY_MILLIS;
        // 12053 days make 33 years.
        year = (int) ((33 * days + 3) / 12053) + 1;
        // For 492268 days, the year is (33 * 492268 + 3) / 12053 + 1 = 1348. The 0-based day in
        // that year is 492268 - 365 * 1347 - (8 * 1348 + 21) / 33 = 492268 - 491655 - 327 = 286.
        int dayOfYear = (int) (days - 365L * (year - 1) - (8L * year + 21) / 33);
        // 286 is past the six 31-day months, so the month is (286 - 6) / 30 = 9, which is Dey. The
        // day is then 286 - 276 + 1 = 11, giving 11 Dey 1348 and "1348/10/11".
        month = dayOfYear < 186 ? dayOfYear / 31 : (dayOfYear - 6) / 30;
        day = dayOfYear - (month < 6 ? month * 31 : month * 30 + 6) + 1;
    }

    /**
     * Day, month name and year, e.g. "12 مرداد 1402".
     */
    public String getDateText() {
        // month is used as an index into persian_months, so that array needs twelve entries,
        // starting from Farvardin.
        String monthName = HamlooApplication.getInstance().getResources().getStringArray(R.array.persian_months)[month];
        return day + " " + monthName + " " + year;
    }

    /**
     * Year, month and day as numbers, e.g. "1402/05/12".
     */
    public String getDateString() {
        return String.format(Locale.US, "%d/%02d/%02d", year, month + 1, day);
    }
}
