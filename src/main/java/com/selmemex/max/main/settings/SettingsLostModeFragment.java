/*
 * Shows how near the bound wristband is by polling its signal strength while this screen is open.
 * Creating the view binds MaxBLEService and registers a receiver. Once bound, a connected band
 * gets lost mode switched on and an RSSI poll every 200 ms, while a disconnected band starts a
 * scan, or Bluetooth is enabled first. Service broadcasts drive the rest: found devices go to
 * SettingsFragment helpers to connect, service discovery turns on notifications, the written
 * descriptor restarts lost mode and polling, RSSI results redraw the display, and disconnects
 * reset the display and rescan after 500 ms. Destroying the view turns lost mode off, stops
 * scanning, unbinds, unregisters and cancels both timers.
 */
package com.selmemex.max.main.settings;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsLostModeFragment extends Fragment {

	private TextView text_status, text_distance;
	private ImageView image_signal;

	private MaxBLEService mService = null;
	private BluetoothAdapter mBtAdapter = null;

	private String TAG = getTag();

	/**
	 * Filled by SettingsFragment.findADevice from each device-found broadcast and read by
	 * connectToBLEDevice, so entries accumulate across scans for the life of the fragment.
	 */
	private Map<String, Integer> deviceMap = new HashMap<String, Integer>();
	/**
	 * Despite its name, timer_disconnect runs the repeating RSSI poll; timer_scan runs the
	 * one-shot delayed rescan.
	 */
	private Timer timer_disconnect, timer_scan;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_lost_mode,container, false);
		initUI(view);
		initServiceConnection();
		initBroadcastReceiver();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// mService is null if binding never completed or the service went away, and then there is
		// nothing to switch off or stop.
		if(mService!=null){
			// Argument 1 turns lost mode off; onServiceConnected and the descriptor-written
			// broadcast pass 0 to turn it on.
			mService.set_lost_mode(1);
			System.out.println("lost mode close");
			mService.scan(false);
		}
		// Undoes the bind and register done in onCreateView, so each created view is paired with
		// exactly one release.
		getActivity().unbindService(myServiceConnection);
		getActivity().unregisterReceiver(myBLEBroadcastReceiver);
		if(timer_disconnect!=null){
			timer_disconnect.cancel();
		}
		if(timer_scan!=null){
			timer_scan.cancel();
		}
	}
	
	/**
	 * Each call schedules the scan 500 ms later on a new Timer; timer_scan keeps only the latest
	 * one, and that is the one onDestroyView cancels.
	 */
	private void disconnectReScan(){
		timer_scan = new Timer();
		timer_scan.schedule(new TimerTask() {
			@Override
			public void run() {
				// not bound yet: onServiceConnected starts the scan
				if (mService != null) {
					mService.scan(true);
				}
			}
		}, 500);
	}

	// save boundWrist device info
	public static void saveBoundDeviceZoon(Context context, String zoon) {
		// Writes the string under KEY_DEVICE_ID in the private KEY_WRISTBAND preferences; commit
		// writes synchronously and its boolean result is not checked.
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("KEY_DEVICE_ID", zoon);
		edit.commit();
	}

	/**
	 * Splits the dBm value into four bands, and every int lands in exactly one: above -65, then
	 * -75 exclusive to -65 inclusive, then -90 exclusive to -75 inclusive, then -90 and below. For
	 * example, -70 fails the first test, passes the second, and shows the medium image with
	 * distance_2. The status text is the same in all four bands.
	 */
	private void updateUI(int rssi) {
		if (rssi > -65) {
			image_signal.setImageResource(R.drawable.image_lost_mode_signal_high);
			text_status.setText(getString(R.string.Found_Within));
			text_distance.setVisibility(View.VISIBLE);
			text_distance.setText(getString(R.string.distance_1));
		} else if (rssi > -75 && rssi <= -65) {
			image_signal.setImageResource(R.drawable.image_lost_mode_siganl_midum);
			text_status.setText(getString(R.string.Found_Within));
			text_distance.setVisibility(View.VISIBLE);
			text_distance.setText(getString(R.string.distance_2));
		} else if (rssi > -90 && rssi <= -75) {
			image_signal.setImageResource(R.drawable.image_lost_mode_signal_low);
			text_status.setText(getString(R.string.Found_Within));
			text_distance.setVisibility(View.VISIBLE);
			text_distance.setText(getString(R.string.distance_3));
		}
		else if (rssi <= -90) {
			image_signal.setImageResource(R.drawable.image_lost_mode_signal_null);
			text_status.setText(getString(R.string.Found_Within));
			text_distance.setVisibility(View.VISIBLE);
			text_distance.setText(getString(R.string.distance_4));
		}
	}

	/**
	 * Hides the distance text while searching; it is made visible again by the next updateUI.
	 */
	private void setDisconnectState() {
		image_signal.setImageResource(R.drawable.image_lost_mode_signal_null);
		text_status.setText(getString(R.string.Searching));
		text_distance.setVisibility(View.GONE);
		text_distance.setText(getString(R.string.distance_1));
	}

	private void readRSSI() {
		// Called on bind and again on each descriptor written: the last timer is stopped first,
		// so only one reads and onDestroyView can cancel it.
		if (timer_disconnect != null) {
			timer_disconnect.cancel();
		}
		timer_disconnect = new Timer();
		// Starts at once and repeats every 200 ms on the timer's own thread. The poll skips
		// whenever the service is unbound or the band is not connected, so the timer can stay
		// alive across disconnects. getRssiVal's return value is unused, and the screen changes
		// only when a READ_REMOVE_RSSI broadcast arrives.
		timer_disconnect.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mService != null
						&& mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
					mService.getRssiVal();
				}
			}
		}, 0, 200);
	}

	private void initServiceConnection() {
		Intent bindIntent = new Intent(getActivity(), MaxBLEService.class);
		// Starting the service as well as binding keeps it running after unbindService in
		// onDestroyView.
		getActivity().startService(bindIntent);
		getActivity().bindService(bindIntent, myServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void initBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_DEVICE_FOUND");
		intentFilter.addAction("com.selmemex.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.selmemex.max.bluetooth.le.WRITE_DESCRIPTOR");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("com.selmemex.max.bluetooth.le.READ_REMOVE_RSSI");
		// The flag overload exists from API 33. NOT_EXPORTED stops other apps from sending these
		// custom actions to this receiver, while the system's Bluetooth state broadcast still
		// arrives.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(myBLEBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(myBLEBroadcastReceiver, intentFilter);
		}
	}

	private void initUI(View view) {
		// set eurostile font
		Typeface face = Typeface.createFromAsset(
				this.getActivity().getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");

		text_status = (TextView) view.findViewById(R.id.text_status);
		text_status.setTypeface(face);
		text_distance = (TextView) view.findViewById(R.id.text_distance);
		text_distance.setTypeface(face);
		image_signal = (ImageView) view.findViewById(R.id.image_signal);
		ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			}
		}
	};

	private ServiceConnection myServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes the timer tasks and broadcast handlers that check for
			// null skip their service calls.
			mService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MaxBLEService.LocalBinder) service).getService();
			// Only connected and disconnected are handled here; in-between states wait for the
			// GATT broadcasts.
			int connectState = mService.getConnectionState();
			if(connectState == BluetoothProfile.STATE_CONNECTED){
				System.out.println("had connected");
				mService.set_lost_mode(0);
				System.out.println("lost mode open");
				readRSSI();
			}
			else if (connectState == BluetoothProfile.STATE_DISCONNECTED) {
				// enable() only requests the change, so scanning starts later when the STATE_ON
				// broadcast calls disconnectReScan.
				mBtAdapter = BluetoothActivity.initBluetooth_auto(getActivity());
				if (mBtAdapter.isEnabled()) {
					mService.scan(true);
					System.out.println("start scan");
				} else {
					mBtAdapter.enable();
				}
			}
		}
	};

	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED")) {
				
			} else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
				// The poll timer keeps running but does nothing until the band reconnects; the
				// explicit disconnect comes before the delayed rescan so that the scan starts from
				// a released connection.
				setDisconnectState();
				if (mService != null) {
					mService.disconnect();
				}
				disconnectReScan();
			} else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_DEVICE_FOUND")) {
				Bundle data = intent.getExtras();
				BluetoothDevice device = data.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				System.out.println("find device ");
				int rssi = data.getInt(BluetoothDevice.EXTRA_RSSI);
				// The map is updated before the connect attempt, so the helper sees this device's
				// latest RSSI alongside earlier finds.
				SettingsFragment.findADevice(deviceMap, device, rssi);
				SettingsFragment.connectToBLEDevice(getActivity(), null, deviceMap, mService);
			} else if (action.equals("com.selmemex.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
				System.out.println("receive ACTION GATT SERVICES DISCOVERED");
				if (mService != null) {
					// Enabling notifications leads to the WRITE_DESCRIPTOR broadcast handled
					// below, which completes setup after a reconnect.
					mService.set_notify_true();
				}
			} else if (action.equals("com.selmemex.max.bluetooth.le.WRITE_DESCRIPTOR")) {
				// This is the reconnect path for turning lost mode on and restarting polling,
				// matching what onServiceConnected does for a band that was already connected.
				mService.set_lost_mode(0);
				System.out.println("lost mode open");
				readRSSI();
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				Log.i(TAG, "bluetooth state change");
				// A missing extra defaults to STATE_OFF, which only logs.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF);
				if (state == BluetoothAdapter.STATE_ON) {
					Log.i(TAG, "bluetooth enable");
					disconnectReScan();
				} else if (state == BluetoothAdapter.STATE_OFF) {
					Log.i(TAG, "bluetooth disable");
				}
			} else if(action.equals("com.selmemex.max.bluetooth.le.READ_REMOVE_RSSI")){
				System.out.println("receiver rssi remove");
				// A missing extra gives 0, which updateUI shows in the strongest band because 0 >
				// -65.
				int rssi = intent.getIntExtra("KEY_RSSI_VALUE", 0);
				updateUI(rssi);
			}
		}
	};

}
