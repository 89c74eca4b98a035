/*
 * Plain holder of a profile's inactivity reminder. DatabaseProvider.queryReminder fills it from
 * the reminder row, and reminderValues writes every field back, one column per field, under the
 * profile's id.
 */
package com.selmemex.max.been;

/**
 * The inactivity reminder of a profile. State 0 is on; a day flag of 0 means the reminder is on that day.
 */
public class Reminder {

	private int state;
	/**
	 * The begin hour, end hour and interval are kept as text in TEXT columns. Nothing here parses
	 * or compares them, so an end before the begin is stored as given.
	 */
	private String begin_hour;
	private String end_hour;
	private String interval;
	/**
	 * Each weekday flag is an int in its own INTEGER column, stored unchanged whatever its value.
	 */
	private int monday;
	private int tuesday;
	private int wednesday;
	private int thursday;
	private int friday;
	private int saturday;
	private int sunday;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getBegin_hour() {
		return begin_hour;
	}

	public void setBegin_hour(String begin_hour) {
		this.begin_hour = begin_hour;
	}

	public String getEnd_hour() {
		return end_hour;
	}

	public void setEnd_hour(String end_hour) {
		this.end_hour = end_hour;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public int getMonday() {
		return monday;
	}

	public void setMonday(int monday) {
		this.monday = monday;
	}

	public int getTuesday() {
		return tuesday;
	}

	public void setTuesday(int tuesday) {
		this.tuesday = tuesday;
	}

	public int getWednesday() {
		return wednesday;
	}

	public void setWednesday(int wednesday) {
		this.wednesday = wednesday;
	}

	public int getThursday() {
		return thursday;
	}

	public void setThursday(int thursday) {
		this.thursday = thursday;
	}

	public int getFriday() {
		return friday;
	}

	public void setFriday(int friday) {
		this.friday = friday;
	}

	public int getSaturday() {
		return saturday;
	}

	public void setSaturday(int saturday) {
		this.saturday = saturday;
	}

	public int getSunday() {
		return sunday;
	}

	public void setSunday(int sunday) {
		this.sunday = sunday;
	}
}
