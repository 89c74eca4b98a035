package com.selmemex.max.global;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Constants shared by the screens: the band's name prefix, number and date formats, and the
 * values the wheels offer.
 */
public class Global {

	/** A band advertises a name that starts with this prefix. */
	public static final String DEVICE_NAME = "MAX";

	/** Two digits, as in "07". */
	public static final DecimalFormat df_1 = new DecimalFormat("00");

	/** A whole number, as in "175". */
	public static final DecimalFormat df_1_1 = new DecimalFormat("0");

	/** "year-month-day hour", the text ParserHelper builds for one hour of history. */
	public static final SimpleDateFormat sdf_3 = new SimpleDateFormat("yyyy-MM-dd H", Locale.ENGLISH);

	/** Begin hours. */
	public static final String[] ARRAY_HOUR_23 = { "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10",
			"11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23" };

	/** End hours. */
	public static final String[] ARRAY_HOUR_24 = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11",
			"12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24" };

	/**
	 * Sixty entries, "00" to "59". Each entry's index equals its minute.
	 */
	public static final String[] ARRAY_MINUTE_ONE = { "00", "01", "02", "03", "04", "05", "06", "07", "08", "09",
			"10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26",
			"27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "40", "41", "42", "43",
			"44", "45", "46", "47", "48", "49", "50", "51", "52", "53", "54", "55", "56", "57", "58", "59" };

	/** The band's languages; the band's mark for each is its position plus one. */
	public static final String[] ARRAY_LANGUAGE = { "English", "Chinese" };

	/**
	 * Six choices, from 15 to 120 minutes, kept as text ending in "mins".
	 */
	public static final String[] ARRAY_DURATION = { "15mins", "30mins", "45mins", "60mins", "90mins", "120mins" };
}
