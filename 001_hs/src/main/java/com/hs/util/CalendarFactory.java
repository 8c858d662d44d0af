package com.hs.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class CalendarFactory {
	/**
	 * Only static factory methods; no instances.
	 */
	private CalendarFactory() {
	}

	// Central European time: DST from the last Sunday of March to the last
	// Sunday of October, switching at 01:00 UTC.
	private static final SimpleTimeZone timeZone = new SimpleTimeZone(
			3600000, "Europe/Budapest", Calendar.MARCH, -1, 1, 3600000,
			SimpleTimeZone.UTC_TIME, Calendar.OCTOBER, -1, 1, 3600000,
			SimpleTimeZone.UTC_TIME, 3600000); 

	private static Locale locale = Locale.getDefault();

	public static GregorianCalendar getGregorianCalendarInstance() {
		return getGregorianCalendarInstance(locale);
	}

	public static GregorianCalendar getGregorianCalendarInstance(Locale l) {
		// Every call also replaces the JVM-wide default time zone, affecting all other date code
		// in the process.
		TimeZone.setDefault(timeZone);
		return new GregorianCalendar(timeZone, l);
	}

	public static void changeLocale(final Locale l) {
		// A null locale is ignored, so the stored locale never becomes null.
		if (l == null || l.equals(locale))
			return;
		locale = l;
	}
}
