package com.selmemex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the wristband on Bluetooth LE, played on Robolectric's Bluetooth shadows. The app
 * scans only with the phone's Bluetooth on: shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true).
 *
 *   Band band = Band.inRange(context, "MAX-01", "C4:BE:84:12:34:56", -60, hourlySteps...);
 *     advertises that name and address with that RSSI (any scan finds it), accepts a connection,
 *     offers service fff0 with write characteristic fff2 and notify characteristic fff1 (CCC 2902),
 *     and, once notifications are on, answers every packet written to it (command | 0x80 in byte 0):
 *     0x10 record count (byte 1 newest sn 0, byte 2 count, bytes 3-6 today), 0x13 one part of a
 *     record (sn, begin hour: bytes 1-5 century, year, month, day, hour; six 16-bit hour values),
 *     0x41 its id (bytes 2-5: the last four bytes of its address, "84123456" here), anything else an
 *     ack with its status in byte 2. hourlySteps are its hour values, the last one for the current
 *     hour and each one before an hour earlier (0xFF00 + g is an hour of sleep grade g); a record is
 *     a day, sn 0 today, sn 1 yesterday..., hours it does not hold read 0.
 *   band.received()   the packets written to it, in order
 *   band.pressKey()   presses its key (0xD1, key 1 in byte 2)
 *   band.setRssi(r)   moves it: the RSSI of its link (readRemoteRssi) and of later scans
 *   band.dropLink()   drops the link; it keeps advertising
 *   band.ackStatus(s) the status byte of its later acks: 0 done (as at first), 1 refused
 *   band.fallSilentAfter(n) answers n more packets, then none; the link stays up
 */
public class Band {
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<byte[]> received = new CopyOnWriteArrayList<byte[]>();
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final String address;
	private final int[] hours;
	private final Calendar now = Calendar.getInstance();
	private int rssi;
	private ScanResult advert;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notify;
	private boolean notifying;
	private int status;
	private volatile int answersLeft = -1;

	public static Band inRange(Context context, String name, String address, int rssi, int... hourlySteps) {
		return new Band(context, name, address, rssi, hourlySteps);
	}

	private Band(Context context, String name, String address, int rssi, int[] hourlySteps) {
		this.address = address;
		this.hours = hourlySteps;
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		setRssi(rssi);
	}

	public List<byte[]> received() {
		return new ArrayList<byte[]>(received);
	}

	public void ackStatus(int status) {
		this.status = status;
	}

	public void fallSilentAfter(int answers) {
		answersLeft = answers;
	}

	public void pressKey() {
		send(new byte[] { (byte) 0xD1, 0, 1 });
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
		if (gatt != null) {
			shadowOf(gatt).setRssi(rssi);
		}
		Set<ScanResult> adverts = ReflectionHelpers.getField(Shadow.extract(adapter.getBluetoothLeScanner()), "scanResults");
		adverts.remove(advert);
		advert = new ScanResult(device, null, rssi, 0);
		adverts.add(advert);
	}

	public void dropLink() {
		if (gatt != null) {
			BluetoothGatt dropped = gatt;
			gatt = null;
			shadowOf(dropped).notifyDisconnection(address);
		}
	}

	/** A new connection from the phone: the band shows its service and comes up a moment later. */
	private void accept(BluetoothGatt newGatt) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		app = shadowOf(newGatt).getGattCallback();
		shadowOf(newGatt).setGattCallback(new Link());
		shadowOf(newGatt).addDiscoverableService(service);
		shadowOf(newGatt).allowCharacteristicNotification(notify);
		shadowOf(newGatt).setRssi(rssi);
		gatt = newGatt;
		notifying = false;
		handler.post(() -> shadowOf(newGatt).notifyConnection(address));
	}

	/** Notifications go out on the main looper, after the write that asked for them. */
	private void send(byte[] head) {
		final BluetoothGatt link = gatt;
		final byte[] value = Arrays.copyOf(head, 20);
		handler.post(() -> {
			if (link != null && link == gatt && notifying) {
				notify.setValue(value);
				app.onCharacteristicChanged(link, notify, value);
			}
		});
	}

	private void answer(byte[] packet) {
		if (answersLeft == 0) {
			return;
		}
		if (answersLeft > 0) {
			answersLeft--;
		}
		int command = packet[0] & 0xFF;
		byte[] reply = new byte[20];
		reply[0] = (byte) (command | 0x80);
		if (command == 0x10) {
			putDate(reply, 3, hourOf(0, 0));
			reply[2] = (byte) recordCount();
		} else if (command == 0x13) {
			int sn = packet[1] & 0xFF;
			int hour = packet[2] & 0xFF;
			if (sn >= recordCount()) {
				reply[1] = reply[2] = (byte) 0xFF;
			} else {
				putDate(reply, 1, hourOf(sn, hour));
				reply[5] = (byte) hour;
				for (int i = 0; i < 6; i++) {
					int value = hourValue(hourOf(sn, hour + i));
					reply[6 + i * 2] = (byte) (value >> 8);
					reply[7 + i * 2] = (byte) value;
				}
			}
		} else if (command == 0x41) {
			String[] parts = address.split(":");
			for (int i = 0; i < 4; i++) {
				reply[2 + i] = (byte) Integer.parseInt(parts[parts.length - 4 + i], 16);
			}
		} else {
			reply[2] = (byte) status;
		}
		send(reply);
	}

	private static void putDate(byte[] reply, int at, Calendar day) {
		reply[at] = (byte) (day.get(Calendar.YEAR) / 100);
		reply[at + 1] = (byte) (day.get(Calendar.YEAR) % 100);
		reply[at + 2] = (byte) (day.get(Calendar.MONTH) + 1);
		reply[at + 3] = (byte) day.get(Calendar.DAY_OF_MONTH);
	}

	/** The hour of record sn (sn days before today). */
	private Calendar hourOf(int sn, int hour) {
		Calendar calendar = (Calendar) now.clone();
		calendar.add(Calendar.DAY_OF_MONTH, -sn);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		return calendar;
	}

	private int hourValue(Calendar hour) {
		long back = (now.getTimeInMillis() - hour.getTimeInMillis()) / 3600000L;
		return back >= 0 && back < hours.length ? hours[hours.length - 1 - (int) back] : 0;
	}

	/** Today and each day before it back to the one with the first hour value. */
	private int recordCount() {
		return hours.length == 0 ? 0 : (hours.length - 1 - now.get(Calendar.HOUR_OF_DAY) + 23) / 24 + 1;
	}

	/** Sits between the phone's GATT client and the app's callback, as the band's end of the link. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothGatt.STATE_DISCONNECTED && g == gatt) {
				gatt = null;
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			byte[] packet = characteristic.getValue().clone();
			received.add(packet);
			answer(packet);
			app.onCharacteristicWrite(g, characteristic, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			app.onReadRemoteRssi(g, rssi, status);
		}
	}
}
