/*
 * Runs one long pass over the settings pages of MainActivity. It fills each page through clicks,
 * wheel positions and the name dialog, saves, reopens the page and reads the widgets back. Goal
 * and alarm rows are written straight into the database. ParserHelper's packets and
 * CalculateHelper's burn are then checked against all the saved figures. The helpers idle the main
 * looper after each click, so fragment changes and posted work finish before the next view is
 * looked up.
 */
package com.selmemex.max.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.Alarm;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.helper.CalculateHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.service.MaxBLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import kankan.wheel.widget.WheelView;

/** Each kind of setting saved, read back by its page after reopening, and carried by the band's packets. */
@RunWith(RobolectricTestRunner.class)
public class SavedDataTest {

	private MainActivity activity;

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets the wheel position directly, then presses the commit button that copies the position
	 * into the page.
	 */
	private void wheel(int wheelId, int item, int commitId) {
		((WheelView) view(wheelId)).setCurrentItem(item);
		click(commitId);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private boolean checked(int id) {
		return ((Checkable) view(id)).isChecked();
	}

	/**
	 * The dialog's own view is the EditText, so its text is set there before the positive button
	 * confirms it.
	 */
	private void enterName(String name) {
		click(R.id.layout_name);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsSavedReadBackAndReachTheBand() {
		// MainActivity binds the BLE service: Android would start it for the activity.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MaxBLEService.class),
				Robolectric.setupService(MaxBLEService.class).onBind(new Intent()));
		activity = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("KEY_IS_NEW_START_UP", false)).setup().get();
		click(R.id.radio_settings);

		// profile: name, gender, height, weight, language and day-mode begin hour
		click(R.id.layout_profile);
		enterName("Ann");
		click(R.id.radio_woman);
		((EditText) view(R.id.edit_height)).setText("180");
		((EditText) view(R.id.edit_weight)).setText("80");
		click(R.id.layout_language);
		// Wheel item 1 shows as "Chinese" and becomes 2 in byte 2 of the language packet, as
		// asserted below.
		wheel(R.id.wheel_wheel, 1, R.id.button_one_wheel_commit);
		click(R.id.text_date_time_begin);
		// Hour item 6 reads back as "06:00" and is byte 1 of the day-mode packet.
		wheel(R.id.wheel_hour, 6, R.id.button_two_wheel_commit);
		click(R.id.button_save);

		click(R.id.layout_profile);
		assertEquals("Ann", text(R.id.text_name));
		assertTrue(checked(R.id.radio_woman));
		assertEquals("180", text(R.id.edit_height));
		assertEquals("80", text(R.id.edit_weight));
		assertEquals("Chinese", text(R.id.text_language));
		assertEquals("06:00", text(R.id.text_date_time_begin));
		// A height of 180 is above 127, so the expected value is written as (byte) 180, its value
		// in a signed Java byte. Only the first four bytes are compared.
		assertArrayEquals(new byte[] { 0x0C, (byte) 180, 80, 0 }, Arrays.copyOf(ParserHelper.getProfileValue(activity), 4));
		assertEquals(2, ParserHelper.getLanguageValue(activity)[2]);
		assertEquals(6, ParserHelper.getDayModeValue(activity)[1]);
		click(R.id.button_back);

		// remind functions: call on, SMS off
		click(R.id.layout_remind_function);
		((Checkable) view(R.id.button_call_switch)).setChecked(true);
		((Checkable) view(R.id.button_message_switch)).setChecked(false);
		// The switches are set with setChecked rather than clicked; the save then stores whatever
		// state they show.
		click(R.id.button_save);
		click(R.id.layout_remind_function);
		assertTrue(checked(R.id.button_call_switch) && !checked(R.id.button_message_switch));
		click(R.id.button_back);

		// inactivity reminder: on, 00:00 to 23:00, Mondays
		click(R.id.layout_reminder);
		// A click toggles the switch; the read-back below expects it on.
		click(R.id.button_reminder_switch);
		click(R.id.button_mon);
		click(R.id.text_time_begin);
		wheel(R.id.wheel_hour, 0, R.id.button_two_wheel_commit);
		click(R.id.text_time_end);
		wheel(R.id.wheel_hour, 23, R.id.button_two_wheel_commit);
		click(R.id.button_save);
		click(R.id.button_back);
		click(R.id.layout_reminder);
		assertTrue(checked(R.id.button_reminder_switch) && checked(R.id.button_mon) && !checked(R.id.button_tue));
		assertEquals("23:00", text(R.id.text_time_end));
		click(R.id.button_back);

		// goal and alarm of the current profile (id 1), the alarm saved twice
		Goal goal = new Goal();
		goal.setStep(12000);
		// These rows are written straight through DatabaseProvider for profile 1, without the goal
		// and alarm pages.
		DatabaseProvider.insertGoal(activity, 1, goal);
		Alarm alarm = new Alarm();
		alarm.setHour(7);
		DatabaseProvider.insertAlarm(activity, 1, alarm);
		alarm.setHour(6);
		alarm.setMinute(30);
		alarm.setState(1);
		// The update replaces the 07:00 alarm inserted above, so the packet shows 6 and 30.
		DatabaseProvider.updateAlarm(activity, 1, alarm);
		// 12000 is 0x2EE0, which here sits high byte first in bytes 2 and 3.
		assertArrayEquals(new byte[] { 0x0B, 0x01, 0x2E, (byte) 0xE0 }, Arrays.copyOf(ParserHelper.getGoalValue(activity), 4));
		assertArrayEquals(new byte[] { 0x03, 6, 30, 0 }, Arrays.copyOf(ParserHelper.getAlarmValue(activity), 4));
		// the audio-jack packet: height, weight, step length (180 * 0.45), alarm, language, begin hour, goal
		byte[] value = ParserHelper.get35mmValue(activity, 0);
		assertArrayEquals(new byte[] { (byte) 180, 80, 81, 0, 6, 30, 2, 0, 6 }, Arrays.copyOfRange(value, 7, 16));
		// The same goal sits low byte first in bytes 17 and 18 of the audio-jack packet.
		assertArrayEquals(new byte[] { (byte) 0xE0, 0x2E }, Arrays.copyOfRange(value, 17, 19));

		// a second name makes a second profile; the first keeps its figures
		click(R.id.layout_profile);
		enterName("Bob");
		click(R.id.button_save);
		assertEquals(2, DatabaseProvider.queryProfile(activity).size());
		// Bob gets id 2, while Ann keeps id 1 and her height of 180.
		assertEquals(2, DatabaseProvider.queryProfile(activity, "Bob").getID());
		assertEquals(1, DatabaseProvider.queryProfile(activity, "Ann").getID());
		assertEquals(180, DatabaseProvider.queryProfile(activity, "Ann").getHeight(), 0);

		// an hour's calories use the current profile: 1000 steps of 81 cm (0.81 km) by 80 kg, 1.036 kcal per kg km
		HistoryHour hour = new HistoryHour();
		hour.setStep(1000);
		// 0.81 km times 80 kg is 64.8, and 64.8 times 1.036 is 67.1328, which is 67.13 within
		// 0.01.
		assertEquals(67.13, CalculateHelper.calculateAllBurn(activity, Arrays.asList(hour)).get(0).getBurn(), 0.01);
	}
}
