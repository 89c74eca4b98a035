/*
 * Runs the first-connection screen for a wristband and pulls its stored activity into the local
 * database, over Bluetooth LE through the bound MaxBLEService or over the headphone jack. A tap on
 * the circle checks the adapter, scans for one second while ACTION_DEVICE_FOUND fills deviceMap,
 * and then connects to the bound device or the strongest one. Service broadcasts then drive a
 * chain: notifications, date/time write, record count, and hourly records counted down in
 * total_count under a restartable watchdog timer. Timer threads report back through myHandler on
 * the main thread, and message 14 hands historyHourList to MyAsyncTask for saving. Plugging in the
 * jack starts an audio sync whose 20-byte reply is saved as day history.
 */
package com.selmemex.max.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selmemex.audiojack.AudioSync;
import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.DataRead;
import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.view.GoalProgressbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("HandlerLeak")
public class BluetoothActivity extends Activity {
	private static String TAG = "BluetoothActivity";

	/**
	 * Null until the binding started in onCreate completes, and set back to null by
	 * onServiceDisconnected.
	 */
	private MaxBLEService mService = null;
	private BluetoothAdapter mBtAdapter = null;
	private ProgressDialog dialog_connecting;
	private ProgressDialog dialog_sync;
	/**
	 * Ends the one-second scan window; it is replaced on each new scan so that only one connect
	 * attempt is pending.
	 */
	private Timer timer_stop_scan;
	/**
	 * Sync watchdog, restarted on every activity reply and cancelled by message 14 and by
	 * onDestroy.
	 */
	private Timer timer_sync_timeout;
	private AudioManager audioManager;
	/**
	 * Music volume read once in initAudio and restored two seconds after each jack sync starts.
	 */
	private int currentVolume;
	/**
	 * While this is -1, saveHistoryHour and saveHistoryDate write nothing; initProfileID replaces
	 * it on create, on GATT connect and on jack insertion.
	 */
	private int profileID = -1;

