/*
 * Plain holder of one profile row. DatabaseProvider fills it with readProfile and writes it with
 * profileValues, which copies every field except ID, because SQLite assigns the id on insert.
 */
package com.selmemex.max.been;

/**
 * A user profile; the name selects it, the ID keys its goal, alarm, reminder, remind and history rows.
 */
public class Profile {

	/**
	 * Filled only when the profile is read from the database; a Profile built in memory keeps 0
	 * until read back. The other tables use this value as profile_id.
	 */
	private int ID;
	/**
	 * Must be unique across profiles, since the name column is UNIQUE and updateProfile finds the
	 * row by it.
	 */
	private String name;
	private int gender;
	private String language;
	private double height;
	private double weight;
	private int datetimeBegin;
	private int datetimeEnd;

	public int getID() {
		return ID;
	}

	public void setID(int ID) {
		this.ID = ID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public int getDatetimeBegin() {
		return datetimeBegin;
	}

	public void setDatetimeBegin(int datetimeBegin) {
		this.datetimeBegin = datetimeBegin;
	}

	public int getDatetimeEnd() {
		return datetimeEnd;
	}

	public void setDatetimeEnd(int datetimeEnd) {
		this.datetimeEnd = datetimeEnd;
	}
}
