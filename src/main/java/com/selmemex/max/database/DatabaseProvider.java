/*
 * Keeps every profile setting and the band's history in one SQLite database, through static
 * methods that each reach the shared helper via getDatabase. Each setting kind has a reader that
 * copies a cursor row into a bean and a values builder that copies the bean back; its insert and
 * update pair reuse that builder. insert adds the profile_id column and update matches on it.
 * History rows are keyed by profile and a date truncated by startOf, so writes and lookups of one
 * hour or day compute the same key. No method checks whether a row already exists, so a caller
 * must choose between insert and update itself.
 */
package com.selmemex.max.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selmemex.max.been.Alarm;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.been.Remind;
import com.selmemex.max.been.Reminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The app's one SQLite database. Profiles are found by name and numbered from 1; every other table
 * is keyed by the profile id. History dates are stored as the millis of the hour's start (history_hour)
 * or of the day's start (history_day), so one hour or one day always matches exactly one row.
 */
public class DatabaseProvider {

	/**
	 * The name picks the file on disk. The version goes to SQLiteOpenHelper, which calls onUpgrade
	 * when a stored database has a lower version.
	 */
	private static final String DATABASE_NAME = "wristband.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Shared by the alarm and reminder tables, so both use the same weekday column names the
	 * readers look up.
	 */
	private static final String DAYS = "monday INTEGER, tuesday INTEGER, wednesday INTEGER, thursday INTEGER, "
			+ "friday INTEGER, saturday INTEGER, sunday INTEGER";

	/**
	 * Run in order by onCreate. goal, alarm, reminder and remind use profile_id as primary key, so
	 * each profile has at most one row in each. The history tables key on profile_id and date
	 * together, so one profile has at most one row per hour or day.
	 */
	private static final String[] SCHEMA = {
			"CREATE TABLE profile (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, gender INTEGER, "
					+ "language TEXT, height REAL, weight REAL, datetime_begin INTEGER, datetime_end INTEGER)",
			"CREATE TABLE goal (profile_id INTEGER PRIMARY KEY, step INTEGER, burn INTEGER, sleep REAL)",
			"CREATE TABLE alarm (profile_id INTEGER PRIMARY KEY, state INTEGER, hour INTEGER, minute INTEGER, "
					+ "duration TEXT, " + DAYS + ")",
			"CREATE TABLE reminder (profile_id INTEGER PRIMARY KEY, state INTEGER, begin_hour TEXT, end_hour TEXT, "
					+ "interval TEXT, " + DAYS + ")",
			"CREATE TABLE remind (profile_id INTEGER PRIMARY KEY, call_remind_state INTEGER, sms_remind_state INTEGER)",
			"CREATE TABLE history_hour (profile_id INTEGER, date INTEGER, step INTEGER, sleep_grade INTEGER, "
					+ "burn REAL, PRIMARY KEY (profile_id, date))",
			"CREATE TABLE history_day (profile_id INTEGER, date INTEGER, step INTEGER, burn REAL, sleep_quality INTEGER, "
					+ "deep_sleep_hour INTEGER, light_sleep_hour INTEGER, active_hour INTEGER, PRIMARY KEY (profile_id, date))" };

	/**
	 * Shared by every call and replaced only when a different application context arrives;
	 * getDatabase's lock guards it.
	 */
	private static DatabaseHelper helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Kept so getDatabase can tell whether this helper was built for the application context
		 * now in use.
		 */
		private final Context context;

