/*
 * Converts between app data and the fixed 20-byte packets exchanged with a wristband. The parse
 * methods turn incoming packets into step, sleep, battery and identifier values. The get methods
 * build outgoing command packets from the profile, goal and alarm that DatabaseProvider returns.
 * Those records are looked up either by the profile name saved in the "KEY_WRISTBAND" preferences
 * or by the ID from BluetoothActivity.initProfileID. Byte 0 of every built packet holds a command
 * code. parse35mmValue and get35mmValue share a checksum rule: byte 19 equals the sum of unsigned
 * bytes 0-18 modulo 256.
 */
package com.selmemex.max.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selmemex.max.been.Alarm;
import com.selmemex.max.been.DataRead;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.been.Reminder;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.splash.BluetoothActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stateless: every member is static, so calls need no setup and may come in any order.
 */
public class ParserHelper {
	
	/**
	 * Fallbacks used when no profile, goal or alarm record exists, or when a stored height or
	 * weight is zero.
	 */
	public static final int DEFAULT_GENDER = 1;
	public static final double DEFAULT_WEIGHT = 70;
	public static final double DEFAULT_HEIGHT = 175;
	public static final double DEFAULT_STEP_DISTANCE = 78.75;
	public static final int DEFAULT_ALARM_REPEAT = 0; 
	public static final int DEFAULT_ALARM_HOUR = 0; 
	public static final int DEFAULT_ALARM_MINUTE = 0;
	public static final int DEFAULT_DAY_TIME_BEGIN = 9; 
	public static final int DEFAULT_DAY_TIME_END = 21; 
	public static final int DEFAULT_GOAL = 10000;
	public static final int DEFAULT_GOAL_BURN = 100;
	public static final double DEFAULT_GOAL_SLEEP = 8.0;
	public static final int DEFAULT_GOAL_STEP = 2000;
	/**
	 * Hour values below this are step counts, values above it are sleep grades offset by it, and a
	 * value equal to it is neither.
	 */
	private static final int STEP_SLEEP_BOUNDARY = 65280;
	
