/*
 * Drives MaxBLEService through the first-run BluetoothActivity and MainActivity's settings tab,
 * with Band stubs standing in for wristbands on Robolectric's Bluetooth shadows. The tests check
 * the hourly history saved to the database, the bound address and id, the toasts, and the command
 * bytes each band receives. setUp binds the started service so the activities reach that same
 * instance. The helpers step the main looper until a toast or view change shows up, and they
 * compare packets by their first byte, the command.
 */
package com.selmemex.max.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.CalculateHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.stubs.Band;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MaxBLEServiceTest {
	/**
	 * The band answers command 0x41 with the last four bytes of this address, so the app shows and
	 * stores it as "84123456".
	 */
	private static final String ADDRESS = "C4:BE:84:12:34:56";
	/** The commands of a sync: date/time, count, the settings, two records of four parts. */
	private static final List<Integer> SYNC = List.of(0x01, 0x10, 0x02, 0x03, 0x0A, 0x0B, 0x0C, 0x13, 0x13, 0x13, 0x13,
			0x13, 0x13, 0x13, 0x13);

	private Application app;
	private MaxBLEService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(MaxBLEService.class);
		// Registers this service's binder, so a bindService from either activity gets the instance
		// the tests also call directly.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MaxBLEService.class),
				service.onBind(new Intent()));
		// Band's scans only find anything once the phone's adapter reports Bluetooth on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Runs the main looper while the scan timer, the band and the sync tasks work, until done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 500 rounds of 20 ms, about ten seconds: the sleep lets background tasks
		// run, and idle runs what they and the band posted to the main looper.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never came true in time.
		assertTrue(done.getAsBoolean());
	}

	private static void waitForToast(Activity activity, int text) throws InterruptedException {
		// Only a toast shown after this call counts, so an earlier toast with the same text can't
		// pass the check.
		int shown = ShadowToast.shownToastCount();
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}

	/** Hourly steps from yesterday 0:00 to now's hour: two records. */
	private static int[] twoDays(Calendar now) {
		// Yesterday's 24 hours plus today's hours up to the current one: at 14:xx that is 25 + 14
		// = 39 values, the last for 14:00. Band.recordCount gives (39 - 1 - 14 + 23) / 24 + 1 = 2
		// records.
		int[] steps = new int[25 + now.get(Calendar.HOUR_OF_DAY)];
		for (int i = 0; i < steps.length; i++) {
			// Every value differs. The largest, at 15 + 47 * 97 = 4599, stays well below the
			// 0xFF00 values Band treats as sleep hours.
			steps[i] = 40 + i * 97;
		}
		return steps;
	}

	private static void assertHoursSaved(Activity activity, Calendar now, int[] steps) {
		for (int i = 0; i < steps.length; i++) {
			Calendar hour = (Calendar) now.clone();
			// Value i lies steps.length - 1 - i hours before now, so the last value falls on the
			// current hour, as in Band.hourValue.
			hour.add(Calendar.HOUR_OF_DAY, i + 1 - steps.length);
			HistoryHour saved = DatabaseProvider.queryHistoryHour(activity, 1, hour);
			assertEquals(steps[i], saved.getStep());
			// The saved burn is expected from the default gender, height and weight, because no
			// profile is set.
			assertEquals(CalculateHelper.calculateBurn(ParserHelper.DEFAULT_GENDER, ParserHelper.DEFAULT_HEIGHT,
					ParserHelper.DEFAULT_WEIGHT, steps[i]), saved.getBurn(), 1e-9);
		}
	}

	private static List<Integer> commands(Band band) {
		List<Integer> commands = new ArrayList<Integer>();
		for (byte[] packet : band.received()) {
			// Keeps only the command byte. The cast is signed, but every command compared here is
			// below 0x80.
			commands.add((int) packet[0]);
		}
		return commands;
	}

	@Test
	public void firstRunTapConnectsAndSavesTheBandsHours() throws Exception {
		Calendar now = Calendar.getInstance();
		int[] steps = twoDays(now);
		Band band = Band.inRange(app, "MAX-01", ADDRESS, -60, steps);
		BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

		activity.findViewById(R.id.image_circle).performClick();
		waitForToast(activity, R.string.sync_finish);
		assertHoursSaved(activity, now, steps);
		assertEquals(ADDRESS, SettingsFragment.getBoundDeviceAddress(activity));
		assertEquals("84123456", SettingsFragment.getDeviceZoon(activity));
		// the zone is asked for with the count
		List<Integer> sync = new ArrayList<Integer>(SYNC);
		// Puts 0x41 after date/time 0x01 and count 0x10, so the 0x0B packet ends up at index 6,
		// the one compared with the goal value next.
		sync.add(2, 0x41);
		assertEquals(sync, commands(band));
		assertArrayEquals(ParserHelper.getGoalValue(activity), band.received().get(6));
	}

	@Test
	public void firstRunWithoutTheBandSaysSo() throws Exception {
		BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

		activity.findViewById(R.id.image_circle).performClick();
		// No band advertises at all, so the scan finds nothing.
		waitForToast(activity, R.string.Do_not_find_any_device);

		// With an address bound but still no band in range, a different message is expected.
		SettingsFragment.saveBandAddress(activity, ADDRESS);
		activity.findViewById(R.id.image_circle).performClick();
		waitForToast(activity, R.string.Do_not_find_bounded_device);
	}

	@Test
	public void theNearestBandIsBoundThenTheBoundOneIsTaken() throws Exception {
		Band far = Band.inRange(app, "MAX-far", "C4:BE:84:00:00:01", -80, 100);
		Band near = Band.inRange(app, "MAX-near", "C4:BE:84:00:00:02", -50, 100);
		// Has the strongest signal, but the app must not bind it: the last assert shows nothing
		// was written to it.
		Band phone = Band.inRange(app, "Phone", "C4:BE:84:00:00:03", -30, 100);
		BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

		activity.findViewById(R.id.image_circle).performClick();
		waitForToast(activity, R.string.sync_finish);
		assertEquals("C4:BE:84:00:00:02", SettingsFragment.getBoundDeviceAddress(activity));

		// the bound band has moved behind the other one and lost its link
		near.setRssi(-90);
		near.dropLink();
		activity.findViewById(R.id.image_circle).performClick();
		waitForToast(activity, R.string.sync_finish);

		// Both syncs sent their date/time to the near band, so the second one followed the bound
		// address and not the signal strength.
		assertEquals(2, Collections.frequency(commands(near), 0x01));
		assertEquals(0, far.received().size() + phone.received().size());
	}

	@Test
	public void settingsTabConnectsSyncsShowsTheIdAndUnbinds() throws Exception {
		Calendar now = Calendar.getInstance();
		int[] steps = twoDays(now);
		Band band = Band.inRange(app, "MAX-01", ADDRESS, -60, steps);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.findViewById(R.id.radio_settings).performClick();
		// Lets the fragment switch finish before its views are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		TextView text_device_id = activity.findViewById(R.id.text_device_id);

		activity.findViewById(R.id.button_bluetooth_switch).performClick();
		waitFor(() -> "84123456".equals(text_device_id.getText().toString()));
		assertEquals(ADDRESS, SettingsFragment.getBoundDeviceAddress(activity));
		// Connecting from the settings tab only asks for the id and starts no sync.
		assertEquals(List.of(0x41), commands(band));

		// to the background and back: each reply is still handled once
		controller.pause().stop().restart().start().resume();
		activity.findViewById(R.id.button_sync).performClick();
		waitForToast(activity, R.string.sync_finish);
		assertHoursSaved(activity, now, steps);
		// The first packet is the 0x41 from connecting. What follows must equal SYNC exactly, so
		// no command went out twice.
		assertEquals(SYNC, commands(band).subList(1, band.received().size()));

		activity.findViewById(R.id.image_unbound).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(SettingsFragment.getBoundDeviceAddress(activity));
		// Unbinding clears both the stored address and the shown id.
		assertEquals("", text_device_id.getText().toString());
	}

	/** Taps these views, each after the one before has turned the band's notifications on. */
	private void tap(Activity activity, int... ids) throws InterruptedException {
		// Clears old broadcasts, so only a descriptor write caused by the first tap lets the
		// second tap go ahead.
		shadowOf(app).clearBroadcastIntents();
		activity.findViewById(ids[0]).performClick();
		for (int i = 1; i < ids.length; i++) {
			// Band drops every reply until notifications are on, so a sync tapped earlier would
			// get no answer.
			waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
					.anyMatch(intent -> intent.getAction().equals("com.selmemex.max.bluetooth.le.WRITE_DESCRIPTOR")));
			activity.findViewById(ids[i]).performClick();
		}
	}

	/** Syncs with the band at ADDRESS by these taps: first with no records, then falling silent. */
	private void syncEmptyThenSilent(Activity activity, int... taps) throws InterruptedException {
		// Has no hourly values, so its count reply holds zero records.
		Band empty = Band.inRange(app, "MAX-01", ADDRESS, -60);
		tap(activity, taps);
		waitForToast(activity, R.string.sync_finish);
		// With zero records, no record part may be asked for.
		assertEquals(0, Collections.frequency(commands(empty), 0x13));

		// the band with two days of records stops answering once they are asked for
		empty.dropLink();
		// Lets the disconnection run before another band with the same address appears.
		shadowOf(Looper.getMainLooper()).idle();
		Band band = Band.inRange(app, "MAX-01", ADDRESS, -60, twoDays(Calendar.getInstance()));
		// This band answers seven more packets, then gets nothing back while its link stays up, so
		// the sync must end on its timeout.
		band.fallSilentAfter(7);
		tap(activity, taps);
		waitForToast(activity, R.string.sync_timeout);
		// the records, then the newest one once more
		assertEquals(8 + 4, Collections.frequency(commands(band), 0x13));
	}

	@Test
	public void firstRunSyncEndsWithNoRecordsAndWhenTheBandFallsSilent() throws Exception {
		BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		syncEmptyThenSilent(activity, R.id.image_circle);
	}

	@Test
	public void settingsTabSyncEndsWithNoRecordsAndWhenTheBandFallsSilent() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.radio_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		syncEmptyThenSilent(activity, R.id.button_bluetooth_switch, R.id.button_sync);
	}

	/** The actions the service broadcast for run's reply besides ACTION_RECEIVE_DATA; each carries the reply. */
	private List<String> repliesTo(Runnable run) {
		shadowOf(app).clearBroadcastIntents();
		run.run();
		// The band's replies are posted to the main looper and only reach the service once it
		// runs.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (!intent.getAction().equals("com.selmemex.energi.bluetooth.le.ACTION_RECEIVE_DATA")) {
				actions.add(intent.getAction());
			}
			// Every broadcast, including the raw-data ones, has to carry the reply under this
			// extra.
			assertTrue(intent.hasExtra("com.selmemex.max.le.UPADTEDATA"));
		}
		return actions;
	}

	@Test
	public void repliesAreDispatchedByTheirFirstByte() throws Exception {
		Band band = Band.inRange(app, "MAX-01", ADDRESS, -60, 100);
		// The connection comes up in a task Band posts, so the looper is idled after the call.
		service.connect(ADDRESS, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Turns on the band's notifications; without them none of the replies below would arrive.
		service.set_notify_true();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("ACTION_WRITE_DATE_TIME_SUCCESS"), repliesTo(service::set_date_time));
		assertEquals(List.of("ACTION_RETURN_ACTIVITY_COUNT"), repliesTo(service::get_activity_count));
		// Asks for record 1 (yesterday) from hour 6; Band answers with yesterday's date and the
		// values of hours 6 to 11.
		assertEquals(List.of("ACTION_RETURN_ACTIVITY"), repliesTo(() -> service.get_activity_by_sn(1, 6)));
		assertEquals(List.of("ACTION_RETURN_BEACON_ZOON"), repliesTo(service::write_beacon_zoon));
		assertEquals(List.of("ACTION_RETURN_PRESS_KEY"), repliesTo(band::pressKey));
		// An accepted alarm ack sends no broadcast beyond the raw data, and the last packet
		// written must be the alarm bytes.
		assertEquals(List.of(), repliesTo(() -> service.set_alarm(app)));
		assertArrayEquals(ParserHelper.getAlarmValue(app), band.received().get(band.received().size() - 1));

		// a refused setting is reported, a refused date/time also stops the sync
		band.ackStatus(1);
		assertEquals(List.of(), repliesTo(() -> service.set_alarm(app)));
		assertEquals(app.getString(R.string.write_alarm_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), repliesTo(service::set_date_time));
		assertEquals(app.getString(R.string.write_date_time_fail), ShadowToast.getTextOfLatestToast());

		// Changes the RSSI the shadow GATT reports, so the next remote-RSSI read returns -77.
		band.setRssi(-77);
		shadowOf(app).clearBroadcastIntents();
		service.getRssiVal();
		Intent rssi = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.selmemex.max.bluetooth.le.READ_REMOVE_RSSI", rssi.getAction());
		assertEquals(-77, rssi.getIntExtra("KEY_RSSI_VALUE", 0));
	}
}
