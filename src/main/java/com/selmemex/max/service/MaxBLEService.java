package com.selmemex.max.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.splash.BluetoothActivity;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Holds the one BLE link to the band: scans, connects, writes ParserHelper's 20-byte packets to
 * the band's write characteristic and broadcasts each notification the band sends back, once as
 * ACTION_RECEIVE_DATA and once under the action its first byte (the command | 0x80) stands for.
 */
public class MaxBLEService extends Service {
	private static String TAG = "MaxBLEService";

	/**
	 * The band's service has a notify characteristic fff1 and a write characteristic fff2. 2902 is
	 * the standard Client Characteristic Configuration descriptor.
	 */
	private static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Receivers must read the payload under this exact key, spelled as it is.
	 */
	private static final String EXTRA_DATA = "com.selmemex.max.le.UPADTEDATA";

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Becomes CONNECTING in connect. Only the GATT callback and disconnect() set the other states.
	 */
	private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	private Handler mHandler;

	// The band takes one write at a time, so packets wait here until the last one is written.
	private final LinkedList<byte[]> writeQueue = new LinkedList<byte[]>();
	/**
	 * True from an accepted writeCharacteristic until its onCharacteristicWrite.
	 */
	private boolean isWriting = false;

	public class LocalBinder extends Binder {
		public MaxBLEService getService() {
			return MaxBLEService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The main looper, so notifications are handled on the main thread.
		mHandler = new Handler(Looper.getMainLooper());
		BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager != null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public int getConnectionState() {
		return mConnectionState;
	}

	/**
	 * Each advertisement seen goes out as ACTION_DEVICE_FOUND; the callers pick the band from
	 * them. Nothing happens while Bluetooth is off.
	 */
	public void scan(boolean enable) {
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			return;
		}
		BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (enable) {
			// stopScan must get the same callback object that started the scan.
			scanner.startScan(myScanCallback);
		} else {
			scanner.stopScan(myScanCallback);
		}
	}

	public boolean connect(String address, boolean autoConnect) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		if (mBluetoothGatt != null) {
			// Only one GATT client is held. The older client is closed before a new one is made.
			mBluetoothGatt.close();
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// disconnect() uses this to tell a pending attempt from a live link.
		mConnectionState = BluetoothProfile.STATE_CONNECTING;
		mBluetoothGatt = device.connectGatt(this, autoConnect, myGattCallback);
		Log.i(TAG, "connect to " + address);
		return true;
	}

	/**
	 * A live link is reported through ACTION_GATT_DISCONNECTED by the callback; an attempt still
	 * connecting is just dropped.
	 */
	public void disconnect() {
		if (mBluetoothGatt == null) {
			return;
		}
		if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
			// Closing and the state change follow in onConnectionStateChange.
			mBluetoothGatt.disconnect();
		} else {
			// Close without disconnect gets no callback, so the state is reset here.
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		}
	}

	/**
	 * Turns on the notify characteristic; its descriptor write answers with WRITE_DESCRIPTOR.
	 */
	public void set_notify_true() {
		BluetoothGattCharacteristic characteristic = getCharacteristic(UUID_NOTIFY);
		if (characteristic == null) {
			return;
		}
		// mBluetoothGatt is not null here, since getCharacteristic returns null without it.
		mBluetoothGatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CCC);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	public void set_date_time() {
		writeValue(ParserHelper.getDateTimeValue());
	}

	public void get_activity_count() {
		writeValue(ParserHelper.getActivityCountValue());
	}

	public void get_activity_by_sn(int sn, int hour) {
		writeValue(ParserHelper.getActivityValue(sn, hour));
	}

	public void write_beacon_zoon() {
		writeValue(ParserHelper.getZoonValue());
	}

	public void set_day_mode(Context context) {
		writeValue(ParserHelper.getDayModeValue(context));
	}

	public void set_alarm(Context context) {
		writeValue(ParserHelper.getAlarmValue(context));
	}

	public void set_language(Context context) {
		writeValue(ParserHelper.getLanguageValue(context));
	}

	public void set_target(Context context) {
		writeValue(ParserHelper.getGoalValue(context));
	}

	public void set_profile(Context context) {
		writeValue(ParserHelper.getProfileValue(context));
	}

	public void write_call_reminder(String number) {
		writeValue(ParserHelper.getCallValue(number));
	}

	public void write_call_termination() {
		writeValue(ParserHelper.getCallTerminationValue());
	}

	public void write_sms_reminder(String number) {
		writeValue(ParserHelper.getSMSValue(number));
	}

	public void write_camera(int type) {
		writeValue(ParserHelper.getCameraValue(type));
	}

	public void set_lost_mode(int type) {
		writeValue(ParserHelper.getLostModeValue(type));
	}