	/**
	 * Splits an hourly history packet into six HistoryHour entries starting at the hour in byte 5.
	 * Expects at least 20 bytes, otherwise indexing throws. Returns null when byte 1 or byte 2 is
	 * 255.
	 */
	public static List<HistoryHour> parseActivity(byte[] value){
		
		System.out.println(Arrays.toString(value));
		
		List<HistoryHour> historyhourList = null;
		
		// Java bytes are signed, so negatives are shifted into 0-255, for example -1 becomes 255.
		int[] dat = new int[20];
		for (int i = 0; i < 20; i++) {
			if (value[i] >= 0) {
				dat[i] = value[i];
			} else {
				dat[i] = 256 + value[i];
			}
		}
		
		if (dat[1] != 255 && dat[2] != 255) {
			
			historyhourList = new ArrayList<HistoryHour>();
			
			// Byte 1 carries the hundreds of the year and byte 2 the remainder.
			int year = dat[1]*100 + dat[2];
			int month = dat[3];
			int day = dat[4];
			int beginHour = dat[5];
			// Hour i reads its big-endian 16-bit value from bytes 6+2i and 7+2i, so the six hours
			// cover bytes 6 to 17.
			for(int i = 0; i < 6; i++){
				String datetime = year + "-" + Global.df_1.format(month) + "-" + Global.df_1.format(day) +
						" " + (beginHour+i);
				int indexBegin = 6+i*2;
				int indexEnd = 7+i*2;
				// Two 8-bit strings are joined and parsed as binary, which equals high*256+low,
				// for example bytes 0x01,0xF4 give 500.
				String valueStr = byteToBinaryString(dat[indexBegin]) + byteToBinaryString(dat[indexEnd]);
				int hourValue = Integer.parseInt(valueStr, 2);
				
				System.out.println(datetime + ", " + hourValue);
				
				try {
					Date date = Global.sdf_3.parse(datetime);
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					HistoryHour history = new HistoryHour();
					history.setDate(cal);
					// Bytes 0xFF,0x02 give 65282, which is above the boundary, so the sleep grade
					// is 2.
					if (hourValue < STEP_SLEEP_BOUNDARY) { // step
						history.setStep(hourValue);
					} else if (hourValue > STEP_SLEEP_BOUNDARY) { // sleep
						int sleep = hourValue - STEP_SLEEP_BOUNDARY;
						history.setSleepGrade(sleep);
					}
					// An entry is still added when the value equals the boundary, carrying only
					// its date.
					historyhourList.add(history);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return historyhourList;
	}
	
	/**
	 * Reads only the header date and start hour of an hourly history packet, in the same layout as
	 * parseActivity. Returns null when byte 1 or byte 2 is 255.
	 */
	public static String parseActivityDate(byte[] value){
		
		System.out.println(Arrays.toString(value));
		
		String datetime = null;
		
		int[] dat = new int[20];
		for (int i = 0; i < 20; i++) {
			if (value[i] >= 0) {
				dat[i] = value[i];
			} else {
				dat[i] = 256 + value[i];
			}
		}
		
		if (dat[1] != 255 && dat[2] != 255) {
			
			int year = dat[1]*100 + dat[2];
			int month = dat[3];
			int day = dat[4];
			int beginHour = dat[5];
			datetime = year + "-" + Global.df_1.format(month) + "-" + Global.df_1.format(day) +
						" " + beginHour;
		}
		
		return datetime;
	}
	
	/**
	 * Reads a count reply packet: byte 1 is returned as the serial number and byte 2 is the count.
	 * The date in bytes 3-6 is only printed.
	 */
	public static int parseActivitySn (byte[] value) {
		 
		int[] dat = new int[20];
		for (int i = 0; i < 20; i++) {
			if (value[i] >= 0) {
				dat[i] = value[i];
			} else {
				dat[i] = 256 + value[i];
			}
		}
		
		int sn = dat[1];
		
		int count = dat[2];
		
		System.out.println("3\u5b57\u8282" + value[3] + ", 4\u5b57\u8282" + value[4] + ", 5\u5b57\u8282" + value[5] + ", 6\u5b57\u8282" + value[6] );
		// Here the date starts at byte 3, one byte later than in the hourly packets.
		int year = dat[3] * 100 + dat[4];
		int month = dat[5];
		int day = dat[6];
		System.out.println("sn:" + sn + "\ncount:" + count + "\ndate:" + year + "-" + month + "-" + day);
		
		return sn;
		
	}
	
	/**
	 * Same decoding as parseActivitySn but returns byte 2, the count.
	 */
	public static int parseActivityCount (byte[] value) {
		 
		int[]dat=new int[20];
		for (int i=0;i<20;i++){
			if (value[i]>=0){
				dat[i]=value[i];
			}else {
				dat[i]=256+value[i];
			}
		}
		
		int sn = dat[1];
		
		int count = dat[2];
		
		System.out.println("3\u5b57\u8282" + value[3] + ", 4\u5b57\u8282" + value[4] + ", 5\u5b57\u8282" + value[5] + ", 6\u5b57\u8282" + value[6] );
		int year = dat[3] * 100 + dat[4];
		int month = dat[5];
		int day = dat[6];
		System.out.println("sn:" + sn + "\ncount:" + count + "\ndate:" + year + "-" + month + "-" + day);
		
		return count;
		
	}
	
/**
 * Builds an 8-character uppercase hex string from bytes 2-5.
 */
public static String parseZoon (byte[] value) {
		 
		
		int[]dat=new int[20];
		for (int i=0;i<20;i++){
			if (value[i]>=0){
				dat[i]=value[i];
			}else {
				dat[i]=256+value[i];
			}
		}
		StringBuffer sb = new StringBuffer();
		String id = null;
		
		// Each byte gets two hex digits, so 0x0A becomes "0A", and bytes 0x0A,0xFF,0x01,0x20 give
		// "0AFF0120".
		for(int i = 2; i < 6; i++){
			id = Integer.toHexString(dat[i]);
			if(id.length() == 1){
				id = "0" + id;
			}
			sb.append(id);
		}

		return sb.toString().toUpperCase(Locale.ENGLISH);
	}
	
	/**
	 * Parses a 3.5mm data packet: bytes 1-6 hold the step counts of today, yesterday
	 * and the day before (low byte first), bytes 10-12 the deep/light sleep hours
	 * (high/low nibble), bytes 13-15 the sleep quality, byte 16 the battery level
	 * and byte 19 the checksum of bytes 0-18.
	 * @return the parsed data, or null if the checksum does not match
	 */
	public static DataRead parse35mmValue(Context context, byte[] bytedat){
		
		// Holds the unsigned values of the packet.
		int[] dat = new int[20];
		
		System.out.println("Start data Process...");
		int sum = 0;
		// Only bytes 0-18 are added, because byte 19 is the checksum itself.
		for (int i = 0; i < 20; i++) {
			if (bytedat[i] >= 0) {
				dat[i] = bytedat[i];
			} else {
				dat[i] = 256 + bytedat[i];
			}
			if(i < 19){
				sum += dat[i];
			}
		}
		
		// A byte sum of 700 passes only when byte 19 is 700 % 256 = 188.
		if (sum % 256 == dat[19]) {
			
			// Gender, height and weight come from the profile named in preferences and feed the
			// calorie calculation.
			SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
			String profile_name = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
			
			int gender = DEFAULT_GENDER;
			double weight = DEFAULT_WEIGHT;
			double height = DEFAULT_HEIGHT;
			
			Profile profile = DatabaseProvider.queryProfile(context, profile_name);
			
			// Zero height or weight keeps the default, but gender is taken as stored.
			if (profile != null) {
				gender = profile.getGender();
				double heightTemp = profile.getHeight();
				double weightTemp = profile.getWeight();
				if(heightTemp != 0){
					height = heightTemp;
				}
				if(weightTemp != 0){
					weight = weightTemp;
				}
			}
			
			// burn
			int firstDayStep = dat[1]+dat[2]*256;
			// Each step count is little-endian, so bytes 0x10,0x27 give 16+39*256 = 10000 steps.
			int secondDayStep = dat[3]+dat[4]*256;
			int thirdDayStep = dat[5]+dat[6]*256;
			
			double firstDayCal = CalculateHelper.calculateBurn(gender, height, weight, firstDayStep);
			double secondDayCal = CalculateHelper.calculateBurn(gender, height, weight, secondDayStep);
			double thirdDayCal = CalculateHelper.calculateBurn(gender, height, weight, thirdDayStep);
			
			// sleep
			String firstDaySleepStr = byteToBinaryString(dat[10]);
			// Byte 0x53 pads to "01010011", which gives deep sleep 5 hours, light sleep 3 hours
			// and an active time of 24-5-3 = 16 hours.
			int firstDayDeepSleepHour = intForHigh4Bit(firstDaySleepStr);
			int firstDayLightSleepHour = intForLow4Bit(firstDaySleepStr);
			int firstDayActiveHour = 24 - firstDayDeepSleepHour - firstDayLightSleepHour;
			
			String secondDaySleepStr = byteToBinaryString(dat[11]);
			int secondDayDeepSleepHour = intForHigh4Bit(secondDaySleepStr);
			int secondDayLightSleepHour = intForLow4Bit(secondDaySleepStr);
			int secondDayActiveHour = 24 - secondDayDeepSleepHour - secondDayLightSleepHour;
			
			String thirdDaySleepStr = byteToBinaryString(dat[12]);
			int thirdDayDeepSleepHour = intForHigh4Bit(thirdDaySleepStr);
			int thirdDayLightSleepHour = intForLow4Bit(thirdDaySleepStr);
			int thirdDayActiveHour = 24 - thirdDayDeepSleepHour - thirdDayLightSleepHour;
			
			// sleep quality
			int firstDaySleepQuality = dat[13];
			int secondDaySleepQuality = dat[14];
			int thirdDaySleepQuality = dat[15];
			
			// battary level
			int battaryLevel = dat[16];
			
			System.out.println("\u5f53\u5929\u7684\u6b65\u6570\uff1a            " + firstDayStep);
			System.out.println("\u5f53\u5929\u7684\u5361\u8def\u91cc\u6d88\u8017\uff1a" + firstDayCal);
			System.out.println("\u5f53\u5929\u7684\u7761\u7720\u8d28\u91cf\uff1a    " + firstDaySleepQuality);
			System.out.println("\u5f53\u5929\u7684\u6df1\u7761\u65f6\u95f4\uff1a " + firstDayDeepSleepHour);
			System.out.println("\u5f53\u5929\u7684\u6d45\u7761\u65f6\u95f4\uff1a " + firstDayLightSleepHour);
			System.out.println("\u5f53\u5929\u7684\u8fd0\u52a8\u65f6\u95f4\uff1a " + firstDayActiveHour);
			
			System.out.println("\u6628\u5929\u7684\u6b65\u6570\uff1a            " + secondDayStep);
			System.out.println("\u6628\u5929\u7684\u5361\u8def\u91cc\u6d88\u8017\uff1a" + secondDayCal);
			System.out.println("\u6628\u5929\u7684\u7761\u7720\u8d28\u91cf\uff1a    " + secondDaySleepQuality);
			System.out.println("\u6628\u5929\u7684\u6df1\u7761\u65f6\u95f4\uff1a " + secondDayDeepSleepHour);
			System.out.println("\u6628\u5929\u7684\u6d45\u7761\u65f6\u95f4\uff1a " + secondDayLightSleepHour);
			System.out.println("\u6628\u5929\u7684\u8fd0\u52a8\u65f6\u95f4\uff1a " + secondDayActiveHour);
			
			System.out.println("\u524d\u5929\u7684\u6b65\u6570\uff1a            " + thirdDayStep);
			System.out.println("\u524d\u5929\u7684\u5361\u8def\u91cc\u6d88\u8017\uff1a" + thirdDayCal);
			System.out.println("\u524d\u5929\u7684\u7761\u7720\u8d28\u91cf\uff1a    " + thirdDaySleepQuality);
			System.out.println("\u524d\u5929\u7684\u6df1\u7761\u65f6\u95f4\uff1a " + thirdDayDeepSleepHour);
			System.out.println("\u524d\u5929\u7684\u6d45\u7761\u65f6\u95f4\uff1a " + thirdDayLightSleepHour);
			System.out.println("\u524d\u5929\u7684\u8fd0\u52a8\u65f6\u95f4\uff1a " + thirdDayActiveHour);
			
			System.out.println("\u7535\u6c60\u7535\u91cf\uff1a                " + battaryLevel + "%");
			
			// The three days are labelled from the phone's current date and not from any date in
			// the packet.
			Calendar today = CalendarHelper.getToday();
			
			HistoryDay todayHistory = new HistoryDay();
				todayHistory.setDate(today);
				todayHistory.setStep(firstDayStep);
				todayHistory.setSleepQuality(firstDaySleepQuality);
				todayHistory.setBurn(firstDayCal);
				todayHistory.setDeepSleepHour(firstDayDeepSleepHour);
				todayHistory.setLightSleepHour(firstDayLightSleepHour);
				todayHistory.setActiveHour(firstDayActiveHour);
				
			Calendar yesterday = CalendarHelper.getYesterday(today);
			
			HistoryDay yesterdayHistory = new HistoryDay();
				yesterdayHistory.setDate(yesterday);
				yesterdayHistory.setStep(secondDayStep);
				yesterdayHistory.setSleepQuality(secondDaySleepQuality);
				yesterdayHistory.setBurn(secondDayCal);
				yesterdayHistory.setDeepSleepHour(secondDayDeepSleepHour);
				yesterdayHistory.setLightSleepHour(secondDayLightSleepHour);
				yesterdayHistory.setActiveHour(secondDayActiveHour);
				
			Calendar beforeYesterday = CalendarHelper.getDateBeforeYesterday(today);
			
			HistoryDay beforeYesterdayHistory = new HistoryDay();
				beforeYesterdayHistory.setDate(beforeYesterday);
				beforeYesterdayHistory.setStep(thirdDayStep);
				beforeYesterdayHistory.setSleepQuality(thirdDaySleepQuality);
				beforeYesterdayHistory.setBurn(thirdDayCal);
				beforeYesterdayHistory.setDeepSleepHour(thirdDayDeepSleepHour);
				beforeYesterdayHistory.setLightSleepHour(thirdDayLightSleepHour);
				beforeYesterdayHistory.setActiveHour(thirdDayActiveHour);
			
			DataRead read = new DataRead();
				read.setTodayHistory(todayHistory);
				read.setYesterdayHistory(yesterdayHistory);
				read.setBeforeYesterdayHistory(beforeYesterdayHistory);
				read.setBattaryLevel(battaryLevel);
				
			return read;
		}else {
			// On a checksum mismatch only a log line is written, and the method falls through to
			// return null.
			Log.i("Parse 3.5mm", "\u68c0\u9a8c\u548c\u9519\u8bef\n");
		}
		
		return null;
	}
	
	/**
	 * Builds command 0x01 carrying the phone's local date and time. Bytes 8-19 stay zero.
	 */
	public static byte[] getDateTimeValue() {
		
		//Start to sync Date & Time
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to send months 1-12.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		
		byte[] value = new byte[20];
		value[0] = 0x01;
		// The year is split into hundreds and remainder, the same layout parseActivity reads back.
		value[1] = (byte)(year / 100);
		value[2] = (byte)(year % 100);
		value[3] = (byte)month;
		value[4] = (byte)day;
		value[5] = (byte)hour;
		value[6] = (byte)minute;
		value[7] = (byte)second;
		
		return value;
		
	}
	
	/**
	 * Builds command 0x0B with the step goal of the current profile ID, or DEFAULT_GOAL when none
	 * is stored.
	 */
	public static byte[] getGoalValue(Context context) {
		
		//Start to sync Goal
		int profileIDQuery = BluetoothActivity.initProfileID(context);
		
		int step = DEFAULT_GOAL;
		Goal goal = DatabaseProvider.queryGoal(context, profileIDQuery);
		if (goal != null) {
			 step = goal.getStep();
		}
		
		byte[] value = new byte[20];
		
		// Left-pads to 16 bits for goals up to 65535. For example 10000 becomes
		// "0010011100010000".
		String stepGoalBinary = Integer.toBinaryString(step);
		if(stepGoalBinary != null){
			int size = stepGoalBinary.length();
			if(size < 16){
				for(int i = 0; i < 16 - size; i++){
					stepGoalBinary = "0" + stepGoalBinary;
				}
			}
		}
		String stepHigh = stepGoalBinary.substring(0, 8);
		String stepLow = stepGoalBinary.substring(8, 16);

		value[0] = 0x0B;
		value[1] = 0x01;
		// High byte first: for 10000, byte 2 is 39 and byte 3 is 16.
		value[2] = (byte)Integer.parseInt(stepHigh, 2);
		value[3] = (byte)Integer.parseInt(stepLow, 2);
		
		return value;
		
	}
	
	/**
	 * Command 0x10 with no arguments.
	 */
	public static byte[] getActivityCountValue() {
		
		byte[] value = new byte[20];
		
		value[0] = 0x10;
		
		return value;
		
	}
	
	/**
	 * Command 0x13. sn and hour are each cut to their low 8 bits.
	 */
	public static byte[] getActivityValue(int sn, int hour) {
		
		byte[] value = new byte[20];
		value[0] = 0x13;
		value[1] = (byte)sn;
		value[2] = (byte)hour;
		
		return value;
		
	}
	
	/**
	 * Builds command 0x02 with the day-mode begin and end hours of the profile named in
	 * preferences, or 9 and 21 without one.
	 */
	public static byte[] getDayModeValue(Context context) {
		
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		
		String nameQuery = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		
		int begin = DEFAULT_DAY_TIME_BEGIN;
		int end = DEFAULT_DAY_TIME_END;
		Profile profile = DatabaseProvider.queryProfile(context, nameQuery);
		if (profile != null) {
			// Unlike height and weight, zero values here are sent as they are.
			begin = profile.getDatetimeBegin();
			end = profile.getDatetimeEnd();
		}

		byte[] value = new byte[20];
		value[0] = 0x02;
		value[1] = (byte)begin;
		value[2] = (byte)end;
		
		return value;
		
	}
	
	/**
	 * Builds command 0x03 with alarm hour, minute and weekday repeat mask for the current profile
	 * ID.
	 */
	public static byte[] getAlarmValue(Context context) {
		
		int repeat = DEFAULT_ALARM_REPEAT;
		int hour = DEFAULT_ALARM_HOUR;
		int minute = DEFAULT_ALARM_MINUTE;
		
		int profileIDQuery = BluetoothActivity.initProfileID(context);
		
		Alarm alarm = DatabaseProvider.queryAlarm(context, profileIDQuery);
		if (alarm != null) {
			hour = alarm.getHour();
			minute =  alarm.getMinute();
			int state = alarm.getState();
			// State 0 sends the weekday mask. State 1 and any other state send 0.
			if(state == 0){
				repeat = getRepeatDate(alarm);
			}else if(state == 1) {
				repeat = 0;
			}
		}
		
		byte[] value = new byte[20];
		
		value[0] = 0x03;
		value[1] = (byte)hour;
		value[2] = (byte)minute;
		value[3] = (byte)repeat;
		
		return value;
		
	}
	
	/**
	 * Builds command 0x0A. Byte 2 is the language mark from CalculateHelper, or 0x01 when no
	 * profile exists.
	 */
	public static byte[] getLanguageValue(Context context) {
		
		byte mark = 0x01;
		
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		
		String nameQuery = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		
		Profile profile = DatabaseProvider.queryProfile(context, nameQuery);
		if(profile != null){
			String language = profile.getLanguage();
			mark = CalculateHelper.getLanguageMark(context, language);
			System.out.println(language + ", " + mark);
		}
		
		
		byte[] value = new byte[20];
		
		value[0] = 0x0A;
		value[1] = 0x01;
		value[2] = mark;
		
		return value;
		
	}
	
	/**
	 * Builds command 0x0C with height, weight and gender, taking zero height or weight as a
	 * missing value.
	 */
	public static byte[] getProfileValue(Context context) {
		
		int gender = DEFAULT_GENDER;
		double height = DEFAULT_HEIGHT;
		double weight = DEFAULT_WEIGHT;
		
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		
		String nameQuery = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		
		Profile profile = DatabaseProvider.queryProfile(context, nameQuery);
		if (profile != null) {
			gender = profile.getGender();
			double heightTemp = profile.getHeight();
			double weightTemp = profile.getWeight();
			if(heightTemp != 0){
				height = heightTemp;
			}
			if(weightTemp != 0){
				weight = weightTemp;
			}
		}
		
		byte[] value = new byte[20];
		value[0] = 0x0C;
		// The byte casts drop fractions, so 175.9 cm is sent as 175, which the receiver reads as
		// the unsigned byte 0xAF.
		value[1] = (byte)height;
		value[2] = (byte)weight;
		value[3] = (byte)gender;
		
		return value;
		
	}

	/**
	 * Command 0x50. Type 0 or 1 chooses byte 2, and any other type leaves it 0.
	 */
	public static byte[] getCameraValue(int type) {
		
		byte[] value = new byte[20];
		value[0] = 0x50;
		value[1] = 0x01;
		if(type == 0){
			value[2] = 0x51;
		}else if(type == 1){
			value[2] = 0x50;
		}
		
		return value;
		
	}
	
	/**
	 * Builds command 0x20 with the digits of a phone number as ASCII characters.
	 */
	public static byte[] getCallValue(String number){
		
		String s = phoneNumberFilter(number);
		
		System.out.println("number = " + s);
		
		if(s != null){
			byte[] value = new byte[20];
			value[0] = 0x20;
			value[1] = 0x00;
			// Byte 2 holds the digit count and the digits start at byte 3, so at most 17 digits
			// fit in the 20-byte packet.
			value[2] = (byte)s.length();
			char[] num = s.toCharArray();
			for(int i = 0; i < num.length; i++){
				// Each digit character is parsed to 0-9 and mapped to its ASCII code, so '7'
				// becomes 0x37.
				value[i+3] = getASCIIValue(Integer.parseInt(s.substring(i, i+1)));
			}
			
			return value;
		}else {
			byte[] value = new byte[20];
			value[0] = 0x20;
			value[1] = 0x00;
			value[2] = 0x00;
			return value;
		}
		
	}
	
	public static byte[] getCallTerminationValue(){
		
		byte[] value = new byte[20];
		value[0] = 0x20;
		
		//tell the band:by this time, the call is ending
		value[1] = 0x01;
		return value;
	}
	
	/**
	 * Like getCallValue but command 0x21, with the length at byte 1 and the digits from byte 2, so
	 * up to 18 digits fit.
	 */
	public static byte[] getSMSValue(String number){
		
		String s = phoneNumberFilter(number);
		
		if(s != null){
			byte[] value = new byte[20];
			value[0] = 0x21;
			value[1] = (byte)s.length();
			char[] num = s.toCharArray();
			for(int i = 0; i < num.length; i++){
				value[i+2] = getASCIIValue(Integer.parseInt(s.substring(i, i+1)));
			}
			
			return value;
		}else {
			byte[] value = new byte[20];
			value[0] = 0x21;
			value[1] = 0x00;
			value[2] = 0x00;
			return value;
		}
		
	}
	
	public static byte[] getZoonValue(){
		
		byte[] value = new byte[20];
		value[0] = 0x41;
		value[1] = 0x00;
		return value;
		
		
	}
	
	/**
	 * Command 0x43. Type 0 writes 1, type 1 writes 0, and other types leave byte 1 at 0.
	 */
	public static byte[] getLostModeValue(int type){
		
		byte[] value = new byte[20];
		value[0] = 0x43;
		if(type == 0){
			value[1] = 0x01;
		}else if(type == 1){
			value[1] = 0x00;
		}
		return value;
		
	}
	
	/**
	 * Builds the single checksummed 0xAA packet that carries date, time, body data, alarm,
	 * language, day mode and goal at once. Byte 1 is 0 or 1 according to type.
	 */
	public static byte[] get35mmValue(Context context, int type){
		
		byte[] value = new byte[20];
		value[0] = (byte)0xAA;
		
		if(type == 0){ // write 0
			value[1] = 0x00;
		}else if(type == 1){ // write 1
			value[1] = 0x01;
		}
		
		// 2. Start to put Date & Time
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		// Here the year is stored as an offset from 2000 in one byte, unlike the split form in
		// getDateTimeValue, and no seconds are sent.
		value[2] = (byte)(year - 2000);
		value[3] = (byte)month;
		value[4] = (byte)day;
		value[5] = (byte)hour;
		value[6] = (byte)minute;
		
		// 3. Start to put other data
		double weight = DEFAULT_WEIGHT;
		double height = DEFAULT_HEIGHT;
		double stepDistance = DEFAULT_STEP_DISTANCE;
		int repeat = DEFAULT_ALARM_REPEAT;
		int hour1 = DEFAULT_ALARM_HOUR;
		int minute1 = DEFAULT_ALARM_MINUTE;
		int mark = 0x01;
		int begin = DEFAULT_DAY_TIME_BEGIN;
		int end = DEFAULT_DAY_TIME_END;
		int step = DEFAULT_GOAL;
		
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		String name = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		
		Profile profile = DatabaseProvider.queryProfile(context, name);
		
		// Without a profile, alarm and goal are looked up under ID 1.
		int profileID = 1;
		
		if (profile != null) {
			profileID = profile.getID();
			double heightTemp = profile.getHeight();
			// Step distance is recomputed only from a stored nonzero height, otherwise 78.75 is
			// sent, truncated to 78.
			if(heightTemp != 0){
				height = heightTemp;
				stepDistance = CalculateHelper.calculateStepDistance(height);
			}
			double weightTemp = profile.getWeight();
			if(weightTemp != 0){
				weight = weightTemp;
			}
			begin = profile.getDatetimeBegin();
			end = profile.getDatetimeEnd();
			String languageStr = profile.getLanguage();
			// A null or empty language keeps mark 0x01.
			if(languageStr != null && !languageStr.equals("")){
				mark = CalculateHelper.getLanguageMark(context, languageStr);
			}
		}
		
				// The repeat mask is sent only for state 0, but the alarm hour and minute are
				// taken in every state.
				Alarm alarm = DatabaseProvider.queryAlarm(context, profileID);
				if (alarm != null) {
					if(alarm.getState() == 0){
						repeat = getRepeatDate(alarm);
					}
					hour1 = alarm.getHour();
					minute1 =  alarm.getMinute();
				}
				
				Goal goal = DatabaseProvider.queryGoal(context, profileID);
				if (goal != null) {
					 step = goal.getStep();
				}
		
				Log.i("3.5mm send data", "height:" + height + " weight:" + weight + " step distance:" + stepDistance + " day mode begin hour:"
						+ begin + " day mode end hour:" + end + " language:" + mark + " alarm repeat:" + repeat
						+ " alarm hour:" + hour1 + " alarm minute:" + minute1 + " goal:" + step); 
				
		// 4. Put channged data int the value
				value[7] = (byte)height;
				value[8] = (byte)weight;
				value[9] = (byte)stepDistance;
				value[10] = (byte)repeat;
				value[11] = (byte)hour1;
				value[12] = (byte)minute1;
				value[13] = (byte)mark;
				// Byte 14 is never written and stays 0.
				value[15] = (byte)begin;
				value[16] = (byte)end;
					
				String stepGoalBinary = Integer.toBinaryString(step);
				if(stepGoalBinary != null){
					int size = stepGoalBinary.length();
					if(size < 16){
						for(int i = 0; i < 16 - size; i++){
							stepGoalBinary = "0" + stepGoalBinary;
						}
					}
				}
				String stepHigh = stepGoalBinary.substring(0, 8);
				String stepLow = stepGoalBinary.substring(8, 16);
				// Low byte first, the reverse of getGoalValue: for 10000, byte 17 is 16 and byte
				// 18 is 39.
				value[17] = (byte)Integer.parseInt(stepLow, 2);
				value[18] = (byte)Integer.parseInt(stepHigh, 2);

		// checksum over bytes 0-18
		int sum = 0;
		// Adds unsigned values so that bytes such as 0xAA count as 170 and not -86.
		for (int i = 0; i < 19; i++) {
			if (value[i] >= 0) {
				sum += value[i];
			} else {
				sum = sum + 256 + value[i];
			}

		}
		
		// Uses the same rule that parse35mmValue checks on incoming packets.
		value[19] = (byte) (sum % 256);
		
		return value;
		
	}
	
	
	/**
	 * Left-pads to 8 binary digits, so 5 becomes "00000101". Inputs of 0-255 always give exactly 8
	 * characters, which the nibble helpers require.
	 */
	private static String byteToBinaryString(int b){
		
		String binary = Integer.toBinaryString(b);
		if(binary != null){
			int size = binary.length();
			if(size < 8){
				for(int i = 0; i < 8 - size; i++){
					binary = "0" + binary;
				}
			}
		}
		
		return binary;
		
	}
	
	/**
	 * get the binary value of repeat date for alarm
	 * @return 1 for open.0 for close
	 */
	public static String getRepeatDateBinary(int monday, int tuesday, int wednesday, 
			int thursday, int friday, int saturday, int sunday){
		
		// Builds an 8-bit string from most to least significant bit: a fixed 0, then Sunday down
		// to Monday. A day stored as 0 sets its bit.
		StringBuffer sb = new StringBuffer();
		sb.append("0");
		
		if(sunday == 0){
			sb.append(1);
		}else{
			sb.append(0);
		}
		
		if(saturday == 0){
			sb.append(1);
		}else{
			sb.append(0);
		}
		
		if(friday == 0){
			sb.append(1);
		}else{
			sb.append(0);
		}
		
		if(thursday == 0){
			sb.append(1);
		}else{
			sb.append(0);
		}
		
		if(wednesday == 0){
			sb.append(1);
		}else{
			sb.append(0);
		}
		
		if(tuesday == 0){
			sb.append(1);
		}else{
			sb.append(0);
		}
		
		if(monday == 0){
			sb.append(1);
		}else{
			sb.append(0);
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Turns the alarm's day flags into an int mask. Only Monday stored as 0 gives "00000001" = 1,
	 * and only Sunday gives "01000000" = 64. A null alarm gives 0.
	 */
	public static int getRepeatDate(Alarm alarm){
		
		if(alarm != null){
			return Integer.parseInt(getRepeatDateBinary(
				alarm.getMonday(), alarm.getTuesday(), 
				alarm.getWednesday(), alarm.getThursday(),
				alarm.getFriday(), alarm.getSaturday(), alarm.getSunday()), 2);
			
		}
		
		return 0;
		
	}
	
	/**
	 * Same mask as the Alarm overload, built from the reminder's day flags.
	 */
	public static int getRepeatDate(Reminder reminder){
		
		if(reminder != null){
			return Integer.parseInt(getRepeatDateBinary(
					reminder.getMonday(), reminder.getTuesday(), 
					reminder.getWednesday(), reminder.getThursday(),
					reminder.getFriday(), reminder.getSaturday(), reminder.getSunday()), 2);
		}
		
		return 0;
		
	}
	
	/**
	 * Keeps only digit characters and then drops a leading "86", so "+86-10" becomes "10". Returns
	 * null for null or empty input.
	 */
	public static String phoneNumberFilter(String number){
		
		if(number != null && !number.equals("")){
			StringBuffer sb = new StringBuffer();
			char[] num = number.toCharArray();
			for(char c : num){
				if(Character.isDigit(c)){
					sb.append(c);
				}
			}
			
			// strip the leading "86" country code
			if(sb.length() >= 2 && sb.substring(0, 2).equalsIgnoreCase("86")){
				return sb.toString().substring(2);
			}else{
				return sb.toString();
			}
		}
		
		return null;
		
	}
	
	/**
	 * Maps 0-9 to the ASCII codes 0x30-0x39. Any other input falls back to 0x30.
	 */
	public static byte getASCIIValue(int number){
		
		byte returnValue = 0x30;
		
		switch (number) {
		case 0:
			returnValue = 0x30;
			break;
		case 1:
			returnValue = 0x31;
			break;
		case 2:
			returnValue = 0x32;
			break;
		case 3:
			returnValue = 0x33;
			break;
		case 4:
			returnValue = 0x34;
			break;
		case 5:
			returnValue = 0x35;
			break;
		case 6:
			returnValue = 0x36;
			break;
		case 7:
			returnValue = 0x37;
			break;
		case 8:
			returnValue = 0x38;
			break;
		case 9:
			returnValue = 0x39;
			break;
		}
		
		return returnValue;
		
	}
	
	/**
	 * Returns the upper nibble of an 8-character binary string, or 0 for any other length, so
	 * "01010011" gives 5.
	 */
	private static int intForHigh4Bit(String binaryStr){
		
		if(binaryStr != null && binaryStr.length() == 8){
			
			int returnValue = 0;
			
			String high4BitStr = binaryStr.substring(0, 4);
			if(high4BitStr != null){
				returnValue = Integer.parseInt(high4BitStr, 2);
			}
			
			return returnValue;
		}
		
		return 0;
		
	}
	
	/**
	 * Returns the lower nibble of an 8-character binary string, or 0 for any other length, so
	 * "01010011" gives 3.
	 */
	private static int intForLow4Bit(String binaryStr){
		
		if(binaryStr != null && binaryStr.length() == 8){
			
			String low4BitStr = binaryStr.substring(4, 8);
			if(low4BitStr != null){
				return Integer.parseInt(low4BitStr, 2);
			}
		}
		
		return 0;
		
	}
	
}
