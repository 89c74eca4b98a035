/*
 * Robolectric tests that open the settings pages the way a user does. They tap rows and fields,
 * drag wheel panels to item indexes and save. They then check toasts, database rows, the values
 * shown on reopening and, with a simulated band in range, the packets written to it. @Before hands
 * the activity's bindService call the binder of a real MaxBLEService. The service is kept in a
 * field so a test can poll its connection state. View lookups search only visible views, because
 * hidden fragment pages keep views with the same ids. Each click idles the main looper so posted
 * UI work completes first.
 */
package com.selmemex.max.main.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.stubs.Band;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import kankan.wheel.widget.WheelView;

/** The settings pages, driven as a user does: taps, wheels turned by dragging, saves. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

	private Activity activity;
	/**
	 * Kept so savesAreWrittenToTheConnectedBand can wait for getConnectionState to report a
	 * connection.
	 */
	private MaxBLEService service;

	@Before
	public void bindService() {
		service = Robolectric.setupService(MaxBLEService.class);
		// Any bindService call for MaxBLEService now connects to this same instance's binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), MaxBLEService.class), service.onBind(new Intent()));
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The shown view with this id (hidden pages keep theirs). */
	private static View visible(View view, int id) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = visible(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private View view(int id) {
		return visible(activity.findViewById(android.R.id.content), id);
	}

	private void click(int id) {
		// If the view is not shown, view() returns null and this throws, failing the test.
		view(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private boolean checked(int id) {
		return ((CompoundButton) view(id)).isChecked();
	}

	/** Saves can be followed by the activity's "connect to your band" toast. */
	private void assertToast(int message) {
		// showedToast matches any toast shown so far, not only the latest, so a later toast does
		// not hide this one.
		assertTrue(ShadowToast.showedToast(activity.getString(message)));
	}

	private void commitDialog() {
		// Clicks the positive button of the most recent AlertDialog, then runs what it posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Runs the main looper while the scan timer and the band work, until done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// There are at most 100 rounds of a real 20 ms sleep, which gives other threads time, plus
		// 100 ms of looper time. That is about 2 s of wall time before the final assertion fails.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	/** The first four bytes of the last packet the band got with this command, once it comes. */
	private static byte[] packet(Band band, int command) throws InterruptedException {
		// A one-element array, because the lambda cannot assign a local variable.
		byte[][] found = new byte[1][];
		waitFor(() -> {
			for (byte[] packet : band.received()) {
				// Each matching packet overwrites the last one kept, so the newest packet with
				// this command wins. Until one arrives, the value stays null and the wait goes on.
				found[0] = packet[0] == command ? Arrays.copyOf(packet, 4) : found[0];
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Drags the wheel a pixel at a time, up for later items, down for earlier ones. */
	private void turn(int wheelId, int item) {
		WheelView wheel = (WheelView) view(wheelId);
		long now = SystemClock.uptimeMillis();
		float y = 0;
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int i = 0; i < 10000 && wheel.getCurrentItem() != item; i++) {
			// A move of -1 px drags the finger up, which the wheel treats as scrolling to a later
			// item. The loop is capped at 10000 moves, and the assertion after it catches a wheel
			// that never reached the item.
			y += wheel.getCurrentItem() < item ? -1 : 1;
			wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
		assertEquals(item, wheel.getCurrentItem());
	}

	/** Taps a field, turns the wheels of the panel it opens to these items, commits. */
	private void pick(int field, int... items) {
		click(field);
		// One item means the single-wheel panel; two items mean the hour and minute wheels.
		if (items.length == 1) {
			turn(R.id.wheel_wheel, items[0]);
			click(R.id.button_one_wheel_commit);
		} else {
			turn(R.id.wheel_hour, items[0]);
			turn(R.id.wheel_minute, items[1]);
			click(R.id.button_two_wheel_commit);
		}
	}

	private void openSettingsPage(int row) {
		// Each test gets a new MainActivity, then switches to the Settings tab and opens the given
		// row.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(R.id.radio_settings);
		click(row);
	}

	/** Back to the settings menu and into the page again. */
	private void reopen(int row) {
		click(R.id.button_back);
		click(row);
	}

	@Test
	public void skipLeadsThroughProfileAndGoalsOutOfFirstRun() {
		BluetoothActivity splash = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		splash.findViewById(R.id.layout_skip).performClick();
		// MainActivity is built from the intent that the splash started, so it gets the same
		// extras.
		activity = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		idle();
		assertTrue(activity.getFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS_PROFILE").isVisible());

		click(R.id.layout_name);
		// Committing the name dialog with an empty name is refused, and the default "NAME" stays.
		commitDialog();
		assertToast(R.string.name_can_not_be_empty);
		assertEquals("NAME", text(R.id.text_name));

		((TextView) view(R.id.edit_height)).setText("301");
		click(R.id.button_save);
		assertToast(R.string.Profile_save_fail_height);

		((TextView) view(R.id.edit_height)).setText("175");
		pick(R.id.text_date_time_begin, 22, 0);
		pick(R.id.text_date_time_end, 6, 0);
		// Begin item 22 shows 22:00, but end item 6 shows 07:00. Ending before the start is
		// refused, and the app stays in first-run mode.
		assertEquals("22:00 07:00", text(R.id.text_date_time_begin) + " " + text(R.id.text_date_time_end));
		click(R.id.button_save);
		assertToast(R.string.Profile_save_fail_datetime);
		assertTrue(MainActivity.getIsNewStartup());

		// End item 22 is stored as hour 23, after the 22:00 start, so the save goes through and
		// the goal page opens.
		pick(R.id.text_date_time_end, 22, 30);
		click(R.id.button_save);
		Profile profile = DatabaseProvider.queryProfile(activity, "NAME");
		assertEquals(175, profile.getHeight(), 0);
		assertEquals(23, profile.getDatetimeEnd());
		assertTrue(activity.getFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS_GOAL").isVisible());
		assertEquals("10000", text(R.id.button_step));

		// Saving goals, defaults included, ends first-run mode and shows the settings menu.
		click(R.id.button_save);
		assertFalse(MainActivity.getIsNewStartup());
		assertEquals(10000, DatabaseProvider.queryGoal(activity, profile.getID()).getStep());
		assertTrue(activity.getFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS").isVisible());
	}

	@Test
	public void goalsAreSavedShownAgainAndReset() {
		openSettingsPage(R.id.layout_goal);
		// These are wheel item indexes, not values. The test expects items 11, 5 and 7 to give
		// 12000 steps, 300 kcal and 7.5 hours.
		pick(R.id.button_step, 11);
		pick(R.id.button_burn, 5);
		pick(R.id.button_sleep, 7);
		click(R.id.button_save);
		assertToast(R.string.Save_succeeded);
		Goal goal = DatabaseProvider.queryGoal(activity, 1);
		assertEquals("12000 300 7.5", goal.getStep() + " " + goal.getBurn() + " " + goal.getSleep());

		reopen(R.id.layout_goal);
		assertEquals("12000 300 7.5", text(R.id.button_step) + " " + text(R.id.button_burn) + " " + text(R.id.button_sleep));

		// After the confirm dialog, the reset puts back 10000 steps, 100 kcal and 8.0 hours, both
		// on screen and in the database.
		click(R.id.button_reset_all);
		commitDialog();
		assertEquals("10000 100 8.0", text(R.id.button_step) + " " + text(R.id.button_burn) + " " + text(R.id.button_sleep));
		assertEquals(ParserHelper.DEFAULT_GOAL, DatabaseProvider.queryGoal(activity, 1).getStep());
	}

	@Test
	public void alarmIsSavedForTheBandAndShownAgain() {
		openSettingsPage(R.id.layout_alarm);
		assertEquals("00:00 15mins", text(R.id.text_time) + " " + text(R.id.text_duration));
		click(R.id.button_alarm_switch);
		pick(R.id.text_time, 7, 30);
		// Duration item 2 is expected to show as 45mins.
		pick(R.id.text_duration, 2);
		click(R.id.button_mon);
		click(R.id.button_fri);
		click(R.id.button_save);
		assertToast(R.string.Save_succeeded);
		// Monday and Friday are bits 0 and 4 of the band's repeat mask.
		byte[] packet = ParserHelper.getAlarmValue(activity);
		// The packet opens with command 3, then hour 7 and minute 30. The mask is 1 + 16 = 17.
		assertArrayEquals(new byte[] { 3, 7, 30, 17 }, new byte[] { packet[0], packet[1], packet[2], packet[3] });

		reopen(R.id.layout_alarm);
		assertEquals("07:30 45mins", text(R.id.text_time) + " " + text(R.id.text_duration));
		assertTrue(checked(R.id.button_alarm_switch) && checked(R.id.button_mon) && checked(R.id.button_fri));
		assertFalse(checked(R.id.button_tue));
	}

	@Test
	public void reminderIsSavedAndShownAgain() {
		openSettingsPage(R.id.layout_reminder);
		click(R.id.button_reminder_switch);
		pick(R.id.text_time_begin, 8, 0);
		pick(R.id.text_time_end, 20, 15);
		// Interval item 3 is expected to show as 60mins on reopening.
		pick(R.id.text_interval, 3);
		click(R.id.button_sat);
		click(R.id.button_save);
		assertToast(R.string.Save_succeeded);

		reopen(R.id.layout_reminder);
		assertEquals("08:00 20:00 60mins", text(R.id.text_time_begin) + " " + text(R.id.text_time_end) + " " + text(R.id.text_interval));
		assertTrue(checked(R.id.button_reminder_switch) && checked(R.id.button_sat));
		assertFalse(checked(R.id.button_sun));
	}

	@Test
	public void savesAreWrittenToTheConnectedBand() throws Exception {
		// The adapter must be enabled for the service to scan for and connect to the band.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Band band = Band.inRange(RuntimeEnvironment.getApplication(), "MAX-01", "C4:BE:84:12:34:56", -60);
		// Tapping the Bluetooth switch starts the connection; the test then waits until the
		// service reports STATE_CONNECTED.
		openSettingsPage(R.id.button_bluetooth_switch);
		waitFor(() -> service.getConnectionState() == BluetoothProfile.STATE_CONNECTED);

		click(R.id.layout_profile);
		((TextView) view(R.id.edit_height)).setText("180");
		click(R.id.button_save);
		assertArrayEquals(new byte[] { 0x0A, 1, 1, 0 }, packet(band, 0x0A));
		// Height 180 does not fit a signed byte, hence the cast; it is sent as the second byte of
		// command 0x0C.
		assertArrayEquals(new byte[] { 0x0C, (byte) 180, 70, 1 }, packet(band, 0x0C));

		click(R.id.layout_goal);
		pick(R.id.button_step, 11);
		click(R.id.button_save);
		// 12000 = 0x2EE0, sent high byte first after the command and a 1.
		assertArrayEquals(new byte[] { 0x0B, 1, 0x2E, (byte) 0xE0 }, packet(band, 0x0B));

		click(R.id.button_back);
		click(R.id.layout_alarm);
		click(R.id.button_alarm_switch);
		pick(R.id.text_time, 6, 45);
		click(R.id.button_sun);
		click(R.id.button_save);
		// Sunday sets mask bit 6 (0x40), after hour 6 and minute 45.
		assertArrayEquals(new byte[] { 3, 6, 45, 0x40 }, packet(band, 3));
	}

	@Test
	public void remindSwitchesAreSavedAndShownAgain() {
		openSettingsPage(R.id.layout_remind_function);
		click(R.id.button_call_switch);
		click(R.id.button_save);
		// After the save, the menu row is visible again, so the page reopens without a back tap.
		click(R.id.layout_remind_function);
		assertTrue(checked(R.id.button_call_switch));
		assertFalse(checked(R.id.button_message_switch));
	}
}
