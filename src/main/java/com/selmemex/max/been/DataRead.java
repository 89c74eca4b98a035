/*
 * Plain holder grouping three days of history with a battery level. It checks nothing, so an unset
 * day stays null and an unset level stays 0.
 */
package com.selmemex.max.been;

/**
 * What one audio-jack read holds: three days of history and the battery level.
 */
public class DataRead {

	/**
	 * Each day is held by reference as given to its setter.
	 */
	private HistoryDay todayHistory;
	private HistoryDay yesterdayHistory;
	private HistoryDay beforeYesterdayHistory;
	/**
	 * Any int is accepted, with no range enforced.
	 */
	private int battaryLevel;

	public HistoryDay getTodayHistory() {
		return todayHistory;
	}

	public void setTodayHistory(HistoryDay todayHistory) {
		this.todayHistory = todayHistory;
	}

	public HistoryDay getYesterdayHistory() {
		return yesterdayHistory;
	}

	public void setYesterdayHistory(HistoryDay yesterdayHistory) {
		this.yesterdayHistory = yesterdayHistory;
	}

	public HistoryDay getBeforeYesterdayHistory() {
		return beforeYesterdayHistory;
	}

	public void setBeforeYesterdayHistory(HistoryDay beforeYesterdayHistory) {
		this.beforeYesterdayHistory = beforeYesterdayHistory;
	}

	public int getBattaryLevel() {
		return battaryLevel;
	}

	public void setBattaryLevel(int battaryLevel) {
		this.battaryLevel = battaryLevel;
	}
}