	/**
	 * Hourly records gathered during one BLE sync; cleared when the count reply arrives and saved
	 * when message 14 is handled.
	 */
	private List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();
	/**
	 * Record serial parsed from the count reply; the watchdog uses it to request the same record
	 * again.
	 */
	private int sn = 0;
	private int count = 0;
	/**
	 * Replies still expected, four per record: a count of 3 gives 12, and each receiveActivity
	 * takes one off.
	 */
	private int total_count = 0;
	private SharedPreferences mPrefs = null;
	/**
	 * Address to RSSI map of devices seen in the current scan. It is written by the receiver on
	 * the main thread and read by connectToBLEDevice on the Timer thread, hence the concurrent
	 * map.
	 */
	private Map<String, Integer> deviceMap = new ConcurrentHashMap<String, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth);
		profileID = initProfileID(this);

		initUI();
		// Binding is asynchronous, so a tap that arrives before onServiceConnected finds mService
		// null and only shows a toast in beginScanDevice.
		initServiceConnection();
		initBroadcastReceiver();
		initAudio();
		init35mmBroadcastReceiver();
	}

	private void initUI() {
		ImageView image_circle = (ImageView) findViewById(R.id.image_circle);
		image_circle.setOnClickListener(myOnClickListener);
		LinearLayout layout_skip = (LinearLayout) findViewById(R.id.layout_skip);
		layout_skip.setOnClickListener(myOnClickListener);
		GoalProgressbar progress_goal = (GoalProgressbar) findViewById(R.id.progress_goal);
		// Fixed value; nothing in this activity changes it afterwards.
		progress_goal.setProgress(75);

	}

	@Override
	protected void onDestroy() {
		// Stops any scan and cancels both timers, because their tasks call mService and myHandler
		// after the activity would be gone; then unbinds, unregisters both receivers and dismisses
		// the dialogs.
		super.onDestroy();
		if (mService != null)
			mService.scan(false);
		unbindService(myServiceConnection);
		unregisterReceiver(myBLEBroadcastReceiver);
		unregisterReceiver(my35mmBroadcastReceiver);
		if (timer_stop_scan != null)
			timer_stop_scan.cancel();
		if (timer_sync_timeout != null)
			timer_sync_timeout.cancel();
		DialogHelper.dismissDialog(dialog_connecting);
		DialogHelper.dismissDialog(dialog_sync);
	}

	public void onBackPressed() {
		super.onBackPressed();
		if (mService != null)
			mService.disconnect();
		// This disconnects the band and ends the whole process, not just this activity. The Back
		// key itself opens the quit dialog in onKeyDown.
		System.exit(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 11 is the request started by initBluetooth_manual. On approval, the broadcast sent
		// here reaches myBLEBroadcastReceiver, which calls beginScanDevice, so the scan the tap
		// could not start now begins.
		if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				Log.i(TAG, "enable bluetooth");
				Intent intent = new Intent();
				intent.setAction("com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
				sendBroadcast(intent);
				Log.i(TAG, "send com.selmemex.max.ACTION_MAX_BLUETOOTH_ENABLE");
			} else {
				Log.i(TAG, "disable bluetooth");
				Toast.makeText(this, getString(R.string.Please_enable_bluetooth), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Returning true consumes Back, so the dialog below replaces the default Back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showQuitAPPDialog(this, keyCode);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The positive button moves the task to the back and keeps it running. The negative button
	 * finishes only this activity; its keyCode check always passes for the one call, from
	 * onKeyDown with KEYCODE_BACK.
	 */
	private void showQuitAPPDialog(Context context, final int keyCode) {
		new AlertDialog.Builder(context).setTitle(R.string.Notice).setMessage(getString(R.string.finish_app_select))
				.setPositiveButton(R.string.Running_in_the_background, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						moveTaskToBack(false);
					}
				}).setNegativeButton(R.string.Completely_exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							finish();
						}
					}
				}).show();
	}

	/**
	 * Reads ret as unsigned. A status of 1 shows the failure message chosen by title; status 0,
	 * any other status, or an unlisted title shows nothing. Example: title 131 with ret 1 logs and
	 * toasts write_alarm_fail.
	 */
	public static void isWriteSuccess(Context context, String TAG, int title, byte ret) {
		int state = getByteValue(ret);
		if (state != 0) {
			if (state == 1) {
				switch (title) {
				case 129: {
					Log.i(TAG, context.getString(R.string.write_date_time_fail));
					Toast.makeText(context, context.getString(R.string.write_date_time_fail), Toast.LENGTH_SHORT).show();
					break;
				}
				case 130: {
					Log.i(TAG, context.getString(R.string.write_day_mode_fail));
					Toast.makeText(context, context.getString(R.string.write_day_mode_fail), Toast.LENGTH_SHORT).show();
					break;
				}
				case 131: {
					Log.i(TAG, context.getString(R.string.write_alarm_fail));
					Toast.makeText(context, context.getString(R.string.write_alarm_fail), Toast.LENGTH_SHORT).show();
					break;
				}
				case 208: {
					Log.i(TAG, context.getString(R.string.write_set_screen_fail));
					Toast.makeText(context, context.getString(R.string.write_set_screen_fail), Toast.LENGTH_SHORT).show();
					break;
				}
				case 138: {
					Log.i(TAG, context.getString(R.string.write_language_fail));
					Toast.makeText(context, context.getString(R.string.write_language_fail), Toast.LENGTH_SHORT).show();
					break;
				}
				case 139: {
					Log.i(TAG, context.getString(R.string.write_goal_fail));
					Toast.makeText(context, context.getString(R.string.write_goal_fail), Toast.LENGTH_SHORT).show();
					break;
				}
				case 140: {
					Log.i(TAG, context.getString(R.string.write_profile_fail));
					Toast.makeText(context, context.getString(R.string.write_profile_fail), Toast.LENGTH_SHORT).show();
					break;
				}
				}
			}
		}
	}

	/**
	 * Resets the list and sets how many replies to expect before the record requests go out.
	 */
	private void receiveActivityCount(byte[] value) {
		count = ParserHelper.parseActivityCount(value);
		sn = ParserHelper.parseActivitySn(value);

		total_count = count * 4;
		historyHourList.clear();
		String deviceID = SettingsFragment.getDeviceZoon(this);
		// With no zone saved yet, it asks the band for one; the reply comes back as
		// ACTION_RETURN_BEACON_ZOON and is stored by receiveBeaconZoon.
		if (deviceID == null) {
			mService.write_beacon_zoon();
		}

		// Mode 1 gets the service and the record count; mode 2, built in myHandler, gets the
		// gathered list and saves it.
		MyAsyncTask myAsyncTask = new MyAsyncTask(this, mService, count, 1);
		myAsyncTask.execute(null, null, null);
		// With no records there is no reply to wait for, so the sync ends here; otherwise the
		// watchdog waits for the first reply.
		if (total_count == 0) {
			myHandler.sendEmptyMessage(14);
		} else {
			checkIsBLESyncTimeout();
		}
	}

	/**
	 * A reply that parses to null adds no records but still uses up one expected reply. Example:
	 * count 2 expects 8 replies, and the eighth brings total_count to 0 and queues message 14.
	 */
	private void receiveActivity(byte[] value) {
		List<HistoryHour> historyList = ParserHelper.parseActivity(value);
		if (historyList != null) {
			historyHourList.addAll(historyList);
		}
		Log.i(TAG, "receiveActivity return");
		total_count--;
		Log.i("request_activity_by_sn", "remain count:" + total_count);

		if (total_count == 0) {
			myHandler.sendEmptyMessage(14);
		}

		// Runs even after message 14 is queued. The handler handles that message on the main
		// thread only after this receiver returns, and it then cancels the timer created here.
		checkIsBLESyncTimeout();
	}

	private void receiveBeaconZoon(byte[] value) {
		String zoon = ParserHelper.parseZoon(value);
		SettingsFragment.saveBoundDeviceZoon(getApplicationContext(), zoon);
	}

	/**
	 * Turns a signed byte into 0..255: the byte -127 becomes -127 + 256 = 129, and values of 0 and
	 * above stay as they are.
	 */
	public static int getByteValue(byte title) {
		int value = title;
		if (title < 0) {
			value += 256;
		}
		return value;
	}

	public static void deleteAllHistoryToday(Context context, int profileID, Calendar today) {
		DatabaseProvider.deleteADayHistoryHour(context, profileID, Calendar.getInstance());
		DatabaseProvider.deleteHistoryDate(context, profileID, today);
	}

	/**
	 * Upserts each record by its date: a record whose date is already stored is updated, otherwise
	 * it is inserted. A later duplicate in the list therefore overwrites an earlier one, and an
	 * empty list writes nothing.
	 */
	public static void saveHistoryHour(Context context, List<HistoryHour> historyHourList, int profileID) {
		if (profileID == -1 || historyHourList == null) {
			return;
		}
		// History Hour save to table, insert or update
		HistoryHour temp = null;
		for (HistoryHour historyHour : historyHourList) {
			temp = DatabaseProvider.queryHistoryHour(context, profileID, historyHour.getDate());
			if (temp == null) {
				DatabaseProvider.insertHistoryHour(context, profileID, historyHour);
			} else {
				DatabaseProvider.updateHistoryHour(context, profileID, historyHour);
			}
		}
	}

	/**
	 * Applies the same upsert by date to today, yesterday and the day before, skipping any day the
	 * read did not carry.
	 */
	public static void saveHistoryDate(Context context, DataRead read, int profileID) {
		if (read == null || profileID == -1) {
			return;
		}
		HistoryDay today = read.getTodayHistory();
		if (today != null) {
			HistoryDay temp = DatabaseProvider.queryHistoryDate(context, profileID, today.getDate());
			if (temp == null) {
				DatabaseProvider.insertHistoryDate(context, profileID, today);
			} else {
				DatabaseProvider.updateHistoryDate(context, profileID, today);
			}
		}
		HistoryDay yesterday = read.getYesterdayHistory();
		if (yesterday != null) {
			HistoryDay temp = DatabaseProvider.queryHistoryDate(context, profileID, yesterday.getDate());
			if (temp == null) {
				DatabaseProvider.insertHistoryDate(context, profileID, yesterday);
			} else {
				DatabaseProvider.updateHistoryDate(context, profileID, yesterday);
			}
		}
		HistoryDay beforeYesterday = read.getBeforeYesterdayHistory();
		if (beforeYesterday != null) {
			HistoryDay temp = DatabaseProvider.queryHistoryDate(context, profileID, beforeYesterday.getDate());
			if (temp == null) {
				DatabaseProvider.insertHistoryDate(context, profileID, beforeYesterday);
			} else {
				DatabaseProvider.updateHistoryDate(context, profileID, beforeYesterday);
			}
		}

	}

	public static void sendHistoryDataChangeBroadcast(Context context) {
		// The intent names no package or component, so any receiver registered for this action
		// string gets it.
		Intent intent = new Intent("ACTION_RECEIVE_HISTORY_DATA");
		context.sendBroadcast(intent);
	}

	/**
	 * Jack timeouts in a row. It is reset by a good 20-byte decode and by unplugging: the first
	 * timeout retries the request, and the second one gives up.
	 */
	private int timeoutCount = 0;

	private BroadcastReceiver my35mmBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.selmemex.audiojack.ACTION_DECODER_OK")) {
				Log.i(TAG, "com.selmemex.audiojack.ACTION_DECODER_OK");
				byte[] dat_bit = intent.getByteArrayExtra("result");
				// Only a 20-byte frame is parsed and saved. Any other length still closes the
				// dialog but leaves timeoutCount as it was.
				if (dat_bit != null && dat_bit.length == 20) {
					DataRead read = ParserHelper.parse35mmValue(BluetoothActivity.this, dat_bit);
					saveHistoryDate(BluetoothActivity.this, read, profileID);
					sendHistoryDataChangeBroadcast(BluetoothActivity.this);
					timeoutCount = 0;
				}
				DialogHelper.hideDialog(dialog_sync);
			} else if (action.equals("com.selmemex.audiojack.ACTION_TIME_OUT")) {
				Log.i(TAG, "com.selmemex.audiojack.ACTION_TIME_OUT");
				timeoutCount = timeoutCount + 1;
				if (timeoutCount < 2) {
					Toast.makeText(context, getString(R.string.mm35_time_out_request_sync_again), Toast.LENGTH_SHORT).show();
					byte[] value = ParserHelper.get35mmValue(BluetoothActivity.this, 0);
					beginSync_35mm(value);
				} else {
					Log.i(TAG, "time out count above 2, stop sycn");
					DialogHelper.hideDialog(dialog_sync);
					Toast.makeText(context, getString(R.string.mm35_sync_fail_please_light_up_your_device_and_try_again), Toast.LENGTH_SHORT).show();
				}

			} else if (action.equals(AudioManager.ACTION_HEADSET_PLUG)) {
				Log.i(TAG, "headset plug state change");
				if (intent.hasExtra("state")) {
					// Per the platform headset broadcast, state 0 means unplugged and 1 means
					// plugged; other values are ignored.
					if (intent.getIntExtra("state", 0) == 0) {
						Log.i(TAG, "Audio jack disconnected");
						timeoutCount = 0;
					} else if (intent.getIntExtra("state", 0) == 1) {
						// Reloaded so the save uses the profile currently named in preferences.
						profileID = initProfileID(BluetoothActivity.this);

						// Audio jack connected,send sync request
						showSyncDialog();
						Log.i(TAG, "Audio jack connected");
						Log.i(TAG, "send sync request");
						byte[] value = ParserHelper.get35mmValue(BluetoothActivity.this, 0);
						beginSync_35mm(value);
					}
				}
			}
		}

	};

	/**
	 * Starts the audio exchange, then two seconds later sets the music stream back to the level
	 * read in initAudio, whatever it was in the meantime. The Handler is created on the calling
	 * thread, the main thread when called from the receiver.
	 */
	private void beginSync_35mm(byte[] value) {
		AudioSync.startAudioSync(this, audioManager, value, 0);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
			}
		}, 2000);
	}

	/**
	 * First step after service discovery. The chain continues when WRITE_DESCRIPTOR arrives and
	 * the receiver writes date and time.
	 */
	private void beginSync_notify(MaxBLEService mService) {
		if (mService == null || mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
			Log.i(TAG, "not connected to your device");
			Toast.makeText(this, getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		} else {
			showSyncDialog();
			mService.set_notify_true();
		}
	}

	/**
	 * Used when a device is already connected. It skips the notification step and starts at the
	 * date/time write, whose success broadcast asks for the record count.
	 */
	private void beginSync_write_date_time(MaxBLEService mService) {
		if (mService == null || mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
			Log.i(TAG, "not connected to your device");
			Toast.makeText(this, getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		} else {
			showSyncDialog();
			mService.set_date_time();
		}
	}

	/**
	 * Created during field setup on the main thread, so the Timer tasks send message codes here
	 * and the dialogs and toasts run on the UI thread. The codes are 11 no device seen, 12 bound
	 * device not seen, 14 sync complete and 15 sync timed out.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				Toast.makeText(BluetoothActivity.this, getString(R.string.Do_not_find_any_device), Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				break;
			case 12:
				Toast.makeText(BluetoothActivity.this, getString(R.string.Do_not_find_bounded_device), Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				break;
			case 15:
				DialogHelper.hideDialog(dialog_sync);
				Toast.makeText(BluetoothActivity.this, getString(R.string.sync_timeout), Toast.LENGTH_SHORT).show();
				break;
			case 14:
				// Cancelling the timer discards both pending watchdog tasks, so no re-request or
				// timeout follows a finished sync.
				if (timer_sync_timeout != null)
					timer_sync_timeout.cancel();
				MyAsyncTask myAsyncTask = new MyAsyncTask(BluetoothActivity.this, historyHourList, profileID, dialog_sync, 2);
				myAsyncTask.execute(null, null, null);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Built once and reused. The key listener stops the scan on Back and returns false so the
	 * dialog's own Back handling still runs.
	 */
	private void showConnectingDialog() {
		if (dialog_connecting == null) {
			dialog_connecting = DialogHelper.showProgressDialog(this, getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (mService != null) {
							mService.scan(false);
							Toast.makeText(getApplicationContext(), getString(R.string.stop_connecting), Toast.LENGTH_SHORT).show();
						}
					}
					return false;
				}
			});
			dialog_connecting.setCanceledOnTouchOutside(false);
			dialog_connecting.show();
		} else {
			dialog_connecting.show();
		}
	}

	/**
	 * Built once and reused, so repeated calls in one sync show the same dialog.
	 */
	private void showSyncDialog() {
		if (dialog_sync == null) {
			dialog_sync = DialogHelper.showProgressDialog(this, getString(R.string.synchronizing));
			dialog_sync.setCanceledOnTouchOutside(false);
			dialog_sync.show();
		} else {
			dialog_sync.show();
		}

	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_circle:
				// If Bluetooth is off, this starts the enable request and the scan waits for
				// onActivityResult; a null adapter means the device has no Bluetooth.
				mBtAdapter = BluetoothActivity.initBluetooth_manual(BluetoothActivity.this);
				if (mBtAdapter != null) {
					if (mBtAdapter.isEnabled()) {
						beginScanDevice();
					}
				} else {
					Toast.makeText(BluetoothActivity.this, getString(R.string.No_bluetooth_in_device), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.layout_skip:
				actionSkip();
				break;
			}
		}
	};

	/**
	 * Finishing here keeps this screen out of the back stack behind MainActivity.
	 */
	private void actionSkip() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("KEY_IS_NEW_START_UP", true);
		startActivity(intent);
		finish();
	}

	/**
	 * A connected device goes straight to syncing. A disconnected one clears the RSSI values of
	 * earlier scans before scanning, so only devices seen now are picked. Connecting and
	 * disconnecting states do nothing.
	 */
	private void beginScanDevice() {
		if (mService != null) {
			int connectState = mService.getConnectionState();
			if (connectState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "had already connect to device");
				showSyncDialog();
				beginSync_write_date_time(mService);
			} else if (connectState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "no connected device, begin to scan");
				deviceMap.clear();
				mService.scan(true);
				showConnectingDialog();
				stopScanAndConnectToDevice();
			}
		} else {
			Toast.makeText(this, "click image bluetooth, service is null", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The scan lasts one second; cancelling the old timer stops a second tap from queueing two
	 * connect attempts. The task runs on the Timer thread and reports any failure through
	 * myHandler.
	 */
	private void stopScanAndConnectToDevice() {
		if (timer_stop_scan != null)
			timer_stop_scan.cancel();
		timer_stop_scan = new Timer();
		timer_stop_scan.schedule(new TimerTask() {
			@Override
			public void run() {
				mService.scan(false);
				connectToBLEDevice(BluetoothActivity.this, myHandler, deviceMap, mService);
			}
		}, 1000);
	}

	/**
	 * Each call cancels both pending tasks and starts over, so every reply gives another 3
	 * seconds. Example: after a reply at time 0 and silence, the four parts of record sn are
	 * requested again at 3 s with total_count set to 4, and message 15 fires at 6 s unless a reply
	 * restarts the timer.
	 */
	private void checkIsBLESyncTimeout() {
		if (timer_sync_timeout != null)
			timer_sync_timeout.cancel();
		timer_sync_timeout = new Timer();
		timer_sync_timeout.schedule(new TimerTask() {
			@Override
			public void run() {
				// no data for a while: request the four parts of the current record again
				total_count = 4;
				mService.get_activity_by_sn(sn, 18);
				mService.get_activity_by_sn(sn, 12);
				mService.get_activity_by_sn(sn, 6);
				mService.get_activity_by_sn(sn, 0);
			}
		}, 3000);
		// no reply to the request again either: the sync has timed out
		timer_sync_timeout.schedule(new TimerTask() {
			@Override
			public void run() {
				myHandler.sendEmptyMessage(15);
			}
		}, 6000);
	}

	/**
	 * Does nothing without a service or when already connected. With no bound address, it connects
	 * to the nearest device in the map and saves its address so later calls treat it as bound; an
	 * empty map sends 11. A bound address must appear in this scan's map, otherwise it sends 12.
	 */
	public static void connectToBLEDevice(Context context, Handler myHandler, Map<String, Integer> deviceMap, MaxBLEService mService) {
		if (mService == null || mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			return;
		}
		String address = SettingsFragment.getBoundDeviceAddress(context);
		if (address == null) {
			String nearestDeviceAddress = SettingsFragment.getNearestDeviceAddress(deviceMap);
			if (nearestDeviceAddress != null) {
				mService.scan(false);
				Log.i(TAG, "connect to unbound device:" + nearestDeviceAddress);
				mService.connect(nearestDeviceAddress, false);
				SettingsFragment.saveBandAddress(context, nearestDeviceAddress);
			} else {
				myHandler.sendEmptyMessage(11);
			}
		} else {
			Integer rssiValue = deviceMap.get(address);
			if (rssiValue == null) {
				myHandler.sendEmptyMessage(12);
			} else {
				Log.i(TAG, "connect to bound device:" + address);
				mService.scan(false);
				mService.connect(address, false);
			}
		}
	}

	/**
	 * Returns the adapter even while it is disabled, after launching the enable request with code
	 * 11, so callers must check isEnabled. It returns null when there is no BluetoothManager or no
	 * adapter.
	 */
	public static BluetoothAdapter initBluetooth_manual(Activity context) {
		BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(BLUETOOTH_SERVICE);
		BluetoothAdapter mBtAdapter = null;
		if (mBluetoothManager == null) {
			mBtAdapter = null;
		} else {
			mBtAdapter = mBluetoothManager.getAdapter();
			if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				context.startActivityForResult(enableIntent, 11);
			}
		}
		return mBtAdapter;
	}

	/**
	 * Same lookup as initBluetooth_manual, but it never prompts to enable Bluetooth.
	 */
	public static BluetoothAdapter initBluetooth_auto(Activity context) {
		BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			return null;
		}
		return mBluetoothManager.getAdapter();
	}

	private void initServiceConnection() {
		Intent bindIntent = new Intent(this, MaxBLEService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; onDestroy undoes the binding.
		bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initBroadcastReceiver() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED_FAIL");
		intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_DEVICE_FOUND");
		intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.selmemex.max.bluetooth.le.WRITE_DESCRIPTOR");
		intentFilter.addAction("com.selmemex.energi.bluetooth.le.ACTION_RECEIVE_DATA");
		intentFilter.addAction("com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
		intentFilter.addAction("ACTION_WRITE_DATE_TIME_SUCCESS");
		intentFilter.addAction("ACTION_RETURN_ACTIVITY_COUNT");
		intentFilter.addAction("ACTION_RETURN_ACTIVITY");
		intentFilter.addAction("ACTION_RETURN_PRESS_KEY");
		intentFilter.addAction("ACTION_RETURN_BEACON_ZOON");
		intentFilter.addAction("com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
		registerAppReceiver(myBLEBroadcastReceiver, intentFilter);
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		// On API 33 and up, runtime receivers must state whether they are exported; NOT_EXPORTED
		// keeps broadcasts from other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	private void init35mmBroadcastReceiver() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selmemex.audiojack.ACTION_DECODER_OK");
		intentFilter.addAction("com.selmemex.audiojack.ACTION_TIME_OUT");
		intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		registerAppReceiver(my35mmBroadcastReceiver, intentFilter);
	}

	private void initAudio() {
		// Volume keys then adjust the music stream, which the jack sync uses, and the level read
		// here is the one restored later.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static int initProfileID(Context context) {
		// Looks the profile up by the name stored in preferences and falls back to ID 1 when no
		// profile matches.
		SharedPreferences prefs = context.getSharedPreferences("KEY_WRISTBAND", Activity.MODE_PRIVATE);
		String name = prefs.getString("KEY_PROFILE_NAME", "NAME");
		Profile profile = DatabaseProvider.queryProfile(context, name);
		if (profile != null) {
			return profile.getID();
		} else {
			return 1;
		}
	}

	private ServiceConnection myServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MaxBLEService.LocalBinder) service).getService();
		}
	};

	/**
	 * Each action below advances the BLE chain one step or updates scan, connection or dialog
	 * state; they all run on the main thread.
	 */
	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED")) {
				profileID = initProfileID(BluetoothActivity.this);
				DialogHelper.hideDialog(dialog_connecting);
			} else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED_FAIL")) {
				DialogHelper.hideDialog(dialog_connecting);
				Toast.makeText(getApplicationContext(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
			} else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
				// Removes history dated after the current time, then tells other screens to
				// reload.
				DatabaseProvider.deleteHistoryAfterNow(BluetoothActivity.this, Calendar.getInstance());
				sendHistoryDataChangeBroadcast(BluetoothActivity.this);
				DialogHelper.hideDialog(dialog_sync);
			} else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_DEVICE_FOUND")) {
				Bundle data = intent.getExtras();
				BluetoothDevice device = data.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				// Each sighting goes to SettingsFragment.findADevice, which updates deviceMap for
				// the connect step.
				int rssi = data.getInt(BluetoothDevice.EXTRA_RSSI);
				SettingsFragment.findADevice(deviceMap, device, rssi);
			} else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
				beginSync_notify(mService);
			} else if (action.equals("com.selmemex.max.bluetooth.le.WRITE_DESCRIPTOR")) {
				mService.set_date_time();
			} else if (action.equals("ACTION_WRITE_DATE_TIME_SUCCESS")) {
				mService.get_activity_count();
			} else if (action.equals("ACTION_RETURN_ACTIVITY_COUNT")) {
				byte[] value = intent.getByteArrayExtra("com.selmemex.max.le.UPADTEDATA");
				receiveActivityCount(value);
			} else if (action.equals("ACTION_RETURN_ACTIVITY")) {
				byte[] value = intent.getByteArrayExtra("com.selmemex.max.le.UPADTEDATA");
				receiveActivity(value);
			} else if (action.equals("ACTION_RETURN_PRESS_KEY")) {
				// key presses are ignored on this screen
			} else if (action.equals("ACTION_RETURN_BEACON_ZOON")) {
				byte[] value = intent.getByteArrayExtra("com.selmemex.max.le.UPADTEDATA");
				receiveBeaconZoon(value);
			} else if (action.equals("com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM")) {
				// Sent by onActivityResult once the user has agreed to enable Bluetooth.
				Log.i(TAG, "receive bluetooth enable");
				beginScanDevice();
			}
		}
	};

}
