/*
 * getToday clears the time fields of the current instant. The other two methods step a clone of
 * the given day back by whole days, so the caller's calendar stays unchanged.
 */
package com.selmemex.max.helper;

import java.util.Calendar;

/**
 * Days as calendars at 00:00, as the audio-jack sync dates its three days.
 */
public class CalendarHelper {

	public static Calendar getToday() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today;
	}

	public static Calendar getYesterday(Calendar today) {
		return getDaysBefore(today, 1);
	}

	public static Calendar getDateBeforeYesterday(Calendar today) {
		return getDaysBefore(today, 2);
	}

	private static Calendar getDaysBefore(Calendar today, int days) {
		Calendar day = (Calendar) today.clone();
		// DAY_OF_MONTH rolls over months and years, so one day before March 1 is the last day of
		// February.
		day.add(Calendar.DAY_OF_MONTH, -days);
		return day;
	}
}
