/*
 * One day of totals in the form DatabaseProvider keeps in history_day. Before storing,
 * historyDayValues rounds date down to the start of its day, so any time within the day selects
 * the same row.
 */
package com.selmemex.max.been;

import java.util.Calendar;

/**
 * One day of history as the audio-jack sync reports it.
 */
public class HistoryDay {

	/**
	 * Held by reference, as the setter keeps the given Calendar, so a later change to that
	 * Calendar changes this record. On read it comes back as the day's start.
	 */
	private Calendar date;
	private int step;
	/**
	 * A double, stored in a REAL column, unlike Goal's int calorie goal.
	 */
	private double burn;
	private int sleepQuality;
	private int deepSleepHour;
	private int lightSleepHour;
	private int activeHour;

	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public double getBurn() {
		return burn;
	}

	public void setBurn(double burn) {
		this.burn = burn;
	}

	public int getSleepQuality() {
		return sleepQuality;
	}

	public void setSleepQuality(int sleepQuality) {
		this.sleepQuality = sleepQuality;
	}

	public int getDeepSleepHour() {
		return deepSleepHour;
	}

	public void setDeepSleepHour(int deepSleepHour) {
		this.deepSleepHour = deepSleepHour;
	}

	public int getLightSleepHour() {
		return lightSleepHour;
	}

	public void setLightSleepHour(int lightSleepHour) {
		this.lightSleepHour = lightSleepHour;
	}

	public int getActiveHour() {
		return activeHour;
	}

	public void setActiveHour(int activeHour) {
		this.activeHour = activeHour;
	}
}
