/*
 * Drives the audio-jack sync from a MainActivity and from a BluetoothActivity under Robolectric,
 * with an AudioJackBand answering, and judges the outcome only by the toasts shown and the history
 * rows saved for profile 1. A sync that succeeds stores the band's three days under today,
 * yesterday and the day before. A band that never answers is asked twice, then the sync gives up
 * with no rows saved.
 */
package com.selmemex.audiojack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.stubs.AudioJackBand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AudioJackSyncTest {

	/**
	 * Registers the binder of one set-up MaxBLEService for that component, so an activity that
	 * binds MaxBLEService gets this instance.
	 */
	@Before
	public void bindService() {
		MaxBLEService service = Robolectric.setupService(MaxBLEService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), MaxBLEService.class), service.onBind(new Intent()));
	}

	/**
	 * A state of 1 in ACTION_HEADSET_PLUG marks a plug-in; sending it through the activity lets
	 * the receivers that activity registered see it.
	 */
	private static void plugIn(Activity activity) {
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
	}

	/** Runs the main looper on (the 500 ms before recording, the recording's answer) until count toasts have shown. */
	private static void waitForToasts(int count) throws InterruptedException {
		// There are at most 300 rounds. Each round sleeps 10 ms of real time so work off the main
		// looper can finish, then moves the looper clock on 100 ms. The assert demands exactly
		// count, so an extra toast fails as well.
		for (int i = 0; i < 300 && ShadowToast.shownToastCount() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(count, ShadowToast.shownToastCount());
	}

	@Test
	public void plugInOrButtonSyncsTheBandsThreeDays() throws Exception {
		// Index 0 of each array is today, 1 is yesterday and 2 is the day before, as the loop
		// below compares them.
		AudioJackBand band = new AudioJackBand(new int[] { 8123, 640, 12010 }, new int[] { 5, 4, 6 },
				new int[] { 3, 2, 1 }, new int[] { 80, 70, 90 }, 60);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.radio_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Before any plug-in, the first toast from the button asks for the jack.
		activity.findViewById(R.id.button_sync_35mm).performClick();
		waitForToasts(1);
		assertEquals(activity.getString(R.string.please_plug_in_audio_jack), ShadowToast.getTextOfLatestToast());

		// The plug-in alone starts the sync; the second toast reports that it finished.
		plugIn(activity);
		waitForToasts(2);
		assertEquals(activity.getString(R.string.sync_finish), ShadowToast.getTextOfLatestToast());
		Calendar today = CalendarHelper.getToday();
		Calendar[] days = { today, CalendarHelper.getYesterday(today), CalendarHelper.getDateBeforeYesterday(today) };
		for (int d = 0; d < 3; d++) {
			HistoryDay day = DatabaseProvider.queryHistoryDate(activity, 1, days[d]);
			assertEquals(band.steps[d], day.getStep());
			assertEquals(band.deepSleepHours[d], day.getDeepSleepHour());
			assertEquals(band.lightSleepHours[d], day.getLightSleepHour());
			assertEquals(band.sleepQuality[d], day.getSleepQuality());
		}

		// still plugged in: the button syncs again
		band.steps[0] = 9050;
		// The band's array changed after construction and the new figure reaches the database, so
		// each sync reads the band afresh.
		activity.findViewById(R.id.button_sync_35mm).performClick();
		waitForToasts(3);
		assertEquals(9050, DatabaseProvider.queryHistoryDate(activity, 1, today).getStep());
	}

	@Test
	public void silentBandGetsOneRetryThenLightUpToast() throws Exception {
		AudioJackBand band = new AudioJackBand(new int[] { 100, 200, 300 }, new int[3], new int[3], new int[3], 50);
		band.lit = false;
		BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

		plugIn(activity);
		// Two toasts come: the time-out toast that goes with the single retry, then the light-up
		// toast as the last.
		waitForToasts(2);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.mm35_time_out_request_sync_again)));
		assertEquals(activity.getString(R.string.mm35_sync_fail_please_light_up_your_device_and_try_again),
				ShadowToast.getTextOfLatestToast());
		// no third try
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two more seconds of looper time and a real pause give any third attempt time to show its
		// toast.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ShadowToast.shownToastCount());
		// The failed sync leaves no row for today at all.
		assertNull(DatabaseProvider.queryHistoryDate(activity, 1, CalendarHelper.getToday()));
	}
}
