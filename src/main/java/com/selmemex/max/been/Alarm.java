/*
 * Plain holder of one profile's alarm. DatabaseProvider.queryAlarm copies the alarm row into it
 * column by column, and alarmValues copies every getter back into a row. Any field added here
 * therefore needs a matching column, a read line and a write line there.
 */
package com.selmemex.max.been;

/**
 * The band's alarm of a profile. State 0 is on; a day flag of 0 means the alarm repeats that day.
 */
public class Alarm {

	/**
	 * Stored unchanged in the INTEGER column state; nothing here limits it to particular values.
	 */
	private int state;
	/**
	 * Hour and minute are separate ints with no range check, each written to its own column.
	 */
	private int hour;
	private int minute;
	/**
	 * Free text, kept in the TEXT column duration; nothing in this class or the database layer
	 * parses it into minutes.
	 */
	private String duration;
	/**
	 * One int flag per weekday, each in its own INTEGER column, from the DAYS columns shared with
	 * the reminder table.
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

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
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
