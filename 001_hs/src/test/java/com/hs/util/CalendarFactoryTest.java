/*
 * Tests CalendarFactory's calendars: the zone's offset on each side of the summer-time switches,
 * and the first day of the week taken from the locale stored by changeLocale. That locale is
 * static state, so the second test leaves Locale.GERMANY stored for whatever runs after it.
 */
package com.hs.util;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

public class CalendarFactoryTest {

    /**
     * Builds the instant of a UTC wall time and returns the calendar zone's offset at that instant
     * in whole hours, e.g. 7,200,000 ms gives 2.
     */
    private static int offsetHoursAt(GregorianCalendar cal, int year, int month, int day, int utcHour, int utcMinute) {
        GregorianCalendar utc = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
        // Zeroes the fields that set does not cover, seconds and milliseconds included.
        utc.clear();
        utc.set(year, month, day, utcHour, utcMinute);
        return cal.getTimeZone().getOffset(utc.getTimeInMillis()) / 3600000;
    }

    @Test
    public void summerTimeFromLastSundayOfMarchToLastSundayOfOctober() {
        GregorianCalendar cal = CalendarFactory.getGregorianCalendarInstance();
        // 2026: last Sundays are 29 March and 25 October; the switch is at 01:00 UTC
        assertEquals(1, offsetHoursAt(cal, 2026, Calendar.MARCH, 29, 0, 59));
        assertEquals(2, offsetHoursAt(cal, 2026, Calendar.MARCH, 29, 1, 0));
        assertEquals(2, offsetHoursAt(cal, 2026, Calendar.OCTOBER, 25, 0, 59));
        assertEquals(1, offsetHoursAt(cal, 2026, Calendar.OCTOBER, 25, 1, 0));
    }

    @Test
    public void storedLocaleIsUsedAndNullIgnored() {
        CalendarFactory.changeLocale(Locale.US);
        CalendarFactory.changeLocale(null);
        assertEquals(Calendar.SUNDAY, CalendarFactory.getGregorianCalendarInstance().getFirstDayOfWeek());
        CalendarFactory.changeLocale(Locale.GERMANY);
        assertEquals(Calendar.MONDAY, CalendarFactory.getGregorianCalendarInstance().getFirstDayOfWeek());
        assertEquals(Calendar.SUNDAY, CalendarFactory.getGregorianCalendarInstance(Locale.US).getFirstDayOfWeek());
    }
}
