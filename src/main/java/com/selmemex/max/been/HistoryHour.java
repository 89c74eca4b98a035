package com.selmemex.max.been;

import java.util.Calendar;

/**
 * One hour of band history: steps or a sleep grade, and the calories burned.
 */
public class HistoryHour {

	/**
	 * Any time in the hour works. The row is keyed by the hour's start, and that start is what a
	 * read returns.
	 */
	private Calendar date;
	private int step;
	private int sleepGrade;
	private double burn;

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

	public int getSleepGrade() {
		return sleepGrade;
	}

	public void setSleepGrade(int sleepGrade) {
		this.sleepGrade = sleepGrade;
	}

	public double getBurn() {
		return burn;
	}

	public void setBurn(double burn) {
		this.burn = burn;
	}
}