		DatabaseHelper(Context context) {
			// null selects SQLite's default cursor factory.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created, so edits to SCHEMA reach only
			// newly created databases.
			for (String sql : SCHEMA) {
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	// One helper per application, shared by the main thread and the sync tasks.
	private static synchronized SQLiteDatabase getDatabase(Context context) {
		// The helper keeps the application context rather than the caller's, so an activity passed
		// in is not held by the static field.
		Context app = context.getApplicationContext();
		// The application context is normally the same object on every call, so this identity test
		// builds the helper once and rebuilds it only if a different one appears.
		if (helper == null || helper.context != app) {
			helper = new DatabaseHelper(app);
		}
		// Opens the database on first use, running onCreate if the file is new; after that it
		// returns the already open connection.
		return helper.getWritableDatabase();
	}

	/**
	 * Turns each arg into text with String.valueOf so ints and long dates bind as ? parameters;
	 * for example, args (3, 7200000L) become {"3", "7200000"}. A null projection selects every
	 * column, and the caller must close the returned cursor.
	 */
	private static Cursor query(Context context, String table, String where, String orderBy, Object... args) {
		String[] selectionArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			selectionArgs[i] = String.valueOf(args[i]);
		}
		return getDatabase(context).query(table, null, where, selectionArgs, null, null, orderBy);
	}

	/**
	 * Puts profile_id into the caller's values, which is why the values builders never carry it;
	 * the passed ContentValues is changed.
	 */
	private static void insert(Context context, String table, int profileID, ContentValues values) {
		values.put("profile_id", profileID);
		getDatabase(context).insert(table, null, values);
	}

	/**
	 * Changes the row with that profile_id. Where no such row exists, nothing changes and no row
	 * is added.
	 */
	private static void update(Context context, String table, int profileID, ContentValues values) {
		getDatabase(context).update(table, values, "profile_id = ?", new String[] { String.valueOf(profileID) });
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException for an absent column, so a misspelt
	 * column name fails at once instead of reading a wrong index.
	 */
	private static int getInt(Cursor cursor, String column) {
		return cursor.getInt(cursor.getColumnIndexOrThrow(column));
	}

	private static double getDouble(Cursor cursor, String column) {
		return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
	}

	private static String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	/** Millis of the start of the hour (field HOUR_OF_DAY) or of the day (field DAY_OF_MONTH) holding date. */
	private static long startOf(Calendar date, int field) {
		// Cloned so the caller's Calendar keeps its time.
		Calendar cal = (Calendar) date.clone();
		// Only the day case clears the hour; any other field, HOUR_OF_DAY included, keeps it.
		// Example: 14:37:05.250 gives 14:00:00.000 for HOUR_OF_DAY and 00:00:00.000 of the same
		// day for DAY_OF_MONTH.
		if (field == Calendar.DAY_OF_MONTH) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
		}
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// The millis depend on the Calendar's time zone, so keys computed in another zone fall on
		// different instants.
		return cal.getTimeInMillis();
	}

	/** Millis of the start of the day after the day holding date. */
	private static long startOfNextDay(Calendar date) {
		Calendar cal = (Calendar) date.clone();
		// Adding a day before truncating lets Calendar roll month and year; for example, the last
		// day of a month yields 00:00 on the first of the next month.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return startOf(cal, Calendar.DAY_OF_MONTH);
	}

	private static Calendar getDate(Cursor cursor) {
		// A fresh Calendar in the default time zone and locale, set to the stored millis.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
		return cal;
	}

	// profile
	private static Profile readProfile(Cursor cursor) {
		// Reads by column name, so column order in SCHEMA does not matter; the cursor must already
		// sit on a row.
		Profile profile = new Profile();
		profile.setID(getInt(cursor, "id"));
		profile.setName(getString(cursor, "name"));
		profile.setGender(getInt(cursor, "gender"));
		profile.setLanguage(getString(cursor, "language"));
		profile.setHeight(getDouble(cursor, "height"));
		profile.setWeight(getDouble(cursor, "weight"));
		profile.setDatetimeBegin(getInt(cursor, "datetime_begin"));
		profile.setDatetimeEnd(getInt(cursor, "datetime_end"));
		return profile;
	}

	private static ContentValues profileValues(Profile profile) {
		ContentValues values = new ContentValues();
		// id is left out, so insert lets SQLite assign it and update never changes it.
		values.put("name", profile.getName());
		values.put("gender", profile.getGender());
		values.put("language", profile.getLanguage());
		values.put("height", profile.getHeight());
		values.put("weight", profile.getWeight());
		values.put("datetime_begin", profile.getDatetimeBegin());
		values.put("datetime_end", profile.getDatetimeEnd());
		return values;
	}

	/**
	 * Since name is unique, at most one row matches; with none it returns null. The cursor is
	 * closed in both cases.
	 */
	public static Profile queryProfile(Context context, String name) {
		Cursor cursor = query(context, "profile", "name = ?", null, name);
		Profile profile = cursor.moveToFirst() ? readProfile(cursor) : null;
		cursor.close();
		return profile;
	}

	public static List<Profile> queryProfile(Context context) {
		List<Profile> profileList = new ArrayList<Profile>();
		// Ordered by id, which with AUTOINCREMENT is creation order; an empty table gives an empty
		// list.
		Cursor cursor = query(context, "profile", null, "id");
		while (cursor.moveToNext()) {
			profileList.add(readProfile(cursor));
		}
		cursor.close();
		return profileList;
	}

	public static void insertProfile(Context context, Profile profile) {
		// A name already in the table breaks the UNIQUE constraint, and no row is added.
		getDatabase(context).insert("profile", null, profileValues(profile));
	}

	public static void updateProfile(Context context, String name, Profile profile) {
		// The row is found by the old name, so passing a profile that carries a new name renames
		// it; a new name already taken by another row breaks UNIQUE.
		getDatabase(context).update("profile", profileValues(profile), "name = ?", new String[] { name });
	}

	// goal
	public static Goal queryGoal(Context context, int profileID) {
		// Returns null while the profile has no goal row yet; queryAlarm, queryReminder and
		// queryRemind behave the same way.
		Cursor cursor = query(context, "goal", "profile_id = ?", null, profileID);
		Goal goal = null;
		if (cursor.moveToFirst()) {
			goal = new Goal();
			goal.setStep(getInt(cursor, "step"));
			// Read as an int to match Goal's int field, though the column holds whatever number
			// was stored.
			goal.setBurn(getInt(cursor, "burn"));
			goal.setSleep(getDouble(cursor, "sleep"));
		}
		cursor.close();
		return goal;
	}

	private static ContentValues goalValues(Goal goal) {
		ContentValues values = new ContentValues();
		values.put("step", goal.getStep());
		values.put("burn", goal.getBurn());
		values.put("sleep", goal.getSleep());
		return values;
	}

	public static void insertGoal(Context context, int profileID, Goal goal) {
		// A second goal for the same profile adds no row, because profile_id is the table's
		// primary key; updateGoal changes the existing one.
		insert(context, "goal", profileID, goalValues(goal));
	}

	public static void updateGoal(Context context, int profileID, Goal goal) {
		update(context, "goal", profileID, goalValues(goal));
	}

	// alarm
	public static Alarm queryAlarm(Context context, int profileID) {
		Cursor cursor = query(context, "alarm", "profile_id = ?", null, profileID);
		Alarm alarm = null;
		if (cursor.moveToFirst()) {
			alarm = new Alarm();
			alarm.setState(getInt(cursor, "state"));
			alarm.setHour(getInt(cursor, "hour"));
			alarm.setMinute(getInt(cursor, "minute"));
			alarm.setDuration(getString(cursor, "duration"));
			alarm.setMonday(getInt(cursor, "monday"));
			alarm.setTuesday(getInt(cursor, "tuesday"));
			alarm.setWednesday(getInt(cursor, "wednesday"));
			alarm.setThursday(getInt(cursor, "thursday"));
			alarm.setFriday(getInt(cursor, "friday"));
			alarm.setSaturday(getInt(cursor, "saturday"));
			alarm.setSunday(getInt(cursor, "sunday"));
		}
		cursor.close();
		return alarm;
	}

	private static ContentValues alarmValues(Alarm alarm) {
		ContentValues values = new ContentValues();
		values.put("state", alarm.getState());
		values.put("hour", alarm.getHour());
		values.put("minute", alarm.getMinute());
		values.put("duration", alarm.getDuration());
		values.put("monday", alarm.getMonday());
		values.put("tuesday", alarm.getTuesday());
		values.put("wednesday", alarm.getWednesday());
		values.put("thursday", alarm.getThursday());
		values.put("friday", alarm.getFriday());
		values.put("saturday", alarm.getSaturday());
		values.put("sunday", alarm.getSunday());
		return values;
	}

	public static void insertAlarm(Context context, int profileID, Alarm alarm) {
		// As with goals, the alarm table allows one row per profile, so this only adds a profile's
		// first alarm.
		insert(context, "alarm", profileID, alarmValues(alarm));
	}

	public static void updateAlarm(Context context, int profileID, Alarm alarm) {
		update(context, "alarm", profileID, alarmValues(alarm));
	}

	// reminder
	public static Reminder queryReminder(Context context, int profileID) {
		Cursor cursor = query(context, "reminder", "profile_id = ?", null, profileID);
		Reminder reminder = null;
		if (cursor.moveToFirst()) {
			reminder = new Reminder();
			reminder.setState(getInt(cursor, "state"));
			reminder.setBegin_hour(getString(cursor, "begin_hour"));
			reminder.setEnd_hour(getString(cursor, "end_hour"));
			reminder.setInterval(getString(cursor, "interval"));
			reminder.setMonday(getInt(cursor, "monday"));
			reminder.setTuesday(getInt(cursor, "tuesday"));
			reminder.setWednesday(getInt(cursor, "wednesday"));
			reminder.setThursday(getInt(cursor, "thursday"));
			reminder.setFriday(getInt(cursor, "friday"));
			reminder.setSaturday(getInt(cursor, "saturday"));
			reminder.setSunday(getInt(cursor, "sunday"));
		}
		cursor.close();
		return reminder;
	}

	private static ContentValues reminderValues(Reminder reminder) {
		ContentValues values = new ContentValues();
		values.put("state", reminder.getState());
		values.put("begin_hour", reminder.getBegin_hour());
		values.put("end_hour", reminder.getEnd_hour());
		values.put("interval", reminder.getInterval());
		values.put("monday", reminder.getMonday());
		values.put("tuesday", reminder.getTuesday());
		values.put("wednesday", reminder.getWednesday());
		values.put("thursday", reminder.getThursday());
		values.put("friday", reminder.getFriday());
		values.put("saturday", reminder.getSaturday());
		values.put("sunday", reminder.getSunday());
		return values;
	}

	public static void insertReminder(Context context, int profileID, Reminder reminder) {
		// One reminder row per profile; later changes go through updateReminder.
		insert(context, "reminder", profileID, reminderValues(reminder));
	}

	public static void updateReminder(Context context, int profileID, Reminder reminder) {
		update(context, "reminder", profileID, reminderValues(reminder));
	}

	// remind
	public static Remind queryRemind(Context context, int profileID) {
		Cursor cursor = query(context, "remind", "profile_id = ?", null, profileID);
		Remind remind = null;
		if (cursor.moveToFirst()) {
			remind = new Remind();
			remind.setCallRemindState(getInt(cursor, "call_remind_state"));
			remind.setSMSRemindState(getInt(cursor, "sms_remind_state"));
		}
		cursor.close();
		return remind;
	}

	private static ContentValues remindValues(Remind remind) {
		ContentValues values = new ContentValues();
		values.put("call_remind_state", remind.getCallRemindState());
		values.put("sms_remind_state", remind.getSMSRemindState());
		return values;
	}

	public static void insertRemind(Context context, int profileID, Remind remind) {
		// One remind row per profile; later changes go through updateRemind.
		insert(context, "remind", profileID, remindValues(remind));
	}

	public static void updateRemind(Context context, int profileID, Remind remind) {
		update(context, "remind", profileID, remindValues(remind));
	}

	// history by hour
	private static HistoryHour readHistoryHour(Cursor cursor) {
		HistoryHour historyHour = new HistoryHour();
		// The date comes back as the start of the hour, not the exact time first given.
		historyHour.setDate(getDate(cursor));
		historyHour.setStep(getInt(cursor, "step"));
		historyHour.setSleepGrade(getInt(cursor, "sleep_grade"));
		historyHour.setBurn(getDouble(cursor, "burn"));
		return historyHour;
	}

	private static ContentValues historyHourValues(HistoryHour historyHour) {
		ContentValues values = new ContentValues();
		// Truncated to the hour, so two readings within one hour map to the same key.
		values.put("date", startOf(historyHour.getDate(), Calendar.HOUR_OF_DAY));
		values.put("step", historyHour.getStep());
		values.put("sleep_grade", historyHour.getSleepGrade());
		values.put("burn", historyHour.getBurn());
		return values;
	}

	public static HistoryHour queryHistoryHour(Context context, int profileID, Calendar hour) {
		// Any time within the hour finds the row; 09:00 and 09:59 give the same key.
		Cursor cursor = query(context, "history_hour", "profile_id = ? AND date = ?", null, profileID,
				startOf(hour, Calendar.HOUR_OF_DAY));
		HistoryHour historyHour = cursor.moveToFirst() ? readHistoryHour(cursor) : null;
		cursor.close();
		return historyHour;
	}

	/** That day's saved hours, in hour order. */
	public static List<HistoryHour> queryHistoryHourOfDay(Context context, int profileID, Calendar day) {
		List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();
		// A half-open range from the day's start up to the next day's start, so the next
		// midnight's hour is excluded. Sorting by date returns the hours in order, and no match
		// gives an empty list.
		Cursor cursor = query(context, "history_hour", "profile_id = ? AND date >= ? AND date < ?", "date", profileID,
				startOf(day, Calendar.DAY_OF_MONTH), startOfNextDay(day));
		while (cursor.moveToNext()) {
			historyHourList.add(readHistoryHour(cursor));
		}
		cursor.close();
		return historyHourList;
	}

	public static void insertHistoryHour(Context context, int profileID, HistoryHour historyHour) {
		// Inserting the same hour twice adds nothing the second time, because (profile_id, date)
		// is the primary key.
		insert(context, "history_hour", profileID, historyHourValues(historyHour));
	}

	public static void updateHistoryHour(Context context, int profileID, HistoryHour historyHour) {
		ContentValues values = historyHourValues(historyHour);
		// Matches on the truncated date already in values, which is the key insertHistoryHour
		// stored for that hour; the date column is rewritten with the same value.
		getDatabase(context).update("history_hour", values, "profile_id = ? AND date = ?",
				new String[] { String.valueOf(profileID), values.getAsString("date") });
	}

	// history by day
	public static HistoryDay queryHistoryDate(Context context, int profileID, Calendar day) {
		// Truncated to the day's start, the same key historyDayValues writes.
		Cursor cursor = query(context, "history_day", "profile_id = ? AND date = ?", null, profileID,
				startOf(day, Calendar.DAY_OF_MONTH));
		HistoryDay historyDay = null;
		if (cursor.moveToFirst()) {
			historyDay = new HistoryDay();
			historyDay.setDate(getDate(cursor));
			historyDay.setStep(getInt(cursor, "step"));
			historyDay.setBurn(getDouble(cursor, "burn"));
			historyDay.setSleepQuality(getInt(cursor, "sleep_quality"));
			historyDay.setDeepSleepHour(getInt(cursor, "deep_sleep_hour"));
			historyDay.setLightSleepHour(getInt(cursor, "light_sleep_hour"));
			historyDay.setActiveHour(getInt(cursor, "active_hour"));
		}
		cursor.close();
		return historyDay;
	}

	private static ContentValues historyDayValues(HistoryDay historyDay) {
		ContentValues values = new ContentValues();
		// Rounding to the day's start makes every time in a day share one row.
		values.put("date", startOf(historyDay.getDate(), Calendar.DAY_OF_MONTH));
		values.put("step", historyDay.getStep());
		values.put("burn", historyDay.getBurn());
		values.put("sleep_quality", historyDay.getSleepQuality());
		values.put("deep_sleep_hour", historyDay.getDeepSleepHour());
		values.put("light_sleep_hour", historyDay.getLightSleepHour());
		values.put("active_hour", historyDay.getActiveHour());
		return values;
	}

	public static void insertHistoryDate(Context context, int profileID, HistoryDay historyDay) {
		// A second insert for the same profile and day adds no row; updateHistoryDate changes it
		// instead.
		insert(context, "history_day", profileID, historyDayValues(historyDay));
	}

	public static void updateHistoryDate(Context context, int profileID, HistoryDay historyDay) {
		ContentValues values = historyDayValues(historyDay);
		// Finds the row by the same truncated day key that the insert stored.
		getDatabase(context).update("history_day", values, "profile_id = ? AND date = ?",
				new String[] { String.valueOf(profileID), values.getAsString("date") });
	}

	// deletes
	/** Removes, for every profile, the hours that start after now's hour and the days after today. */
	public static void deleteHistoryAfterNow(Context context, Calendar now) {
		SQLiteDatabase db = getDatabase(context);
		// Each table is cut at its own key: hours after the current hour's start and days after
		// today's start, so now's own hour and day stay. With no profile filter, every profile's
		// history is trimmed.
		db.delete("history_hour", "date > ?", new String[] { String.valueOf(startOf(now, Calendar.HOUR_OF_DAY)) });
		db.delete("history_day", "date > ?", new String[] { String.valueOf(startOf(now, Calendar.DAY_OF_MONTH)) });
	}

	public static void deleteADayHistoryHour(Context context, int profileID, Calendar day) {
		// The same half-open day range as queryHistoryHourOfDay, removing that day's hours for one
		// profile only.
		getDatabase(context).delete("history_hour", "profile_id = ? AND date >= ? AND date < ?",
				new String[] { String.valueOf(profileID), String.valueOf(startOf(day, Calendar.DAY_OF_MONTH)),
						String.valueOf(startOfNextDay(day)) });
	}

	public static void deleteHistoryDate(Context context, int profileID, Calendar day) {
		// Removes at most one row, the one keyed by that day's start.
		getDatabase(context).delete("history_day", "profile_id = ? AND date = ?",
				new String[] { String.valueOf(profileID), String.valueOf(startOf(day, Calendar.DAY_OF_MONTH)) });
	}
}
