/*
 * Robolectric tests of call and SMS reminders, lost mode and the remote camera. Each one starts
 * from MainActivity on the Settings tab, with a real MaxBLEService bound, the adapter enabled and
 * a simulated band in range. connect() taps the Bluetooth switch and waits for the band's first
 * packet. The tests then check the band's received packets, filtered by their first byte as the
 * command. Waits mix real sleeps with idling the main looper, so that timers and other threads can
 * work between checks.
 */
package com.selmemex.max.remind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.camera.CameraActivity;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.stubs.Band;
import com.selmemex.stubs.CameraStandIn;
import com.selmemex.stubs.MediaStoreStandIn;
import com.selmemex.stubs.ReceiverDispatchStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Call and SMS reminders, lost mode and the remote camera, with the band connected on the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class RemindJobsTest {
	private Application app;
	private MaxBLEService service;
	private Band band;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(MaxBLEService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MaxBLEService.class),
				service.onBind(new Intent()));
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android does
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		band = Band.inRange(app, "MAX-01", "C4:BE:84:12:34:56", -60);
		// The controller is kept so the call test can pause, stop and destroy the activity later.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		click(R.id.radio_settings);
	}

	private static void idle() {
		// idle() runs only the tasks already due and does not move the looper clock forward,
		// unlike idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while the timers and the band work, until done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 250 rounds of 20 ms, about 5 s of wall time.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void connect() throws InterruptedException {
		click(R.id.button_bluetooth_switch);
		waitFor(() -> band.received().size() > 0);
	}

	/** The packets the band got with this command. */
	private List<byte[]> sent(int command) {
		List<byte[]> packets = new ArrayList<byte[]>();
		for (byte[] packet : band.received()) {
			if (packet[0] == command) {
				packets.add(packet);
			}
		}
		return packets;
	}

	private byte[] last(int command) {
		List<byte[]> packets = sent(command);
		// Throws if no packet has this command, so callers first wait for one.
		return packets.get(packets.size() - 1);
	}

	/** On the remind page: taps these switches and saves. */
	private void remind(int... switches) {
		click(R.id.layout_remind_function);
		for (int id : switches) {
			click(id);
		}
		click(R.id.button_save);
	}

	@Test
	@Config(shadows = ReceiverDispatchStandIn.class)
	public void callAndSmsRemindersFollowTheSwitches() throws Exception {
		TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
		remind(R.id.button_call_switch, R.id.button_message_switch);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+86 138-0013-8000");
		// With no band connected, a ringing call only brings the connect-first toast.
		assertEquals(app.getString(R.string.Please_connect_to_your_band_firstly), ShadowToast.getTextOfLatestToast());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

		connect();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+86 138-0013-8000");
		waitFor(() -> sent(0x20).size() == 1);
		// The 0x20 packet carries a 0 in byte 1, the length in byte 2 and the digits from byte 3.
		// The expected digits drop the country code and the separators.
		assertEquals("0 13800138000", last(0x20)[1] + " " + new String(last(0x20), 3, last(0x20)[2]));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor(() -> sent(0x20).size() == 2);
		// Going idle after ringing sends the call-termination packet, the second 0x20.
		assertArrayEquals(ParserHelper.getCallTerminationValue(), last(0x20));

		// an SMS-DELIVER PDU (3GPP): no SMSC; first octet; sender 13 digits international, in swapped
		// BCD (+86 139 1234 5678); protocol id, 7-bit alphabet; time stamp; 2 septets "Hi"
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { HexFormat.of().parseHex("00040D91683119325476F8000042102131400000" + "02C834") });
		// The "format" extra tells the platform's PDU parser which encoding the bytes use.
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		waitFor(() -> sent(0x21).size() == 1);
		// In the 0x21 packet, byte 1 is the number's length and the digits start at byte 2.
		assertEquals("13912345678", new String(last(0x21), 2, last(0x21)[1]));
		// with no sender: an SMS reminder all the same, without a number
		sms.putExtra("pdus", new Object[] { HexFormat.of().parseHex("0004008100004210213140000002C834") });
		app.sendBroadcast(sms);
		waitFor(() -> sent(0x21).size() == 2);
		assertEquals(0, last(0x21)[1]);

		// answered, hung up, then an outgoing call: the answer alone ends the reminder
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+86 138-0013-8000");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Reaching 4 means one reminder for the ring and one end packet for the answer. The 200 ms
		// wait then shows that the hang-up and the outgoing call add nothing.
		waitFor(() -> sent(0x20).size() == 4);
		Thread.sleep(200);
		idle();
		assertEquals(4, sent(0x20).size());

		// A second tap turns calls off, so a ring sends nothing new.
		remind(R.id.button_call_switch);
		int count = band.received().size();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+86 138-0013-8000");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Thread.sleep(200);
		idle();
		assertEquals(count, band.received().size());

		// the screen closed, calls are no longer its business
		remind(R.id.button_call_switch);
		// Calls are switched back on before the activity is destroyed. An unchanged toast count
		// and packet count show that nothing still listens.
		controller.pause().stop().destroy();
		int toasts = ShadowToast.shownToastCount();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+86 138-0013-8000");
		idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(count, band.received().size());
	}

	@Test
	@Config(shadows = ReceiverDispatchStandIn.class)
	public void lostModeShowsTheDistanceAndSearchesAgainWhenTheBandDrops() throws Exception {
		connect();
		click(R.id.layout_lost_mode);
		TextView status = activity.findViewById(R.id.text_status);
		TextView distance = activity.findViewById(R.id.text_distance);
		// At RSSI -70, the page is expected to show the distance_2 text and the Found_Within
		// status, and to send lost-mode value 0.
		band.setRssi(-70);
		waitFor(() -> distance.getText().toString().equals(app.getString(R.string.distance_2)));
		assertEquals(app.getString(R.string.Found_Within), status.getText().toString());
		assertArrayEquals(ParserHelper.getLostModeValue(0), last(0x43));

		// Cleared so the later check sees only broadcasts sent after the drop.
		shadowOf(app).clearBroadcastIntents();
		band.dropLink();
		idle();
		assertEquals(app.getString(R.string.Searching), status.getText().toString());
		assertEquals(View.GONE, distance.getVisibility());
		// found again by the new scan: lost mode back on, the distance shown again
		waitFor(() -> sent(0x43).size() == 2 && distance.getVisibility() == View.VISIBLE);
		assertArrayEquals(ParserHelper.getLostModeValue(0), last(0x43));
		// with its notifications on again on the new link: the band's answers arrive
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(intent -> "com.selmemex.energi.bluetooth.le.ACTION_RECEIVE_DATA".equals(intent.getAction())));

		// Leaving the page sends lost-mode value 1 as the third 0x43 packet.
		click(R.id.text_settings);
		waitFor(() -> sent(0x43).size() == 3);
		assertArrayEquals(ParserHelper.getLostModeValue(1), last(0x43));
		// and the RSSI is no longer read
		shadowOf(app).clearBroadcastIntents();
		// A real wait without idling the looper, after which none of the recorded broadcasts asks
		// for an RSSI read.
		Thread.sleep(600);
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			assertNotEquals("com.selmemex.max.bluetooth.le.READ_REMOVE_RSSI", intent.getAction());
		}

		// opened again while its binding is still under way, the band drops and comes back
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, MaxBLEService.class));
		click(R.id.layout_lost_mode);
		band.dropLink();
		app.sendBroadcast(new Intent("com.selmemex.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"));
		idle();
		assertEquals(app.getString(R.string.Searching), ((TextView) activity.findViewById(R.id.text_status)).getText().toString());
	}

	/** The DATA paths of the pictures in the media store. */
	private List<String> pictures() {
		List<String> paths = new ArrayList<String>();
		// try-with-resources closes the cursor even if a read fails.
		try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
			}
		}
		return paths;
	}

	/** Lets this much time pass, on the clock and on the main looper. */
	private static void pass(long millis) throws InterruptedException {
		Thread.sleep(millis);
		// Moves the real clock and the looper clock together, for code that checks elapsed time
		// either way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	@Config(shadows = CameraStandIn.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bandKeyTakesPicturesButNotTooFrequently() throws Exception {
		// Registers this provider under MediaStore.AUTHORITY, so saved pictures land in it and
		// pictures() can read them.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		connect();
		click(R.id.layout_camera);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		// the host creates the preview surface
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surface_camera))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, 480, 640);
		// The camera page is ready once its dialog closes; it has then sent camera value 0 as a
		// 0x50 packet.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertArrayEquals(ParserHelper.getCameraValue(0), last(0x50));

		band.pressKey();
		waitFor(() -> pictures().size() == 1);
		pass(2000);
		band.pressKey();
		waitFor(() -> pictures().size() == 2);
		// A press 2000 ms after the first is accepted, but one 500 ms after the second is refused
		// with the too_frequently toast and no picture.
		pass(500);
		band.pressKey();
		waitFor(() -> app.getString(R.string.too_frequently).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, pictures().size());
		for (String path : pictures()) {
			byte[] jpeg = Files.readAllBytes(Paths.get(path));
			// Native graphics mode lets decodeByteArray read each saved JPEG's real width.
			assertEquals(CameraStandIn.WIDTH, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		}

		// a key pressed with the screen in the background, its preview surface gone, takes none
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// With the preview surface destroyed, a key press 2 s later saves no picture.
			callback.surfaceDestroyed(holder);
		}
		pass(2000);
		band.pressKey();
		idle();
		assertEquals(2, pictures().size());

		// Going back sends camera value 1 as the second 0x50 packet.
		camera.onBackPressed();
		waitFor(() -> sent(0x50).size() == 2);
		assertArrayEquals(ParserHelper.getCameraValue(1), last(0x50));
	}
}
