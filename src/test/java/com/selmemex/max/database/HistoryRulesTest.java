/*
 * Saves hour and day rows for profiles 1 and 2 through BluetoothActivity, then reads them back
 * with DatabaseProvider queries. Each assertion shows the key a row is found by: profile plus
 * clock hour for hours, and profile plus calendar date for days. The exact row counts assume the
 * tables start empty in each test.
 */
package com.selmemex.max.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.selmemex.max.been.DataRead;
import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.splash.BluetoothActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The insert-or-update and delete rules of the history tables, through BluetoothActivity's save and delete. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Works on a clone so the caller's calendar stays put. Only the minute is set, so seconds and
	 * milliseconds carry over.
	 */
	private static Calendar at(Calendar day, int field, int add, int minute) {
		Calendar cal = (Calendar) day.clone();
		cal.add(field, add);
		cal.set(Calendar.MINUTE, minute);
		return cal;
	}

	private static Calendar at(Calendar day, int hour, int minute) {
		return at(day, Calendar.HOUR_OF_DAY, hour, minute);
	}

	/**
	 * Burn is a tenth of the steps, so 250 steps give the 25.0 checked below.
	 */
	private static HistoryHour hour(Calendar date, int step) {
		HistoryHour historyHour = new HistoryHour();
		historyHour.setDate(date);
		historyHour.setStep(step);
		historyHour.setBurn(step / 10.0);
		return historyHour;
	}

	/**
	 * Deep sleep is the steps modulo 7, so 1500 steps give 2; this lets a check tell which save a
	 * row came from.
	 */
	private static HistoryDay day(Calendar date, int step) {
		HistoryDay historyDay = new HistoryDay();
		historyDay.setDate(date);
		historyDay.setStep(step);
		historyDay.setDeepSleepHour(step % 7);
		return historyDay;
	}

	private static DataRead read(HistoryDay today, HistoryDay yesterday) {
		DataRead read = new DataRead();
		read.setTodayHistory(today);
		read.setYesterdayHistory(yesterday);
		return read;
	}

	@Test
	public void savingAnHourOrADayAgainUpdatesItsOneRow() {
		Calendar yesterday = CalendarHelper.getYesterday(CalendarHelper.getToday());
		BluetoothActivity.saveHistoryHour(context, Arrays.asList(hour(at(yesterday, 9, 0), 100)), 1);
		// 09:30 falls in the 09 hour row written just before, so 250 replaces 100 there, while
		// 10:00 adds a second row.
		BluetoothActivity.saveHistoryHour(context, Arrays.asList(hour(at(yesterday, 9, 30), 250),
				hour(at(yesterday, 10, 0), 30)), 1);
		// The same hour under profile 2 makes a row of its own and leaves profile 1's row as it
		// is.
		BluetoothActivity.saveHistoryHour(context, Arrays.asList(hour(at(yesterday, 9, 0), 7)), 2);

		List<HistoryHour> hours = DatabaseProvider.queryHistoryHourOfDay(context, 1, yesterday);
		assertEquals(2, hours.size());
		assertEquals(250, hours.get(0).getStep());
		assertEquals(25.0, hours.get(0).getBurn(), 0.001);
		assertEquals(9, hours.get(0).getDate().get(Calendar.HOUR_OF_DAY));
		assertEquals(30, hours.get(1).getStep());
		assertEquals(7, DatabaseProvider.queryHistoryHourOfDay(context, 2, yesterday).get(0).getStep());

		Calendar today = CalendarHelper.getToday();
		BluetoothActivity.saveHistoryDate(context, read(day(today, 1000), day(yesterday, 800)), 1);
		// Today is saved again, this time at the current clock time and with no yesterday. Today's
		// row is updated to 1500 and yesterday keeps 800.
		BluetoothActivity.saveHistoryDate(context, read(day(Calendar.getInstance(), 1500), null), 1);
		assertEquals(1500, DatabaseProvider.queryHistoryDate(context, 1, today).getStep());
		assertEquals(1500 % 7, DatabaseProvider.queryHistoryDate(context, 1, today).getDeepSleepHour());
		// Queried 20 hours into the day, the day row is still found, because day rows match on the
		// date.
		assertEquals(800, DatabaseProvider.queryHistoryDate(context, 1, at(yesterday, 20, 0)).getStep());
		assertNull(DatabaseProvider.queryHistoryDate(context, 2, today));
	}

	@Test
	public void deletesRemoveOnlyTheRowsAfterNowOrOfThatDay() {
		Calendar now = Calendar.getInstance();
		Calendar today = CalendarHelper.getToday();
		Calendar yesterday = CalendarHelper.getYesterday(today);
		// One minute before today, with the minute then set to 0, is the start of the last hour
		// before today.
		Calendar lastHourYesterday = at(today, Calendar.MINUTE, -1, 0);
		// One hour after now, on the hour, so it stays later than now even near midnight.
		Calendar nextHour = at(now, 1, 0);
		Calendar tomorrow = at(today, Calendar.DAY_OF_MONTH, 1, 0);
		BluetoothActivity.saveHistoryHour(context, Arrays.asList(hour(lastHourYesterday, 1), hour(at(now, 0, 0), 2),
				hour(nextHour, 3)), 1);
		BluetoothActivity.saveHistoryHour(context, Arrays.asList(hour(at(now, 0, 0), 4)), 2);
		BluetoothActivity.saveHistoryDate(context, read(day(today, 5), day(yesterday, 6)), 1);
		BluetoothActivity.saveHistoryDate(context, read(day(tomorrow, 7), null), 1);
		BluetoothActivity.saveHistoryDate(context, read(day(today, 8), null), 2);

		// Only the hour row after now and tomorrow's day row go; the rows for the current hour and
		// for today stay.
		DatabaseProvider.deleteHistoryAfterNow(context, now);
		assertNull(DatabaseProvider.queryHistoryHour(context, 1, nextHour));
		assertNull(DatabaseProvider.queryHistoryDate(context, 1, tomorrow));
		assertNotNull(DatabaseProvider.queryHistoryHour(context, 1, now));
		assertNotNull(DatabaseProvider.queryHistoryDate(context, 1, today));

		// Clears profile 1's hour and day rows of today only; yesterday's rows and all of profile
		// 2's rows remain, as checked below.
		BluetoothActivity.deleteAllHistoryToday(context, 1, today);
		assertNull(DatabaseProvider.queryHistoryHour(context, 1, now));
		assertNull(DatabaseProvider.queryHistoryDate(context, 1, today));
		assertEquals(1, DatabaseProvider.queryHistoryHour(context, 1, lastHourYesterday).getStep());
		assertEquals(6, DatabaseProvider.queryHistoryDate(context, 1, yesterday).getStep());
		assertEquals(4, DatabaseProvider.queryHistoryHour(context, 2, now).getStep());
		assertEquals(8, DatabaseProvider.queryHistoryDate(context, 2, today).getStep());
	}
}