	/**
	 * The value comes back through READ_REMOVE_RSSI with KEY_RSSI_VALUE.
	 */
	public void getRssiVal() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readRemoteRssi();
		}
	}

	/**
	 * Shares the lock with writeNextValue and the disconnect cleanup, which run on binder threads.
	 */
	private synchronized void writeValue(byte[] value) {
		writeQueue.add(value);
		if (!isWriting) {
			// While a write is pending, the packet waits for onCharacteristicWrite to pick it up.
			writeNextValue();
		}
	}

	/**
	 * Called again from onCharacteristicWrite, so the queue drains one packet per write. Without a
	 * link the waiting packets are dropped.
	 */
	private synchronized void writeNextValue() {
		isWriting = false;
		BluetoothGattCharacteristic characteristic = getCharacteristic(UUID_WRITE);
		if (characteristic == null) {
			writeQueue.clear();
			return;
		}
		// A packet the stack refuses is dropped and the next one is tried, so one refusal does not
		// stall the queue.
		while (!isWriting && !writeQueue.isEmpty()) {
			characteristic.setValue(writeQueue.poll());
			isWriting = true;
			if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
				isWriting = false;
			}
		}
	}

	private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		if (mBluetoothGatt == null) {
			return null;
		}
		BluetoothGattService service = mBluetoothGatt.getService(UUID_SERVICE);
		return service == null ? null : service.getCharacteristic(uuid);
	}

	private void broadcastUpdate(Intent intent) {
		// Addressed to this app, so the receivers registered as not exported get it too.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void broadcastUpdate(String action, byte[] value) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, value);
		broadcastUpdate(intent);
	}

	/**
	 * Every reply goes out as ACTION_RECEIVE_DATA, then by its first byte. The settings acks only
	 * report a failure (status in byte 2); the camera ack is left to CameraActivity.
	 */
	private void receiveData(byte[] value) {
		broadcastUpdate("com.selmemex.energi.bluetooth.le.ACTION_RECEIVE_DATA", value);
		// The cases are above 0x7F, so they match only if title is the byte read unsigned.
		int title = BluetoothActivity.getByteValue(value[0]);
		switch (title) {
		case 0x81:
			// Every reply is read as at least three bytes, with its status in value[2].
			BluetoothActivity.isWriteSuccess(this, TAG, title, value[2]);
			// Only status 0 counts as success.
			if (value[2] == 0) {
				broadcastUpdate("ACTION_WRITE_DATE_TIME_SUCCESS", value);
			}
			break;
		case 0x90:
			broadcastUpdate("ACTION_RETURN_ACTIVITY_COUNT", value);
			break;
		case 0x93:
			broadcastUpdate("ACTION_RETURN_ACTIVITY", value);
			break;
		case 0xC1:
			broadcastUpdate("ACTION_RETURN_BEACON_ZOON", value);
			break;
		case 0xD0:
			// Nothing beyond ACTION_RECEIVE_DATA for this reply.
			break;
		case 0xD1:
			broadcastUpdate("ACTION_RETURN_PRESS_KEY", value);
			break;
		default:
			// Any other reply is taken as a settings ack.
			BluetoothActivity.isWriteSuccess(this, TAG, title, value[2]);
			break;
		}
	}

	private ScanCallback myScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			Intent intent = new Intent("com.selmemex.max.bluetooth.le.ACTION_DEVICE_FOUND");
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, result.getDevice());
			intent.putExtra(BluetoothDevice.EXTRA_RSSI, result.getRssi());
			broadcastUpdate(intent);
		}
	};

	private BluetoothGattCallback myGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = BluetoothProfile.STATE_CONNECTED;
				broadcastUpdate(new Intent("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED"));
				// Writes and notify need the fff0 service, so nothing can go out before
				// ACTION_GATT_SERVICES_DISCOVERED.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A link that never came up is a failed connection, a live one a disconnection.
				boolean wasConnected = mConnectionState == BluetoothProfile.STATE_CONNECTED;
				mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
				// Closed on every disconnect, so a later connect starts fresh.
				gatt.close();
				synchronized (MaxBLEService.this) {
					// A newer connect may already have replaced the field; only this link's own
					// reference is cleared.
					if (mBluetoothGatt == gatt) {
						mBluetoothGatt = null;
					}
					// The waiting packets were meant for the lost link.
					writeQueue.clear();
					isWriting = false;
				}
				broadcastUpdate(new Intent(wasConnected ? "com.selmemex.max.bluetooth.le.ACTION_GATT_DISCONNECTED"
						: "com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED_FAIL"));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery sends no broadcast.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(new Intent("com.selmemex.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"));
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Sent whatever the status is.
			broadcastUpdate(new Intent("com.selmemex.max.bluetooth.le.WRITE_DESCRIPTOR"));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The next packet goes out whatever the status of this one.
			writeNextValue();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Binder thread: the replies are handled on the main thread, where isWriteSuccess may toast.
			final byte[] value = characteristic.getValue();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					receiveData(value);
				}
			});
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Intent intent = new Intent("com.selmemex.max.bluetooth.le.READ_REMOVE_RSSI");
			// rssi is in dBm, under the action name as spelled.
			intent.putExtra("KEY_RSSI_VALUE", rssi);
			broadcastUpdate(intent);
		}
	};

}
